// The image loader the card photo viewer keeps for itself: an ImageLoader with its own instance and configuration.
package com.ralbemex.ezshare.imageview;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ViewerImageLoader extends ImageLoader {

	private static volatile ViewerImageLoader instance;

	protected ViewerImageLoader() {
	}

	/** The viewer's loader instance. */
	public static ViewerImageLoader getInstance(Context context) {
		if (instance == null) {
			synchronized (ViewerImageLoader.class) {
				if (instance == null) {
					instance = new ViewerImageLoader();
				}
			}
		}
		return instance;
	}
}
