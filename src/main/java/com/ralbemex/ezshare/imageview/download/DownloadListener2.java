package com.ralbemex.ezshare.imageview.download;

/**
 * Told of every state a DownloadTask reaches through updateState (setState is silent).
 */
public interface DownloadListener2 {
	public void onStateChanged(DownloadTask task, int state);
}
