// Stands in for Universal Image Loader's FadeInBitmapDisplayer (com.nostra13.universalimageloader.core.display),
// under the obfuscated name the app code uses.
package com.b.a.b.c;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class b extends FadeInBitmapDisplayer {

	public b(int durationMillis) {
		super(durationMillis);
	}
}
