package com.ralbemex.ezshare.imageview.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one record's imgUrl from the card into &lt;folder&gt;/&lt;name&gt;.tmp; DownloadService
 * renames it when the task reports 5. A .tmp left by an earlier run is resumed with a Range
 * request. States: -1 new, 0 running, 1 paused, 2 ready, 4 stopped (the card refused the file),
 * 5 done, 6 network error, 7 file of another card, 8 cancelled. updateState tells the listener,
 * setState does not.
 */
public class DownloadTask implements Runnable {
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	private final DownloadRecord record;
	private final DownloadConfig store;
	private DownloadListener2 listener;
	private volatile int state = -1;
	private volatile boolean stopped = false;
	private volatile boolean cancelled = false;
	/** Raised by every stop, so a download thread from before a pause ends even if restarted. */
	private volatile int generation = 0;
	private boolean running = false;
	private volatile int fileSize;
	private volatile long downloaded;
	/** One download thread at a time writes the .tmp. */
	private final Object runLock = new Object();

	public DownloadTask(Context context, DownloadRecord record, DownloadConfig store) {
		this.record = record;
		this.store = store;
		this.fileSize = record.getFileSize();
		File tmp = new File(record.getFolder(), record.getName() + ".tmp");
		downloaded = tmp.exists() ? tmp.length() : 0;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void updateState(int state) {
		this.state = state;
		if (listener != null)
			listener.onStateChanged(this, state);
	}

	public void setListener(DownloadListener2 listener) {
		this.listener = listener;
	}

	/** true ends a running download at its next read (the caller sets the new state). */
	public synchronized void setStopped(boolean stopped) {
		this.stopped = stopped;
		if (stopped)
			generation++;
	}

	/** Deletes the task: a running download ends with state 8, any other task reports 8 now. */
	public void cancel() {
		boolean wasRunning;
		synchronized (this) {
			cancelled = true;
			stopped = true;
			generation++;
			wasRunning = running;
		}
		if (!wasRunning)
			updateState(8);
	}

	/** The file size: the record's, then the one the card announced. */
	public int getFileSize() {
		return fileSize;
	}

	public long getDownloadedSize() {
		return downloaded;
	}

	/** Percent downloaded, 0 while the size is unknown. */
	public int getProgress() {
		return fileSize > 0 ? (int) Math.min(100, downloaded * 100 / fileSize) : 0;
	}

	public DownloadRecord getRecord() {
		return record;
	}

	@Override
	public void run() {
		synchronized (runLock) {
			int gen;
			synchronized (this) {
				if (stopped)
					return;
				running = true;
				gen = generation;
			}
			try {
				download(gen);
			} finally {
				boolean endedByCancel;
				synchronized (this) {
					running = false;
					endedByCancel = cancelled && state == 0;
				}
				if (endedByCancel)
					updateState(8);
			}
		}
	}

	private boolean stoppedSince(int gen) {
		return stopped || gen != generation;
	}

	private void download(int gen) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			File folder = record.getFolder();
			if (!folder.exists())
				folder.mkdirs();
			File tmp = new File(folder, record.getName() + ".tmp");
			long offset = tmp.exists() ? tmp.length() : 0;
			conn = (HttpURLConnection) new URL(record.getImgUrl()).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (offset > 0)
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			int code = conn.getResponseCode();
			boolean append;
			if (code == HttpURLConnection.HTTP_PARTIAL) {
				append = true;
			} else if (code == HttpURLConnection.HTTP_OK) {
				append = false;
				offset = 0;
			} else if (code == 416 && offset > 0 && ("bytes */" + offset).equals(conn.getHeaderField("Content-Range"))) {
				// The .tmp already holds the whole file.
				fileSize = (int) offset;
				downloaded = offset;
				updateState(5);
				return;
			} else {
				// The card refuses the file: stop the task, also after a restart.
				updateState(4);
				store.updateStatus(record.getImgUrl(), record.getName(), "error", record.getFolder());
				return;
			}
			long length = conn.getContentLengthLong();
			long total = length >= 0 ? offset + length : -1;
			if (total >= 0)
				fileSize = (int) total;
			downloaded = offset;
			in = conn.getInputStream();
			out = new FileOutputStream(tmp, append);
			byte[] buffer = new byte[16384];
			int n;
			while (!stoppedSince(gen) && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				downloaded += n;
			}
			out.close();
			out = null;
			if (stoppedSince(gen))
				return;
			if (total >= 0 && downloaded < total)
				throw new IOException("connection closed after " + downloaded + " of " + total + " bytes");
			updateState(5);
		} catch (IOException e) {
			if (!stoppedSince(gen))
				updateState(6);
		} catch (RuntimeException e) {
			// A URL the connection cannot take: stop the task rather than leave it running.
			e.printStackTrace();
			if (!stoppedSince(gen)) {
				updateState(4);
				store.updateStatus(record.getImgUrl(), record.getName(), "error", record.getFolder());
			}
		} finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
			if (conn != null)
				conn.disconnect();
		}
	}
}
