// Stands in for Universal Image Loader's DiskCache (com.nostra13.universalimageloader.cache.disc): what
// the loader's c() returns; the app code never names this type, it only calls a(String) and b(String).
package com.b.a.a.a;

import java.io.File;

import com.nostra13.universalimageloader.cache.disc.DiskCache;

public class a {

	private final DiskCache cache;

	public a(DiskCache cache) {
		this.cache = cache;
	}

	/** get(uri): the cached file of the image, or null */
	public File a(String imageUri) {
		return cache.get(imageUri);
	}

	/** remove(uri) */
	public boolean b(String imageUri) {
		return cache.remove(imageUri);
	}
}
