/*
 * Drives the settings tab rows that work without a card login, plus FeedbackActivity and
 * SimpleWebView. They run against temporary storage whose ezShare folder is the download folder.
 * Static helpers, shared with CardLoginTest, advance the main looper and find the latest dialog or
 * toast. They also type into a dialog's EditText and press OK, and read or long-press ListView
 * rows. Each test then checks the files, preferences, static flags or outgoing intents the row
 * leaves behind.
 */
package com.ralbemex.ezshare.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.beauty.BeautyFilter;
import com.ralbemex.ezshare.beauty.BeautyFolder;
import com.ralbemex.ezshare.beauty.BeautyGallery;
import com.ralbemex.ezshare.beauty.BeautyItem;
import com.ralbemex.ezshare.imageview.DirSizeUtils;
import com.ralbemex.ezshare.imageview.FileListActive;
import com.ralbemex.ezshare.imageview.LocalListActive;
import com.ralbemex.ezshare.pintu.PintuFolderSelectActivity;
import com.ralbemex.ezshare.util.StorageDirs;
import com.ralbemex.ezshare.view.CommonDialog;
import com.ralbemex.ezshare.view.FileChooserDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;

/**
 * The settings tab's rows that need no card login: folder chooser, quality, sort, collage picker,
 * help and privacy pages, feedback mail, About, clear cache, version check, and FeedbackActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingRowsTest {

	/**
	 * The phone is on the card's Wi-Fi network. Robolectric's network infos carry no type names,
	 * which every device gives ("WIFI", "MOBILE", subtype ""); the app reads them.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Context context = RuntimeEnvironment.getApplication();
	File root;
	/**
	 * The download folder, set as EZApplication.cacheDir; the tests create folders and files in
	 * it.
	 */
	File ezShare;

	@Before
	public void setUp() throws Exception {
		root = tmp.newFolder("sd");
		ezShare = new File(root, "ezShare");
		ezShare.mkdirs();
		EZApplication.storageRoots = new ArrayList<File>();
		EZApplication.storageRoots.add(root);
		EZApplication.cacheDir = ezShare;
		// No card answers by default; tests that need one set the flag themselves.
		EZApplication.isCardConnected = false;
		EZApplication.isChinese = false;
		EZApplication.photoDownloader = new com.ralbemex.ezshare.imageview.download.DownloadConfig(context);
	}

	@After
	public void tearDown() {
		Host.stopAll();
	}

	static void idle(long ms) {
		// Moves the main looper's clock forward by ms and runs whatever falls due, so delays such
		// as the rows' unlock time pass without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper (and lets worker threads post back) until the condition holds. */
	static void waitFor(BooleanSupplier condition, long ms) {
		// Real time bounds the wait while Host.idle lets the looper and posted results run; the
		// failure message includes the last toast to explain a timeout.
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Host.idle(50);
		}
		assertTrue("timed out; last toast: " + toast(), condition.getAsBoolean());
	}

	static AlertDialog alert() {
		// Casts the most recent dialog, so callers must expect an AlertDialog on top.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Gathers the text of every TextView under the view, depth-first, which includes buttons and
	 * edit fields because they are TextView subclasses.
	 */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Types into the dialog's own EditText and presses its OK button. */
	static void enterAndOk(String text) {
		AlertDialog dialog = alert();
		// Uses the first EditText found depth-first in the dialog's window.
		EditText edit = findEdit(dialog.getWindow().getDecorView());
		edit.setText(text);
		ok(dialog);
	}

	/** Presses the dialog's OK button (its click is handed on through the looper). */
	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
	}

	/**
	 * Depth-first search that returns the first EditText, or null when the tree has none.
	 */
	static EditText findEdit(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		// Footer views are counted by the adapter but are not folder rows, so they are left out;
		// each row item is a folder name string.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			names.add((String) list.getAdapter().getItem(i));
		}
		return names;
	}

	static void longClick(ListView list, String name) {
		int pos = rows(list).indexOf(name);
		assertTrue(name, pos >= 0);
		// Calls the long-click listener directly with the row's position as both position and id,
		// skipping touch handling.
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		idle(10);
	}

	@Test
	public void folderChooserBrowsesEditsAndKeepsTheChoice() throws Exception {
		new File(ezShare, "Trip").mkdirs();
		new File(ezShare, "Old").mkdirs();
		Files.write(new File(ezShare, "Trip/a.jpg").toPath(), new byte[10]);
		Files.write(new File(ezShare, "Trip/b.JPG").toPath(), new byte[20]);
		Files.write(new File(ezShare, "Trip/c.mp4").toPath(), new byte[30]);
		Host.launch(EZShareSetting.class);
		assertTrue(Host.tap("st_setting_save"));
		FileChooserDialog chooser = (FileChooserDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) chooser.findViewById(R.id.file_list);
		// Only folders are listed, sorted by name; the three files sit inside Trip.
		assertEquals(List.of("Old", "Trip"), rows(list));

		// new folder, then the same name again is refused with its message
		chooser.findViewById(R.id.add_file_icon).performClick();
		enterAndOk("New1");
		// OK on the new-folder dialog creates the folder on disk and adds it to the list in name
		// order.
		assertTrue(new File(ezShare, "New1").isDirectory());
		assertEquals(List.of("New1", "Old", "Trip"), rows(list));
		chooser.findViewById(R.id.add_file_icon).performClick();
		enterAndOk("Trip");
		assertEquals(context.getString(R.string.folder_already_exist), toast());

		// rename, details, delete through the long-press menu
		longClick(list, "Old");
		// In the long-press menu, item 0 deletes, 1 renames and 2 shows details, as the three uses
		// here show.
		shadowOf(alert()).clickOnItem(1);
		enterAndOk("Older");
		assertTrue(new File(ezShare, "Older").isDirectory());
		assertFalse(new File(ezShare, "Old").exists());
		longClick(list, "Trip");
		shadowOf(alert()).clickOnItem(2);
		List<String> details = texts(alert().getWindow().getDecorView());
		// Details count by extension regardless of case: a.jpg and b.JPG give 2 photos, and c.mp4
		// gives 1 video.
		assertTrue(details.toString(), details.contains(context.getString(R.string.photo_gallery) + 2 + ", "
				+ context.getString(R.string.video_gallery) + 1));
		alert().dismiss();
		longClick(list, "New1");
		shadowOf(alert()).clickOnItem(0);
		// Delete asks for confirmation before it removes the folder.
		ok(alert());
		assertFalse(new File(ezShare, "New1").exists());
		assertEquals(List.of("Older", "Trip"), rows(list));

		// choose Trip: it becomes the download folder and is read back at the next start
		list.performItemClick(null, rows(list).indexOf("Trip"), 0);
		chooser.findViewById(R.id.file_ok).performClick();
		assertEquals(new File(ezShare, "Trip"), EZApplication.cacheDir);
		assertFalse(chooser.isShowing());
		// With the field cleared, getCacheDir can only find Trip through the saved choice.
		EZApplication.cacheDir = null;
		assertEquals(new File(ezShare, "Trip"), DirSizeUtils.getCacheDir(context));
	}

	@Test
	public void qualityAndSortAreSavedAndFlagTheFileViews() {
		EZShareSetting setting = Host.launch(EZShareSetting.class);
		assertTrue(Host.tap("st_edit_view_setting"));
		shadowOf(alert()).clickOnItem(1); // the current choice: nothing saved, stays open
		assertTrue(alert().isShowing());
		shadowOf(alert()).clickOnItem(0);
		assertFalse(alert().isShowing());
		// The getInt default of 1 makes this check fail unless 0 was actually stored.
		assertEquals(0, setting.getSharedPreferences("ezshare_sdk_setting_storage", 0).getInt("edit_view_setting", 1));

		// Both flags are cleared first, so only this sort choice can set them.
		FileListActive.sortChanged = false;
		LocalListActive.sortChanged = false;
		// Waits out the row lock left by the previous dialog.
		idle(1000);
		assertTrue(Host.tap("st_setting_sort"));
		assertEquals(8, alert().getListView().getAdapter().getCount());
		shadowOf(alert()).clickOnItem(4);
		assertFalse(alert().isShowing());
		SharedPreferences sort = setting.getSharedPreferences("filesort", 0);
		// The default 3 differs from the picked 4, so the stored value proves the save.
		assertEquals(4, sort.getInt("type", 3));
		assertTrue(FileListActive.sortChanged);
		assertTrue(LocalListActive.sortChanged);
	}

	static File photo(File dir, String name) throws Exception {
		File file = new File(dir, name);
		// A real 40x30 JPEG, so code that decodes the file gets a valid image.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	@Test
	public void collageRowAsksForStorageThenPicksUpToTheMaximum() throws Exception {
		File dir = new File(root, "DCIM/Camera");
		dir.mkdirs();
		BeautyFolder folder = new BeautyFolder(dir.getPath() + "/");
		for (int i = 0; i < 11; i++) {
			BeautyItem item = new BeautyItem();
			item.setPath(photo(dir, "p" + i + ".jpg").getPath());
			item.setName("p" + i + ".jpg");
			folder.getItems().add(item);
		}
		folder.setCount(11);
		// The gallery list is set directly, so the picker shows the single Camera folder with its
		// 11 photos.
		BeautyGallery.galleries = new ArrayList<BeautyFolder>(List.of(folder));

		// in the main screen's settings tab: the explaining dialog, then the request through the tab host
		com.ralbemex.ezshare.imageview.PhotoHostActive main = Host.launch(com.ralbemex.ezshare.imageview.PhotoHostActive.class);
		Host.tap("cancelBackground");
		assertTrue(Host.tap("ezshare_setting"));
		assertTrue(Host.tap("st_puzzle"));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof CommonDialog && ask.isShowing());
		// Before asking for storage access, the collage row shows a CommonDialog with the
		// permission explanation; its positive button starts the request.
		assertTrue(texts(ask.getWindow().getDecorView()).contains(context.getString(R.string.permission_explain_content)));
		assertTrue(Host.tap("cd_positive"));
		// The request is expected under code 101, and its granted result is handed straight back
		// to the main screen.
		assertEquals(101, shadowOf((android.app.Activity) main).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EZApplication.requiredPermissions);
		main.onRequestPermissionsResult(101, EZApplication.requiredPermissions,
				new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED, android.content.pm.PackageManager.PERMISSION_GRANTED });
		Host.idle(0);
		Host.follow();
		PintuFolderSelectActivity picker = (PintuFolderSelectActivity) Host.top();
		assertNotNull(Host.await("Camera", 2000));
		assertTrue(Host.tap("Camera"));
		ListView grid = findList(picker.getWindow().getDecorView());
		android.widget.ListAdapter adapter = grid.getAdapter();
		// tap all 11 photos in order: the first 9 are marked, the other two are refused
		List<View> marks = new ArrayList<View>();
		for (int row = 0; row < adapter.getCount(); row++) {
			View rowView = adapter.getView(row, null, grid);
			for (int i = 0; i < 11; i++) {
				View cell = rowView.findViewWithTag("" + i);
				if (cell != null) {
					cell.performClick();
					View parent = (View) cell.getParent();
					// The mark id depends on the cell index: 0 uses share_celected, odd indexes
					// use share_celected1 and even ones share_celected2; for example 3 maps to
					// share_celected1 and 4 to share_celected2.
					marks.add(parent.findViewById(i == 0 ? R.id.share_celected : i % 2 != 0 ? R.id.share_celected1 : R.id.share_celected2));
				}
			}
		}
		assertEquals(11, marks.size());
		for (int i = 0; i < 11; i++) {
			// Indexes 0 to 8 are marked and 9 and 10 stay hidden; with the next assertion this
			// fixes MAX_PHOTOS at 9, shown as 9/9.
			assertEquals("photo " + i, i < 9 ? View.VISIBLE : View.GONE, marks.get(i).getVisibility());
		}
		assertEquals(PintuFolderSelectActivity.MAX_PHOTOS, picker.getSelectedItems().size());
		assertNotNull(Host.find("9/9"));
		Host.back();
		// Back returns to the folder list inside the picker.
		assertNotNull(Host.find("Camera"));
	}

	@Test
	public void helpAndPrivacyPagesOpenInTheWebView() {
		Host.vendor();
		Host.launch(EZShareSetting.class);
		assertTrue(Host.tap("st_setting_help"));
		assertTrue(Host.top() instanceof SimpleWebView);
		android.webkit.WebView web = (android.webkit.WebView) Host.top().findViewById(R.id.webview);
		assertEquals(BeautyFilter.HELP_URL, shadowOf(web).getLastLoadedUrl());
		Host.back();

		// privacy: a row of the Chinese build only, opening the local statement while no card answers
		Host.stopAll();
		EZApplication.isChinese = true;
		EZShareSetting setting = Host.launch(EZShareSetting.class);
		EZApplication.isCardConnected = true;
		assertTrue(Host.tap("st_setting_privacy"));
		assertEquals(context.getString(R.string.check_wifi_unconnected), toast());
		// While the card flag is set, the page is not opened and the settings screen stays on top.
		assertTrue(Host.top() == setting);
		EZApplication.isCardConnected = false;
		assertTrue(Host.tap("st_setting_privacy"));
		assertTrue(Host.top() instanceof SimpleWebView);
		// With no card, the privacy row opens the bundled asset page through the URL extra.
		assertEquals("file:android_asset/privacy_statement.html", Host.top().getIntent().getStringExtra(BeautyFilter.EXTRA_URL));
	}

	@Test
	public void webViewOpensAnHttpsAddress() {
		// An https address passed in the extra is loaded, and the page does not close itself.
		Intent intent = new Intent(context, SimpleWebView.class);
		intent.putExtra(BeautyFilter.EXTRA_URL, "https://www.vendor.example/help/index.html");
		SimpleWebView page = Host.launch(SimpleWebView.class, intent);
		assertFalse(page.isFinishing());
		android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.webview);
		assertEquals("https://www.vendor.example/help/index.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void feedbackMailAboutAndClearCache() throws Exception {
		Host.launch(EZShareSetting.class);
		assertTrue(Host.tap("st_setting_feedback"));
		// Intents that leave the app are collected in Host.outside; the last one is the mail.
		Intent mail = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:sales@vendor.example", mail.getDataString());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body carries the app version, 1.0 here, and the Android release, each after its
		// label.
		assertTrue(body, body.contains(context.getString(R.string.client_version) + "1.0\n"));
		assertTrue(body, body.contains(context.getString(R.string.android_version) + android.os.Build.VERSION.RELEASE));
		Host.back(); // the mail app closes: the settings are in front again

		// A file in the local thumbnail folder must be removed by the cache row.
		File thumb = new File(StorageDirs.getLocalThumbDir(context), "t.jpg");
		Files.write(thumb.toPath(), new byte[5]);
		assertTrue(Host.tap("st_setting_cache"));
		// The test waits for the row's completion toast before it checks the file.
		waitFor(() -> "缓存清除完毕!".equals(toast()), 10000);
		assertFalse(thumb.exists());

		assertTrue(Host.tap("st_about_us"));
		assertTrue(Host.top() instanceof AboutActivity);
		// About shows the same version with a V prefix.
		assertEquals("V1.0", ((TextView) Host.top().findViewById(R.id.app_version)).getText().toString());
	}

	@Test
	public void versionRowReportsANewerVersionOrAlreadyNewest() throws Exception {
		Host.wifi(true);
		File vendorDir = Host.vendor().getDir();
		EZShareSetting setting = Host.launch(EZShareSetting.class);
		assertTrue(Host.tap("st_setting_version"));
		// The check first shows progressDialog; waiting for a different dialog that is showing
		// means the answer has arrived.
		waitFor(() -> alert() != setting.progressDialog && alert().isShowing(), 15000);
		ListView items = alert().getListView();
		assertEquals(context.getString(R.string.confirm_update_version), items.getAdapter().getItem(0));
		assertEquals("Faster loading of the card album", items.getAdapter().getItem(1));
		// The list holds the confirm line first and the release note second, three entries in all.
		assertEquals(3, items.getAdapter().getCount());
		ok(alert());
		Host.follow();
		// Confirming hands the download address to an outside viewer intent.
		Intent view = Host.outside.get(Host.outside.size() - 1);
		assertEquals("http://www.vendor.example/download/app.apk", view.getDataString());
		Host.back(); // the browser closes

		// The vendor's version file now says 1, no newer than the app's 1.0, so the check must end
		// with the already-newest toast and the progress dialog hidden.
		Files.write(new File(vendorDir, "client_version_android.txt").toPath(), "1\n".getBytes(StandardCharsets.UTF_8));
		alert().dismiss();
		assertTrue(Host.tap("st_setting_version"));
		waitFor(() -> context.getString(R.string.local_new_version).equals(toast()), 15000);
		assertFalse(setting.progressDialog.isShowing());
	}

	@Test
	public void feedbackFormRefusesShortTextAndPostsToTheVendor() {
		Host.wifi(true);
		stub.vendor.VendorServer vendor = Host.vendor();
		FeedbackActivity feedback = Host.launch(FeedbackActivity.class);
		EditText text = (EditText) feedback.findViewById(R.id.feedback);
		// Once the leading and trailing spaces are trimmed only two characters remain, so the form
		// refuses the text with its too-short toast before posting anything.
		text.setText(" ab  ");
		feedback.findViewById(R.id.btn_right).performClick();
		assertEquals("亲您再多写一点呗，至少5个字喔", toast());
		text.setText("The album loads slowly: 2+2=4 photos & 很慢");
		feedback.findViewById(R.id.btn_right).performClick();
		waitFor(() -> "我们已经收到您的反馈意见！".equals(toast()), 15000);
		// The vendor received exactly one message: the accepted text, unchanged, with its
		// punctuation and non-ASCII characters.
		assertEquals(List.of("The album loads slowly: 2+2=4 photos & 很慢"), vendor.feedback());
	}
}
