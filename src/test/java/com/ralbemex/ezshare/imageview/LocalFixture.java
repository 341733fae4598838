package com.ralbemex.ezshare.imageview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.TabActivity;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.beauty.BeautyGallery;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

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
		// Stays installed: the application's onTerminate, run by Robolectric after each test,
		// calls System.exit too.
		if (!(System.getSecurityManager() instanceof ExitGuard)) {
			System.setSecurityManager(new ExitGuard());
		}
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
		for (int i = 0; i < 100 && !LocalFolderActive.adapterReady; i++) {
			Host.idle(50);
		}
		Host.idle(1500);
		return (LocalFolderActive) child("LocalFolderActive");
	}

	static Activity child(String id) {
		TabActivity main = (TabActivity) Host.top();
		ActivityGroup local = (ActivityGroup) main.getLocalActivityManager().getActivity("local_album");
		return local.getLocalActivityManager().getActivity(id);
	}

	/** Keeps System.exit (main screen shut-down, application end) from ending the test JVM. */
	static class ExitGuard extends SecurityManager {
		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { });
			throw new SecurityException("System.exit(" + status + ") in a test");
		}
	}
}
