// Stands in for Universal Image Loader's ImageLoader (com.nostra13.universalimageloader.core),
// under the obfuscated name the app code uses: the obfuscated calls hand on to the real loader.
package com.b.a.b;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

public class d_2 extends ImageLoader {

	private static volatile d_2 instance;

	protected d_2() {
	}

	/** getInstance() */
	public static d_2 a() {
		if (instance == null) {
			synchronized (d_2.class) {
				if (instance == null) {
					instance = new d_2();
				}
			}
		}
		return instance;
	}

	/** init(ImageLoaderConfiguration) */
	public void a(e_2 configuration) {
		init(configuration.config);
	}

	/** clearMemoryCache() */
	public void b() {
		clearMemoryCache();
	}

	/** getDiskCache() */
	public com.b.a.a.a.a c() {
		return new com.b.a.a.a.a(getDiskCache());
	}

	/** displayImage(uri, imageView, listener) */
	public void a(String uri, ImageView imageView, com.b.a.b.f.a listener) {
		displayImage(uri, imageView, listener(listener));
	}

	/** displayImage(uri, imageView, options, listener) */
	public void a(String uri, ImageView imageView, c_2 options, com.b.a.b.f.a listener) {
		displayImage(uri, imageView, options(options), listener(listener));
	}

	/** displayImage(uri, imageView, options, listener, progressListener) */
	public void a(String uri, ImageView imageView, c_2 options, com.b.a.b.f.a listener,
			final com.b.a.b.f.b progressListener) {
		ImageLoadingProgressListener progress = null;
		if (progressListener != null) {
			progress = new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
					progressListener.a(imageUri, view, current, total);
				}
			};
		}
		displayImage(uri, imageView, options(options), listener(listener), progress);
	}

	/** cancelDisplayTask(imageView) */
	public void a(ImageView imageView) {
		cancelDisplayTask(imageView);
	}

	/** The app's options as the loader's; null stays null (the loader then uses its defaults). */
	private static DisplayImageOptions options(c_2 options) {
		return options == null ? null : options.options;
	}

	/** The app's listener as the loader's; null stays null (the loader then uses its own). */
	private static ImageLoadingListener listener(final com.b.a.b.f.a listener) {
		if (listener == null) {
			return null;
		}
		return new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				listener.a(imageUri, view);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				listener.a(imageUri, view, new com.b.a.b.a.b(failReason));
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				listener.a(imageUri, view, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				listener.b(imageUri, view);
			}
		};
	}
}
