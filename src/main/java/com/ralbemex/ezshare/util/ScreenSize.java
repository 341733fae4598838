package com.ralbemex.ezshare.util;

import android.content.Context;

/**
 * Screen size in pixels and display density, set once by PhotoHostActive when it starts. Until
 * then width and height are 0 and density is 0.
 */
public class ScreenSize {

	public static int width = 0;

	public static int height = 0;

	public static float density = 0f;

	/**
	 * The logical density of the display, for example 1.5 for a 240 dpi screen.
	 */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
