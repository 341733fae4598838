package com.ralbemex.ezshare.imageview.share;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * One instance per process. It tells whether the phone has a network that can carry a share, and
 * keeps the choices made around the settings screens: the network mode chosen for sharing (Wi-Fi
 * or mobile data), the stopped flag set when the app leaves for the Wi-Fi settings or shuts down,
 * and the pending flag of a task that waits for the user to come back from the settings.
 */
public class ShareHelper {

	private static ShareHelper instance = null;

	private Context context;

	/** Set when sharing stops: the user went to the Wi-Fi settings, or the app shut down. */
	public boolean shareStopped = false;

	/** true: share over Wi-Fi; false: share over mobile data. */
	private boolean wifiMode = true;

	/** A task waits for the user to return from the settings screen. */
	private boolean pending = false;

	private ShareHelper(Context context) {
		this.context = context;
	}

	/** The one helper of the application (a new application, as in a test, gets a new one). */
	public static synchronized ShareHelper getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app) {
			instance = new ShareHelper(app);
		}
		return instance;
	}

	public void setWifiMode(boolean wifi) {
		wifiMode = wifi;
	}

	public void setStopped(boolean stopped) {
		shareStopped = stopped;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	/**
	 * True when the phone's active network can reach the internet, so a share can go out.
	 */
	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= 23) {
			Network network = cm.getActiveNetwork();
			if (network == null) {
				return false;
			}
			NetworkCapabilities caps = cm.getNetworkCapabilities(network);
			return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
