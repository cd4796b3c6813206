/*
 * Reads screen width, height and density from the default display of the window service reached
 * through the given context. The dialog factory uses the width to size its window.
 */
package com.dradeza.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 系统常用功能
 */
public class Utils {

	/**
	 * 获得屏幕宽度
	 * 
	 * @param context
	 * @return
	 */
	public static int getScreenWidth(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// This is the size of the default display in pixels.
		int screenWidth = display.getWidth();
		return screenWidth;
	}

	/**
	 * 获得屏幕高度 
	 * 
	 * @param context
	 * @return
	 */
	public static int getScreenHeight(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int screenHeight = display.getHeight();
		return screenHeight;
	}

	/**
	 * 获得屏幕相对密度
	 * 
	 * @param context
	 * @return
	 */
	public static float getScreenDensity(Context context) {
		try {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(dm);
			// Density is a scale factor relative to a 160 dpi baseline, for example 2.0 on a 320
			// dpi screen.
			return dm.density;
		} catch (Exception e) {
			// Any failure falls back to a scale of 1.0.
			return 1.0F;
		}
	}
}
