/*
 * Shows the photo or video folders of a connected card as a thumbnail grid, and the files of one
 * opened folder, with multi-selection that queues downloads. loadMedia runs on a worker thread: it
 * asks shareManager for folders and files, fills a fresh static mediaList, then posts a runnable
 * to the UI thread that hands the list to ThumbAdapter and sets the grid, title, buttons and
 * background. viewLevel (0 for folders, 1 for files in currentFolder) and mediaType (0 for photos,
 * otherwise videos) steer most branches, and listReady keeps a second load from starting while one
 * is pending. Other components drive the screen through the static ThumbHandler using message
 * codes, such as 4 for connection changes, 14 for a folder with new files and 15 for returning to
 * the folder list. checkedStates holds one selection flag per mediaList entry and is refilled each
 * time multi-select starts.
 */
package com.ralbemex.ezshare.imageview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralbemex.share.CardConnection;
import com.ralbemex.share.CardInfo;
import com.ralbemex.share.FileInfo;
import com.ralbemex.share.FolderItem;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.download.DownloadService;
import com.ralbemex.ezshare.service.UpdatePhotoService;
import com.ralbemex.ezshare.util.StorageDirs;
import com.ralbemex.ezshare.util.UiHelper;
import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshGridView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs hosted inside parent activities: its dialogs are built on getParent(), and onCreate casts
 * getParent().getParent() to PhotoHostActive.
 */
public class ThumbGridActive extends BaseActivity {
	/**
	 * Overwritten on each folder load with 200 for device type 0 and 2000 otherwise; also passed
	 * to ImageViewPager as "pageNum".
	 */
	private int pageSize = 200;
	/**
	 * Reset to 1 before each reload; this class passes it to the viewer but never advances it.
	 */
	private int pageId = 1;
	/**
	 * The folder opened at viewLevel 1. It starts as an empty FolderItem, and loadMedia checks its
	 * name and path against the freshly read folder list.
	 */
	private FolderItem currentFolder = new FolderItem();
	/** 当前页面中的图片缩略图 */
	private ThumbAdapter adapter;
	/** 列表中的图片缩略图 */
	private GridView gridView;

	/** 列表中的全部缩略图信息 */
	public static List<FileInfo> mediaList;

	/**
	 * True while checkboxes are shown; both getView and refreshCheckboxes read it to decide how
	 * each cell's checkbox looks.
	 */
	private boolean selectMode = false;
	/**
	 * False while a load is pending. Taps on the grid, pull-to-refresh, backToFolders and handler
	 * reloads only act when it is true, and each load sets it back to true when it finishes.
	 */
	private boolean listReady = false;
	/** 图片被选中的状态 */
	private List<Boolean> checkedStates = new ArrayList<Boolean>();
	/**
	 * Besides showing counts and hints, a tap on it reloads the folder list (see the
	 * R.id.ez_gallery case).
	 */
	TextView titleView = null;
	protected ImageLoader imageLoader;
	/**
	 * Thumbnails are cached in memory and on disk; pull-to-refresh deletes the disk cache folder
	 * and clears the memory cache to force a refetch.
	 */
	private DisplayImageOptions displayOptions;
	/**
	 * The shared card connection; every folder, file, storage and card-info query goes through it,
	 * mostly from worker threads.
	 */
	private CardConnection shareManager = EZApplication.shareManager;

	/** 多选、全选和取消按钮 */
	Button chooseButton = null;
	/** 切换图库、返回和下载按钮 */
	Button actionButton = null;

	/**
	 * Reset to 0 at the end of each view update. While it is 1, the newest-file scan is skipped
	 * and the new-file hint is left as it is.
	 */
	public static int loadState = 0;
	/**
	 * Number of files in currentFolder; shown in the title as "name (count)" and needed above 0 to
	 * enable the choose button at viewLevel 1.
	 */
	public static int folderCount = 0;
	/** 当前处于查看浏览图片还是浏览视频窗口 */
	public static int mediaType = 0;
	/** 当前图片或者视频是不是需要更新来自于UpdatePhotoService */
	public static boolean refreshPending = false;
	/**
	 * Card id read at the end of a non-empty load. Before queuing downloads it is compared with
	 * UpdatePhotoService.sessionKey; a mismatch is reported as a different card.
	 */
	public static String currentCard = null;
	/**
	 * When true, the next connected message 4 reloads the list; a disconnected message 4 also uses
	 * it to leave select mode.
	 */
	public static boolean cardMissing = false;
	/**
	 * Static so other components can post to the live instance; each onCreate replaces it and
	 * onDestroy clears it.
	 */
	public static Handler handler;
	/**
	 * Newest file seen by the last view update, by create time; message 3 compares it with the
	 * service's newest to decide whether to show the hint.
	 */
	public static long latestTime = -1;
	public static String latestName = "";
	/**
	 * Set true when a download batch is queued and false again when message 0 arrives.
	 */
	public static boolean downloading = false;

	/** 网络上新图片提醒部分 */
	TextView hintView;

	/** 加载进度框 */
	ProgressDialog progressDialog;

	/**
	 * 查看文件夹(0)：文件夹目录 查看文件(1)：当前文件夹下的图片
	 */
	int viewLevel = 0;

	private PullToRefreshGridView refreshView;

	private NetErrorView noCardView;

	private URL serverUrl = null;

	/** 有新文件的文件夹 */
	List<String> pendingFolders = new ArrayList<String>();

	boolean firstShow = true;

	/**
	 * Converts density-independent pixels to pixels; at density 2.0, 16 dp gives 16 * 2.0 + 0.5 =
	 * 32.5 px, returned as a float.
	 */
	private float dipToPx(float dp) {
		final float scale = getResources().getDisplayMetrics().density;
		return (dp * scale + 0.5f);
	}

	/**
	 * Sets up views and the handler before starting the first load, because the load's UI
	 * runnables and other components' messages use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_thumbgrid);
		// 进度显示视图，用于说明当前数据的处理
		progressDialog = new ProgressDialog(getParent());

		String refreshingLabel = getResources().getString(R.string.pull_to_refresh_refreshing_label);
		progressDialog.setMessage(refreshingLabel);
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		// Created on the UI thread, so every message this handler receives is processed on the UI
		// thread whichever thread posted it.
		handler = new ThumbHandler();

		chooseButton = (Button) findViewById(R.id.btn_choose);
		chooseButton.setOnClickListener(clickListener);
		setButtonVisible(chooseButton, false);

		actionButton = (Button) findViewById(R.id.downImgs);
		actionButton.setOnClickListener(clickListener);

		titleView = (TextView) findViewById(R.id.ez_gallery);
		titleView.setOnClickListener(clickListener);

		switchGroup = (RadioGroup) findViewById(R.id.ez_switch_group);
		sdRadio = (RadioButton) findViewById(R.id.ez_radio_sd);
		usbRadio = (RadioButton) findViewById(R.id.ez_radio_usb);
		sdRadio.setOnClickListener(clickListener);
		usbRadio.setOnClickListener(clickListener);
		// Only device type 1 shows the SD/USB storage switch, so only then is the current storage
		// read from the device.
		if (shareManager.getDeviceType() == 1) {
			syncSwitchState();
		}

		noCardView = new NetErrorView(this);

		refreshView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		// Pull-to-refresh callback. It does nothing while loading; otherwise it deletes cached
		// thumbnail files on a background thread and then shows the no-card view, starts a reload,
		// or, when a load is still pending, only calls refreshView.d().
		refreshView.setOnRefreshListener(new PullToRefreshBase.b() {
			@Override
			public void a() {
				if (!loading) {
					Runnable runnable = new Runnable() {
						public void run() {
							// 清理图片缓存目录
							File storageBase = StorageDirs.getStorageBase(ThumbGridActive.this);
							// The on-disk thumbnail cache lives in "uil-images" under the app's
							// storage base; only its direct files are deleted, not subfolders.
							File cacheFolder = new File(storageBase, "uil-images");
							if (cacheFolder.exists()) {
								File[] cachedFiles = cacheFolder.listFiles();
								for (int i = 0; i < cachedFiles.length; i++) {
									if (cachedFiles[i].exists()) {
										cachedFiles[i].delete();
									}
								}
							}
						}
					};
					new Thread(null, runnable, "MagentoBackground").start();
					// With no card, the grid is replaced by the no-card view and no load is
					// started.
					if (!EZApplication.isCardConnected) {
						updateCardView(false);

					} else if (listReady) {
						// Pending new-file marks and cached bitmaps are dropped so the reload
						// shows fresh thumbnails; the buttons stay disabled until the load's UI
						// runnable enables them again.
						pendingFolders.clear();
						imageLoader.clearMemoryCache();
						pageId = 1;
						setButtonEnabled(actionButton, false);
						setButtonEnabled(chooseButton, false);
						listReady = false;
						loadMedia(true);

					} else {
						// listReady is false here, meaning a load is already pending, so a second
						// one is not started.
						refreshView.d();
					}

				}
			}
		});
		gridView = refreshView.getRefreshableView();
		gridView.setHorizontalSpacing(1);
		gridView.setVerticalSpacing(1);
		gridView.setPadding(4, 4, 4, 0);
		// Column width and, in getView, each square cell use the same
		// EZApplication.thumbCellWidth, so cells fill whole columns.
		gridView.setColumnWidth(EZApplication.thumbCellWidth);

		PhotoHostActive parentActivity = (PhotoHostActive) (getParent().getParent());
		// The new-file hint is a view owned by the host activity and shared through a static
		// field.
		hintView = PhotoHostActive.netUnreadView;

		// The load's results are posted to the UI thread, so they run only after onCreate returns;
		// setLoading(true) below is therefore in effect before any of them clear it.
		loadMedia(true);

		setLoading(true);
		cardMissing = false;
	}

	/**
	 * Binds mediaList entries to grid cells. At viewLevel 0 each entry is the cover file of the
	 * folder at the same index in folders, so items and folders must stay parallel; at viewLevel 1
	 * each entry is one file of currentFolder.
	 */
	class ThumbAdapter extends BaseAdapter {
		private Context context;
		private List<FileInfo> items;
		/**
		 * Scroll bookkeeping: set to false when a touch scroll starts and back to true when
		 * scrolling stops, when the visible range is stored.
		 */
		boolean pendingScroll = true;
		int firstVisible = 0;
		int lastVisible = 20;
		List<Bitmap> bitmapCache = new ArrayList<Bitmap>();

