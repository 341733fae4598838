/*
 * Drives the card tab's file list through the real main screen against the CardServer the base
 * class starts. It checks sorting, folder navigation, pull-to-refresh, opening and downloading
 * files, multi-select download, uploads from a document picker, cancelled uploads and deleting.
 * Each test calls cardUp to connect and fix modification times, then openFileView to reach the
 * list. names() reads the list's adapter, and waitNames and waitToast poll through waitFor until
 * the expected state appears or time runs out. The sort order comes from the "filesort" preference
 * key "type" together with the FileListActive statics the tests set directly, and results are
 * checked on the card's storage and under storageRoots[0]/ezShare/files.
 */
package com.ralbemex.ezshare.imageview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.download.DownloadConfig;
import com.ralbemex.share.FileInfo;
import com.stay.pull.lib.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/** The card's file view (FileListActive in the card tab, mode 1) against the card stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileListActiveTest extends CardScreens {
	/**
	 * Kept so tests can send hardware Back key events to the main screen, which the list answers
	 * by going up one folder.
	 */
	private PhotoHostActive main;

	/** The card found, the main screen up, and the card tab's "Files" view chosen as a user does. */
	private FileListActive openFileView() {
		// These statics outlive a test, so they are reset: the view loads the folder afresh and
		// uses the stored order without a pending re-sort.
		FileListActive.needLoad = true;
		FileListActive.sortChanged = false;
		main = Host.launch(PhotoHostActive.class);
		Host.idle(1000);
		assertTrue(Host.tap("net_album"));
		assertTrue(Host.tap("card_file_view"));
		// Waits up to 8 s for both the instance and a non-empty list, so no test acts on the view
		// before the card's root has been read.
		waitFor(() -> FileListActive.getInstance() != null && !names().isEmpty(), 8000);
		return FileListActive.getInstance();
	}

	private void cardUp() throws Exception {
		// Set before the card is found, so the file view's downloads have a configuration as they
		// would after start-up.
		EZApplication.photoDownloader = new DownloadConfig(context); // as the start sets it
		cardFound(0);
		File root = card.getStorage();
		// Times are set relative to now so that the default newest-first order is known: DOCS,
		// 1000 s old, comes before DCIM, 2000 s old, at the root.
		long now = System.currentTimeMillis();
		new File(root, "DOCS").setLastModified(now - 1000_000);
		new File(root, "DCIM").setLastModified(now - 2000_000);
		// Pushed 1000 s back so the DCIM listing expected in the first test, 100MEDIA then
		// 101MEDIA, holds under newest first.
		new File(root, "DCIM/101MEDIA").setLastModified(now - 1000_000);
		String[] docs = { "readme.txt", "notes.v2.txt", "笔记.txt" };
		for (int i = 0; i < docs.length; i++) {
			// i = 0, 1, 2 gives ages of 100, 200 and 300 s, so newest first reads readme.txt,
			// notes.v2.txt, 笔记.txt.
			new File(root, "DOCS/" + docs[i]).setLastModified(now - 100_000 * (i + 1));
		}
	}

	/** The names the list shows, in its order. */
	private static List<String> names() {
		List<String> names = new ArrayList<>();
		FileListActive fla = FileListActive.getInstance();
		if (fla != null) {
			// Read through the pull-to-refresh wrapper's inner ListView; each item is a FileInfo,
			// and a null adapter yields an empty list instead of an exception.
			ListAdapter adapter = list(fla).getRefreshableView().getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				names.add(((FileInfo) adapter.getItem(i)).getName());
			}
		}
		return names;
	}

	private static PullToRefreshListView list(FileListActive fla) {
		return (PullToRefreshListView) fla.findViewById(R.id.ez_folder_list);
	}

	private static void waitNames(String... expected) {
		// Polls until the exact sequence matches, then asserts it, so a timeout fails showing both
		// lists.
		waitFor(() -> names().equals(Arrays.asList(expected)), 8000);
		assertEquals(Arrays.asList(expected), names());
	}

	private static void waitToast(String text, long ms) {
		waitFor(() -> ShadowToast.showedToast(text), ms);
		// The toast text is the assertion message, so a failure names the missing toast.
		assertTrue(text, ShadowToast.showedToast(text));
	}

	@Test
	public void listsSortedOpensFoldersGoesUpAndResorts() throws Exception {
		cardUp();
		FileListActive fla = openFileView();
		// root: no ezshare.cfg; default order 3 = newest first
		waitNames("DOCS", "DCIM");
		assertTrue(Host.tap("DOCS"));
		waitNames("readme.txt", "notes.v2.txt", "笔记.txt"); // no "." and ".."
		// While inside a folder, the title shows that folder's name.
		assertEquals("DOCS", ((TextView) fla.findViewById(R.id.txt_title)).getText().toString());
		View back = fla.findViewById(R.id.btn_back);
		assertEquals(View.VISIBLE, back.getVisibility());
		assertTrue(Host.tap("btn_back"));
		waitNames("DOCS", "DCIM");
		// The same Back view is hidden again once the list is at the root.
		assertEquals(View.GONE, back.getVisibility());

		assertTrue(Host.tap("DCIM"));
		waitNames("100MEDIA", "101MEDIA");
		// A hardware Back sent to the main screen climbs one folder, like the on-screen button.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle(0);
		waitNames("DOCS", "DCIM");
		assertEquals(View.GONE, back.getVisibility()); // at the root its Back button would pop an empty path

		// the settings screen stores order 0 (name ascending) and flags the change; coming back re-sorts
		context.getSharedPreferences("filesort", Context.MODE_PRIVATE).edit().putInt("type", 0).commit();
		FileListActive.sortChanged = true;
		assertTrue(Host.tap("ezshare_setting"));
		assertTrue(Host.tap("net_album"));
		Host.tap("card_file_view");
		waitNames("DCIM", "DOCS");
	}

	@Test
	public void sortsAFolderWhoseFilesShareTimesAndSizes() throws Exception {
		cardUp();
		// 32 files, enough for the sort to merge runs, sharing three times and two sizes
		int[] time = { 0, 1, 1, 0, 2, 1, 2, 1, 1, 1, 1, 1, 1, 0, 0, 1, 2, 0, 0, 2, 2, 2, 1, 2, 2, 2, 1, 2, 0, 2, 1, 1 };
		int[] size = { 1, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 0, 0, 1, 0, 1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 0, 1, 0, 1 };
		File dir = new File(card.getStorage(), "BURST");
		assertTrue(dir.mkdir());
		long now = System.currentTimeMillis();
		for (int i = 0; i < 32; i++) {
			File f = new File(dir, String.format("f%02d.txt", i));
			// A size value s gives a file of 1 + s bytes, so every file is 1 or 2 bytes long.
			Files.write(f.toPath(), new byte[1 + size[i]]);
			// A time value t gives an age of 600 s × (3 − t): t = 2 is 600 s old and t = 0 is 1800
			// s old, so a higher t means newer.
			f.setLastModified(now - 600_000 * (3 - time[i]));
		}
		// newest first (the default), then smallest first; equal ones keep the order they had
		List<String> byTime = new ArrayList<>(), bySize = new ArrayList<>();
		// The expected newest-first list holds every t = 2 file in index order, then t = 1, then t
		// = 0; it begins f04, f06, f16, f19.
		for (int t = 2; t >= 0; t--) {
			for (int i = 0; i < 32; i++) {
				if (time[i] == t) {
					byTime.add(String.format("f%02d.txt", i));
				}
			}
		}
		// A stable sort of byTime by size: 1-byte files first, each group keeping its byTime
		// order, so the list begins f04, f20, f21, f25, f27, f01.
		for (int s = 0; s < 2; s++) {
			for (String name : byTime) {
				// Characters 1 and 2 of "fNN.txt" give back the index into size.
				if (size[Integer.parseInt(name.substring(1, 3))] == s) {
					bySize.add(name);
				}
			}
		}
		openFileView();
		assertTrue(Host.tap("BURST"));
		waitNames(byTime.toArray(new String[0]));
		// Order 4 plus the re-sort flag is applied to a list that is already in time order, which
		// is what makes the kept order of equal files visible.
		context.getSharedPreferences("filesort", Context.MODE_PRIVATE).edit().putInt("type", 4).commit();
		FileListActive.sortChanged = true;
		assertTrue(Host.tap("ezshare_setting"));
		assertTrue(Host.tap("net_album"));
		Host.tap("card_file_view");
		waitNames(bySize.toArray(new String[0]));
	}

	@Test
	public void pullDownReloadsTheFolder() throws Exception {
		cardUp();
		FileListActive fla = openFileView();
		waitNames("DOCS", "DCIM");
		// Added on the card after the list has loaded, so only a reload can make it appear.
		Files.write(new File(card.getStorage(), "new.txt").toPath(), new byte[] { 1 });
		PullToRefreshListView pull = list(fla);
		long t = SystemClock.uptimeMillis();
		float x = 20;
		// A drag from y = 5 to y = 605 in 20-pixel steps (30 moves, with event times following y
		// in ms), then a release at 605, pulls the list far enough to refresh.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		for (int y = 25; y <= 605; y += 20) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 605, 0));
		waitFor(() -> names().contains("new.txt"), 8000);
		assertTrue(names().contains("new.txt"));
	}

	@Test
	public void opensPhotosVideosAndQueuesOtherFiles() throws Exception {
		cardUp();
		ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(player);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataType("video/*");
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(player, filter);
		openFileView();
		// The download service must be running before any file is queued.
		startDownloads();
		Host.tap("DCIM");
		waitNames("100MEDIA", "101MEDIA");
		Host.tap("100MEDIA");
		waitFor(() -> names().contains("MOV_0003.mp4"), 8000);

		// a photo opens the viewer on that file
		Host.tap("IMG_0001.jpg");
		Activity viewer = Host.top();
		assertTrue(viewer instanceof ImageViewPager);
		FileInfo shown = (FileInfo) viewer.getIntent().getSerializableExtra("ezFile");
		// The list shows the extension in lower case, IMG_0001.jpg, while the card's sample file
		// is IMG_0001.JPG.
		assertEquals("IMG_0001.jpg", shown.getName());
		viewer.finish();
		// After the viewer finishes, follow moves the host back to whatever is now on top.
		Host.follow();

		// a video opens the app panel; the chosen player is given the card's stream of the file
		Host.tap("MOV_0003.mp4");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		GridView apps = (GridView) popup.getContentView().findViewById(R.id.share_popu);
		assertEquals(1, apps.getAdapter().getCount());
		// Clicking the only cell picks the registered player.
		apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
		Host.idle(0);
		Host.follow();
		// Host.outside collects intents sent to other apps; the last one is the play request.
		Intent play = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(player, play.getComponent());
		HttpURLConnection stream = (HttpURLConnection) new URL(play.getDataString()).openConnection();
		assertEquals(200, stream.getResponseCode());
		// The stream is as long as the card's file, which is MOV_0003.MP4 on disk even though it
		// is listed as MOV_0003.mp4.
		assertEquals(new File(card.getStorage(), "DCIM/100MEDIA/MOV_0003.MP4").length(), stream.getContentLengthLong());
		stream.disconnect();
		Host.back(); // the player closes: the app is in front again

		// any other file is downloaded into ezShare/files, and a second tap finds it saved
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitNames("DOCS", "DCIM");
		Host.tap("DOCS");
		waitFor(() -> names().contains("readme.txt"), 8000);
		Host.tap("readme.txt");
		File saved = new File(EZApplication.storageRoots.get(0), "ezShare/files/readme.txt");
		File original = new File(card.getStorage(), "DOCS/readme.txt");
		// Polls until the saved file reaches the card file's length, then compares the two byte
		// for byte.
		waitFor(() -> saved.length() == original.length(), 10000);
		assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(saved.toPath()));
		// A second tap finds the file already under ezShare/files and shows only a toast.
		Host.tap("readme.txt");
		waitToast(context.getString(R.string.file_had_saved), 2000);
	}

	@Test
	public void multiSelectDownloadsTheTickedFiles() throws Exception {
		cardUp();
		FileListActive fla = openFileView();
		startDownloads();
		Host.tap("DOCS");
		waitNames("readme.txt", "notes.v2.txt", "笔记.txt");
		assertTrue(Host.tap("btn_choose"));
		// In select mode the btn_back view serves as the download button, and it stays disabled
		// until a row is ticked.
		Button download = (Button) fla.findViewById(R.id.btn_back);
		assertFalse(download.isEnabled());
		Host.tap("readme.txt");
		Host.tap("笔记.txt");
		// The title counts ticked rows over all rows: 2 of 3.
		assertEquals("2 / 3", ((TextView) fla.findViewById(R.id.txt_title)).getText().toString());
		assertTrue(Host.tap("btn_back"));
		File files = new File(EZApplication.storageRoots.get(0), "ezShare/files");
		// Allows up to 20 s for both downloads; notes.v2.txt was not ticked, so it must not
		// appear.
		waitFor(() -> new File(files, "readme.txt").exists() && new File(files, "笔记.txt").exists(), 20000);
		assertTrue(new File(files, "笔记.txt").length() > 0);
		assertFalse(new File(files, "notes.v2.txt").exists());
		// Once the download starts, the choose button is back to its select-multi text, showing
		// that select mode has ended.
		assertEquals(context.getString(R.string.select_multi), ((TextView) fla.findViewById(R.id.btn_choose)).getText().toString());
	}

	/** Taps upload, types the folder name and OK, and answers the picker with the file. */
	private void upload(Uri picked, String folder) {
		// The upload view's id is spelled file_uplaod in the layout.
		assertTrue(Host.tap("file_uplaod"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's first EditText, found by walking its decor view, takes the folder name; the
		// card-full case passes an empty name and checks the card root.
		editText(dialog.getWindow().getDecorView()).setText(folder);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		Host.follow();
		// Removed from Host.outside, so later lookups of the last intent see what follows.
		Intent chooser = Host.outside.remove(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// the picker answers and closes; the system hands its answer to the tab's host, as it does for an embedded activity
		assertTrue(Host.answer(Activity.RESULT_OK, new Intent().setData(picked)));
	}

	/** A document provider as pickers use: it names the document and tells no file path. */
	public static class Picker extends ContentProvider {
		/**
		 * The display name every query returns; the test sets it before the picker is used.
		 */
		static String name;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns one row with a DISPLAY_NAME column whatever Uri or projection was asked, so
			// the app must take the file's name from here.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { name });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri reports a JPEG type.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * A depth-first search that returns the first EditText under view, or null when there is none.
	 */
	private static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void uploadsIntoANewFolderAndReportsACardFull() throws Exception {
		cardUp();
		openFileView();
		// The upload button becomes visible only once the view is ready, so the test waits up to 5
		// s.
		waitFor(() -> FileListActive.getInstance().findViewById(R.id.file_uplaod).getVisibility() == View.VISIBLE, 5000);
		File local = tmp.newFile("photo.JPG");
		// 300,000 bytes from a Random seeded with 1, so the content is fixed for the byte-for-byte
		// check after upload.
		byte[] bytes = new byte[300_000];
		new java.util.Random(1).nextBytes(bytes);
		Files.write(local.toPath(), bytes);

		// the picker answers with a content: Uri of a provider that does not tell a file path
		Robolectric.setupContentProvider(Picker.class, "org.example.picker");
		Picker.name = local.getName();
		Uri picked = Uri.parse("content://org.example.picker/doc/7");
		// The resolver serves the Uri from the local file, so the app can read its bytes only
		// through the ContentResolver.
		shadowOf(context.getContentResolver()).registerInputStream(picked, new FileInputStream(local));
		upload(picked, "up");
		waitToast("上传成功", 10000);
		// The upload lands in the new folder "up" at the card root, under the picked display name.
		assertArrayEquals(bytes, Files.readAllBytes(new File(card.getStorage(), "up/photo.JPG").toPath()));
		waitFor(() -> names().contains("up"), 5000);
		assertTrue(names().contains("up"));

		// The capacity is shrunk so the 300,000-byte file cannot fit; this second upload uses a
		// file Uri and an empty folder name.
		card.setCapacity(1000);
		upload(Uri.fromFile(local), "");
		waitToast("存储卡空间不足", 10000);
		// A full card leaves no copy at the root.
		assertFalse(new File(card.getStorage(), "photo.JPG").exists());
	}

	@Test
	public void cancelledUploadRemovesThePartialFile() throws Exception {
		cardUp();
		openFileView();
		Host.tap("DOCS");
		waitNames("readme.txt", "notes.v2.txt", "笔记.txt");
		File local = tmp.newFile("Big.File.BIN");
		try (RandomAccessFile big = new RandomAccessFile(local, "rw")) {
			big.setLength(800L * 1024 * 1024); // sparse: takes no room here
		}
		upload(Uri.fromFile(local), "part");
		File partial = new File(card.getStorage(), "DOCS/part/Big.File.BIN");
		// Cancel is pressed only after bytes have reached the card, so it interrupts a transfer in
		// progress.
		waitFor(() -> partial.length() > 0, 10000);
		// Here the latest dialog is the upload's progress dialog, and its negative button cancels.
		Dialog progress = ShadowDialog.getLatestDialog();
		((AlertDialog) progress).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitToast("已取消", 15000);
		// After the cancel, the partial file is gone from the card.
		assertFalse(partial.exists());
	}

	@Test
	public void deletesAFileAndAFolderAfterConfirming() throws Exception {
		cardUp();
		// A login returning 0 gives the session that lets the view manage files;
		// FileListActive.canManage then turns true.
		assertEquals(0, EZApplication.shareManager.login("admin")); // the card's admin session (settings)
		FileListActive fla = openFileView();
		waitFor(() -> FileListActive.canManage, 5000);
		// A short idle so the rows with their delete icons are laid out.
		Host.idle(200);
		// the folder DCIM: its row's delete icon, then OK in the confirm dialog
		View row = rowOf("DCIM");
		row.findViewById(R.id.card_folder_delete).performClick();
		Host.idle(0);
		assertTrue(Host.tap("确定"));
		waitToast("文件删除成功", 8000);
		assertFalse(new File(card.getStorage(), "DCIM").exists());
		waitNames("DOCS");

		Host.tap("DOCS");
		waitNames("readme.txt", "notes.v2.txt", "笔记.txt");
		rowOf("notes.v2.txt").findViewById(R.id.card_folder_delete).performClick();
		Host.idle(0);
		assertTrue(Host.tap("确定"));
		// Waits on the card's file itself before checking the list.
		waitFor(() -> !new File(card.getStorage(), "DOCS/notes.v2.txt").exists(), 8000);
		assertFalse(new File(card.getStorage(), "DOCS/notes.v2.txt").exists());
		waitNames("readme.txt", "笔记.txt");
	}

	/** The list row that shows this name. */
	private static View rowOf(String name) {
		// Host.await finds the view showing the name within 2 s; climbing parents until the parent
		// is a ListView yields the whole row, which holds its delete icon.
		View view = Host.await(name, 2000);
		while (!(view.getParent() instanceof android.widget.ListView)) {
			view = (View) view.getParent();
		}
		return view;
	}
}
