/*
 * Checks the download tab against a live queue: progress from a partial .tmp, the state text of
 * each row, and the row popup's Delete, Pause and Start. It ends in the Finished list with one
 * done and one cancelled entry. The loop is held stopped while the tab opens, so the rows show
 * their waiting and partial state before anything downloads.
 */
package com.ralbemex.ezshare.imageview.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.DownloadHost;
import com.ralbemex.share.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import host.Host;

/** The "process" tab: the queue with progress and state, the edit popup, the finished list. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTabTest extends DownloadTestBase {

	/**
	 * Finds the view showing the file name, then reads the state text from its parent row.
	 */
	private static String state(String name) {
		View row = (View) Host.await(name, 2000).getParent();
		return ((TextView) row.findViewById(R.id.download_state)).getText().toString();
	}

	@Test
	public void theQueueShowsProgressAndThePopupDeletesPausesAndStarts() throws Exception {
		File dir = EZApplication.cacheDir;
		byte[] whole = Files.readAllBytes(onCard("DCIM/100MEDIA/IMG_0001.JPG").toPath());
		// half of the first file came in an earlier run
		Files.write(new File(dir, "IMG_0001.jpg.tmp").toPath(), Arrays.copyOf(whole, whole.length / 2));
		// Keeps the loop from running, so both tasks are still queued when the tab opens.
		DownloadService.running = false;
		startDownloads();
		List<FileInfo> photos = photos("100MEDIA");
		queue(named(photos, "IMG_0001.jpg"), named(photos, "IMG_0002.jpg"));
		assertTrue(waitFor(() -> task("IMG_0002.jpg") != null, 5000));

		Host.launch(DownloadHost.class);
		View row = (View) Host.await("IMG_0001.jpg", 2000).getParent();
		// Progress is the .tmp size as a whole percent with integer division: for a 1001-byte
		// file, 500 * 100 / 1001 gives 49.
		assertEquals(whole.length / 2 * 100 / whole.length, ((ProgressBar) row.findViewById(R.id.download_progress)).getProgress());
		assertEquals("Waiting", state("IMG_0002.jpg"));

		assertTrue(Host.tap("IMG_0002.jpg"));
		assertTrue(Host.tap("Delete"));
		assertTrue(waitFor(() -> Host.find("IMG_0002.jpg") == null, 2000));
		// Deleting the row also drops its record from the store, leaving only IMG_0001.
		assertEquals(1, EZApplication.photoDownloader.getRecords(true).size());

		assertTrue(Host.tap("IMG_0001.jpg"));
		assertTrue(Host.tap("Pause"));
		assertEquals("Paused", state("IMG_0001.jpg"));
		assertEquals(2, EZApplication.photoDownloader.getRecords(true).get(0).getState());
		restartLoop();
		// A second of looper time with the loop running shows that the paused file is left alone.
		Host.idle(1000);
		assertFalse(new File(dir, "IMG_0001.jpg").exists());

		assertTrue(Host.tap("IMG_0001.jpg"));
		assertTrue(Host.tap("Start"));
		assertTrue(waitFor(() -> new File(dir, "IMG_0001.jpg").exists() && Host.find("IMG_0001.jpg") == null, 10000));
		assertTrue(sameBytes(onCard("DCIM/100MEDIA/IMG_0001.JPG"), new File(dir, "IMG_0001.jpg")));
		// The deleted download leaves no .tmp behind.
		assertFalse(new File(dir, "IMG_0002.jpg.tmp").exists());

		// The Finished tab lists the completed file as Done and the deleted one as Cancelled.
		assertTrue(Host.tap("Finished"));
		View done = (View) Host.await("IMG_0001.jpg", 2000).getParent();
		assertTrue(((TextView) done.findViewById(R.id.finish_info)).getText().toString().startsWith("Done"));
		View cancelled = (View) Host.await("IMG_0002.jpg", 2000).getParent();
		assertTrue(((TextView) cancelled.findViewById(R.id.finish_info)).getText().toString().startsWith("Cancelled"));
	}
}
