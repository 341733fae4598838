/*
 * Receives upload progress as bytes sent so far out of total.
 */
package com.lz.net;

public interface UploadListener {
	public void onProgress(int uploaded, int total);
}
