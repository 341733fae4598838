// Stands in for Universal Image Loader's ImageScaleType (com.nostra13.universalimageloader.core.assist),
// under the obfuscated name the app code uses; only the constant the code names.
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public enum d {
	EXACTLY(ImageScaleType.EXACTLY);

	final ImageScaleType type;

	d(ImageScaleType type) {
		this.type = type;
	}

	public ImageScaleType getType() {
		return type;
	}
}
