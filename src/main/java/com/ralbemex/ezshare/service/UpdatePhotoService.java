/*
 * Runs a background loop that polls the card connection, keeps a marker of the newest file seen
 * (its time and name), and passes files from the card to the download queue and to open screens
 * through their handlers. onStart starts one worker thread running SyncRunnable. While the card is
 * connected the loop repeats every 5 seconds, and every 30 seconds while it is not. The static
 * fields hold the session key, the marker and the state flags; other classes read them, and
 * WifiReceiver.resetFlags clears sessionChecked so the session check runs again. On a connection,
 * UpdateHandler on the service's thread can show a system-level prompt offering to open
 * PhotoHostActive.
 */
package com.ralbemex.ezshare.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralbemex.share.CardConnection;
import com.ralbemex.share.CardInfo;
import com.ralbemex.share.FileInfo;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.PhotoHostActive;
import com.ralbemex.ezshare.imageview.ThumbGridActive;
import com.ralbemex.ezshare.imageview.download.DownloadService;
import com.ralbemex.ezshare.imageview.download.DownloadConfig;
import com.ralbemex.ezshare.util.AppLog;

import java.util.List;

/**
 * 后台服务，实现与SD卡的连接与通信
 */
public class UpdatePhotoService extends Service {
	/**
	 * The loop runs only while this is true; onDestroy clears it, and the worker stops at its next
	 * check.
	 */
	public static boolean running = false;
	/**
	 * With latestName, this marks the newest file already handled, and listFiles is asked for
	 * files after it; 0 and "" mean the marker is unknown, so the loop reads it from the card
	 * info.
	 */
	public static long latestTime = 0;
	public static String latestName = "";
	/**
	 * The card session token the loop is working with; it is emptied on disconnect so the next
	 * connection repeats registration.
	 */
	public static String sessionKey = "";
	/**
	 * Set true on each connected pass before files are listed, and false while the card is
	 * unreachable.
	 */
	public static boolean syncReady = false;
	/**
	 * True once this connection's token has been checked and registered; a false value makes the
	 * next connected pass redo that step.
	 */
	public static boolean sessionChecked = false;
	/**
	 * Whether automatic download is active for this session: DownloadConfig.mode above 0 and an
	 * account status of 0.
	 */
	public static boolean linked = false;
	/**
	 * A zero-length array used only as the monitor around marker updates and queueing.
	 */
	public final byte[] lock= new byte[0];
	/**
	 * Created in onCreate, so it handles messages on the thread that created the service rather
	 * than on the worker thread.
	 */
	public UpdateHandler handler;
	/**
	 * The current loop thread; any SyncRunnable whose thread is no longer this one leaves its
	 * loop.
	 */
	private static Thread worker = null;
	private CardConnection hostDevice = EZApplication.shareManager;
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null because the service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new UpdateHandler();
	}

	@Override
	public void onDestroy() {
		// Ends the loop after its current sleep; the thread itself is not interrupted.
		UpdatePhotoService.running = false;
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A start command while a worker runs keeps that one. Otherwise a new worker starts, and
		// one still finishing after a stop ends at its next check. running is set before start()
		// so the loop condition holds on its first check.
		if (worker != null && worker.isAlive() && UpdatePhotoService.running) {
			return;
		}
		worker = new Thread(new SyncRunnable());
		UpdatePhotoService.running = true;
		worker.start();
	}
	class SyncRunnable implements Runnable {
		@Override
		public void run() {
            // May be null; the registration branch checks for that, and later calls assume linked
            // implies a downloader.
            DownloadConfig downloader = EZApplication.photoDownloader;

			while (UpdatePhotoService.running && worker == Thread.currentThread()) {
				boolean cardConnected = false;
				try {
					cardConnected = hostDevice.isConnected();
					EZApplication.isCardConnected=cardConnected;
				} catch (Exception x) {
					AppLog.logError("UploadPhotoService", x.toString());
					cardConnected=false;
				}
				// The prompt fires once per arming: isAutoPlay is cleared here and set again by
				// WifiReceiver.resetFlags, and it is skipped while PhotoHostActive already has a
				// handler.
				if (EZApplication.isAutoPlay && cardConnected && EZApplication.isChinese) {
					EZApplication.isAutoPlay = false;
					if (handler != null && PhotoHostActive.mainHandler == null) {
						handler.sendEmptyMessage(0);
					}
				}
				if (cardConnected) {
					if (!sessionChecked) {
						String newToken = hostDevice.getSessionKey();
						// An empty token means the card session is not ready; the loop waits 5 s
						// and retries without marking the session checked.
						if (newToken ==null || newToken.length()<=0) {
							//说明此时未进入wifi循环连接成功
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e1) {
							}
							continue;
						}
						// A new token is registered if needed and adopted. If mode > 0 the marker
						// is taken from DownloadConfig; for example, fileTime 1000 and fileName
						// "a.jpg" give latestTime 1000. With mode 0 the marker resets to 0 and "",
						// which forces a read from the card info.
						if (!newToken.equals(sessionKey) && downloader != null) {
							if (!downloader.isRegistered(newToken)) {
								downloader.register(newToken, "", 0, 0, "");
							}
							sessionChecked = true;
							sessionKey = newToken;
							linked = DownloadConfig.mode>0;
							latestTime = linked ? DownloadConfig.fileTime : 0;
							latestName = linked ? DownloadConfig.fileName : "";
						}else{
							// The same token, or no downloader, only marks the check done and
							// keeps the current marker.
							sessionChecked=true;
						}
						if (linked)
							linked = hostDevice.getAccountStatus(DownloadConfig.account) == 0;
					}
					// On every pass with download on, the configured account is checked again,
					// with a fallback to "admin". If the fallback works, the downloader is
					// switched to it for this session.
					if (DownloadConfig.mode > 0 && running) {
						boolean accountOk = hostDevice.getAccountStatus(DownloadConfig.account) == 0;
						if (!accountOk) {
							accountOk = hostDevice.getAccountStatus("admin") == 0;
							if (accountOk && hostDevice.getSessionKey() == sessionKey) {
								downloader.setAccount(hostDevice.getSessionKey(), "admin");
							}
						}

						// When the account works again after being unlinked, the marker jumps to
						// the position saved in DownloadConfig.
						if (accountOk && latestTime != DownloadConfig.fileTime && !linked) {
							latestTime = DownloadConfig.fileTime;
							latestName = DownloadConfig.fileName;
						}
						linked = accountOk;
					}

					syncReady = true;

					// No marker yet: take the newest time and name from the card info and save
					// them as progress when linked.
					if (latestTime <= 0) {
						CardInfo info = hostDevice.getCardInfo();
						if (info != null) {
							latestTime = info.getLatestTime();
							latestName = info.getLatestName();
							if (linked)
								downloader.saveProgress(hostDevice.getSessionKey(), (int) latestTime, latestName);
						}
					}

					//返回文件列表
					List<FileInfo> flist = hostDevice.listFiles(0, latestTime, latestName);

					// Read once before the list is processed, so queueing uses this pass's link
					// state.
					boolean downloadNow = linked && DownloadConfig.mode > 0;
					if (flist != null && flist.size() > 0) {
						// Marker updates and queueing happen under lock.
						synchronized (lock) {
							for (int i = 0; i < flist.size(); i++) {
								long lastmod = Long.valueOf(flist.get(i).getCreateTime());
								String filename = flist.get(i).getName();
								// A file advances the marker if it is newer, or equally old with a
								// later name ignoring case. For example, with marker (100,
								// "b.jpg"), the file (100, "C.jpg") advances it and (100, "a.jpg")
								// does not.
								if (lastmod > latestTime || (lastmod == latestTime && filename.toLowerCase().compareTo(
										latestName.toLowerCase()) > 0)) {
									latestTime = lastmod;
									// The stored name is percent-escaped for these seven
									// characters, with '%' first so the later escapes are not
									// encoded twice; for example, "my photo.jpg" becomes
									// "my%20photo.jpg".
									latestName = filename.replace("%", "%25").replace(" ", "%20").replace("+", "%2B")
											.replace("#", "%23").replace("&", "%26").replace("=", "%3D")
											.replace("^", "%5E");
								} else if (filename.length() >= 4 && latestName.length() >= 4 && filename.substring(0, filename.length() - 4).equals(
										latestName.substring(0, latestName.length() - 4)) && filename.compareTo(latestName) != 0) {
									// 主文件名相同但扩展名不同的文件
								}
							}
							Log.d("str", "");

							// The whole list is queued; the marker is saved as progress only after
							// queueing in download mode.
							if (downloadNow) {
								queueDownloads(flist, true);
								downloader.saveProgress(hostDevice.getSessionKey(), (int) latestTime, latestName);
							} else {
								queueDownloads(flist, false);
							}
							
							// Only one screen is told to refresh: the thumbnail grid (what 3) if
							// it has a handler, otherwise the photo host (what 6).
							if (ThumbGridActive.handler != null) {
								Message m = ThumbGridActive.handler.obtainMessage();
								m.what = 3;
								ThumbGridActive.handler.sendMessage(m);
							}else if (PhotoHostActive.mainHandler != null){
								Message m = PhotoHostActive.mainHandler.obtainMessage();
								m.what = 6;
								PhotoHostActive.mainHandler.sendMessage(m);
							}
							// The list is cleared after use, while still inside lock.
							flist.clear();
						}
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				} else {
					// Disconnected: clear the session state so the next connection runs the token
					// check again.
					sessionKey = "";
					syncReady = false;
					sessionChecked = false;
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		/**
		 * Holds the pendingShares monitor while adding files and sending the related messages.
		 */
		private void queueDownloads(List<FileInfo> files, boolean isProgDownload) {
			synchronized (DownloadService.pendingShares) {
				if (files == null)
					return;
				int addfiles = 0;

				for (int i = 0; i < files.size(); i++) {
					FileInfo f = files.get(i);

					// Mode 2 queues every file, and mode 1 only files the connection has not
					// marked as downloaded. When isProgDownload is false, nothing is queued.
					if (isProgDownload && (DownloadConfig.mode == 2 ||
							(!hostDevice.isDownloaded(f.getName()) &&
							DownloadConfig.mode == 1) )) {
						// Falls back to the connection's current token when the static key is
						// empty.
						if(sessionKey==null||sessionKey.length()<1){
							sessionKey=hostDevice.getSessionKey();
						}
						f.setPreview(sessionKey);
						DownloadService.pendingShares.add(f);
						Message msg = new Message();
						msg.what = 0;
						msg.setData(new Bundle());
						// Each queued file sends its own what-0 message to the download task
						// handler.
						DownloadService.taskHandler.sendMessage(msg);
						addfiles++;
					}
	
					if (ThumbGridActive.handler != null) {
						Message msg = new Message();
						msg.what = 14;
						Bundle bundle = new Bundle();
						// The folder is the value after '=' in the second '&'-separated part of
						// the thumb URL; for example, "t?x=1&dir=D100&y=2" gives "D100". This is
						// sent for every file, queued or not.
						bundle.putString("folder", f.getThumbUrl().split("&")[1].split("=")[1]);
						msg.setData(bundle);
						ThumbGridActive.handler.sendMessage(msg);
					}
				}
				// A single what-2 message is sent when at least one file was queued.
				if (addfiles > 0 && ThumbGridActive.handler != null) {
					Message msg = new Message();
					msg.what = 2;
					ThumbGridActive.handler.sendMessage(msg);
				}
			}
		}
	}
	public class UpdateHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The dialog uses the application context and a toast window type, so it can show
			// without an activity. The custom layout is set after show() so that it replaces the
			// standard alert content.
			case 0:
				try {
					final AlertDialog dialog = new AlertDialog.Builder(
							UpdatePhotoService.this.getApplicationContext())
							.create();
					dialog.getWindow().setType(
							WindowManager.LayoutParams.TYPE_TOAST);
					dialog.show();
					dialog.getWindow().setContentView(R.layout.show_exit_dialog);
					
					Button okButton = (Button) dialog.getWindow().findViewById(
							R.id.settingBackground);
					okButton.setText("确定");
					okButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							Intent intent=new Intent();
							// NEW_TASK is required to start an activity from the service's
							// context.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    intent.setClass(getApplicationContext(),PhotoHostActive.class);
						    UpdatePhotoService.this.startActivity(intent);
						}

					});
					Button cancelButton = (Button) dialog.getWindow().findViewById(
							R.id.cancelBackground);
					cancelButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}

					});
					
					TextView tvTitle = (TextView) dialog.getWindow().findViewById(
							R.id.title);
					tvTitle.setGravity(Gravity.LEFT);
					tvTitle.setText("您的易享派硬件已连接，是否需要下载照片？");
				} catch (Exception t) {
					;
				}
				break;

			default:
				break;
			}
		}
		
	}
}
