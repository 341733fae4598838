/*
 * Reads the device model, the OS release and the app version name, joins them into one version
 * string, and classifies the connected network. A failed Build read yields an empty string, and a
 * failed package lookup yields "unknow".
 */
package com.ralbemex.ezshare.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;

public class DeviceInfo {

    public static String getModel() {
        String model = "";
        try {
            model = Build.MODEL;
        }
        catch (Exception e) {
        }
        return model;
    }

    public static String getVersionInfo(Context context) {
        StringBuffer versionInfo = new StringBuffer();
        // Produces "V_<versionName> (vendor:<model>; os:Android<release>)". A null versionName is
        // written by StringBuffer as the text null.
        versionInfo.append("V_").append(getAppVersion(context)).append(" (");
        versionInfo.append("vendor:").append(getModel()).append("; ");
        versionInfo.append("os:Android").append(getOsVersion());
        versionInfo.append(")");

        return versionInfo.toString();
    }

    public static String getOsVersion() {
        String osVersion = "";
        try {
            osVersion = Build.VERSION.RELEASE;
        }
        catch (Exception e) {
        }
        return osVersion;
    }

    public static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        String appVersion = "unknow";
        PackageInfo pi = null;
        try {
            // Flag 0 requests no extra package details, because only versionName is read.
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            appVersion = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return appVersion;
    }

    /**
     * Returns 0 when no network is connected, 12 for a mobile connection with a proxy,
     * 11 for a mobile connection without one and 10 for any other connection.
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service, the result is the same 0 as having no connection.
        if (cm == null) {
            return 0;
        }

        // Networks are scanned in array order and the first CONNECTED one decides the result, so
        // later connected networks are never examined.
        NetworkInfo[] networkInfoArr = cm.getAllNetworkInfo();
        if (networkInfoArr != null) {
            for (NetworkInfo ni : networkInfoArr) {
                if (ni.getState() == NetworkInfo.State.CONNECTED) {
                    if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                        // A mobile connection counts as proxied only when the system default proxy
                        // host is non-null and non-empty.
                        String proxyHost = Proxy.getDefaultHost();
                        if (proxyHost != null && !proxyHost.equals("")) {
                            return 12;
                        }
                        else {
                            return 11;
                        }
                    }
                    else {
                        return 10;
                    }
                }
            }
        }

        return 0;
    }

}
