package com.dradeza.sdx;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
