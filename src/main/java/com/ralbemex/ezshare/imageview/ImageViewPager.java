/*
 * Shows a swipeable full-screen viewer over a list of FileInfo entries, either the shared
 * ThumbGridActive.mediaList or one file passed in the intent, with pinch zoom, an info dialog,
 * download queuing and video playback. Each page first gets its thumbnail through showItem. For
 * the current page a static TimerTask posts message 1 to uiHandler after a delay, and the handler
 * calls loadImage; in mode 0 loadImage first has a background thread check the file on the card,
 * then loads the full image into the page. Full bitmaps are kept in bitmaps by page index and
 * recycled once the selected page is more than one away. pageUrls, currentFile, uiHandler, timer
 * and pendingTask are static, so they outlive one instance and are shared with other code.
 */
package com.ralbemex.ezshare.imageview;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aviary.android.feather.common.AviaryIntent;
import com.aviary.android.feather.common.utils.SDKUtils;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.ralbemex.share.FileInfo;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.download.DownloadService;
import com.ralbemex.ezshare.imageview.share.ExifInfoBuilder;
import com.ralbemex.ezshare.imageview.share.MyPager;
import com.ralbemex.ezshare.imageview.share.ShareHelper;
import com.ralbemex.ezshare.service.UpdatePhotoService;
import com.ralbemex.ezshare.share.MyFunctionButton;
import com.ralbemex.ezshare.util.AppLog;
import com.ralbemex.ezshare.util.UiHelper;
import com.ralbemex.ezshare.view.GobackView;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageViewPager extends BaseActivity {

	/**
	 * Shared loader from ViewerImageLoader.getInstance, set up with config in onCreate; its disk
	 * cache is also read directly by loadThumbnail, loadImage and the info dialog using the same
	 * URL keys the loads used.
	 */
	protected ViewerImageLoader imageLoader;

	private ImageLoaderConfiguration config;

	private DisplayImageOptions displayOptions;

	private ImagePagerAdapter adapter;

	private MyPager pager;

	private RelativeLayout topLayout, bottomLayout;

	/**
	 * Position in files of the selected page, and the tag given to that page's view in
	 * instantiateItem, so findViewWithTag(currentIndex) finds the page on screen. Only onCreate
	 * and onPageSelected change it.
	 */
	private int currentIndex;

	private TextView counterText;

	/**
	 * Each loadImage call appends the URL it was asked for; comparing the last two entries drops a
	 * repeated request for the same file. onDestroy clears it.
	 */
	public static ArrayList<String> pageUrls = new ArrayList<String>();

	/**
	 * Static, so a load started by the timer reads the file chosen by whichever code set it last:
	 * onCreate, instantiateItem for the current position, or onPageSelected when type is 0.
	 */
	private static FileInfo currentFile = null;

	/**
	 * From the "type" extra. Only 0 gets full-image loads, zoom and the info dialog's cache
	 * lookup; any other value shows the play button and counts as loaded from the start.
	 */
	private int type;

	/**
	 * From the "road" extra; the handler sets it back to 0 after starting a load.
	 */
	static int roadType;

	String currentUrl;

	int screenWidth = 0;

	int screenHeight = 0;

	/**
	 * Set to false in onCreate and back to true in onDestroy.
	 */
	public static boolean viewerClosed = true;

	/**
	 * Assigned the shared ThumbGridActive.mediaList by reference when no single file is passed,
	 * otherwise a new list holding that one file.
	 */
	private List<FileInfo> files = new ArrayList<FileInfo>();

	/**
	 * -1 before any full load, 0 while a full load runs, 1 once one finishes, fails or is served
	 * from bitmaps. cancelImageLoad acts only on 0.
	 */
	private int loadState = -1;

	/**
	 * Gates the info and download clicks. It becomes true when type is not 0, or when a full image
	 * or any page's thumbnail finishes loading.
	 */
	private boolean loaded = false;

	/**
	 * Holds the scale from the last fitImage call.
	 */
	private float currentScale = 1f;

	/**
	 * Static so the static TimerTask can reach it. The default Handler constructor binds it to the
	 * thread that created it, the main thread in onCreate, so handleMessage runs there.
	 */
	public static UiHandler uiHandler;

	/**
	 * 1 while in landscape. A tap then does not toggle the top and bottom bars, which stay hidden.
	 */
	int landscape = 0;

	/**
	 * One Timer for the whole process; createRefreshTask tasks run on its thread.
	 */
	public static Timer timer = new Timer();

	/**
	 * Set on ACTION_DOWN and cleared when the finger moves or is held too long, or when a second
	 * finger lands; still true at ACTION_UP means the touch was a tap.
	 */
	boolean tapPending = false;

	private String apiKey;

	private RelativeLayout downloadLayout;

	/**
	 * loadImage returns early while this is false.
	 */
	boolean loadAllowed = true;

	/**
	 * Despite its name this tracks finger movement: ACTION_MOVE sets it false, a release or a page
	 * selection sets it true. The handler starts a load only while it is true, so no load begins
	 * mid-drag.
	 */
	boolean chromeVisible = true;

	/**
	 * Rebuilt on each fitImage call.
	 */
	Matrix imageMatrix;

	/**
	 * When 1, loadImage goes on even if its URL equals the last one in pageUrls; loadImage resets
	 * it to 0 once past that test.
	 */
	int skipCheck = 0;

	/**
	 * Static so a new schedule can cancel the earlier task, keeping only one delayed load pending.
	 */
	public static TimerTask pendingTask;

	/**
	 * Created in onCreate if it does not exist yet.
	 */
	private File cacheDir;

	/**
	 * Error strip shown inside bgLayout while the card is not connected.
	 */
	private NetErrorView stripView;

	/** The file whose check (in loadImage) has answered, and whether it found the file changed. */
	private FileInfo checkedFile;

	/**
	 * Answer of the last check for checkedFile; loadImage reads it once and then clears
	 * checkedFile so the next load checks again.
	 */
	private boolean checkedChanged;
	/**
	 * 设置页面要回掉的任务
	 */
	ShareHelper settingsCallback;

	/**
	 * Shown by showItem when the card is not connected; the next touch while connected hides it
	 * again.
	 */
	LinearLayout bgLayout;

	/**
	 * 40 until onWindowFocusChanged measures the real height; it is subtracted from the display
	 * height to get screenHeight.
	 */
	int statusBarHeight = 40;

	/**
	 * Disabled whenever a page is built or selected, and enabled when that page's full image loads
	 * or it is a video.
	 */
	MyFunctionButton downloadButton;

	private ImageView infoButton;

	/**
	 * One slot per file, null at first. loadImage stores the full bitmap of a page here;
	 * onPageSelected recycles slots more than one page away and onDestroy recycles all.
	 */
	List<Bitmap> bitmaps = new ArrayList<Bitmap>();

	/**
	 * Set to null straight after show; the dialog keeps its listeners, which reset busy and the
	 * orientation.
	 */
	Dialog dialog;

	/**
	 * Runs on the timer thread, so it does no UI work itself; it only posts message 1 to
	 * uiHandler, and only while MyPager.state is 1 and uiHandler exists.
	 */
	public static TimerTask createRefreshTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (MyPager.state == 1) {
					if (uiHandler != null) {
						uiHandler.sendMessage(uiHandler.obtainMessage(1));
					}
				}
			}
		};
	}

	/**
	 * Message 1 loads the full image of the current page; message 2 closes the viewer.
	 */
	public class UiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Null when the current page's view does not exist yet; then nothing loads until
				// another timer fires.
				View view = pager.findViewWithTag(currentIndex);
				if (type == 0) {
					if (view != null && chromeVisible) {
						ImageView imageView = (ImageView) view.findViewById(R.id.netimg_pager_image);
						ProgressBar spinner = (ProgressBar) view.findViewById(R.id.loading);
						loadImage(imageView, spinner);
						roadType = 0;
					}
				}
				break;
			case 2:
				finish();
				break;
			}
		}
	}

	/**
	 * Returns at once for names that are not photos. Every exception inside is caught and dropped,
	 * so callers never see a failure from it.
	 */
	private void loadThumbnail(int currentIndex) {
		try {
			if (!EZApplication.shareManager.isPhoto(files.get(currentIndex).getName())) {
				return;
			}

			View currentView = pager.findViewWithTag(currentIndex);
			String imgUrl = files.get(currentIndex).getImgUrl();
			// In mode 0 the same "&prev=1" key that loadImage loads under, so the disk-cache
			// lookup finds that entry.
			String tempUrl = EZApplication.shareManager.getMode() == 0 ? imgUrl + "&prev=1" : imgUrl;

			ImageView imageView = null;
			if (type == 0) {
				if (currentView != null) {
					imageView = (ImageView) currentView.findViewById(R.id.netimg_pager_image);
				}
			}

			File file = imageLoader.getDiskCache().get(tempUrl);
			File thumbFile = new File(file.getAbsoluteFile() + ".thumb.jpg");
		} catch (Exception e) {

		}
	}

	/**
	 * Scales the drawable to fit the screen area and centers it. Example: screen 1080x1800 and
	 * image 4000x3000 give scale min(0.27, 0.6) = 0.27, a 1080x810 image, then dx = 540 - 540 = 0
	 * and dy = 900 - 405 = 495. A null drawable leaves the view as it is.
	 */
	public void fitImage(ImageView image, Drawable drawable) {
		if (drawable != null) {
			imageMatrix = new Matrix();
			// The 1,1 translation is scaled by postScale below, then the centering translation is
			// added after it.
			imageMatrix.setTranslate(1.0f, 1.0f);
			currentScale = 1;
			float scale = Math.min(((float) screenWidth) / drawable.getIntrinsicWidth(),
					((float) screenHeight) / drawable.getIntrinsicHeight());
			currentScale = scale;
			imageMatrix.postScale(scale, scale);
			image.setImageMatrix(imageMatrix);
			float dx = screenWidth / 2.0f - scale * drawable.getIntrinsicWidth() / 2.0f;
			float dy = screenHeight / 2.0f - scale * drawable.getIntrinsicHeight() / 2.0f;
			imageMatrix.postTranslate(dx, dy);
			image.setImageMatrix(imageMatrix);
		}
	}

	private void loadImage(final ImageView image, final ProgressBar spinner) {
		// Reads the static currentFile, so the file loaded is the one most recently selected, not
		// the one the timer was scheduled for.
		currentUrl = currentFile.getImgUrl();
		if (pageUrls.size() == 0) {
			pageUrls.add(currentUrl);
		} else {
			pageUrls.add(currentUrl);
			// The same file asked for twice in a row, such as a second timer firing on an
			// unchanged page, is dropped here unless skipCheck allows it.
			if (pageUrls.get(pageUrls.size() - 2).equals(pageUrls.get(pageUrls.size() - 1)) && skipCheck == 0) {
				return;
			}
		}
		skipCheck = 0;
		if (!loadAllowed) {
			return;
		}
		// A bitmap kept from an earlier visit to this page is reused: the view is refitted and the
		// buttons and touch handling restored without any network request.
		if (bitmaps.get(currentIndex) != null && !bitmaps.get(currentIndex).isRecycled()) {
			loaded = true;
			loadState = 1;
			downloadButton.setEnabled(true);
			infoButton.setEnabled(true);

			image.setScaleType(ScaleType.MATRIX);
			image.setOnTouchListener(new ImageTouchListener());
			fitImage(image, image.getDrawable());
			// Same pager state as after a finished load, so swipes work in both directions again.
			pager.setTouchIntercept(true);
			pager.setLeft(true);
			pager.setRight(true);
			loadThumbnail(currentIndex);
			return;
		}
		// The spinner shows for the card check as well as the load.
		spinner.setVisibility(View.VISIBLE);
		boolean skipLoad = false;
		if (EZApplication.shareManager.getMode() == 0) {
			// Taken before the check below, as the second pass clears checkedFile.
			boolean fileChanged = checkedChanged;
			if (checkedFile != currentFile) {
				// The check asks the card, so it runs on a thread of its own; loadImage then runs
				// again on the main thread with its result, if the page is still the current one.
				final FileInfo file = currentFile;
				// First pass for this file: the thread's result comes back through runOnUiThread,
				// and this call returns without loading.
				new Thread(new Runnable() {
					@Override
					public void run() {
						boolean changed = false;
						try {
							HttpClient client = new DefaultHttpClient();
							HttpGet httpGet = new HttpGet();
							int length = 0;
							int status = 0;
							try {
								httpGet.setURI(new URI(file.getImgUrl()));
								httpGet.setHeader("User-Agent", "Android Browser");
								HttpResponse httpResponse = client.execute(httpGet);
								// An int cast of the entity length, which is -1 when no length was
								// sent.
								length = (int) (httpResponse.getEntity().getContentLength());
								status = httpResponse.getStatusLine().getStatusCode();
							} catch (Exception e) {
								AppLog.logErrorWithTrace(null, "image download failed", e);
							} finally {
								// Runs whether or not the request failed, so each check releases
								// its connections.
								client.getConnectionManager().shutdown();
							}
							// 404 or a size other than the listed one: the file is shown as removed. A
							// length of -1 (none sent) is not a size.
							if (status == 404) {
								// Any other status, including 0 when the request threw, does not
								// count as a change by itself.
								changed = true;
							} else if (length > 0 && file.getFileSize() != 0 && length != file.getFileSize()) {
								// Only a real length that differs from a known listed size counts;
								// a listed size of 0 skips this test.
								changed = true;
							}
						} catch (Exception e) {
							AppLog.logErrorWithTrace(null, "image download failed", e);
						}
						// Copied to a final local so the runnable below can capture it.
						final boolean result = changed;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A result for a file that is no longer current, or for a closing
								// viewer, is dropped.
								if (file == currentFile && !isFinishing()) {
									checkedFile = file;
									checkedChanged = result;
									// Without this, the second pass would see the same URL twice
									// at the end of pageUrls and return at the top.
									skipCheck = 1;
									loadImage(image, spinner);
								}
							}
						});
					}
				}).start();
				return;
			}
			// Cleared so that a later visit to this file asks the card again.
			checkedFile = null;
			if (fileChanged) {
				skipLoad = true;
				try {
					String imgUrl = currentFile.getImgUrl();
					String tempUrl = EZApplication.shareManager.getMode() == 0 ? imgUrl + "&prev=1" : imgUrl;
					// Drops the cached copy under the same key the load uses, so a stale image is
					// not served from disk later.
					imageLoader.getDiskCache().remove(tempUrl);
					image.setScaleType(ScaleType.FIT_CENTER);
					// Padding keeps the placeholder clear of the top and bottom bars.
					image.setPadding(0, topLayout.getLayoutParams().height, 0, bottomLayout.getLayoutParams().height);
					image.setImageResource(R.drawable.bg_imgthum_delete);
				} catch (Exception e) {
					AppLog.logErrorWithTrace(null, "image download failed", e);
				}
			}
		}
		if (!skipLoad) {
			// Pager interception is off while loading; the complete and failed callbacks turn it
			// back on.
			pager.setTouchIntercept(false);
			if (spinner != null) {
				// The listed size is only a first maximum; onProgressUpdate replaces it with the
				// real total when they differ.
				spinner.setMax((int) currentFile.getFileSize());
				spinner.setProgress(0);
			}
			String imgUrl = currentFile.getImgUrl();
			String tempUrl = EZApplication.shareManager.getMode() == 0 ? imgUrl + "&prev=1" : imgUrl;
			// Captured so the completion stores the bitmap under the page the load began on.
			final int index = currentIndex;
			imageLoader.displayImage(tempUrl, image, displayOptions, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// A 0 here lets cancelImageLoad in onDestroy cancel this load.
					loadState = 0;
					if (spinner != null) {
						spinner.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (spinner != null) {
						spinner.setVisibility(View.GONE);
					}
					loaded = true;
					loadState = 1;
					downloadButton.setEnabled(true);
					infoButton.setEnabled(true);
					image.setScaleType(ScaleType.MATRIX);
					image.setOnTouchListener(new ImageTouchListener());
					// Fits the drawable now shown in the view, which is the newly loaded image.
					fitImage(image, image.getDrawable());
					pager.setTouchIntercept(true);
					pager.setLeft(true);
					pager.setRight(true);
					// Storing the bitmap lets a return to this index take the shortcut at the top
					// of loadImage. It is the index the load began on, as the page may have turned since.
					bitmaps.set(index, loadedImage);
					loadThumbnail(currentIndex);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// On failure the buttons stay disabled, but loaded is set, the pager is
					// released and both bars are shown so the user can leave.
					image.setScaleType(ScaleType.FIT_CENTER);
					image.setPadding(0, topLayout.getLayoutParams().height, 0, bottomLayout.getLayoutParams().height);
					try {
						image.setImageResource(R.drawable.loading_failed);
					} catch (Error e) {
					}
					if (spinner != null) {
						spinner.setVisibility(View.GONE);
					}
					loaded = true;
					loadState = 1;
					pager.setTouchIntercept(true);
					pager.setLeft(true);
					pager.setRight(true);
					topLayout.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}

			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
					// Keeps the bar in step with the real byte count; if total differs from the
					// listed size, max is replaced before progress is set.
					if (spinner != null) {
						if (spinner.getMax() != total) {
							spinner.setMax(total);
						}
						spinner.setProgress(current);
					}
				}
			});
		} else {
			// A changed file gets no load: bars are shown and the spinner hidden over the
			// placeholder set above.
			topLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		}
	}

	private void checkApiKey(String key) {

		// Stored whether or not it is null.
		apiKey = key;

		// if apiKey is missing, show an alert dialog with a reminder
		if (null == key) {
			new AlertDialog.Builder(this).setTitle("API-KEY Missing!").setMessage("API-KEY is missing. Did you forget to add the <meta-data android:name='com.aviary.android.feather.v1.API_KEY' android:value='your-api-key' /> inside the <application /> tag of your AndroidManifest.xml file?").show();
		}
	}

	/**
	 * Reads the key in doInBackground, off the main thread, and checks it in onPostExecute, on the
	 * main thread, where the alert can be shown.
	 */
	class ApiKeyTask extends AsyncTask<Void, Void, String> {

		// execute the background process
		@Override
		protected String doInBackground(Void... params) {
			return SDKUtils.getApiKey(getBaseContext());
		}

		// once finished validate the key
		@Override
		protected void onPostExecute(String key) {
			super.onPostExecute(key);

			// ok, check the key
			checkApiKey(key);
		}
	}

	/**
	 * Returns true only when a thumbnail request was started. When EZApplication.isCardConnected is false
	 * nothing is loaded: the background layout with the error strip is shown, and a touch on the
	 * pager opens the Wi-Fi dialog.
	 */
	private boolean showItem(FileInfo item, final ImageView image, final int viewIndex) {
		// Works for any page the adapter builds, current or offscreen.
		boolean needRequest = false;
		// Only the selected page's view governs the buttons, so building a neighbour page leaves
		// them alone.
		if (viewIndex == currentIndex) {
			downloadButton.setEnabled(false);
			infoButton.setEnabled(false);
		}
		// Thumbnails are fitted by the view; matrix scaling starts only when the full image loads.
		image.setScaleType(ScaleType.FIT_CENTER);
		if (!EZApplication.isCardConnected) {
			bgLayout.setVisibility(View.VISIBLE);
		} else {
			if (item == null) {
				image.setPadding(0, topLayout.getLayoutParams().height, 0, bottomLayout.getLayoutParams().height);
				image.setImageResource(R.drawable.bg_img_delete);
			} else if (EZApplication.shareManager.isVideo(item.getName())) {
				// Videos need no image load, so their buttons are enabled at once.
				downloadButton.setEnabled(true);
				infoButton.setEnabled(true);
				image.setPadding(0, topLayout.getLayoutParams().height, 0, bottomLayout.getLayoutParams().height);
				image.setImageResource(R.drawable.img_avplay_preview);
			} else {
				needRequest = true;
				// Thumbnail URL, not the full-image key used by loadImage.
				imageLoader.displayImage(item.getThumbUrl(), image, displayOptions, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// A thumbnail finishing on any page sets loaded, which lets info and
						// download clicks through.
						loaded = true;
						loadState = 1;
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						image.setPadding(0, topLayout.getLayoutParams().height, 0, bottomLayout.getLayoutParams().height);
						image.setImageResource(R.drawable.loading_failed);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}

				});
			}
		}
		return needRequest;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the click guard before the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // when system back button is clicked...
			if (busy > 0) {
				busy = 0;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	OnTouchListener pagerTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// The return value decides whether the pager still gets the event: true consumes it.
			boolean isInBg = true;
			if (!EZApplication.isCardConnected) {
				// busy stays 1 while the dialog is up, so repeated touches open only one dialog;
				// its buttons and dismiss listener reset it.
				if (busy <= 0) {
					showWifiDialog();
					busy = 1;
				}
			} else {
				// Once connected, the first touch hides the background strip and passes the event
				// on to the pager.
				int visible = bgLayout.getVisibility();
				if (visible == View.VISIBLE) {
					bgLayout.setVisibility(View.GONE);
				}
				isInBg = false;
			}
			return isInBg;
		}
	};

	@Override
	protected void onResume() {
		Message m = new Message();
		m.what = 3;
		// Clears the click guard when the screen comes back, such as from the video player or the
		// Wi-Fi settings.
		busy = 0;
		super.onResume();
	}

	/**
	 * Click guard: a click is ignored while it is above 0. The video and download branches reset
	 * it, the info branch leaves it for the dialog, and a finishing back click leaves it set.
	 */
	int busy = 0;

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A second click before the first is done is ignored.
			if (busy > 0) {
				return;
			}
			busy++;
			switch (v.getId()) {
			case R.id.img_prview_back:
				finish();
				break;
			case R.id.netimg_pager_video:
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The MIME type from the file name lets the system pick a player.
					String type = DirSizeUtils.getMimeType(files.get(currentIndex).getName());
					String playUrl = files.get(currentIndex).getImgUrl();
					// Mode 1 plays the file URL with "&action=1" appended; other modes ask
					// shareManager for the play URL.
					if (EZApplication.shareManager.getMode() == 1) {
						playUrl = playUrl + "&action=1";
					} else {
						playUrl = EZApplication.shareManager.getPlayUrl(files.get(currentIndex).getImgUrl());
					}
					Uri uri = Uri.parse(playUrl);
					intent.setDataAndType(uri, type);
					// With no activity able to handle the intent, startActivity is skipped and a
					// toast shows instead.
					List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
					if (activities.size() < 1) {
						UiHelper.showShortToast(ImageViewPager.this, getResources().getString(R.string.cannot_play_video) + files.get(currentIndex).getName());
					} else {
						startActivity(intent);
					}
				} catch (Exception e) {
					UiHelper.showShortToast(ImageViewPager.this, getResources().getString(R.string.cannot_play_video) + files.get(currentIndex).getName());
				}
				busy = 0;
				break;
			case R.id.img_preview_info:
				// Until something has loaded there is no cached file to read details from.
				if (!loaded) {
					busy = 0;
					return;
				}
				// Same key the full-image load cached under, so the disk cache finds that file.
				String imgUrl = files.get(currentIndex).getImgUrl();
				if (EZApplication.shareManager.getMode() == 0) {
					imgUrl += "&prev=1";
				}
				View fileView = pager.findViewWithTag(currentIndex);
				ImageView filePic = null;
				if (type == 0) {
					if (fileView != null) {
						filePic = (ImageView) fileView.findViewById(R.id.netimg_pager_image);
					}
				}
				List<String> exif = new ArrayList<String>();
				exif.add(getResources().getString(R.string.filename) + files.get(currentIndex).getName());
				ExifInfoBuilder builder = new ExifInfoBuilder(ImageViewPager.this);
				if (type == 0) {
					File file = imageLoader.getDiskCache().get(imgUrl);
					boolean support = EZApplication.shareManager.isPhoto(files.get(currentIndex).getName());
					// PNG and BMP names use the cache file as it is; other photo names add the
					// part after the first dot. Example: "IMG_1.JPG" splits into "IMG_1" and
					// "JPG", giving the cache path plus ".JPG".
					if (files.get(currentIndex).getName().toLowerCase().endsWith("png") || files.get(currentIndex).getName().toLowerCase().endsWith("bmp")) {

					} else if (support) {
						String[] split = files.get(currentIndex).getName().split("\\.");
						file = new File(file.getPath() + "." + split[1]);
					}
					builder.addExifInfo(exif, file, support);
				} else {
					// For type other than 0 only the listed size is shown, not details read from a
					// file.
					exif.add(getResources().getString(R.string.filesize) + ExifInfoBuilder.formatFileSize(files.get(currentIndex).getFileSize()));
				}
				// setItems takes an array, so the list is copied into one.
				String[] items = new String[exif.size()];
				for (int i = 0; i < exif.size(); i++) {
					items[i] = exif.get(i);
				}
				dialog = new AlertDialog.Builder(new ContextThemeWrapper(ImageViewPager.this, R.style.AlertDialogCustom))
						.setTitle(R.string.exif_information).setItems(items, null)
						.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int which) {
								busy = 0;
							}

						}).create();
				// The show listener locks portrait while the dialog is up; dismissal restores
				// sensor orientation and clears busy.
				dialog.setOnShowListener(showListener);
				dialog.setOnDismissListener(dismissListener);
				dialog.show();
				dialog = null;
				break;
			case R.id.img_prview_download:
				if (!loaded) {
					busy = 0;
					return;
				}
				// A download needs the card, so without a connection only a toast is shown.
				if (!EZApplication.isCardConnected) {
					busy = 0;
					UiHelper.showShortToast(ImageViewPager.this, getString(R.string.net_error_connect_ezshare));
					return;
				}
				downloadFile();
				busy = 0;
				break;
			}
		}
	};

	/**
	 * Queues the current file on DownloadService unless a copy of the same size already sits in
	 * EZApplication.cacheDir. A missing file has length 0, so it only matches a listed size of 0.
	 */
	void downloadFile() {
		FileInfo fi = files.get(currentIndex);
		File f = new File(EZApplication.cacheDir, fi.getName());
		if (f.length() == fi.getFileSize()) {
			UiHelper.showShortToast(ImageViewPager.this, getString(R.string.file_had_saved));
			return;
		}
		// Type 1 queues the entry from files directly, with no name search.
		if (type == 1) {
			files.get(currentIndex).setPreview(UpdatePhotoService.sessionKey);
			DownloadService.pendingShares.add(files.get(currentIndex));
			Message msg = new Message();
			msg.what = 0;
			DownloadService.taskHandler.sendMessage(msg);
		} else {
			File tempFile = f;
			View fileView = pager.findViewWithTag(currentIndex);
			ImageView filePic = null;
			if (type == 0) {
				if (fileView != null) {
					filePic = (ImageView) fileView.findViewById(R.id.netimg_pager_image);
				}
			}
			// A same-named file of another size exists, so numbered names are tried. Example:
			// "DSC1.JPG" tries "DSC1(1).jpg", "DSC1(2).jpg" and so on, returning if one has the
			// listed size and stopping at the first that is missing or empty.
			if (tempFile.length() > 0) {
				String[] split = fi.getName().split("\\.");
				int k = 1;
				while (true) {
					tempFile = new File(EZApplication.cacheDir, split[0] + "(" + k + ")." + split[1].toLowerCase());
					if (tempFile.length() == fi.getFileSize()) {
						UiHelper.showShortToast(ImageViewPager.this, getString(R.string.file_had_saved));
						return;
					} else if (tempFile.length() <= 0) {
						break;
					}
					k++;
				}
			}
			boolean taskOK = false;
			// Queues the static currentFile, the file the viewer last selected, tagged with the
			// current session key.
			if (currentFile != null) {
				currentFile.setPreview(UpdatePhotoService.sessionKey);
				DownloadService.pendingShares.add(currentFile);
				Message msg = new Message();
				msg.what = 0;
				DownloadService.taskHandler.sendMessage(msg);
				taskOK = true;
			}
			if (taskOK) {
				// Moves tempFile to the end of newFiles without a duplicate, then shows the unread
				// marker on PhotoHostActive.
				int ix = LocalFolderActive.newFiles.indexOf(tempFile);
				if (ix > -1) {
					LocalFolderActive.newFiles.remove(ix);
				}
				LocalFolderActive.newFiles.add(tempFile);
				PhotoHostActive.localUnreadView.setVisibility(View.VISIBLE);
			} else {
				UiHelper.showShortToast(ImageViewPager.this, getString(R.string.preview_download_failed));
			}
		}
	}

	/**
	 * Shared by the info and Wi-Fi dialogs: clears the click guard and lets the sensor decide
	 * orientation again.
	 */
	OnDismissListener dismissListener = new OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			busy = 0;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	};

	/**
	 * Locks portrait while a dialog shows, so a rotation does not happen under it.
	 */
	OnShowListener showListener = new OnShowListener() {

		@Override
		public void onShow(DialogInterface dialogInterface) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	};

	@Override
	protected void onDestroy() {
		// Runs before the bitmaps are recycled, so a running load is cancelled first.
		cancelImageLoad();
		viewerClosed = true;
		pageUrls.clear();
		// Recycles every kept full bitmap and empties its slot.
		for (int i = 0; i < bitmaps.size(); i++) {
			Bitmap bitmap = bitmaps.get(i);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmaps.set(i, null);
			}
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Only for type 0, the only type that uses the sizes to fit and zoom images.
		if (hasFocus && type == 0) {
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The top of the visible frame is taken as the status bar height.
			statusBarHeight = frame.top;
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			screenHeight = getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Distance between the first two pointers. Example: (100,100) and (400,500) give sqrt(300² +
	 * 400²) = 500.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Midpoint of the first two pointers, used as the zoom center.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	// Signed angle in degrees between the line prevPoint1-prevPoint2 and the line curPoint1-curPoint2
	public double angleBetween(PointF prevPoint1, PointF prevPoint2, PointF curPoint1, PointF curPoint2) {
		// Direction vectors of the two lines, for the dot product below.
		float prevX1 = prevPoint2.x - prevPoint1.x;
		float prevY1 = prevPoint2.y - prevPoint1.y;
		float curX1 = curPoint2.x - curPoint1.x;
		float curY1 = curPoint2.y - curPoint1.y;
		// The slopes only pick the sign of the result; vertical lines make them infinite.
		float k1 = (prevPoint2.y - prevPoint1.y) / (prevPoint2.x - prevPoint1.x);
		float k2 = (curPoint2.y - curPoint1.y) / (curPoint2.x - curPoint1.x);
		double num = (prevX1 * curX1 + prevY1 * curY1) / (Math.sqrt(prevX1 * prevX1 + prevY1 * prevY1) * Math.sqrt(curX1 * curX1 + curY1 * curY1));
		// Clamping keeps acos inside its domain when rounding pushes the cosine just past ±1.
		if (num > 1) {
			num = 1;
		}
		if (num < -1) {
			num = -1;
		}
		double radian = Math.acos(num);

		// Example: previous line (0,0)-(100,0) and current (0,0)-(100,100) give cosine 0.7071 and
		// 0.7854 rad, so about 44.99 degrees, positive as slope 1 exceeds 0.
		return (k2 > k1 ? radian * 180 / 3.142 : -radian * 180 / 3.142);
	}

	/**
	 * Current gesture of an ImageTouchListener.
	 */
	static final int NONE = 0;
	// Indicates that a drag operation is in progress
	static final int DRAG = 1;
	// indicates that a pinch operation is in progress
	static final int ZOOM = 2;
	/**
	 * Multiples of the fitted scale: a pinch is clamped between 0.5x and 9x, and on release a
	 * scale above 5x is brought back to 5x while one below 1x resets to the fitted matrix.
	 */
	static final float MIN_SCALE = 0.5f;
	static final float MID_SCALE = 5.0f;
	static final float MAX_SCALE = 9.0f;

	private void logTouchEvent(MotionEvent ev) {
		String EVENT_TYPE_TEXT[] = new String[] { "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };
		int action = ev.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		StringBuilder sb = new StringBuilder();
		sb.append("event ACTION_").append(EVENT_TYPE_TEXT[actionCode]);
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP) {
			sb.append("(pid ").append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			sb.append(")");
		}
		sb.append("[");
		for (int pointerIndex = 0; pointerIndex < ev.getPointerCount(); pointerIndex++) {
			sb.append("#").append(pointerIndex);
			sb.append("(pid ").append(ev.getPointerId(pointerIndex));
			sb.append(")=").append((int) ev.getX(pointerIndex));
			sb.append(",").append((int) ev.getY(pointerIndex));
			if (pointerIndex + 1 < ev.getPointerCount())
				sb.append(";");
		}
		sb.append("]");
	}

	/**
	 * One listener per fitted image. startMatrix is written to the view after every event,
	 * savedMatrix is the snapshot a gesture is measured from, and baseMatrix is the fitted matrix
	 * taken at the first touch.
	 */
	public class ImageTouchListener implements OnTouchListener {

		Matrix startMatrix = new Matrix();
		Matrix savedMatrix = new Matrix();
		Matrix baseMatrix = null;
		int mode = NONE;
		PointF zoomPoint1 = new PointF();
		PointF zoomPoint2 = new PointF();
		PointF pointerStart1 = null;
		PointF pointerStart2 = null;
		PointF prevZoomPoint1 = null;
		PointF prevZoomPoint2 = null;
		PointF startPoint = new PointF();
		PointF zoomMidPoint = new PointF();
		float oldDist = 1f;

		Float startAngle = 0f;

		float scaleBase = 0.0f;

		boolean chromeShown = true;

		float[] downCoords = new float[2];

		long downTime = 0;

		float[] values = new float[9];

		float[] baseValues = new float[9];

		public boolean onTouch(View v, MotionEvent event) {
			final ImageView imageView = (ImageView) v;
			logTouchEvent(event);

			if (baseMatrix == null) {
				// Taken lazily from the view, which fitImage has already set, so every scale limit
				// is relative to the fit.
				baseMatrix = new Matrix(imageView.getImageMatrix());
			}
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// 手指压下屏幕
			case MotionEvent.ACTION_DOWN:
				// 设置初始点位置
				startMatrix.set(imageView.getImageMatrix());
				// Drags and pinches are measured from this copy, not added up move by move.
				savedMatrix.set(startMatrix);
				startPoint.set(event.getX(), event.getY());
				mode = DRAG;
				tapPending = true;
				downCoords = new float[] { event.getX(), event.getY() };
				downTime = System.currentTimeMillis();
				break;
			// 手指离开屏幕
			case MotionEvent.ACTION_UP:
				// Not a tap if the finger moved more than 5 pixels on either axis or stayed down
				// over 500 ms. Example: down at (200,300), up at (203,304) after 300 ms is a tap
				// and toggles the bars.
				if (tapPending) {
					if (Math.abs(event.getX() - downCoords[0]) > 5 || Math.abs(event.getY() - downCoords[1]) > 5) {
						tapPending = false;
					} else {
						if ((System.currentTimeMillis() - downTime) > 500) {
							tapPending = false;

						}
					}
				}
				if (tapPending) {
					if (landscape == 0) {
						if (chromeShown) {
							topLayout.setVisibility(View.GONE);
							bottomLayout.setVisibility(View.GONE);
						} else {
							topLayout.setVisibility(View.VISIBLE);
							bottomLayout.setVisibility(View.VISIBLE);
						}
						chromeShown = !chromeShown;
					}
				}
				// falls through
			case MotionEvent.ACTION_POINTER_UP:
				// Ending any finger ends the gesture, and the scale limits below are applied.
				mode = NONE;
				pointerStart1 = null;
				pointerStart2 = null;
				startAngle = 0f;
				imageView.getImageMatrix().getValues(values);
				baseMatrix.getValues(baseValues);
				// values[0] is the x scale; below the fitted scale, the image snaps back to the
				// fit and the pager may swipe again.
				if (values[0] < baseValues[0]) {
					startMatrix.set(baseMatrix);
					pager.setLeft(true);
					pager.setRight(true);
				}
				// Example: fitted 0.27 and released at 1.8 give a factor 0.27 × 5 / 1.8 = 0.75,
				// landing at 1.35, five times the fit, around the last zoom midpoint.
				if (values[0] > baseValues[0] * MID_SCALE) {
					startMatrix.postScale(baseValues[0] * MID_SCALE / values[0], baseValues[0] * (MID_SCALE) / values[0], zoomMidPoint.x, zoomMidPoint.y);
				}
				// Lets timer loads run again after the finger is lifted.
				chromeVisible = true;
				// falls through: the bounds below are applied as well
			// 手指在屏幕上移动，该事件会在不断的重复触发
			case MotionEvent.ACTION_MOVE:
				// Only a move clears it; a release that falls through here keeps the true set above.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
					chromeVisible = false;
				}
				// 拖拽图片
				if (mode == DRAG) {
					// An image at or below its fitted scale is not panned; break skips the bounds
					// below and the matrix is set unchanged.
					savedMatrix.getValues(values);
					baseMatrix.getValues(baseValues);
					if (values[0] <= baseValues[0]) {
						break;
					}
					// Offset from the down point, applied to savedMatrix so the pan stays
					// absolute.
					float dx = event.getX() - startPoint.x; // 得到x轴的移动距离
					float dy = event.getY() - startPoint.y; // 得到y轴的移动距离
					// 在没有移动之前的位置上进行移动
					startMatrix.set(savedMatrix);
					startMatrix.postTranslate(dx, dy);
				}
				// 放大缩小图片
				else if (mode == ZOOM) {
					// No page swipes while zooming.
					pager.setLeft(false);
					pager.setRight(false);
					float newDist = spacing(event);
					// Two pointers closer than 10 pixels are ignored, which keeps a tiny spacing
					// from producing wild ratios.
					if (newDist > 10f) {
						startMatrix.set(savedMatrix);
						// Ratio to the spacing at the start of the pinch. Example: 200 then 300
						// pixels scale savedMatrix by 1.5.
						float scaleTimes = newDist / oldDist;
						Matrix tempMatrix = new Matrix(startMatrix);
						tempMatrix.postScale(scaleTimes, scaleTimes, zoomMidPoint.x, zoomMidPoint.y);
						tempMatrix.getValues(new float[9]);
						// 在没有进行缩放处理之前的位置上进行缩放
						startMatrix.postScale(scaleTimes, scaleTimes, zoomMidPoint.x, zoomMidPoint.y);
						zoomPoint1.set(event.getX(0), event.getY(0));
						zoomPoint2.set(event.getX(1), event.getY(1));
						startAngle = new Float(angleBetween(prevZoomPoint1, prevZoomPoint2, zoomPoint1, zoomPoint2)) + startAngle;
						// prevZoomPoint1 and prevZoomPoint2 exist here, as ZOOM is only entered
						// after they are allocated.
						prevZoomPoint1.set(event.getX(0), event.getY(0));
						prevZoomPoint2.set(event.getX(1), event.getY(1));
						float[] scaledValues = new float[9];
						startMatrix.getValues(scaledValues);
						baseMatrix.getValues(baseValues);
						// setScale replaces the whole matrix with the minimum scale and drops the
						// translation; the bounds code below recenters it.
						if (scaledValues[0] < baseValues[0] * MIN_SCALE) {
							startMatrix.set(baseMatrix);
							startMatrix.setScale(baseValues[0] * MIN_SCALE, baseValues[0] * (MIN_SCALE));
						}
						// Scaled back around the pinch midpoint to exactly 9 times the fit.
						if (scaledValues[0] > baseValues[0] * MAX_SCALE) {
							startMatrix.postScale(baseValues[0] * MAX_SCALE / scaledValues[0], baseValues[0] * MAX_SCALE / scaledValues[0], zoomMidPoint.x, zoomMidPoint.y);
						}
					}
				}
				// Maps the drawable's corners through the new matrix to find where the image lands
				// in the view.
				float[] matrixValues = new float[9];
				startMatrix.getValues(matrixValues);
				Rect r = new Rect();
				imageView.getDrawingRect(r);
				float[] topPoint = { r.left, r.top };
				float[] endPoint = new float[2];
				// endPoint is the mapped origin of the view's drawing rect, the image's top-left
				// on screen.
				startMatrix.mapPoints(endPoint, topPoint);
				topPoint[0] = imageView.getDrawable().getIntrinsicWidth();
				topPoint[1] = imageView.getDrawable().getIntrinsicHeight();
				float[] bottomPoint = new float[2];
				// bottomPoint is the mapped drawable size, the image's bottom-right on screen.
				startMatrix.mapPoints(bottomPoint, topPoint);
				float imageWidth = bottomPoint[0] - endPoint[0];
				float imageHeight = bottomPoint[1] - endPoint[1];
				boolean largeImageWidth = false;
				boolean largeImageHeight = false;
				// Wider than the view: it is held against the edges; narrower: it is centered.
				if (imageWidth > r.right) {
					largeImageWidth = true;
				} else {
					largeImageWidth = false;
				}
				// Right and left edges the image would have if centered. Example: view 1080 wide
				// and image shown 800 wide give centerL 140 and centerR 940.
				float centerR = (r.right + imageView.getDrawable().getIntrinsicWidth() * matrixValues[0]) / 2.0f;
				float centerL = (r.right - imageView.getDrawable().getIntrinsicWidth() * matrixValues[0]) / 2.0f;
				// A wide image whose left edge came inside the view is moved back so that edge
				// sits at 0, and the pager may then swipe left.
				if (endPoint[0] >= r.left && bottomPoint[0] >= r.right && largeImageWidth) {
					float dxL = 0.0f - endPoint[0];
					startMatrix.postTranslate(dxL, 0);
					if (mode != ZOOM) {
						pager.setLeft(true);
					}
				} else if (bottomPoint[0] <= r.right && endPoint[0] <= r.left && largeImageWidth) {
					// A wide image whose right edge came inside the view is moved back to the
					// right border, and the pager may then swipe right.
					float dxR = r.right - bottomPoint[0];
					startMatrix.postTranslate(dxR, 0);
					if (mode != ZOOM) {
						pager.setRight(true);
					}
				} else if (endPoint[0] >= centerL && bottomPoint[0] >= centerR && !largeImageWidth) {
					// A narrow image right of center is moved back to centerL.
					float dxC = endPoint[0] - centerL;
					startMatrix.postTranslate(-dxC, 0);
					if (mode != ZOOM) {
						pager.setLeft(true);
					}
				} else if (bottomPoint[0] <= centerR && endPoint[0] <= centerL && !largeImageWidth) {
					// A narrow image left of center is moved back so its right edge sits at
					// centerR.
					float dxC = centerR - bottomPoint[0];
					startMatrix.postTranslate(dxC, 0);
					if (mode != ZOOM) {
						pager.setRight(true);
					}
				} else {
					// Neither edge is at a border, so swipes are blocked and drags pan the image.
					if (mode != ZOOM) {
						pager.setLeft(false);
						pager.setRight(false);
					}
				}

				if (imageHeight > r.bottom) {
					largeImageHeight = true;
				} else {
					largeImageHeight = false;
				}
				// Uses the x scale for the height too, as fitImage and the pinch scale both axes
				// alike.
				float centerT = (r.bottom + imageView.getDrawable().getIntrinsicHeight() * matrixValues[0]) / 2.0f;
				// A tall image whose top came below the top border is moved up to 0.
				if (bottomPoint[1] > r.bottom && endPoint[1] > r.top && largeImageHeight) {
					float dyT = 0.0f - endPoint[1];
					startMatrix.postTranslate(0, dyT);
				} else if (bottomPoint[1] < r.bottom && endPoint[1] < r.top && largeImageHeight) {
					// A tall image whose bottom rose above the bottom border is moved down to it.
					float dyB = r.bottom - bottomPoint[1];
					startMatrix.postTranslate(0, dyB);
				} else if (bottomPoint[1] != centerT && !largeImageHeight) {
					// A short image is moved so its bottom edge lands at centerT, which centers it
					// vertically. Example: view 1700 high and image 810 high give centerT 1255; a
					// bottom at 1300 moves up 45.
					float dyC = bottomPoint[1] - centerT;
					startMatrix.postTranslate(0, -dyC);
				}
				break;
			// A second finger ends any tap and, if the fingers are over 10 pixels apart, starts a
			// pinch from the current matrix and midpoint.
			case MotionEvent.ACTION_POINTER_DOWN:
				tapPending = false;
				oldDist = spacing(event);
				if (oldDist > 10f) {
					savedMatrix.set(startMatrix);
					midPoint(zoomMidPoint, event); // 记录缩放时两指的中点
					mode = ZOOM;
					pointerStart1 = new PointF();
					pointerStart2 = new PointF();
					pointerStart1.set(event.getX(0), event.getY(0));
					pointerStart2.set(event.getX(1), event.getY(1));
					prevZoomPoint1 = new PointF();
					prevZoomPoint2 = new PointF();
					prevZoomPoint1.set(event.getX(0), event.getY(0));
					prevZoomPoint2.set(event.getX(1), event.getY(1));
				}
				break;
			}

			// 设置ImageView的Matrix
			imageView.setImageMatrix(startMatrix);
			// Every event is consumed, so the view gets all the touches of a gesture.
			return true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides both bars and stops taps from showing them.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = 1;
			topLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			landscape = 0;
			topLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
		}
		// Recomputed with the status bar height measured earlier, so fitImage uses the new screen
		// shape.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight;
		pager.setLeft(true);
		pager.setRight(true);
		try {
			// Refits the current page and its neighbours, the pages the pager keeps built, with
			// new listeners so baseMatrix is captured again from the new fit.
			for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
				View fileView = pager.findViewWithTag(i);
				if (type == 0) {
					if (fileView != null) {
						ImageView filePic = (ImageView) fileView.findViewById(R.id.netimg_pager_image);
						if (filePic.getDrawable() != null) {
							fitImage(filePic, filePic.getDrawable());
							filePic.setOnTouchListener(new ImageTouchListener());
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception or Error while refitting is printed and the rotation goes on.
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one page per entry of files; the tag set on each page is how the rest of the activity
	 * finds a page's views.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;

		ImagePagerAdapter() {
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			// Null files give an empty pager.
			return files == null ? 0 : files.size();
		}

		@Override
		public Object instantiateItem(View view, int position) {
			FrameLayout imageLayout = (FrameLayout) inflater.inflate(R.layout.card_netimg_item, null);
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.netimg_pager_image);
			final ImageView play = (ImageView) imageLayout.findViewById(R.id.netimg_pager_video);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			// findViewWithTag(currentIndex) elsewhere depends on this tag.
			imageLayout.setTag(position);
			spinner.setVisibility(View.GONE);

			imageView.setScaleType(ScaleType.FIT_CENTER);
			if (type == 0) {
				play.setVisibility(View.GONE);

				// Loads the page thumbnail; for the selected page a full load is also scheduled a
				// second later, replacing any load still pending.
				boolean needRequest = showItem(files.get(position), imageView, position);
				if (position == currentIndex) {
					currentFile = files.get(currentIndex);
					if (pendingTask != null) {
						pendingTask.cancel();
					}
					pendingTask = createRefreshTask();
					timer.schedule(pendingTask, 1000);
				}
			} else {
				// Non-image pages show the play button, which opens the file through
				// clickListener.
				imageView.setPadding(1, 0, 1, 0);
				play.setVisibility(View.VISIBLE);

				boolean needRequest = showItem(files.get(position), imageView, position);
				play.setOnClickListener(clickListener);
			}
			((ViewPager) view).addView(imageLayout, 0);
			// The view itself is the page key, matching isViewFromObject.
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page whenever the adapter reports a data
			// change.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View view) {
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_netimgpreview);

		// Three loader threads, a weak memory cache of 2 MB, 50 MB on disk, one size per image in
		// memory, and LIFO order so the most recently requested image loads first.
		config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(3).threadPriority(9).memoryCache(new WeakMemoryCache()).memoryCacheSize(2 * 1024 * 1024).diskCacheSize(50 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO).denyCacheImageMultipleSizesInMemory().build();
		imageLoader = ViewerImageLoader.getInstance(getApplicationContext());
		imageLoader.init(config);
		// RGB_565 uses two bytes per pixel against four for ARGB_8888; views are cleared before
		// each load and images fade in over 300 ms.
		displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();
		ImageViewPager.viewerClosed = false;
		uiHandler = new UiHandler();
		// Lets the timer task post loads.
		MyPager.state = 1;

		Bundle bundle = getIntent().getExtras();
		currentIndex = bundle.getInt("selectIndex");
		type = bundle.getInt("type");
		roadType = bundle.getInt("road");
		FileInfo bigFile = (FileInfo) bundle.getSerializable("ezFile");
		// With no single file the viewer pages through the thumbnail grid's list.
		if (null == bigFile) {
			files = ThumbGridActive.mediaList;
		} else {
			files.add(bigFile);
		}
		if (null == files) {
			// This viewer never shows: a timer load still pending must not reach its handler.
			uiHandler = null;
			// Without files the viewer closes before building any page.
			finish();
			return;
		}
		// One null slot per file, so bitmaps.get(index) and set(index) work for every page.
		for (int k = 0; k < files.size(); k++) {
			bitmaps.add(null);
		}

		pager = (MyPager) findViewById(R.id.netimg_pager);
		pager.setLeft(true);
		pager.setRight(true);
		topLayout = (RelativeLayout) findViewById(R.id.layout_top);
		bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
		// 获得WindowManager
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// 得到屏幕的宽和高
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		// The default status bar height is used until the window gets focus and the real one is
		// measured.
		screenHeight = display.getHeight() - statusBarHeight;

		int orientation = display.getOrientation();
		// Rotation 0 or 180 is treated as portrait; otherwise the bars start hidden.
		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
			landscape = 0;
		} else {
			topLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			landscape = 1;
		}
		downloadLayout = (RelativeLayout) findViewById(R.id.img_down);
		adapter = new ImagePagerAdapter();
		pager.setTouchIntercept(true);
		pager.setAdapter(adapter);
		// Selected before the change listener is set, so onPageSelected does not run for the
		// starting page.
		pager.setCurrentItem(currentIndex);
		pager.setOnPageChangeListener(new PageChangeListener());
		pager.setOnClickListener(clickListener);
		pager.setOnTouchListener(pagerTouchListener);
		counterText = (TextView) findViewById(R.id.ez_gallery);
		// One-based counter, e.g. "3/10" for index 2 of ten files.
		counterText.setText(currentIndex + 1 + "/" + files.size());
		if (bigFile != null) {
			counterText.setVisibility(View.GONE);
		}
		GobackView gobackView = (GobackView) findViewById(R.id.img_prview_back);
		gobackView.setOnClickListener(clickListener);

		infoButton = (ImageView) findViewById(R.id.img_preview_info);
		infoButton.setOnClickListener(clickListener);
		infoButton.setEnabled(false);

		downloadButton = (MyFunctionButton) findViewById(R.id.img_prview_download);
		downloadButton.setText(getResources().getString(R.string.download));
		downloadButton.setOnClickListener(clickListener);
		downloadButton.setEnabled(false);

		// Set here for the first timer load, which fires after two seconds.
		currentFile = files.get(currentIndex);

		if (type != 0) {
			loaded = true;
		}

		pendingTask = createRefreshTask();
		timer.schedule(pendingTask, 2000);// 2second;

		this.startService(AviaryIntent.createCdsInitIntent(this.getBaseContext(), "YOUR_API_SECRET", null));
		new ApiKeyTask().execute();

		// Created now if missing, so later writes into it find the directory.
		cacheDir = DirSizeUtils.getCacheDir();
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		stripView = new NetErrorView(this);
		bgLayout = (LinearLayout) findViewById(R.id.img_preview_bg2);
		bgLayout.addView(stripView);
	}

	private void showWifiDialog() {
		// The positive button marks the helper pending and opens the Wi-Fi settings; the negative
		// button and the dismiss listener clear busy.
		settingsCallback = ShareHelper.getInstance(getApplicationContext());
		dialog = new AlertDialog.Builder(this).setMessage(R.string.setting_wifi_connection)
				.setPositiveButton(getResources().getString(R.string.setting_tab), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						settingsCallback.setPending(true);
						settingsCallback = null;
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						ImageViewPager.this.startActivity(intent);
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						busy = 0;
					}
				}).create();
		dialog.setOnShowListener(showListener);
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
		// The dialog keeps its listeners after the field is cleared.
		dialog = null;
	}

	/**
	 * Cancels only while the current page's full load is running and its view exists.
	 */
	private void cancelImageLoad() {
		if (loadState == 0) {
			View fileView = pager.findViewWithTag(currentIndex);
			ImageView filePic = null;
			if (type == 0) {
				if (fileView != null) {
					filePic = (ImageView) fileView.findViewById(R.id.netimg_pager_image);
					imageLoader.cancelDisplayTask(filePic);
				}
			}
		}
	}

	private class PageChangeListener extends SimpleOnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float offset, int index) {

		}

		@Override
		public void onPageSelected(int position) {
			// Logs system and heap memory each time a page is chosen.
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			MemoryInfo m = new MemoryInfo();
			am.getMemoryInfo(m);
			Log.d("memoryInfo", "availMem = " + m.availMem + "; lowMemory = " + m.lowMemory);
			long maxMemory = 0;
			long totalMemory = 0;
			long freeMemory = -1;
			maxMemory = Runtime.getRuntime().maxMemory();
			totalMemory = Runtime.getRuntime().totalMemory();
			freeMemory = Runtime.getRuntime().freeMemory();
			Log.d("memory information", "project memory = " + maxMemory + " ; used memory = " + totalMemory + " ; free memory = " + freeMemory);

			// Lets the next loadImage run even when the URL matches the last one asked for.
			skipCheck = 1;
			// A card other than the one the grid was built from closes the viewer and sends
			// message 4 to ThumbGridActive.handler.
			if (ThumbGridActive.currentCard != null && !ThumbGridActive.currentCard.equals(UpdatePhotoService.sessionKey)) {
				UiHelper.showShortToast(ImageViewPager.this, getString(R.string.different_card));

				Message msg = new Message();
				msg.what = 4;
				ThumbGridActive.handler.sendMessage(msg);

				finish();
				return;
			}
			counterText.setText(position + 1 + "/" + files.size());
			// Also runs for the same page when chromeVisible is false, so a page reselected after
			// a drag is refitted too.
			if (currentIndex != position || !chromeVisible) {
				chromeVisible = true;
				if (type == 0) {
					downloadButton.setEnabled(false);
					infoButton.setEnabled(false);
					currentFile = files.get(position);

					// The page being left gets its zoom reset and its touch listener removed; a
					// load gives it a new one.
					View fileView = pager.findViewWithTag(currentIndex);
					if (fileView != null) {
						ImageView filePic = (ImageView) fileView.findViewById(R.id.netimg_pager_image);
						filePic.setOnTouchListener(null);
						fitImage(filePic, filePic.getDrawable());
					}
				}
				currentIndex = position;
				// Keeps full bitmaps only for the new page and its two neighbours. Example:
				// position 5 keeps slots 4, 5 and 6 and recycles the rest.
				for (int i = 0; i < bitmaps.size(); i++) {
					if (i < (position - 1) || i > (position + 1)) {
						Bitmap bitmap = bitmaps.get(i);
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
							bitmaps.set(i, null);
						}
					}
				}
				System.gc();
			}
		}
	}

}
