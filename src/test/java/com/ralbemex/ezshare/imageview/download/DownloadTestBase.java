package com.ralbemex.ezshare.imageview.download;

import android.content.Context;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.imageview.DirSizeUtils;
import com.ralbemex.ezshare.service.UpdatePhotoService;
import com.ralbemex.share.FileInfo;
import com.ralbemex.share.FolderItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;
import stub.card.CardServer;

/**
 * What the download tests share: the card stand-in on the emulated Wi-Fi, a storage root with the
 * download folder as the start-up sets them, DownloadService started as PhotoHostActive starts it,
 * and files picked from the card as its screens pick them.
 */
abstract class DownloadTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Context context;
	protected CardServer card;
	protected ServiceController<DownloadService> download;
	protected ServiceController<UpdatePhotoService> sync;

	@Before
	public void setUpCardAndStorage() throws Exception {
		context = RuntimeEnvironment.getApplication();
		card = Host.card(0);
		Host.wifi(true);
		// as EZShareActivity.initStorage: storage roots, the download folder, the store
		EZApplication.storageRoots = new ArrayList<File>(Arrays.asList(tmp.newFolder("storage")));
		EZApplication.cacheDir = DirSizeUtils.getCacheDir(context);
		EZApplication.photoDownloader = new DownloadConfig(context);
		// as PhotoHostActive at start: the card's saved entry (none yet) into DownloadConfig's statics
		EZApplication.photoDownloader.hasEntry(card.getMac());
		EZApplication.photoServiceIntent = null;
		EZApplication.isCardConnected = false;
		UpdatePhotoService.linked = false;
		newProcess();
		UpdatePhotoService.sessionKey = "";
		UpdatePhotoService.sessionChecked = false;
		UpdatePhotoService.latestTime = 0;
		UpdatePhotoService.latestName = "";
	}

	/** DownloadService's statics as a new process has them. */
	protected static void newProcess() {
		DownloadService.downloadTasks.clear();
		DownloadService.downloadRecords.clear();
		DownloadService.downloadFolders.clear();
		DownloadService.pendingShares.clear();
		DownloadService.needsReload = false;
		DownloadService.running = true;
	}

	@After
	public void stopServices() throws Exception {
		DownloadService.running = false;
		UpdatePhotoService.running = false;
		if (sync != null) {
			Field worker = UpdatePhotoService.class.getDeclaredField("worker");
			worker.setAccessible(true);
			Thread t = (Thread) worker.get(sync.get());
			if (t != null) {
				t.interrupt();
				t.join(10000);
			}
		}
		if (download != null)
			stopLoop(download.get());
		Host.stopAll();
	}

	private static void stopLoop(DownloadService service) throws InterruptedException {
		synchronized (service.lock) {
			service.lock.notifyAll();
		}
		if (service.worker != null && service.worker.isAlive())
			service.worker.join(10000);
	}

	/** Starts DownloadService as PhotoHostActive does; its restore has run when this returns. */
	protected DownloadService startDownloads() throws Exception {
		download = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		DownloadService service = download.get();
		waitFor(() -> !service.initPending && !service.worker.getState().equals(Thread.State.NEW), 5000);
		return service;
	}

	/** Runs the download loop again after it ended (running was false): a start command, message 2. */
	protected void restartLoop() throws Exception {
		stopLoop(download.get());
		DownloadService.running = true;
		download.startCommand(0, 2);
		DownloadService.taskHandler.sendEmptyMessage(2);
		Host.idle(0);
	}

	/** Hands files to the service as the card screens do: pendingShares and message 0. */
	protected static void queue(FileInfo... files) {
		DownloadService.pendingShares.addAll(Arrays.asList(files));
		DownloadService.taskHandler.sendEmptyMessage(0);
		Host.idle(0);
	}

	/** The photos of a card folder, as the card album lists them. */
	protected static List<FileInfo> photos(String folderName) {
		for (FolderItem folder : EZApplication.shareManager.getFolders(0)) {
			if (folder.getName().equals(folderName))
				return EZApplication.shareManager.getFiles(folder, 0, 1, 50, 0);
		}
		throw new AssertionError("no card folder " + folderName);
	}

	protected static FileInfo named(List<FileInfo> files, String name) {
		for (FileInfo f : files) {
			if (f.getName().equals(name))
				return f;
		}
		throw new AssertionError("no card file " + name);
	}

	protected File onCard(String path) {
		return new File(card.getStorage(), path);
	}

	protected static boolean sameBytes(File a, File b) throws Exception {
		return a.exists() && b.exists() && Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
	}

	protected static DownloadTask task(String name) {
		for (int i = 0; i < DownloadService.downloadTasks.size(); i++) {
			for (DownloadTask t : new ArrayList<DownloadTask>(DownloadService.downloadTasks.get(i))) {
				if (t.getRecord().getName().equals(name))
					return t;
			}
		}
		return null;
	}

	/** Idles the main looper until the condition holds; false after ms. */
	protected static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Host.idle(50);
		}
		return true;
	}
}
