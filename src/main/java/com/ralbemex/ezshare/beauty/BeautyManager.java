package com.ralbemex.ezshare.beauty;

import android.content.Context;

/**
 * Made once at application start and kept in BeautyFilter.manager.
 */
public class BeautyManager {

	private Context context;

	public BeautyManager(Context context) {
		this.context = context.getApplicationContext();
	}
}
