// Stands in for Universal Image Loader's DisplayImageOptions and its Builder
// (com.nostra13.universalimageloader.core), under the obfuscated names the app code uses.
package com.b.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class c_2 {

	final DisplayImageOptions options;

	c_2(DisplayImageOptions options) {
		this.options = options;
	}

	/** DisplayImageOptions.Builder */
	public static class a {

		private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

		/** resetViewBeforeLoading() */
		public a a() {
			builder.resetViewBeforeLoading(true);
			return this;
		}

		/** cacheInMemory() */
		public a b() {
			builder.cacheInMemory(true);
			return this;
		}

		/** cacheOnDisk() */
		public a c() {
			builder.cacheOnDisk(true);
			return this;
		}

		/** imageScaleType(ImageScaleType) */
		public a a(com.b.a.b.a.d scaleType) {
			builder.imageScaleType(scaleType.getType());
			return this;
		}

		/** bitmapConfig(Bitmap.Config) */
		public a a(Bitmap.Config config) {
			builder.bitmapConfig(config);
			return this;
		}

		/** displayer(BitmapDisplayer) */
		public a a(com.b.a.b.c.b displayer) {
			builder.displayer(displayer);
			return this;
		}

		/** build() */
		public c_2 d() {
			return new c_2(builder.build());
		}
	}
}
