// Stands in for Universal Image Loader's QueueProcessingType (com.nostra13.universalimageloader.core.assist),
// under the obfuscated name the app code uses; only the constant the code names.
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public enum g {
	LIFO(QueueProcessingType.LIFO);

	final QueueProcessingType type;

	g(QueueProcessingType type) {
		this.type = type;
	}

	public QueueProcessingType getType() {
		return type;
	}
}
