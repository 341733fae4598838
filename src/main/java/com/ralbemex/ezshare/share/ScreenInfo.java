/*
 * Shared screen size in static fields; both stay 0 until setScreenSize is called.
 */
package com.ralbemex.ezshare.share;

public class ScreenInfo {

	public static int screenWidth = 0;
	public static int screenHeight = 0;
	
	public static void setScreenSize(int w , int h){
		screenWidth = w;
		screenHeight = h;
	}
}
