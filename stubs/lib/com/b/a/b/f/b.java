// Stands in for Universal Image Loader's ImageLoadingProgressListener (com.nostra13.universalimageloader.core.listener),
// under the obfuscated name the app code uses.
package com.b.a.b.f;

import android.view.View;

public interface b {

	/** onProgressUpdate */
	void a(String imageUri, View view, int current, int total);
}
