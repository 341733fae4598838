/*
 * Drives DownloadService end to end against the emulated card, using the shared base for start-up,
 * queueing and polling. Each test hands card files over through pendingShares and a handler
 * message. It then waits on the download folder, the in-memory task groups and the DownloadConfig
 * store together. The cases cover name clashes and a photo held for another card, a restart that
 * rebuilds the queue from the store, and a card that drops out mid-download and returns.
 */
package com.ralbemex.ezshare.imageview.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.service.WifiReceiver;
import com.ralbemex.share.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends DownloadTestBase {

	/** A plain file from the card's file view. */
	private static FileInfo readme() {
		// Walks the card's root listing to the DOCS entry, then lists that entry by its image URL
		// to pick readme.txt; an AssertionError follows if either is missing.
		for (FileInfo f : EZApplication.shareManager.listFiles(""))
			if (f.getName().equals("DOCS"))
				return named(EZApplication.shareManager.listFiles(f.getImgUrl()), "readme.txt");
		throw new AssertionError("no DOCS on the card");
	}

	@Test
	public void queuedFilesDownloadIntoTheirFolders() throws Exception {
		startDownloads();
		File dir = EZApplication.cacheDir;
		List<FileInfo> photos = photos("100MEDIA");
		// a different file under the first name, the second one already downloaded
		Files.write(new File(dir, "IMG_0001.jpg").toPath(), "another picture".getBytes());
		Files.copy(onCard("DCIM/100MEDIA/IMG_0002.JPG").toPath(), new File(dir, "IMG_0002.jpg").toPath());
		FileInfo readme = readme();
		// a photo queued while another card was connected waits for that card
		FileInfo foreign = named(photos("101MEDIA"), "IMG_0101.jpg");
		// The preview field is set to a card address other than the connected card's, which the
		// test expects to hold this task back instead of downloading it.
		foreign.setPreview("00:1A:2B:3C:4D:99");

		queue(named(photos, "IMG_0001.jpg"), named(photos, "IMG_0002.jpg"), foreign, readme);

		// Non-photo files go to ezShare/files under the first storage root; the sorted listing
		// below shows this folder inside the download folder.
		File files = new File(new File(EZApplication.storageRoots.get(0), "ezShare"), "files");
		// The wait ends only when both new downloads are on disk, the held-back task sits at state
		// 7 and one task group remains; IMG_0001 lands as IMG_0001(1).jpg because a different file
		// already holds its name.
		assertTrue(waitFor(() -> new File(files, "readme.txt").exists() && new File(dir, "IMG_0001(1).jpg").exists()
				&& task("IMG_0101.jpg") != null && task("IMG_0101.jpg").getState() == 7 && DownloadService.downloadTasks.size() == 1, 20000));
		assertTrue(sameBytes(onCard("DCIM/100MEDIA/IMG_0001.JPG"), new File(dir, "IMG_0001(1).jpg")));
		assertTrue(sameBytes(onCard("DOCS/readme.txt"), new File(files, "readme.txt")));
		assertEquals("another picture", new String(Files.readAllBytes(new File(dir, "IMG_0001.jpg").toPath())));
		assertFalse(new File(dir, "IMG_0002(1).jpg").exists());
		assertFalse(new File(dir, "IMG_0101.jpg").exists());
		String[] names = dir.list();
		Arrays.sort(names);
		// Sorted by character code: '(' comes before '.', so IMG_0001(1).jpg precedes
		// IMG_0001.jpg, and lower-case files follows the upper-case names.
		assertEquals(Arrays.asList("IMG_0001(1).jpg", "IMG_0001.jpg", "IMG_0002.jpg", "files"), Arrays.asList(names));
		assertEquals(Arrays.asList("readme.txt"), Arrays.asList(files.list()));
		// only the waiting one stays queued in the store; the others went to the history
		List<DownloadRecord> queued = EZApplication.photoDownloader.getRecords(true);
		assertEquals(1, queued.size());
		assertEquals("IMG_0101.jpg", queued.get(0).getName());
		// One record is still queued and two are in the history, so one of the four queued files
		// has a record in neither list.
		assertEquals(2, EZApplication.photoDownloader.getRecords(false).size());
	}

	@Test
	public void theQueueSurvivesARestartAndAPausedTaskStaysPaused() throws Exception {
		// the loop has ended (PhotoHostActive.stopServices clears running): the files are only queued
		DownloadService.running = false;
		startDownloads();
		List<FileInfo> photos = photos("100MEDIA");
		queue(named(photos, "IMG_0001.jpg"), named(photos, "IMG_0002.jpg"), readme());
		assertTrue(waitFor(() -> EZApplication.photoDownloader.getRecords(true).size() == 3, 5000));
		File dir = EZApplication.cacheDir;
		// paused in the download tab
		EZApplication.photoDownloader.updateStatus(task("IMG_0002.jpg").getRecord().getImgUrl(), "IMG_0002.jpg", "pause", dir);
		download.destroy();
		// meanwhile the file is deleted on the card
		assertTrue(onCard("DOCS/readme.txt").delete());

		// Clearing the statics and building a new DownloadConfig leaves the store as the only
		// source, so the next start must restore the queue from it.
		newProcess();
		EZApplication.photoDownloader = new DownloadConfig(context);
		startDownloads();

		// The wait ends once IMG_0001 is saved and its task is gone, and readme.txt, deleted on
		// the card, has reached state 4.
		assertTrue(waitFor(() -> new File(dir, "IMG_0001.jpg").exists() && task("IMG_0001.jpg") == null
				&& task("readme.txt").getState() == 4, 15000));
		assertTrue(sameBytes(onCard("DCIM/100MEDIA/IMG_0001.JPG"), new File(dir, "IMG_0001.jpg")));
		// The paused IMG_0002 comes back with task state 1 and is not fetched.
		assertEquals(1, task("IMG_0002.jpg").getState());
		assertFalse(new File(dir, "IMG_0002.jpg").exists());
		// the refused file stays stopped: stored as an error
		for (DownloadRecord r : EZApplication.photoDownloader.getRecords(true))
			assertEquals(r.getName(), r.getName().equals("readme.txt") ? 3 : 2, r.getState());
	}

	@Test
	public void aLostCardPutsTheTaskInErrorAndItResumesWhenTheCardIsBack() throws Exception {
		DownloadService.running = false;
		startDownloads();
		queue(named(photos("100MEDIA"), "IMG_0001.jpg"));
		assertTrue(waitFor(() -> task("IMG_0001.jpg") != null, 5000));
		// half of the file came before the card went away
		File dir = EZApplication.cacheDir;
		byte[] whole = Files.readAllBytes(onCard("DCIM/100MEDIA/IMG_0001.JPG").toPath());
		// Writes the first half of the card file as the partial .tmp download; a 1000-byte photo
		// gives a 500-byte .tmp.
		Files.write(new File(dir, "IMG_0001.jpg.tmp").toPath(), Arrays.copyOf(whole, whole.length / 2));
		Host.stopCard();
		// The loop runs again while the card is down, which must move the task to state 6.
		restartLoop();
		assertTrue(waitFor(() -> task("IMG_0001.jpg").getState() == 6, 10000));

		Host.card(0);
		WifiReceiver.resetFlags();
		assertTrue(waitFor(() -> new File(dir, "IMG_0001.jpg").exists() && task("IMG_0001.jpg") == null, 15000));
		assertTrue(sameBytes(onCard("DCIM/100MEDIA/IMG_0001.JPG"), new File(dir, "IMG_0001.jpg")));
		assertFalse(new File(dir, "IMG_0001.jpg.tmp").exists());
	}
}
