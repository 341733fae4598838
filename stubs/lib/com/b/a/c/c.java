// Stands in for Universal Image Loader's log switch L (com.nostra13.universalimageloader.utils),
// under the obfuscated name the app code uses.
package com.b.a.c;

import com.nostra13.universalimageloader.utils.L;

public final class c {

	private c() {
	}

	/** writeLogs(boolean) */
	public static void b(boolean writeLogs) {
		L.writeLogs(writeLogs);
	}
}
