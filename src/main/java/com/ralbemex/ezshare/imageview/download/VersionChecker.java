package com.ralbemex.ezshare.imageview.download;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralbemex.ezshare.EZApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Start-up check for a newer app version. It reads the first line (the latest version code) of
 * the vendor's version file and records in the settings store whether it is newer than the
 * installed one. Runs on the caller's (worker) thread; when the file cannot be read the record
 * stays as it was.
 */
public class VersionChecker {

	public static final String PREFS_NAME = "ezshare_sdk_setting_storage";
	public static final String KEY_NEW_VERSION = "ezshare_sdk_setting_new_version";

	private Activity context;
	private int versionCode;
	private boolean newVersion;

	/**
	 * versionCode is the installed version; newVersion is true on the first start after an install
	 * or update, when an earlier finding no longer holds.
	 */
	public VersionChecker(Activity context, int versionCode, boolean newVersion) {
		this.context = context;
		this.versionCode = versionCode;
		this.newVersion = newVersion;
	}

	public void check() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (newVersion) {
			prefs.edit().putBoolean(KEY_NEW_VERSION, false).commit();
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(EZApplication.versionCheckUrl).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			int remoteVersion = Integer.valueOf(reader.readLine());
			reader.close();
			prefs.edit().putBoolean(KEY_NEW_VERSION, remoteVersion > versionCode).commit();
		} catch (Exception e) {
			Log.w("VersionChecker", "version file not read: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
