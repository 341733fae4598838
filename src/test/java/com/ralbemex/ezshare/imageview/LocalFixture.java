package com.ralbemex.ezshare.imageview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.os.Environment;
import android.os.Looper;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.download.MediaItem;
import com.stay.pull.lib.PullToRefreshGridView;
import com.ralbemex.ezshare.beauty.BeautyGallery;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import host.Host;

/** Shared set-up of the local album tests: a storage root with an ezShare download folder, statics reset. */
final class LocalFixture {
	static File root;
	static File download;

	private LocalFixture() {
	}

	static void setUp() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(EZApplication.requiredPermissions);
		// the host mounts the phone's storage, as a phone has it (PhotoHostActive's local tab checks it)
		org.junit.Assert.assertEquals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState());
		// As on a device: data that is no picture (a RAW file) does not decode.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		root = Files.createTempDirectory("local-root").toFile();
		download = new File(root, "ezShare");
		download.mkdirs();
		EZApplication.storageRoots = new ArrayList<>();
		EZApplication.storageRoots.add(root);
		EZApplication.cacheDir = download;
		EZApplication.permissionsGranted = true;
		LocalFolderActive.displayItems.clear();
		LocalFolderActive.newFiles.clear();
		LocalFolderActive.needsReload = false;
		LocalFolderActive.adapterReady = false;
		LocalSwitchHost.handler = null;
		LocalSwitchHost.pendingWhat = 0;
		LocalListActive.sortChanged = false;
		BeautyGallery.folders.clear();
		BeautyGallery.galleries = null;
	}

	static void tearDown() {
		Host.stopAll();
	}

	/** A real JPEG of w x h with the given modification time. */
	static File jpeg(File dir, String name, long modified, int w, int h) throws IOException {
		dir.mkdirs();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				image.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x40);
			}
		}
		File file = new File(dir, name);
		ImageIO.write(image, "jpg", file);
		file.setLastModified(modified);
		return file;
	}

	static File file(File dir, String name, long modified, int size) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), new byte[size]);
		file.setLastModified(modified);
		return file;
	}

	/** The app's main screen with the local tab open, once the album's first load is done. */
	static LocalFolderActive openAlbum() {
		Host.launch(PhotoHostActive.class);
		waitFor(() -> LocalFolderActive.adapterReady, 5000);
		// The first load ends a second after the reload that the first resume schedules.
		settle(2100);
		LocalFolderActive album = (LocalFolderActive) child("LocalFolderActive");
		waitFor(() -> album.findViewById(R.id.local_loading_progress).getVisibility() != View.VISIBLE, 3000);
		return album;
	}

	static Activity child(String id) {
		TabActivity main = (TabActivity) Host.top();
		ActivityGroup local = (ActivityGroup) main.getLocalActivityManager().getActivity("local_album");
		return local.getLocalActivityManager().getActivity(id);
	}

	static GridView grid(LocalFolderActive album) {
		return (GridView) ((PullToRefreshGridView) album.findViewById(R.id.local_pull_refresh_grid)).getRefreshableView();
	}

	/** The grid cell of a position (LocalFolderActive tags each cell with it), after a layout pass. */
	static View cell(LocalFolderActive album, int position) {
		settle(100);
		return grid(album).findViewWithTag(position);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static List<String> names(List<MediaItem> items) {
		List<String> names = new ArrayList<>();
		for (MediaItem item : items) {
			names.add(item == null ? null : item.getName());
		}
		return names;
	}

	/** Waits (real time) for a condition while the main looper runs on, 50 ms of its time per step. */
	static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			settle(50);
		}
		return true;
	}

	/** Runs the main looper through ms of its time, giving background threads real time too. */
	static void settle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** An app that takes shared pictures, so share panels have something to list. */
	static void installSharer() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ActivityInfo info = new ActivityInfo();
		info.packageName = "com.example.sharer";
		info.name = "com.example.sharer.Send";
		info.nonLocalizedLabel = "Sharer";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		pm.addOrUpdateActivity(info);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addAction(Intent.ACTION_SEND_MULTIPLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		pm.addIntentFilterForActivity(new ComponentName(info.packageName, info.name), filter);
	}

	/**
	 * Taps a photo or video of the open folder and returns the viewer, once the editor SDK's key
	 * check has shown its warning (no key is configured), which is closed.
	 */
	static LocalImageView openViewer(LocalFolderActive album, int position) {
		grid(album).performItemClick(cell(album, position), position, position);
		Host.idle(0);
		LocalImageView viewer = (LocalImageView) Host.follow();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "API-KEY Missing!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 5000);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		settle(200);
		return viewer;
	}
}
