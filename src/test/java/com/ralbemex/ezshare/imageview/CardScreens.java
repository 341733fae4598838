package com.ralbemex.ezshare.imageview;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.Application;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.imageview.download.DownloadService;
import com.ralbemex.ezshare.service.UpdatePhotoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import host.Host;
import stub.card.CardServer;

/**
 * What the main-screen, card-album and card-viewer tests share: the phone on the card's Wi-Fi, a
 * storage root as the start-up sets it, the statics of a new process, and the way to reach the
 * activities inside the tabs.
 */
abstract class CardScreens {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Application context;
	protected CardServer card;
	private ServiceController<DownloadService> download;

	@Before
	public void newProcess() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Host.wifi(true);
		EZApplication.storageRoots = new ArrayList<File>(Arrays.asList(tmp.newFolder("storage")));
		EZApplication.cacheDir = DirSizeUtils.getCacheDir(context);
		EZApplication.photoDownloader = null;
		EZApplication.permissionsGranted = false;
		EZApplication.isCardConnected = false;
		EZApplication.wifiReceiver = null;
		EZApplication.thumbCellWidth = 0;
		EZApplication.downloadServiceIntent = null;
		EZApplication.photoServiceIntent = null;
		CardSwitchHost.handler = null;
		CardSwitchHost.pendingWhat = 0;
		LocalSwitchHost.handler = null;
		LocalSwitchHost.pendingWhat = 0;
		ThumbGridActive.mediaList = null;
		ThumbGridActive.currentCard = null;
		ThumbGridActive.handler = null;
		ThumbGridActive.mediaType = 0;
		UpdatePhotoService.sessionKey = "";
		DownloadService.pendingShares.clear();
		DownloadService.downloadFolders.clear();
		DownloadService.downloadTasks.clear();
		DownloadService.downloadRecords.clear();
		DownloadService.taskHandler = null;
	}

	@After
	public void stopAll() throws Exception {
		Host.stopAll();
		if (download != null) {
			DownloadService.running = false;
			DownloadService service = download.get();
			Object lock = ReflectionHelpers.getField(service, "lock");
			synchronized (lock) {
				lock.notifyAll();
			}
			Thread worker = ReflectionHelpers.getField(service, "worker");
			if (worker != null) {
				worker.join(10000);
			}
		}
	}

	/** DownloadService running, as PhotoHostActive starts it on a device. */
	protected void startDownloads() {
		DownloadService.running = true;
		download = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		Host.idle(500);
	}

	/** The card's storage in use, as the stand-in serves it. */
	protected File onCard(String path) {
		return new File(card.getStorage(), path);
	}

	/** A copy of the sample photo IMG_0001.JPG on the card. */
	protected File photoOnCard(String path) throws Exception {
		File to = onCard(path);
		to.getParentFile().mkdirs();
		Files.copy(onCard("DCIM/100MEDIA/IMG_0001.JPG").toPath(), to.toPath());
		return to;
	}

	/** The card stand-in up and found, as WifiReceiver finds it. */
	protected void cardFound(int deviceType) {
		card = Host.card(deviceType);
		EZApplication.isCardConnected = EZApplication.shareManager.isConnected();
		if (!EZApplication.isCardConnected) {
			throw new AssertionError("the card stand-in does not answer on the emulated Wi-Fi");
		}
	}

	protected static void waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Host.idle(50);
		}
	}

	/** The activity a tab's host shows under the given id (its class's simple name). */
	protected static Activity child(String tab, String id) {
		ActivityGroup host = (ActivityGroup) tabActivity(tab);
		return host == null ? null : host.getLocalActivityManager().getActivity(id);
	}

	protected static Activity tabActivity(String tab) {
		TabActivity main = (TabActivity) Host.top();
		return main.getLocalActivityManager().getActivity(tab);
	}
}
