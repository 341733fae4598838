/*
 * Lets the user browse storage directories and tick files, then returns the ticked files to the
 * caller. onCreate lists EZApplication.storageRoots. Tapping a folder opens it, Back climbs to its
 * parent or, from a root, returns to the roots list, and OK returns the selection as an
 * ArrayList<File> extra named "filelist". FileAdapter keeps a bitmaps list parallel to its files;
 * background passes fill it for rows near the screen, and it is pruned when scrolling stops. Every
 * listing change runs setFiles, recycleAll, ensureBitmapSlots and notifyDataSetChanged in that
 * order, which discards old thumbnails and starts a pass for the new rows.
 */
package com.ralbemex.ezshare.imageview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbemex.share.CardConnection;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.download.MediaItem;
import com.ralbemex.ezshare.imageview.download.ThumbLoader;
import com.ralbemex.ezshare.util.FileExtensionComparator2;
import com.ralbemex.ezshare.util.FileNameComparator2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MultiFileChooserActivity extends BaseActivity {
	/**
	 * The storage roots; navigateUp compares against them to decide when to show the roots list
	 * again.
	 */
	ArrayList<File> rootFiles = new ArrayList<File>();
	ArrayList<File> currentFiles = new ArrayList<File>();
	ImageView closeButton;
	ImageView okButton;
	/**
	 * Null until a folder is opened; onKeyDown finishes the activity while it is null or named
	 * mnt.
	 */
	File currentDir = null;
	ListView fileList;
	FileAdapter adapter;

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.multi_file_close:
				MultiFileChooserActivity.this.setResult(RESULT_CANCELED);
				MultiFileChooserActivity.this.finish();
				break;
			case R.id.multi_file_ok:
				Intent intent = new Intent();
				// Passes the adapter's live selection list. It was created as an ArrayList and
				// File is Serializable, so the cast and putExtra succeed.
				intent.putExtra("filelist", (ArrayList<File>) adapter.getSelectedFiles());
				setResult(RESULT_OK, intent);
				MultiFileChooserActivity.this.finish();
				break;
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only folders react to a row tap; files are selected through their check box instead.
			File selectedFile = currentFiles.get(position);
			if (selectedFile.isDirectory()) {
				openDirectory(selectedFile);
			}
		}
	};

	/**
	 * Collections.sort is stable, so the name sort decides the final order and entries it ranks
	 * equal keep the order the extension sort gave them.
	 */
	private void sortFiles() {
		FileExtensionComparator2 extComparator = new FileExtensionComparator2(true);
		Collections.sort(currentFiles, extComparator);
		FileNameComparator2 nameComparator = new FileNameComparator2(true);
		Collections.sort(currentFiles, nameComparator);
	}

	private void openDirectory(File dir) {
		// A missing or non-writable folder leaves currentFiles and currentDir unchanged, but the
		// adapter below is still refreshed. A null listFiles result gives an empty list, and
		// sorting is skipped for an empty list.
		if (dir.exists() && dir.canWrite()) {
			currentFiles.clear();
			currentDir = dir;
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				currentFiles.add(files[i]);
			}
			if (currentFiles.size() > 0) {
				sortFiles();
			}
		}
		// setFiles first bumps listing so any running pass stops. recycleAll then empties bitmaps,
		// so ensureBitmapSlots must follow to give one null slot per file before
		// notifyDataSetChanged starts a thumbnail pass that reads bitmaps by row index.
		adapter.setFiles(currentFiles);
		adapter.recycleAll();
		adapter.ensureBitmapSlots();
		adapter.notifyDataSetChanged();
	}

	private void navigateUp(File dir) {
		// From a root the list shows all roots again and currentDir becomes /mnt/, whose getName
		// is mnt, so the next Back press finishes the activity.
		if (rootFiles.contains(dir)) {
			currentDir = new File("/mnt/");
			currentFiles.clear();
			currentFiles.addAll(EZApplication.storageRoots);
		} else {
			File parent = dir.getParentFile();
			// Same rule as openDirectory: an unusable parent keeps the current list, though the
			// adapter is still refreshed.
			if (parent.exists() && parent.canWrite()) {
				currentFiles.clear();
				currentDir = parent;
				File[] files = parent.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					currentFiles.add(files[i]);
				}
				if (currentFiles.size() > 0) {
					sortFiles();
				}
			}
		}
		adapter.setFiles(currentFiles);
		adapter.recycleAll();
		adapter.ensureBitmapSlots();
		adapter.notifyDataSetChanged();
	}

	public class FileAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<File> files = new ArrayList<File>();
		private List<File> selectedFiles = new ArrayList<File>();
		ThumbLoader thumbnailLoader;
		/**
		 * One slot per row, matched by index with files; a null or recycled slot means the row
		 * shows its type icon.
		 */
		private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		private CardConnection formatChecker = EZApplication.shareManager;
		/**
		 * Row range around which thumbnails are loaded; updated when a touch scroll starts and
		 * when a pass begins.
		 */
		int firstVisible = 0;
		int lastVisible = 20;
		boolean loading = true;
		/**
		 * Counts the listings set; a thumbnail pass started for an earlier one stops and stores
		 * nothing.
		 */
		volatile int listing = 0;

		/**
		 * fileList must already be set, because the scroll listener is attached here; the
		 * scrollListener field is initialized before this body runs.
		 */
		public FileAdapter(Context context, List<File> initialFiles) {
			inflater = LayoutInflater.from(context);
			files.addAll(initialFiles);
			thumbnailLoader = new ThumbLoader();
			fileList.setOnScrollListener(scrollListener);
			ensureBitmapSlots();
		}

		/**
		 * Child count of a folder, or 0 when listFiles returns null, for example for an unreadable
		 * folder.
		 */
		private int countItems(File dir) {
			File[] children = dir.listFiles();
			return children == null ? 0 : children.length;
		}

		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Work happens only when scrolling stops: thumbnails are loaded for the rows now
				// visible and far rows are recycled. Fling state is ignored.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					preloadVisibleThumbnails();
					recycleOffscreen();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					firstVisible = fileList.getFirstVisiblePosition();
					lastVisible = fileList.getLastVisiblePosition();
					break;
				}
			}
		};

		private void preloadVisibleThumbnails() {
			// preload thumbnails of the visible rows in a background thread
			loading = true;
			firstVisible = fileList.getFirstVisiblePosition();
			lastVisible = fileList.getLastVisiblePosition();

			// Clamp to the last row, then widen to at least row 20. With 5 rows and row 4 last
			// visible, lastVisible becomes 20, and the loop's getCount bound still stops at row 4.
			if (lastVisible >= getCount())
				lastVisible = getCount() - 1;

			if (lastVisible < 20)
				lastVisible = 20;
			System.gc();
			// Captured so this pass can tell whether setFiles has run since it started.
			final int pass = listing;
			Thread thread = new Thread(new Runnable() {
				@Override
				public synchronized void run() {
					try {
						// Rows from firstVisible-2 to lastVisible+2 are handled; with rows 30..40
						// on screen that is 28..42. The pass stops once loading turns false or
						// another listing is set.
						for (int i = 0; i < getCount() && loading && pass == listing; i++) {
							if (i < firstVisible - 2
									|| i > lastVisible + 2)
								continue;
							final int index = i;
							File file = files.get(index);
							Bitmap bitmap = bitmaps.get(index);
							String name = file.getName();
							// Only image rows without a live bitmap are loaded; other rows go
							// straight to the UI update.
							if ((name.toLowerCase().endsWith(".jpg")
									|| name.toLowerCase().endsWith(".jpeg")
									|| formatChecker.isImageFile(name))
									&& (bitmap == null || bitmap.isRecycled())) {
								MediaItem mi = new MediaItem();
								mi.setFile(file);

								Bitmap loadedBitmap = thumbnailLoader.loadThumbnail(
										MultiFileChooserActivity.this, 0,
										mi, EZApplication.thumbCellWidth);
								System.out.println("bitmap ======== "
										+ loadedBitmap);
								if (loadedBitmap != null
										&& !loadedBitmap.isRecycled()) {
									// Uses the same lock as recycleAll, and the result is dropped
									// if a new listing was set while loading.
									synchronized (FileAdapter.this) {
										if (pass == listing)
											bitmaps.set(index, loadedBitmap);
									}
								}

								if (!loading)
									return;
							}

							// Posted for each row in range, image or not. On the UI thread the row
							// is found by its position tag, and the bitmap is shown only if it is
							// still live.
							MultiFileChooserActivity.this
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (pass != listing)
												return;
											Bitmap thumb = bitmaps
													.get(index);
											View v = fileList
													.findViewWithTag(index);
											if (v != null) {
												ImageView iv = (ImageView) v
														.findViewById(R.id.multi_file_icon);
												if (thumb != null
														&& !thumb.isRecycled())
													iv.setImageBitmap(thumb);
											}
										}
									});
						}
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Error e) {
						// Errors, such as OutOfMemoryError while decoding, are caught as well, so
						// the pass ends with a printed trace rather than an uncaught throwable.
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}

		/**
		 * Adds one null per file. Called on an empty list, as in the constructor and after
		 * recycleAll, this makes bitmaps exactly as long as files.
		 */
		public void ensureBitmapSlots() {
			// ensure enough slots for all files
			for (int i = 0; i < files.size(); i++) {
				bitmaps.add(0, null);
			}
		}

		public void setFiles(List<File> newFiles) {
			// Bumping listing first makes any running pass stop and discard what it loads.
			listing++;
			files.clear();
			files.addAll(newFiles);
		}

		public List<File> getSelectedFiles() {
			return selectedFiles;
		}

		/**
		 * Keeps bitmaps within 16 rows of the visible range and recycles the rest; with rows
		 * 30..40 visible, rows 14..56 keep theirs. The row's ImageView is cleared first so it
		 * never draws a recycled bitmap.
		 */
		public void recycleOffscreen() {
			int firstFile = fileList.getFirstVisiblePosition();
			int lastFile = fileList.getLastVisiblePosition();
			for (int i = 0; i < bitmaps.size(); i++) {
				if (!(i < firstFile - 16 || i > lastFile + 16)) {
					continue;
				} else {
					if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
						View v = fileList.findViewWithTag(i);
						if (v != null) {
							ImageView iv = (ImageView) v
									.findViewById(R.id.multi_file_icon);
							iv.setImageBitmap(null);
						}
						bitmaps.get(i).recycle();
						bitmaps.set(i, null);
					}
				}
			}
			System.gc();
		}

		/**
		 * Synchronized with the background store, so no bitmap is set while the list is being
		 * cleared. Leaves bitmaps empty, so ensureBitmapSlots must run before rows load again.
		 */
		public synchronized void recycleAll() {
			for (int i = 0; i < bitmaps.size(); i++) {
				if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
					View v = fileList.findViewWithTag(i);
					if (v != null) {
						ImageView iv = (ImageView) v
								.findViewById(R.id.multi_file_icon);
						iv.setImageBitmap(null);
					}
					bitmaps.get(i).recycle();
					bitmaps.set(i, null);
				}
			}
			bitmaps.clear();
			System.gc();
		}

		public int getCount() {
			return files.size();
		}

		public Object getItem(int position) {
			return files.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.card_multi_file_row,
						null);
			}
			// The position tag lets thumbnail passes and recycling find this row with
			// findViewWithTag; rows that are off screen are not found.
			convertView.setTag(position);
			ImageView fileicon = (ImageView) convertView
					.findViewById(R.id.multi_file_icon);
			TextView filetext = (TextView) convertView
					.findViewById(R.id.multi_file_text);
			TextView filecount = (TextView) convertView
					.findViewById(R.id.multi_file_count);
			TextView filetime = (TextView) convertView
					.findViewById(R.id.multi_file_time);
			final CheckBox filecheck = (CheckBox) convertView
					.findViewById(R.id.multi_file_check);
			final File file = files.get(position);
			filetext.setText(files.get(position).getName());
			filetime.setText(DirSizeUtils.formatDate(new Date(file.lastModified())));
			if (file.isDirectory()) {
				filecount.setText(countItems(file) + " 项");
				// Folders show their child count and cannot be ticked.
				filecheck.setVisibility(View.INVISIBLE);
				fileicon.setImageResource(R.drawable.folder_icon);
			} else {
				filecount.setText(DirSizeUtils.formatSize(file.length()));
				filecheck.setVisibility(View.VISIBLE);
				String fileName = file.getName();
				if (fileName.toLowerCase().endsWith(".jpg")
						|| fileName.toLowerCase().endsWith(".jpeg")
						|| formatChecker.isImageFile(fileName)) {
					// The size check covers rows drawn before their slot exists.
					if (!(bitmaps.size() > position)
							|| bitmaps.get(position) == null
							|| bitmaps.get(position).isRecycled()) {
						fileicon.setImageResource(DirSizeUtils.getIconResource(file
								.getName()));
					} else {
						fileicon.setImageBitmap(bitmaps.get(position));
					}
				} else {
					fileicon.setImageResource(DirSizeUtils.getIconResource(file.getName()));
				}

				// Rows are reused, so the tick state is restored from selectedFiles and the
				// listener is replaced to capture this row's file.
				if (selectedFiles.contains(file)) {
					filecheck.setChecked(true);
				} else {
					filecheck.setChecked(false);
				}
				filecheck.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!filecheck.isChecked()) {
							selectedFiles.remove(file);
						} else {
							selectedFiles.add(file);
						}
					}
				});
			}
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			// Each refresh starts a new thumbnail pass for the rows now visible.
			preloadVisibleThumbnails();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_multi_file_chooser);
		closeButton = (ImageView) findViewById(R.id.multi_file_close);
		okButton = (ImageView) findViewById(R.id.multi_file_ok);
		fileList = (ListView) findViewById(R.id.file_list);
		closeButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);
		fileList.setOnItemClickListener(itemClickListener);
		currentFiles.addAll(EZApplication.storageRoots);
		rootFiles.addAll(EZApplication.storageRoots);
		// Created after fileList is assigned, which the adapter's constructor needs; currentDir
		// stays null, so Back from the first list finishes.
		adapter = new FileAdapter(this, currentFiles);
		fileList.setAdapter(adapter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles every loaded thumbnail as the activity goes away.
		adapter.recycleAll();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back on a folder climbs up and is consumed; otherwise the activity finishes and the
			// key still goes to the superclass.
			if (currentDir != null && !currentDir.getName().equals("mnt")) {
				navigateUp(currentDir);
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
