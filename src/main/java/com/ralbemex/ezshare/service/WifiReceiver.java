/*
 * Handles Wi-Fi state and connectivity broadcasts by marking cached card data across the app as
 * stale and then checking the card connection on a new thread. A failed check is retried once
 * after 3 seconds. A success updates EZApplication.isCardConnected and notifies the open photo
 * host and download screens; when the retries run out, the flag is set to false.
 */
package com.ralbemex.ezshare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;

import com.ralbemex.share.CardConnection;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.imageview.DownloadActive;
import com.ralbemex.ezshare.imageview.FileListActive;
import com.ralbemex.ezshare.imageview.PhotoHostActive;
import com.ralbemex.ezshare.imageview.ThumbGridActive;
import com.ralbemex.ezshare.imageview.download.DownloadService;

/**
 * 监听wifi及网络连接变化事件，检查与易享派的连接。
 */
public class WifiReceiver extends BroadcastReceiver {
	/**
	 * Counts retries for the current broadcast; it is reset in onReceive and allows one retry.
	 */
	private int retryCount = 0;

	/**
	 * Makes every listed screen and the sync loop reload from the card; it also re-arms the prompt
	 * by setting isAutoPlay.
	 */
	public static void resetFlags() {
		CardConnection.dirty = true;
		CardConnection.refreshNeeded = true;
		EZApplication.isAutoPlay = true;
		CardConnection.cachedInfo = null;

		UpdatePhotoService.sessionChecked = false;
		ThumbGridActive.cardMissing = true;
		FileListActive.needLoad = true;
		DownloadService.needsReload = true;
	}

	public void checkHost() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean connected = EZApplication.shareManager.isConnected();
				// When connected, PhotoHostActive gets what 15 at once and an active
				// DownloadActive gets what 2 after 3 s.
				if (connected) {
					EZApplication.isCardConnected = connected;
					if (PhotoHostActive.mainHandler != null) {
						Message m = new Message();
						m.what = 15;
						PhotoHostActive.mainHandler.sendMessage(m);
					}
					if (DownloadActive.active) {
						Message msg = new Message();
						msg.what = 2;
						DownloadActive.handler.sendMessageDelayed(msg, 3000);
					}
				} else if (!connected && retryCount < 1) {
					// 与易享派连接失败，重新连接试试
					retryCount++;
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The retry runs on a new thread. For example, a first failure moves
					// retryCount from 0 to 1 and checks again after 3 s; a second failure falls to
					// the last branch and sets the flag to false.
					checkHost();
				} else {
					EZApplication.isCardConnected = connected;
				}
			}
		}).start();

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)
				||action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Each broadcast starts with a fresh retry allowance.
			retryCount = 0;
			WifiReceiver.resetFlags();
			checkHost();
		}
	}
}
