// Stands in for Universal Image Loader's ImageLoadingListener (com.nostra13.universalimageloader.core.listener),
// under the obfuscated name the app code uses.
package com.b.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

public interface a {

	/** onLoadingStarted */
	void a(String imageUri, View view);

	/** onLoadingFailed */
	void a(String imageUri, View view, com.b.a.b.a.b failReason);

	/** onLoadingComplete */
	void a(String imageUri, View view, Bitmap loadedImage);

	/** onLoadingCancelled */
	void b(String imageUri, View view);
}
