/*
 * Runs itself as a JUnit program that finds the app's launch intent, builds that activity under
 * Robolectric and lets the main looper run so the first screen can start the next one. It then
 * builds that second activity from the started intent and prints both class names and the second
 * screen's title.
 */
package com.dradeza.sdx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: launches the app's launcher under Robolectric and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	public static void main(String[] args) {
		// The exit status is 0 only when every test passed and 1 otherwise, so a shell script can
		// check the run.
		System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// This is null when the package declares no launcher activity, and getComponent below
		// would then throw.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		System.out.println("launched: " + splash.getClass().getSimpleName());
		// Advances the main looper's clock by six seconds and runs the tasks falling due, which
		// gives delayed work on the first screen time to start the next activity.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		// This is null if nothing was started, and the next line would then fail.
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		System.out.println("screen: " + screen.getClass().getSimpleName() + " " + screen.getTitle());
	}
}
