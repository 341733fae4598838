/*
 * Decides whether sharing can go ahead by asking ShareHelper whether a connection exists. When
 * there is no connection and the share manager has found no device, it shows a dialog that records
 * the user's choice of Wi-Fi or mobile mode in ShareHelper. The dialog then opens the matching
 * system settings screen.
 */
package com.ralbemex.ezshare.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.share.ShareHelper;

public class NetworkChecker {

    private static NetworkChecker instance;
    public boolean enabled = true;
    public boolean promptShown = false;

    private NetworkChecker() {
    }

    public static NetworkChecker getInstance() {
        if (instance == null) {
            instance = new NetworkChecker();
        }

        return instance;
    }

    /**
     * The positive button turns Wi-Fi mode off and opens the general settings screen. The neutral
     * button turns it on and opens the Wi-Fi settings screen. Either choice is stored before the
     * screen opens.
     */
    private void showSettingsDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.setting_share_wifi_connection).setPositiveButton(context.getResources().getString(R.string.setting_gprs), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ShareHelper.getInstance(context).setWifiMode(false);

                Intent intent = new Intent("android.settings.SETTINGS");
                context.startActivity(intent);
            }
        }).setNeutralButton(context.getResources().getString(R.string.setting_wifi), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ShareHelper.getInstance(context).setWifiMode(true);
                Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                context.startActivity(intent);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false whenever there is no connection. The dialog is skipped when a device has
     * already been found, so callers get false without any prompt.
     */
    public boolean isNetworkReady(Context context) {
        if (!ShareHelper.getInstance(context).isConnected()) {

            if (!EZApplication.shareManager.isDeviceFound()) {
                showSettingsDialog(context);
            }

            return false;
        }

        return true;
    }


}
