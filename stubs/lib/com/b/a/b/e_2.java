// Stands in for Universal Image Loader's ImageLoaderConfiguration and its Builder
// (com.nostra13.universalimageloader.core), under the obfuscated names the app code uses.
package com.b.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class e_2 {

	final ImageLoaderConfiguration config;

	e_2(ImageLoaderConfiguration config) {
		this.config = config;
	}

	/** ImageLoaderConfiguration.Builder */
	public static class a {

		private final ImageLoaderConfiguration.Builder builder;

		public a(Context context) {
			builder = new ImageLoaderConfiguration.Builder(context);
		}

		/** threadPoolSize(int) */
		public a a(int threadPoolSize) {
			builder.threadPoolSize(threadPoolSize);
			return this;
		}

		/** threadPriority(int) */
		public a b(int threadPriority) {
			builder.threadPriority(threadPriority);
			return this;
		}

		/** memoryCacheSize(int) */
		public a c(int memoryCacheSize) {
			builder.memoryCacheSize(memoryCacheSize);
			return this;
		}

		/** diskCacheSize(int) */
		public a d(int diskCacheSize) {
			builder.diskCacheSize(diskCacheSize);
			return this;
		}

		/** memoryCache(MemoryCache) */
		public a a(com.b.a.a.b.a.c memoryCache) {
			builder.memoryCache(memoryCache);
			return this;
		}

		/** tasksProcessingOrder(QueueProcessingType) */
		public a a(com.b.a.b.a.g order) {
			builder.tasksProcessingOrder(order.getType());
			return this;
		}

		/** denyCacheImageMultipleSizesInMemory() */
		public a a() {
			builder.denyCacheImageMultipleSizesInMemory();
			return this;
		}

		/** build() */
		public e_2 b() {
			return new e_2(builder.build());
		}
	}
}
