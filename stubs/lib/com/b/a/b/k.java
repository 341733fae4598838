// Stands in for the image loader the card photo viewer keeps for itself (a Universal Image Loader
// ImageLoader, com.nostra13.universalimageloader.core, with its own instance), under the obfuscated name
// the app code uses. It is configured by the viewer through a(e_2) and offers the same calls as d_2.
package com.b.a.b;

import android.content.Context;

public class k extends d_2 {

	private static volatile k instance;

	protected k() {
	}

	/** The viewer's loader instance. */
	public static k a(Context context) {
		if (instance == null) {
			synchronized (k.class) {
				if (instance == null) {
					instance = new k();
				}
			}
		}
		return instance;
	}
}
