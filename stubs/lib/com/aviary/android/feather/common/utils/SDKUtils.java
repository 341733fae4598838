// Stands in for the photo-editing SDK's SDKUtils (com.aviary.android.feather.common.utils): the API key read from the manifest.
package com.aviary.android.feather.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the photo-editing SDK's helper that reads the API key, as the SDK does, from the
 * application's manifest meta-data. No key is supplied here.
 */
public class SDKUtils {
	public static final String API_KEY_META = "com.aviary.android.feather.v1.API_KEY";

	/**
	 * The value of the manifest meta-data com.aviary.android.feather.v1.API_KEY, or null when it is
	 * missing.
	 */
	public static String getApiKey(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData == null) {
				return null;
			}
			Object value = info.metaData.get(API_KEY_META);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
