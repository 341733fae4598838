package com.ralbemex.ezshare.beauty;

/**
 * Shared keys, addresses and objects of the photo screens.
 */
public class BeautyFilter {

	/** Extra that carries the page address to SimpleWebView; urlKey and KEY_URL are the same key. */
	public static final String EXTRA_URL = "url";
	public static final String KEY_URL = EXTRA_URL;
	public static final String urlKey = EXTRA_URL;

	/** The vendor's web service; its API paths (e.g. user/feedback.json) follow the slash. */
	public static String baseUrl = "http://www.vendor.example/";
	public static String HELP_URL = baseUrl + "help/index.html";

	/** Picker bundle keys: where a pick came from, and the picked path. */
	public static final String KEY_FROM = "from";
	public static final String KEY_PATH = "path";
	public static final String FROM_DIRECT = "1";
	public static final String FROM_CROP = "2";
	public static final String FROM_FILTER = "3";

	public static BeautyManager manager;
	public static AsyncImageLoader imageLoader = new AsyncImageLoader();
	public static BeautyFilter instance;

	/** Drops the shared instance. */
	public void release() {
		if (instance == this) {
			instance = null;
		}
	}
}
