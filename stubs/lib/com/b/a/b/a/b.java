// Stands in for Universal Image Loader's FailReason (com.nostra13.universalimageloader.core.assist),
// under the obfuscated name the app code uses.
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class b extends FailReason {

	public b(FailReason reason) {
		super(reason.getType(), reason.getCause());
	}
}