		public ThumbAdapter(List<FileInfo> items, Context context) {
			this.context = context;
			this.items = items;

			// Registering the scroll listener here means any later adapter instance replaces the
			// listener of the previous one.
			gridView.setOnScrollListener(scrollListener);

			for (int i = 0; i < items.size(); i++) {
				bitmapCache.add(null);
			}
		}

		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// When scrolling stops, the first and last visible positions are recorded and
				// refreshVisible is called.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
					pendingScroll = true;
					firstVisible = gridView.getFirstVisiblePosition();
					lastVisible = gridView.getLastVisiblePosition();
					refreshVisible();
				}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					pendingScroll = false;
					break;
				default:
					break;
				}

			}

			public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalItems) {
			}
		};

		private void refreshVisible() {
		};

		/**
		 * Updates checkboxes only in the cells now on screen, found by the position tag that
		 * getView sets, so entering or leaving select mode shows at once without rebinding the
		 * grid.
		 */
		public void refreshCheckboxes() {
			final int first = refreshView.getRefreshableView().getFirstVisiblePosition();
			final int last = refreshView.getRefreshableView().getLastVisiblePosition();

			// Nothing is updated when the last visible position is not below getCount(); for
			// example first 0, last 20 and 12 items skips the whole loop.
			for (int i = first; i <= last && last < getCount(); i++) {
				// The Integer tag compares by value, so the tag set by setTag(position) in getView
				// matches i here.
				final View v = refreshView.findViewWithTag(i);
				if (v != null) {
					final CheckBox cBox = (CheckBox) v.findViewById(R.id.checked);
					final ImageView checkedSign = (ImageView) v.findViewById(R.id.checked_sign);
					if (cBox != null) {
						if (selectMode) {
							cBox.setVisibility(View.VISIBLE);
							// The checked listener only toggles the overlay sign. It is set before
							// setChecked below, so restoring a stored state also restores the
							// sign.
							cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if (isChecked) {
										checkedSign.setVisibility(View.VISIBLE);
									} else {
										checkedSign.setVisibility(View.GONE);
									}

								}

							});

							final int position = i;
							// Selection is counted in the click listener, not the checked
							// listener, so setChecked calls made by code never change
							// selectedCount or checkedStates.
							cBox.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									CheckBox cb = (CheckBox) v;
									// checkedStates must already have an entry for this position;
									// the multi-select start fills one per mediaList entry.
									checkedStates.set(position, cb.isChecked());
									if (cb.isChecked()) {
										selectedCount++;
									} else {
										selectedCount--;
									}

									if (selectedCount == 0) {
										if (mediaType == 0) {
											titleView.setText(R.string.photo_select);
										} else {
											titleView.setText(R.string.video_selete);
										}
									} else {
										// With some files selected the title shows the selected
										// count over the total, for example "3/12".
										titleView.setText(selectedCount + "/" + items.size());
									}
								}
							});

							cBox.setChecked(checkedStates.get(position));

						} else {
							// Unchecking first fires the checked listener, which hides the overlay
							// sign, then the box itself is hidden.
							cBox.setChecked(false);
							cBox.setVisibility(View.INVISIBLE);
						}
					}

				}
			}

		}

		/**
		 * Returns 0 when no list has been handed over yet.
		 */
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * 只是实现从缩略图地址下载到本地，并且现实在GridView适配器的布局中
		 */
		public View getView(int position, View view, ViewGroup parent) {
			// A new cell is inflated only when the grid offers no recycled view; it gets square
			// layout params of thumbCellWidth.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.card_thumbgrid_item, null);

				AbsListView.LayoutParams param = new AbsListView.LayoutParams(EZApplication.thumbCellWidth, EZApplication.thumbCellWidth);

				view.setLayoutParams(param);
			}

			// Binding needs a valid position and at least one folder, also at viewLevel 1;
			// otherwise the view is returned as it was.
			if (position < items.size() && folders.size() > 0) {
				// The position tag lets refreshCheckboxes find this cell later.
				view.setTag(position);

				final ImageView imageView = (ImageView) view.findViewById(R.id.image);
				// Clears the bitmap a recycled cell still shows before a new thumbnail loads.
				imageView.setImageBitmap(null);
				final TextView videoName = (TextView) view.findViewById(R.id.video_name);
				final ImageView checkedSign = (ImageView) view.findViewById(R.id.checked_sign);
				final CheckBox cBox = (CheckBox) view.findViewById(R.id.checked);
				final ImageView videoMark = (ImageView) view.findViewById(R.id.items_video);

				FileInfo item = items.get(position);
				// A null entry stands for a folder with no cover file, and its cell gets no
				// thumbnail.
				String uri = item != null ? item.getThumbUrl() : "";

				// Semi-transparent white behind the label so text stays readable over the
				// thumbnail.
				videoName.setBackgroundColor(Color.argb(180, 255, 255, 255));

				if (mediaType == 0) {
					if (viewLevel == 0) {
						try {
							if (folders.size() > position) {
								FolderItem folder = folders.get(position);
								videoName.setVisibility(View.VISIBLE);
								String shortName = folder.getName();
								// Names over 10 characters are cut to 8 plus "...": "Vacation2019"
								// becomes "Vacation...", shown as "Vacation... (42)"; a name of
								// exactly 10 characters is kept.
								if (shortName.length() > 10) { // 缩短文件夹的名称
									shortName = shortName.substring(0, 8) + "...";
								}
								videoName.setText(shortName + " (" + folder.getCount() + ")");
								// Red marks a folder flagged as having new files, set from
								// pendingFolders during a load or by message 14.
								if (folder.isNew()) {
									videoName.setTextColor(0xFFFF0000);
								} else {
									videoName.setTextColor(0xFF000000);
								}
							} else {
								videoName.setTextColor(0xFF000000);
							}
						} catch (Exception e) {
						}
					} else {
						videoName.setVisibility(View.GONE);
					}

					videoMark.setVisibility(View.GONE);

					// Photo thumbnails are fetched asynchronously by ImageLoader from the item's
					// thumbnail URL.
					if (item != null) {
						imageLoader.displayImage(uri, imageView, displayOptions, null);
					}
				} else {

					// Videos fetch no thumbnail: every cell shows a fixed play image, labelled
					// with the folder name and count at viewLevel 0 or with the file name and a
					// video mark at viewLevel 1.
					videoName.setVisibility(View.VISIBLE);
					if (viewLevel == 0) {
						videoMark.setVisibility(View.GONE);
						if (folders.size() > position) {
							FolderItem folder = folders.get(position);
							String shortName = folder.getName();
							if (shortName.length() > 10) { // 缩短文件夹的名称
								shortName = shortName.substring(0, 8) + "...";
							}
							videoName.setText(shortName + " (" + folder.getCount() + ")");
							if (folder.isNew()) {
								videoName.setTextColor(0xFFFF0000);
							} else {
								videoName.setTextColor(0xFF000000);
							}
						} else {
							videoName.setTextColor(0xFF000000);
						}
					} else {
						videoMark.setVisibility(View.VISIBLE);

						if (item != null) {
							videoName.setText(items.get(position).getName());
						}
					}

					imageView.setImageResource(R.drawable.img_avplay_thumb);

				}

				// Same checkbox wiring as refreshCheckboxes, applied while binding so cells
				// scrolled into view match the current selection.
				if (selectMode) {
					cBox.setVisibility(View.VISIBLE);
					cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								checkedSign.setVisibility(View.VISIBLE);
							} else {
								checkedSign.setVisibility(View.GONE);
							}

						}

					});

					cBox.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							CheckBox cb = (CheckBox) v;
							checkedStates.set(position, cb.isChecked());
							if (cb.isChecked()) {
								selectedCount++;
							} else {
								selectedCount--;
							}

							if (selectedCount == 0) {
								if (mediaType == 0) {
									titleView.setText(R.string.photo_select);
								} else {
									titleView.setText(R.string.video_selete);
								}
							} else {
								titleView.setText(selectedCount + "/" + items.size());
							}
						}
					});

					// Needs checkedStates to hold an entry for this position while selectMode is
					// on.
					cBox.setChecked(checkedStates.get(position));

				} else {
					cBox.setChecked(false);
					cBox.setVisibility(View.INVISIBLE);
				}

			}
			return view;
		}

	}

	/**
	 * Kept in step with checkbox clicks; select all sets it to the list size, and multi-select
	 * start resets it to 0.
	 */
	private int selectedCount = 0;
	/**
	 * Null until the first connected load, which creates it; afterwards it is cleared and refilled
	 * in place.
	 */
	private List<FolderItem> folders = null;

	/**
	 * Called after each load starts, replacing the previous item listener; taps only act once
	 * listReady is true and no viewer launch is pending.
	 */
	private void setItemClickListener() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				if (clickState != 1 && listReady) {

					// A tap at viewLevel 0 opens that folder: it empties the grid, turns the
					// action button into back, stores the folder and its count, clears its
					// new-file mark, and starts a load of its files when a card is connected.
					if (viewLevel == 0) {
						viewLevel = 1;
						// Clearing the static list that the adapter holds empties the grid at
						// once, before the folder's files arrive.
						mediaList.clear();
						adapter.notifyDataSetChanged();
						adapter.refreshVisible();

						actionButton.setText(R.string.back);
						actionButton.getPaint().setTextSize(dipToPx(16));

						currentFolder = folders.get(position);
						folderCount = folders.get(position).getCount();

						setTitleVisible(false);
						titleView.setText(currentFolder.getName() + " (" + folderCount + ")");

						if (folders.get(position).isNew()) {
							folders.get(position).setNew(false);
							// pendingFolders uses the folder name as key for device type 0 and the
							// path otherwise, matching the keys used in loadMedia and message 14.
							int folderPosn = -1;
							if (shareManager.getDeviceType() == 0) {
								folderPosn = pendingFolders.indexOf(folders.get(position).getName());
							} else {
								folderPosn = pendingFolders.indexOf(folders.get(position).getPath());
							}
							if (folderPosn != -1) {
								pendingFolders.remove(folderPosn);
							}
						}
						setButtonVisible(chooseButton, true);

						// Without a card no load starts, so the screen stays at viewLevel 1 with
						// an empty grid.
						if (EZApplication.isCardConnected) {
							setButtonEnabled(actionButton, false);

							pageId = 1;
							listReady = false;
							loadMedia(true);
							setLoading(true);
						}

					} else if (chooseButton.getText().equals(getResources().getString(R.string.select_multi))) {
						if (!EZApplication.isCardConnected) {
							UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.net_error_connect_ezshare));

							setButtonEnabled(actionButton, true);
							setButtonEnabled(chooseButton, true);

						} else {

							// If the card id from the last load differs from the service's session
							// key, pending marks are dropped, normal browsing controls return and
							// message 4 re-checks the connection.
							if (currentCard != null && !currentCard.equals(UpdatePhotoService.sessionKey)) {

								pendingFolders.clear();
								UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.different_card));

								setSelectModeEnabled(true);

								handler.sendMessage(handler.obtainMessage(4));// 刷新当前适配器信息
								setButtonEnabled(actionButton, true);

							} else {
								// With mediaType -1 a tap asks for confirmation and then queues
								// that single file for download instead of opening it.
								if (mediaType == -1) {

									new AlertDialog.Builder(getParent()).setTitle(getResources().getString(R.string.download_video))
											.setMessage(getResources().getString(R.string.download_video_content))
											.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													// Without a session key the file is not queued and a
													// failure toast is shown.
													if (UpdatePhotoService.sessionKey == null) {
														UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.add_task_to_process_failed));
														return;
													}
													if (currentCard != null && !currentCard.equals(UpdatePhotoService.sessionKey)) {

														pendingFolders.clear();
														UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.different_card));

														setSelectModeEnabled(true);
														handler.sendMessage(handler.obtainMessage(4));// 刷新当前适配器信息
													} else {
														FileInfo shareItem = mediaList.get(position);
														// The item is tagged with the current card id before
														// it is added to the download queue, then message 0
														// is sent to the download service's handler.
														shareItem.setPreview(currentCard);
														DownloadService.pendingShares.add(shareItem);

														Message message = new Message();
														message.what = 0;
														DownloadService.taskHandler.sendMessage(message);
													}

												}
											}).setNegativeButton(getResources().getString(R.string.cancel), null).create().show();

								} else {
									// clickState 1 makes further taps do nothing until onResume
									// resets it after the viewer returns.
									clickState = 1;

									setButtonEnabled(actionButton, false);
									setButtonEnabled(chooseButton, false);
									// A tap past the end of the list gives the buttons back and
									// opens nothing.
									if (position > mediaList.size() - 1) {
										setButtonEnabled(actionButton, true);
										setButtonEnabled(chooseButton, true);
										return;
									}

									// The viewer gets the folder name, page id, page size, the
									// tapped file's name and index, the media type, and "road" set
									// to 1.
									Intent intent = new Intent();
									intent.setClass(ThumbGridActive.this, ImageViewPager.class);
									Bundle bundle = new Bundle();
									bundle.putString("folderDir", currentFolder.getName());
									bundle.putInt("pageId", pageId);
									bundle.putInt("pageNum", pageSize);
									bundle.putString("photoName", mediaList.get(position).getName());
									bundle.putInt("selectIndex", position);
									bundle.putInt("type", mediaType);
									bundle.putInt("road", 1);
									intent.putExtras(bundle);
									startActivity(intent);

								}

							}

						}

					}
				}

			}
		});
	}

	/**
	 * INVISIBLE keeps the button's space in the layout, so the title bar does not shift.
	 */
	private void setButtonVisible(Button button, boolean isVisible) {
		button.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 根据读卡器的连接状态更新界面
	 * 
	 * @param isReady
	 *            读卡器状态
	 */
	private void updateCardView(boolean isReady) {
		try {
			if (!isReady) {
				if (mediaList != null && mediaList.size() > 0) {
					mediaList.clear();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
						adapter.refreshVisible();
					}
				}

				refreshView.setVisibility(View.GONE);

				LinearLayout cardError = (LinearLayout) findViewById(R.id.album_bg2);
				// The same noCardView instance is reused, so the container is emptied before it is
				// added again.
				cardError.removeAllViews();
				cardError.addView(noCardView);
				cardError.setVisibility(View.VISIBLE);

				ImageView tipsBk = (ImageView) findViewById(R.id.album_bg);
				tipsBk.setVisibility(View.GONE);

				hintView.setVisibility(View.GONE);

				setTitleVisible(false);
				titleView.setText(R.string.did_not_connect_card);
				setButtonVisible(chooseButton, false);
				setButtonVisible(actionButton, false);

			} else {
				if (mediaList != null && mediaList.size() > 0) {
					refreshView.setVisibility(View.VISIBLE);
					ImageView tipsBk = (ImageView) findViewById(R.id.album_bg);
					// The image view lets go of the background bitmap before it is recycled.
					tipsBk.setImageBitmap(null);
					if (bgBitmap != null && !bgBitmap.isRecycled()) {
						bgBitmap.recycle();
						bgBitmap = null;
					}
					tipsBk.setVisibility(View.GONE);
				}

				if (viewLevel == 0) {
					setButtonVisible(chooseButton, false);
				} else {
					setButtonVisible(chooseButton, true);
				}
				setButtonVisible(actionButton, true);

				// While loadState is 1 the new-file hint stays visible.
				if (loadState != 1) {
					hintView.setVisibility(View.GONE);
				}
			}
		} catch (Error e) {
		}
	}

	/**
	 * 切换存储前弹出确认提示框
	 */
	private void showSwitchDialog() {
		new AlertDialog.Builder(getParent()).setTitle(R.string.save_setting_hint).setMessage(R.string.pandora_switch_hint)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// On confirmation the radios are turned to the other storage before
						// switchStorage sends that choice to the device.
						if (sdSelected) {
							sdRadio.setChecked(false);
							usbRadio.setChecked(true);
							usbRadio.setBackgroundResource(R.drawable.switch_right_checked);

							sdRadio.setBackgroundResource(R.drawable.switch_left_unchecked);
							usbRadio.setTextColor(Color.rgb(255, 255, 255));
							sdRadio.setTextColor(Color.rgb(254, 73, 2));

						} else {
							usbRadio.setChecked(false);
							sdRadio.setChecked(true);

							sdRadio.setBackgroundResource(R.drawable.switch_left_checked);
							usbRadio.setBackgroundResource(R.drawable.switch_right_unchecked);
							sdRadio.setTextColor(Color.rgb(255, 255, 255));
							usbRadio.setTextColor(Color.rgb(254, 73, 2));
						}
						switchStorage();
					}

				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Reads the device's current storage on a worker thread, because it is a device call, then
	 * applies the matching radio state on the UI thread.
	 */
	private void syncSwitchState() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				sdSelected = shareManager.isSdStorage();
				ThumbGridActive.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (sdSelected) {
							sdRadio.setChecked(false);
							usbRadio.setChecked(true);

							sdRadio.setBackgroundResource(R.drawable.switch_left_checked);
							usbRadio.setBackgroundResource(R.drawable.switch_right_unchecked);
							sdRadio.setTextColor(Color.rgb(255, 255, 255));
							usbRadio.setTextColor(Color.rgb(254, 73, 2));
							switchGroup.check(R.id.ez_radio_sd);

						} else {
							usbRadio.setChecked(false);
							sdRadio.setChecked(true);

							usbRadio.setBackgroundResource(R.drawable.switch_right_checked);
							sdRadio.setBackgroundResource(R.drawable.switch_left_unchecked);
							usbRadio.setTextColor(Color.rgb(255, 255, 255));
							sdRadio.setTextColor(Color.rgb(254, 73, 2));
							switchGroup.check(R.id.ez_radio_usb);
						}
					}
				});

			}
		}).start();
	}

	/**
	 * Also used for the radios, since RadioButton is a Button.
	 */
	private void setButtonEnabled(Button bt, boolean isClickable) {
		bt.setEnabled(isClickable);

	}

	/**
	 * 从读卡器获取文件夹列表和缩略图信息
	 */
	private void loadMedia(final boolean showProgress) {
		setButtonEnabled(sdRadio, false);
		setButtonEnabled(usbRadio, false);
		Runnable runnable = new Runnable() {
			public void run() {

				// Device type 1 reports which storage it reads, so the radios can match it when
				// the load finishes.
				if (shareManager.getDeviceType() == 1) {
					sdSelected = shareManager.isSdStorage();
				}

				if (!shareManager.isConnected()) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {

							if (bgBitmap != null && !bgBitmap.isRecycled()) {
								bgBitmap.recycle();
								bgBitmap = null;
							}

							if (mediaList != null && mediaList.size() > 0) {
								mediaList.clear();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									adapter.refreshVisible();
								}

							}

							setButtonEnabled(sdRadio, true);
							setButtonEnabled(usbRadio, true);

							setLoading(false);

							LinearLayout cardError = (LinearLayout) findViewById(R.id.album_bg2);
							cardError.removeAllViews();
							cardError.addView(noCardView);

							ImageView tipsBk = (ImageView) findViewById(R.id.album_bg);
							setTitleVisible(false);
							titleView.setText(R.string.did_not_connect_card);
							cardError.setVisibility(View.VISIBLE);
							tipsBk.setVisibility(View.GONE);

							setButtonVisible(chooseButton, false);
							setButtonVisible(actionButton, false);

							refreshView.setVisibility(View.GONE);
						}
					};

					// listReady becomes true on the worker before the no-card runnable runs, so
					// another load can follow once the card returns.
					listReady = true;
					ThumbGridActive.this.runOnUiThread(runnable);

				} else {

					// Clearing and refilling the same list keeps indices in step with the
					// mediaList built below.
					if (folders == null) {
						folders = new ArrayList<FolderItem>();
					}
					if (folders != null) {
						folders.clear();
					}
					folders.addAll(shareManager.getFolders(mediaType));

					// At viewLevel 1 the open folder must still exist with the same name and path;
					// otherwise the screen falls back to viewLevel 0 with the first folder (or an
					// empty one) as currentFolder.
					if (viewLevel == 1) {
						boolean folderFound = false;
						// An empty currentFolder name counts as not found, which forces viewLevel
						// 0.
						if (currentFolder != null && currentFolder.getName().length() > 0) {
							for (int index = 0; index < folders.size(); index++) {
								if (folders.get(index).getName().equals(currentFolder.getName())
										&& folders.get(index).getPath().equals(currentFolder.getPath())) {
									// 寻找到当前文件夹对应信息的数据
									folderFound = true;
									folderCount = folders.get(index).getCount();
									break;
								}
							}
						}

						if (currentFolder == null || !folderFound) {
							viewLevel = 0;
							if (folders.size() > 0) {
								folderCount = (folders.get(0)).getCount();
								currentFolder = folders.get(0);
							} else {
								folderCount = 0;
								currentFolder = new FolderItem();
							}
						}
					}
					// A new list is filled here, so this thread never changes the list the grid's
					// adapter holds; the UI thread hands the adapter the new one when the load ends.
					mediaList = new ArrayList<FileInfo>();

					// One mediaList entry per folder, with null placeholders for null folders and
					// folders without a cover file, so position i in the grid is folders.get(i).
					if (viewLevel == 0 && folders != null) {
						for (int i = 0; i < folders.size(); i++) {
							FolderItem folder = folders.get(i);

							if (folder == null) {
								mediaList.add(null);
							} else {
								// Only folders with files take a new-file mark from
								// pendingFolders, and the matched entry is removed so the mark is
								// taken once.
								if (folder.getCount() != 0) {
									int pos = -1;
									// pendingFolders is keyed by folder name for device type 0 and
									// by folder path otherwise. Every lookup and insert must use
									// the same key for the same device type.
									if (shareManager.getDeviceType() == 0) {
										pos = pendingFolders.indexOf(folder.getName());
									} else {
										pos = pendingFolders.indexOf(folder.getPath());
									}

									if (pos > -1) {
										folders.get(i).setNew(true);
										pendingFolders.remove(pos);
									}
								}

								// Page 1 with page size 1 fetches just the folder's first file as
								// its cover. This local list shadows the static field, which is
								// why the static one is named with its class.
								List<FileInfo> mediaList = shareManager.getFiles(folder, mediaType, 1, 1, 0);

								if (ThumbGridActive.mediaList != null && mediaList != null) {
									if (mediaList.size() > 0) {

										ThumbGridActive.mediaList.add(mediaList.get(0));
									} else {
										ThumbGridActive.mediaList.add(null);
									}
									// The cover entry is already copied, so the temporary result
									// list is emptied.
									mediaList.clear();

								} else {
									ThumbGridActive.mediaList.add(null);
								}
							}

						}
					} else if (viewLevel == 1 && folders != null) {// 允许的情况为文件夹为0的时候不会点击
						// Device type 0 is read 200 files per page, others 2000 per page.
						int cardType = shareManager.getDeviceType();

						if (cardType == 0) {
							pageSize = 200;
						} else {
							pageSize = 2000;
						}
						// Number of pages, rounded up: 450 files at 200 per page gives 2 + 1 = 3
						// pages, 400 gives exactly 2, and 0 gives no pages and an empty list.
						int pageNum = (folderCount / pageSize) + (folderCount % pageSize > 0 ? 1 : 0);
						for (int index = 0; index < pageNum; index++) {
							List<FileInfo> results = shareManager.getFiles(currentFolder, mediaType, index + 1, pageSize, 0);

							// No local shadows the field in this branch, so mediaList here is the
							// static list being filled.
							if (mediaList != null && results != null) {
								ThumbGridActive.mediaList.addAll(results);
								results.clear();
							}
						}

						// Opening a folder consumes its pending new-file mark.
						int position = -1;
						if (shareManager.getDeviceType() == 0) {
							position = pendingFolders.indexOf(currentFolder.getName());
						} else {
							position = pendingFolders.indexOf(currentFolder.getPath());
						}
						if (position != -1) {
							pendingFolders.remove(position);
						}

						// The count becomes the number of files actually read, so the title
						// matches the grid.
						folderCount = mediaList.size();
					}

					/**
					 * 没有图片或者视频时：隐藏新图片或者视频的提醒，显示空白背景，恢复按钮状态
					 * */
					if (ThumbGridActive.mediaList.size() <= 0) {
						Runnable runnable = new Runnable() {
							public void run() {

								if (adapter != null) {
									// On a first load that finds nothing no adapter exists yet, so
									// none is set until a later non-empty load.
									adapter.items = ThumbGridActive.mediaList;
									adapter.notifyDataSetChanged();
									adapter.refreshVisible();
								}

								setButtonEnabled(sdRadio, true);
								setButtonEnabled(usbRadio, true);

								hintView.setVisibility(View.GONE);

								setButtonEnabled(actionButton, true);

								refreshView.d();

								ImageView tipsBk = (ImageView) findViewById(R.id.album_bg);
								tipsBk.setImageBitmap(null);
								// The previous background is recycled before a new one is decoded,
								// so at most one is held.
								if (bgBitmap != null && !bgBitmap.isRecycled()) {
									bgBitmap.recycle();
									bgBitmap = null;
								}

								if (mediaType == 0) {
									bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_noimage);
								} else {
									bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_novideo);
								}
								tipsBk.setImageBitmap(bgBitmap);
								tipsBk.setVisibility(View.VISIBLE);

								LinearLayout cardError = (LinearLayout) findViewById(R.id.album_bg2);
								cardError.setVisibility(View.GONE);
								refreshView.setVisibility(View.GONE);

								setLoading(false);

								if (viewLevel == 0) {
									titleView.setText("");
									setTitleVisible(true);
									setButtonVisible(chooseButton, false);

								} else {
									setTitleVisible(false);
									titleView.setText(currentFolder.getName() + " (" + folderCount + ")");
									setButtonVisible(chooseButton, true);
									if (folderCount > 0) {
										setButtonEnabled(chooseButton, true);
									}
								}

								if (viewLevel == 1) {
									actionButton.setText(R.string.back);
									actionButton.getPaint().setTextSize(dipToPx(16));
								} else {
									if (mediaType == 0) {
										actionButton.setText(R.string.video_gallery);
										actionButton.getPaint().setTextSize(dipToPx(16));
									} else {
										actionButton.setText(R.string.photo_gallery);
										actionButton.getPaint().setTextSize(dipToPx(16));
									}

								}
								listReady = true;

								chooseButton.setText(R.string.select_multi);
							}

						};

						ThumbGridActive.this.runOnUiThread(runnable);

					} else {

						// A non-empty load records the card id and stores the card's version
						// string in the "carddata" preferences.
						currentCard = shareManager.getCardId();
						CardInfo cardInfo = shareManager.getCardInfo();
						if (cardInfo != null) {
							if (shareManager.getDeviceType() == 0) {

								// Device type 0 needs major, revision and build; for example major
								// 2, revision 1 and build 5 are stored as "V2/R15".
								if (cardInfo.getVersionMajor() != null && cardInfo.getRevision() != null
										&& cardInfo.getBuild() != null) {
									SharedPreferences prefs = getSharedPreferences("carddata",
											Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = prefs.edit();
									// 保存卡的版本信息
									editor.putString("cardVersion", "V" + cardInfo.getVersionMajor() + "/R"
											+ cardInfo.getRevision()
											+ cardInfo.getBuild());
									// commit writes synchronously, which happens here on the
									// worker thread rather than the UI thread.
									editor.commit();
								}
							} else {
								// Other device types store only the major version, as "V" plus the
								// value.
								if (cardInfo.getVersionMajor() != null) {
									SharedPreferences prefs = getSharedPreferences("carddata",
											Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = prefs.edit();
									// 保存卡的版本信息
									editor.putString("cardVersion", "V" + cardInfo.getVersionMajor());
									editor.commit();

								}
							}
						}

						System.gc();

						listReady = true;

						ThumbGridActive.this.runOnUiThread(updateViewRunnable);
					}
				}
			}
		};

		new Thread(null, runnable, "viewOrders").start();
		// The item listener is active while the load runs; its listReady check ignores taps until
		// the load finishes.
		setItemClickListener();
	}

	/*
	 * 没有图片或者视频时显示的背景图
	 */
	Bitmap bgBitmap = null;

	/**
	 * Shows or hides the spinner and sets the loading flag that blocks pull-to-refresh, the title
	 * reload and message 4 handling.
	 */
	private void setLoading(boolean loading) {
		// 显示或者隐藏加载进度
		if (loading) {
			((ProgressBar) findViewById(R.id.load_progress)).setVisibility(View.VISIBLE);
		} else {
			((ProgressBar) findViewById(R.id.load_progress)).setVisibility(View.GONE);
		}

		this.loading = loading;
	}

	/**
	 * UI-thread part of a non-empty load. It restores the radios, picks grid or background,
	 * records the newest file for the hint check, sets title and buttons by level, and hands the
	 * new list to the adapter.
	 */
	private Runnable updateViewRunnable = new Runnable() {
		@Override
		public void run() {
			if (sdSelected) {
				sdRadio.setChecked(false);
				usbRadio.setChecked(true);

				sdRadio.setBackgroundResource(R.drawable.switch_left_checked);
				usbRadio.setBackgroundResource(R.drawable.switch_right_unchecked);
				sdRadio.setTextColor(Color.rgb(255, 255, 255));
				usbRadio.setTextColor(Color.rgb(254, 73, 2));
				switchGroup.check(R.id.ez_radio_sd);

			} else {
				usbRadio.setChecked(false);
				sdRadio.setChecked(true);

				usbRadio.setBackgroundResource(R.drawable.switch_right_checked);
				sdRadio.setBackgroundResource(R.drawable.switch_left_unchecked);
				usbRadio.setTextColor(Color.rgb(255, 255, 255));
				sdRadio.setTextColor(Color.rgb(254, 73, 2));
				switchGroup.check(R.id.ez_radio_usb);
			}

			setButtonEnabled(sdRadio, true);
			setButtonEnabled(usbRadio, true);

			// An empty list here shows the no-photo or no-video background while the grid view
			// itself stays visible.
			if (mediaList.size() < 1) {
				ImageView tipsBk = (ImageView) findViewById(R.id.album_bg);
				tipsBk.setImageBitmap(null);

				if (bgBitmap != null && !bgBitmap.isRecycled()) {

					bgBitmap.recycle();
					bgBitmap = null;
				}

				if (mediaType == 0) {
					bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_noimage);
				} else {
					bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_novideo);
				}
				tipsBk.setImageBitmap(bgBitmap);
				tipsBk.setVisibility(View.VISIBLE);

				LinearLayout cardError = (LinearLayout) findViewById(R.id.album_bg2);
				cardError.setVisibility(View.GONE);

				refreshView.setVisibility(View.VISIBLE);

			} else {
				LinearLayout cardError = (LinearLayout) findViewById(R.id.album_bg2);
				cardError.setVisibility(View.GONE);
				ImageView tipsBk = (ImageView) findViewById(R.id.album_bg);
				tipsBk.setVisibility(View.GONE);

				refreshView.setVisibility(View.VISIBLE);

				if (viewLevel == 0) {
					setButtonVisible(chooseButton, false);
				} else {
					setButtonVisible(chooseButton, true);
				}
				setButtonVisible(actionButton, true);
			}

			// 找出列表中最新的文件，与服务中记录的最新文件比较
			latestTime = -1;
			latestName = "";
			// Newest by create time, which must parse as a decimal long; >= lets later ties win,
			// so times 100, 250, 250 give the name at index 2. Null entries are skipped, and the
			// whole scan is skipped when entry 0 is null.
			if (loadState != 1 && mediaList != null && mediaList.size() > 0) {
				for (int i = 0; i < mediaList.size(); i++) {
					if (mediaList.get(0) != null && mediaList.get(i) != null) {// 文件夹中可能会包含空的列表
						if (Long.parseLong(mediaList.get(i).getCreateTime()) >= latestTime) {
							latestTime = Long.parseLong(mediaList.get(i).getCreateTime());
							latestName = mediaList.get(i).getName();
						}
					}
				}

				// If the grid already holds the service's newest file, or one created later with
				// the same name, the hint is hidden.
				if (latestTime >= UpdatePhotoService.latestTime
						&& latestName.equalsIgnoreCase(UpdatePhotoService.latestName)) {
					hintView.setVisibility(View.GONE);
				}
			}

			loadState = 0;

			if (viewLevel == 0) {
				setTitleVisible(true);
				titleView.setText("");
				setButtonVisible(chooseButton, false);
				setButtonEnabled(chooseButton, false);
			} else {
				setTitleVisible(false);
				titleView.setText(currentFolder.getName() + " (" + folderCount + ")");
				setButtonVisible(chooseButton, true);
				if (folderCount > 0) {
					setButtonEnabled(chooseButton, true);
				}
			}

			if (viewLevel == 1) {
				actionButton.setText(R.string.back);
				actionButton.getPaint().setTextSize(dipToPx(16));
			} else {
				if (mediaType == 0) {
					actionButton.setText(R.string.video_gallery);
					actionButton.getPaint().setTextSize(dipToPx(16));
				} else {
					actionButton.setText(R.string.photo_gallery);
					actionButton.getPaint().setTextSize(dipToPx(16));
				}
			}
			setButtonEnabled(actionButton, true);

			if (viewLevel == 1) {
				setButtonVisible(chooseButton, true);
				if (folderCount > 0) {
					setButtonEnabled(chooseButton, true);
				}
			} else {
				setButtonVisible(chooseButton, false);
			}

			refreshView.d();
			// The adapter is created on the first non-empty load; every later one reuses it with
			// the new list.
			gridView = refreshView.getRefreshableView();
			// The adapter is built once. Each load fills a new static mediaList on its worker
			// thread, and the adapter takes that list here, on the UI thread.
			if (adapter == null) {
				adapter = new ThumbAdapter(mediaList, ThumbGridActive.this);
				adapter.refreshVisible();
			}
			adapter.items = mediaList;
			gridView.setAdapter(adapter);

			// Both branches clear the spinner, and listReady ends up true either way.
			if (listReady) {
				setLoading(false);
			} else {
				setLoading(false);
				listReady = true;
			}

		}
	};

	int lastIndex = -1;
	int prevIndex = -1;
	int clickState = 0;// 图片浏览没有出来的时所有相关的图片数据没有装载完成的时候进行的数据启用
	private int pendingIndex = -1;

	/**
	 * Refreshes only the folder list on a worker thread, not mediaList; message 12 or 13 then
	 * dismisses the progress dialog, and 13 also reports the lost connection.
	 */
	Runnable loadFoldersRunnable = new Runnable() {
		/** 重新获取文件夹列表 */
		@Override
		public void run() {
			if (shareManager.isConnected()) {
				folders.clear();
				folders.addAll(EZApplication.shareManager.getFolders(mediaType));

				handler.sendMessage(handler.obtainMessage(12));

			} else {
				handler.sendMessage(handler.obtainMessage(13));

			}

		}
	};

	/**
	 * The choose button cycles by its text: select multi enters select mode, select all checks
	 * every entry, and cancel leaves select mode.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// 左边多选按钮点击事件的回调方法
			case R.id.btn_choose:

				// At viewLevel 0 the choose button does nothing.
				if (viewLevel == 0) {

				} else {
					if (chooseButton.getText().equals(getResources().getString(R.string.select_multi))) {
						if (!EZApplication.isCardConnected) {
							UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.net_error_connect_ezshare));
							break;
						}

						// Starting a selection requires at least one file: one false flag per
						// entry, count 0, host tabs hidden and pull-to-refresh off, choose becomes
						// select all and action becomes download, with 14 dp text for non-Chinese
						// locales.
						if (mediaList.size() >= 1) {
							checkedStates.clear();
							for (int i = 0; i < mediaList.size(); i++) {
								checkedStates.add(false);
							}

							if (mediaType == 0) {
								titleView.setText(R.string.photo_select);
							} else {
								titleView.setText(R.string.video_selete);
							}

							selectedCount = 0;
							selectMode = true;
							setSelectModeEnabled(false);
							chooseButton.setText(R.string.select_all);

							actionButton.setText(R.string.download);
							if (!EZApplication.isChinese) {
								actionButton.getPaint().setTextSize(dipToPx(14));
								chooseButton.getPaint().setTextSize(dipToPx(14));
							}

							// Redraws only the visible checkboxes; cells scrolled into view later
							// pick up the state from getView.
							adapter.refreshCheckboxes();
						}
					} else if (chooseButton.getText().equals(getResources().getString(R.string.select_all))) {
						// With 12 files the title reads "12/12", and selectedCount is set to
						// match.
						titleView.setText(mediaList.size() + "/" + mediaList.size());

						for (int i = 0; i < checkedStates.size(); i++) {
							checkedStates.set(i, true);
						}
						selectedCount = mediaList.size();
						selectMode = true;

						chooseButton.setText(R.string.cancel);
						if (!EZApplication.isChinese) {
							chooseButton.getPaint().setTextSize(dipToPx(14));
						}

						adapter.refreshCheckboxes();
					} else if (chooseButton.getText().equals(getResources().getString(R.string.cancel))) {
						// 取消选择时，恢复标题和按钮的状态
						if (viewLevel == 0) {
							titleView.setText("");
							setButtonEnabled(chooseButton, false);
						} else {
							// The stored flags are not cleared here; the next multi-select start
							// refills them.
							titleView.setText(currentFolder.getName() + " (" + folderCount + ")");
							if (folderCount > 0) {
								setButtonEnabled(chooseButton, true);
							}
						}

						selectMode = false;
						setSelectModeEnabled(true);
						chooseButton.setText(R.string.select_multi);
						if (!EZApplication.isChinese) {
							chooseButton.getPaint().setTextSize(dipToPx(16));
						}

						if (viewLevel == 1) {
							actionButton.setText(R.string.back);
							actionButton.getPaint().setTextSize(dipToPx(16));
						} else {
							if (mediaType == 0) {
								actionButton.setText(R.string.video_gallery);
								actionButton.getPaint().setTextSize(dipToPx(16));
							} else {
								actionButton.setText(R.string.photo_gallery);
								actionButton.getPaint().setTextSize(dipToPx(16));
							}
						}
						adapter.refreshCheckboxes();
					}
				}
				break;
			// 标题点击时重新获取文件夹列表
			case R.id.ez_gallery:

				// Reload the folder list only outside select mode, while not loading and while the
				// choose button is shown, which the load code does only at viewLevel 1.
				if (chooseButton.getText().equals(getResources().getString(R.string.select_multi))
						&& !loading
						&& chooseButton.getVisibility() == View.VISIBLE) {
					progressDialog.show();
					Thread thread = new Thread(null, loadFoldersRunnable, "viewOrders");
					thread.start();
				}
				break;

			// 右边按钮点击事件的回调方法
			case R.id.downImgs:

				// Download: the button is disabled at once so a second tap cannot queue the batch
				// twice.
				if (actionButton.getText().equals(getResources().getString(R.string.download))) {
					setButtonEnabled(actionButton, false);

					if (mediaList.size() == 0) {
						break;
					}

					// With both ids known, a card mismatch or an empty selection stops with a
					// toast; if either id is missing, select mode is left, the flags are cleared
					// and a failure toast is shown.
					if (currentCard != null && UpdatePhotoService.sessionKey != null) {
						if (currentCard != null && !currentCard.equals(UpdatePhotoService.sessionKey)) {

							pendingFolders.clear();

							UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.different_card));

							setSelectModeEnabled(true);
							handler.sendMessage(handler.obtainMessage(4));// 刷新当前适配器信息
							setButtonEnabled(actionButton, true);

							return;
						}
						// contains(true) autoboxes, matching any Boolean.TRUE flag.
						if (!checkedStates.contains(true)) {
							UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.please_select));
							setButtonEnabled(actionButton, true);

							return;
						}
					} else {
						selectMode = false;
						setSelectModeEnabled(true);
						// 清空点击时的状态
						for (int i = 0; i < checkedStates.size(); i++) {
							checkedStates.set(i, false);
						}
						chooseButton.setText(R.string.select_multi);
						if (viewLevel == 0) {
							titleView.setText("");
							setButtonEnabled(chooseButton, false);
						} else {
							titleView.setText(currentFolder.getName() + " (" + folderCount + ")");
							if (folderCount > 0) {
								setButtonEnabled(chooseButton, true);
							}
						}

						if (mediaType == 0) {
							actionButton.setText(R.string.video_gallery);
							actionButton.getPaint().setTextSize(dipToPx(16));
						} else {
							actionButton.setText(R.string.photo_gallery);
							actionButton.getPaint().setTextSize(dipToPx(16));
						}

						adapter.notifyDataSetChanged();
						adapter.refreshVisible();

						UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.add_task_to_process_failed));
						setButtonEnabled(actionButton, true);

						return;
					}
					// The dialog stays up until ThumbHandler case 0 dismisses it.
					progressDialog.show();

					if (!downloading) {
						downloading = true;
					}

					// The batch is queued in handler case 10000, which runs after this click
					// returns, so the dialog shows first.
					handler.sendMessage(handler.obtainMessage(10000));
				} else if (actionButton.getText().equals(getResources().getString(R.string.video_gallery))) {
					hintView.setVisibility(View.INVISIBLE);
					if (!EZApplication.isCardConnected) {
						UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.net_error_connect_ezshare));

						break;
					}

					setButtonEnabled(actionButton, false);
					setLoading(true);
					if (folders != null) {
						folders.clear();
					}

					if (mediaList != null) {
						mediaList.clear();
					}
					pageId = 1;
					mediaType = 1;
					actionButton.setText(R.string.photo_gallery);
					actionButton.getPaint().setTextSize(dipToPx(16));
					listReady = false;
					loadMedia(true);

				} else if (actionButton.getText().equals(getResources().getString(R.string.photo_gallery))) {
					hintView.setVisibility(View.INVISIBLE);
					if (!EZApplication.isCardConnected) {
						UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.net_error_connect_ezshare));

						break;
					}

					setButtonEnabled(actionButton, false);
					setLoading(true);
					if (folders != null) {
						folders.clear();
					}

					if (mediaList != null) {
						mediaList.clear();
					}
					pageId = 1;
					mediaType = 0;
					actionButton.setText(R.string.video_gallery);
					actionButton.getPaint().setTextSize(dipToPx(16));

					listReady = false;

					loadMedia(true);

				} else if (actionButton.getText().equals(getResources().getString(R.string.back))) {
					// Back: the spinner shows and message 15 runs backToFolders after 500 ms.
					setTitleVisible(true);
					setLoading(true);
					handler.sendMessageDelayed(handler.obtainMessage(15), 500);
				}
				break;

			case R.id.ez_radio_sd:
			case R.id.ez_radio_usb:
				// checked is read from the radio of the storage in use: tapping that radio leaves
				// it checked and nothing happens, while tapping the other one unchecks it and
				// starts a switch.
				boolean checked = false;
				if (sdSelected) {
					checked = sdRadio.isChecked();
				} else {
					checked = usbRadio.isChecked();
				}
				if (!checked) {

					// While downloads are active the radios are put back and a confirmation dialog
					// decides whether to switch.
					if (DownloadService.downloadFolders.size() > 0) {
						if (sdSelected) {
							usbRadio.setChecked(false);
							sdRadio.setChecked(true);
							usbRadio.setBackgroundResource(R.drawable.switch_right_unchecked);
							sdRadio.setBackgroundResource(R.drawable.switch_left_checked);
						} else {
							sdRadio.setChecked(false);
							usbRadio.setChecked(true);
							sdRadio.setBackgroundResource(R.drawable.switch_left_unchecked);
							usbRadio.setBackgroundResource(R.drawable.switch_right_checked);
						}

						showSwitchDialog();
						return;
					}

					if (sdSelected) {
						usbRadio.setChecked(false);
						sdRadio.setChecked(true);
						usbRadio.setBackgroundResource(R.drawable.switch_right_checked);
						sdRadio.setBackgroundResource(R.drawable.switch_left_unchecked);
						usbRadio.setTextColor(Color.rgb(255, 255, 255));
						sdRadio.setTextColor(Color.rgb(254, 73, 2));
						switchGroup.check(R.id.ez_radio_usb);

					} else {
						sdRadio.setChecked(false);
						usbRadio.setChecked(true);
						sdRadio.setBackgroundResource(R.drawable.switch_left_checked);
						usbRadio.setBackgroundResource(R.drawable.switch_right_unchecked);
						sdRadio.setTextColor(Color.rgb(255, 255, 255));
						usbRadio.setTextColor(Color.rgb(254, 73, 2));
						switchGroup.check(R.id.ez_radio_sd);
					}

					if (sdSelected) {
						usbRadio.setTextColor(Color.rgb(255, 255, 255));
						sdRadio.setTextColor(Color.rgb(254, 73, 2));
					} else {
						sdRadio.setTextColor(Color.rgb(255, 255, 255));
						usbRadio.setTextColor(Color.rgb(254, 73, 2));
					}

					// Reloads everything from the newly chosen storage on a worker thread.
					switchStorage();
				}
				break;
			}

		}
	};

	RadioGroup switchGroup;
	RadioButton sdRadio;
	RadioButton usbRadio;
	/**
	 * Storage the device reports as in use; switchStorage sends the opposite value to the device.
	 */
	private boolean sdSelected = true;
	/**
	 * True between setLoading(true) and setLoading(false).
	 */
	private boolean loading = false;

	/**
	 * Handles messages from this class and from other components on the UI thread; the what code
	 * selects the action.
	 */
	class ThumbHandler extends Handler {

		public ThumbHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Resets select mode and the title and buttons for the current level, using the
			// folderCount from the message, then reloads if no load is pending.
			case 1:
				Bundle b = msg.getData();
				folderCount = b.getInt("folderCount");

				hintView.setVisibility(View.GONE);
				selectMode = false;
				setSelectModeEnabled(true);
				chooseButton.setText(R.string.select_multi);
				if (viewLevel == 0) {
					setTitleVisible(true);
					titleView.setText("");
					setButtonVisible(chooseButton, false);
					setButtonEnabled(chooseButton, false);
				} else {
					setTitleVisible(false);
					titleView.setText(currentFolder.getName() + " (" + folderCount + ")");
					setButtonVisible(chooseButton, true);
					if (folderCount > 0) {
						setButtonEnabled(chooseButton, true);
					}
				}

				if (viewLevel == 1) {
					actionButton.setText(R.string.back);
					actionButton.getPaint().setTextSize(dipToPx(16));
				} else {
					if (mediaType == 0) {
						actionButton.setText(R.string.video_gallery);
						actionButton.getPaint().setTextSize(dipToPx(16));
					} else {
						actionButton.setText(R.string.photo_gallery);
						actionButton.getPaint().setTextSize(dipToPx(16));
					}

				}
				pageId = 1;
				if (listReady) {
					listReady = false;
					loadMedia(true);
					setLoading(true);
				}
				break;

			// A newer file is known to the service: unless this grid already shows it, the hint
			// appears and refreshPending asks message 4 for a reload.
			case 3:
				if (latestTime >= UpdatePhotoService.latestTime
						&& latestName.equalsIgnoreCase(UpdatePhotoService.latestName)) {
					return;
				}

				hintView.setVisibility(View.VISIBLE);
				refreshPending = true;
				break;

			// Connection state changed; ignored while loading. Connected: reload when the card was
			// missing, a refresh is pending, no list exists, or the list is too short (device type
			// 1 at viewLevel 0 with under 2 entries, type 0 with none).
			case 4:
				boolean isReady = EZApplication.isCardConnected;

				if (!loading) {
					updateCardView(isReady);

					if (isReady) {

						if (cardMissing || refreshPending || mediaList == null) {
							if (loading) {
								break;
							}

							cardMissing = false;
							pageId = 1;
							if (listReady) {
								listReady = false;
								loadMedia(true);
								setLoading(true);
							}
							refreshPending = false;

						} else if ((shareManager.getDeviceType() == 1 && viewLevel == 0 && mediaList.size() < 2)
								|| (shareManager.getDeviceType() == 0 && mediaList.size() < 1)) {
							if (loading) {
								break;
							}

							cardMissing = false;
							pageId = 1;
							if (listReady) {
								listReady = false;
								loadMedia(true);
								setLoading(true);
							}
							refreshPending = false;
						}

					} else {
						/**
						 * 读卡器断开时清空选择状态，并提示未连接读卡器
						 */
						if (cardMissing) {
							selectMode = false;
							setSelectModeEnabled(true);
							setTitleVisible(false);
							titleView.setText(R.string.did_not_connect_card);
							if (viewLevel == 0) {
							}
						}

					}

				}
				break;
			case 5:
				UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.wifi_change));
				break;

			case 7:
				UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.wifi_change));
				break;

			// Queues the selected items for download; a low-space toast appears below 300 MB free
			// in the cache directory, bytes divided by 1024 twice, without stopping the queueing.
			case 10000:

				try {
					if (EZApplication.cacheDir.exists()) {
						long freeSpace = DirSizeUtils.getAvailableSize(EZApplication.cacheDir.getPath()) / 1024L / 1024L;

						if (freeSpace < 300) {
							UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.space_not_enough));

						}
					}
				} catch (Exception e) {
				}

				for (int i = 0; i < checkedStates.size(); i++) {
					if (checkedStates.get(i)) {
						// At viewLevel 0 each checked flag is a whole folder: its files are read
						// page by page on a separate thread and all of them are added to the
						// download queue.
						if (viewLevel == 0) {
							final int index = i;// 文件夹下载的序号定位
							Thread thread = new Thread(new Runnable() {

								@Override
								public void run() {
									if (shareManager.getDeviceType() == 0) {
										pageSize = 200;
									} else {
										pageSize = 2000;
									}

									FolderItem folder = folders.get(index);
									// Same rounding up as in loadMedia: 2001 files at 2000 per
									// page gives 2 pages.
									int pageNum = (folder.getCount() / pageSize) + (folder.getCount() % pageSize > 0 ? 1 : 0);
									for (int j = 0; j < pageNum; j++) {
										List<FileInfo> results = shareManager.getFiles(folder, mediaType, j + 1, pageSize, 0);
										if (results != null) {
											DownloadService.pendingShares.addAll(results);
											results.clear();
										}
									}
								}
							});
							thread.start();
						} else {
							// At viewLevel 1 each checked file is tagged with the card id and
							// queued; null entries are skipped.
							FileInfo shareItem = mediaList.get(i);
							if (shareItem != null) {
								shareItem.setPreview(currentCard);
								DownloadService.pendingShares.add(shareItem);

							}
						}

					}
				}

				Message message = new Message();
				message.what = 0;
				DownloadService.taskHandler.sendMessage(message);

				// After queuing, the screen returns to normal browsing for the current level and
				// the grid is rebound.
				setButtonEnabled(actionButton, true);
				chooseButton.setText(R.string.select_multi);
				if (viewLevel == 0) {
					setTitleVisible(true);
					titleView.setText("");
					setButtonVisible(chooseButton, false);
					setButtonEnabled(chooseButton, false);
				} else {
					setTitleVisible(false);
					titleView.setText(currentFolder.getName() + " (" + folderCount + ")");
					setButtonVisible(chooseButton, true);
					if (folderCount > 0) {
						setButtonEnabled(chooseButton, true);
					}
				}

				if (viewLevel == 1) {
					actionButton.setText(R.string.back);
					actionButton.getPaint().setTextSize(dipToPx(16));
				} else {
					if (mediaType == 0) {
						actionButton.getPaint().setTextSize(dipToPx(16));
						actionButton.setText(R.string.video_gallery);
					} else {
						actionButton.getPaint().setTextSize(dipToPx(16));
						actionButton.setText(R.string.photo_gallery);
					}

				}

				selectMode = false;
				setSelectModeEnabled(true);
				adapter.notifyDataSetChanged();
				adapter.refreshVisible();
				break;

			// Download tasks accepted: the progress dialog closes and the downloading flag is
			// cleared.
			case 0:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				downloading = false;

				UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.add_task_manager));
				break;

			case 12:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				break;

			case 13:
				UiHelper.showShortToast(ThumbGridActive.this, getString(R.string.net_error_connect_ezshare));
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				break;

			// A folder gained new files. Its key (name for device type 0, path otherwise) is added
			// to pendingFolders once; while a load is pending the next load applies the mark.
			case 14:
				Bundle data = msg.getData();
				String path = data.getString("folder");

				if (pendingFolders.indexOf(path) < 0) {
					pendingFolders.add(path);
				}

				if (!listReady) {
					return;
				}

				if (folders == null) {
					folders = new ArrayList<FolderItem>();
				}

				boolean isTarget = false;
				for (int i = 0; i < folders.size(); i++) {
					String folderPath = "";

					if (shareManager.getDeviceType() == 0) {
						folderPath = folders.get(i).getName();
					} else {
						// For non-type-0 devices the folder at index 0 is never matched by path.
						if (i == 0) {
							continue;
						}

						folderPath = folders.get(i).getPath();
					}

					if (folderPath.equals(path)) {
						folders.get(i).setNew(true);

						folders.get(i).getCount();
						isTarget = true;

						break;
					}
				}
				// An unknown folder is appended with count 1, order 0 and the new mark; a path
				// like "/DCIM/100MEDIA" gives the name "100MEDIA". No mediaList entry is added, so
				// it shows after the next load.
				if (!isTarget) {
					FolderItem folder = new FolderItem();
					folder.setCount(1);

					if (shareManager.getDeviceType() == 0) {
						folder.setName(path);
					} else {
						String[] segments = path.split("/");
						folder.setName(segments[segments.length - 1]);
						folder.setPath(path);
					}

					folder.setOrder(Integer.valueOf(0));
					folder.setNew(true);

					folders.add(folder);
				}

				break;

			case 15:
				backToFolders();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * On device type 1, true hides the title and shows the storage switch in its place; every
	 * other call shows the title and hides the switch.
	 */
	private void setTitleVisible(boolean visible) {
		if (visible&&shareManager.getDeviceType() == 1) {
			titleView.setVisibility(View.GONE);
			switchGroup.setVisibility(View.VISIBLE);

		} else {
			titleView.setVisibility(View.VISIBLE);
			switchGroup.setVisibility(View.GONE);

		}
	}

	/**
	 * Disables all controls and marks a load pending, then on a worker thread sends the storage
	 * choice to the device and reloads.
	 */
	private void switchStorage() {
		setButtonEnabled(sdRadio, false);
		setButtonEnabled(usbRadio, false);
		setButtonEnabled(actionButton, false);
		setButtonEnabled(chooseButton, false);

		listReady = false;
		setLoading(true);

		new Thread(new Runnable() {

			@Override
			public void run() {
				// The storage choice (the other storage than the selected one) is sent to the device
				// before loading, so the folder list is read from the newly chosen storage.
				shareManager.setSdStorage(!sdSelected);

				// Pending new-file marks are dropped when the storage changes.
				pendingFolders.clear();
				pageId = 1;
				loadMedia(true);
			}
		}).start();

	}

	/**
	 * Returns to the folder list without reading folders again: it leaves select mode, empties the
	 * shared list, rebuilds one cover per known folder on a worker thread, then refreshes the
	 * adapter on the UI thread. If no folder list exists, message 1 triggers a full reload.
	 */
	private void backToFolders() {
		if (listReady) {
			listReady = false;
			if (!chooseButton.getText().equals(getResources().getString(R.string.select_multi))) {
				chooseButton.setText(R.string.select_multi);
				selectMode = false;
				setSelectModeEnabled(true);
			}
			viewLevel = 0;
			setButtonVisible(chooseButton, false);
			setTitleVisible(true);
			if (mediaType == 0) {
				actionButton.setText(R.string.video_gallery);
				actionButton.getPaint().setTextSize(dipToPx(16));
			} else {
				actionButton.setText(R.string.photo_gallery);
				actionButton.getPaint().setTextSize(dipToPx(16));
			}
			titleView.setText("");
			setButtonEnabled(chooseButton, false);
			// This is the same list object the adapter holds, so notifying empties the grid, and
			// the worker then appends into that same list.
			mediaList.clear();
			adapter.notifyDataSetChanged();

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					if (folders != null) {
						for (int i = 0; i < folders.size(); i++) {
							FolderItem folder = folders.get(i);

							if (folder == null) {
								mediaList.add(null);
							} else {

								// Same cover lookup as in loadMedia, one file from page 1; the
								// local again shadows the static field.
								List<FileInfo> mediaList = shareManager.getFiles(folder, mediaType, 1, 1, 0);

								if (ThumbGridActive.mediaList != null && mediaList != null) {
									if (mediaList.size() > 0) {

										ThumbGridActive.mediaList.add(mediaList.get(0));
									} else {
										ThumbGridActive.mediaList.add(null);
									}
									mediaList.clear();

								} else {
									ThumbGridActive.mediaList.add(null);
								}
							}
						}

						ThumbGridActive.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									adapter.refreshVisible();
								} else {
									// An adapter is built here only when no load has created one
									// yet.
									adapter = new ThumbAdapter(mediaList, ThumbGridActive.this);
									gridView.setAdapter(adapter);
								}
								listReady = true;

								// Restores grid and button visibility for viewLevel 0.
								updateCardView(true);

								setLoading(false);
							}
						});

					} else {
						handler.sendMessage(handler.obtainMessage(1));

					}

				}
			});
			thread.start();

		}
	}

	/**
	 * true means normal browsing: the host's tab bar is shown, pull-to-refresh works, and the host
	 * handler gets message 2 with "clickable" true. false is used while selecting.
	 */
	private void setSelectModeEnabled(boolean isEnable) {
		LinearLayout tabGroup = PhotoHostActive.mainTabGroup;
		if (isEnable) {
			tabGroup.setVisibility(View.VISIBLE);
		} else {
			tabGroup.setVisibility(View.GONE);
		}

		refreshView.setPullToRefreshEnabled(isEnable);

		Message message = new Message();
		message.what = 2;
		Bundle b = new Bundle();
		b.putBoolean("clickable", isEnable);
		message.setData(b);
		if (PhotoHostActive.mainHandler != null) {
			PhotoHostActive.mainHandler.sendMessage(message);
		}
	}

	/**
	 * clickState 0 allows grid taps again after the viewer returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		clickState = 0;
		setButtonEnabled(actionButton, true);
		if (viewLevel == 1 && folderCount > 0) {
			setButtonEnabled(chooseButton, true);
			setButtonVisible(chooseButton, true);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Resets the shared static state so the next instance starts from defaults; mediaList is
	 * emptied but kept, and latestTime, latestName and downloading keep their values.
	 */
	@Override
	public void onDestroy() {
		loadState = 0;
		folderCount = 0;
		mediaType = 0;
		handler = null;
		refreshPending = false;
		currentCard = null;
		cardMissing = false;

		if (mediaList != null) {
			mediaList.clear();
		}
		super.onDestroy();
	}

	/**
	 * Back at viewLevel 1 with a card connected goes up to the folder list like the back button
	 * and consumes the key; other keys and cases use the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = true;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			if (viewLevel == 1 && EZApplication.isCardConnected) {
				setLoading(true);

				handler.sendMessageDelayed(handler.obtainMessage(15), 500);

			} else {
				isHandled = super.onKeyDown(keyCode, event);
			}
			break;

		default:
			isHandled = super.onKeyDown(keyCode, event);
			break;
		}
		return isHandled;
	}
}
