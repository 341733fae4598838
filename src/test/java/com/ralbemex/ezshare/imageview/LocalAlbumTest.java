/*
 * Robolectric tests of the local album, driven through LocalFixture and Host. Each test resets the
 * shared statics, writes real JPEG or plain files with fixed modification times into a fresh
 * ezShare folder, and opens the main screen on its local tab. It then taps views by their id name
 * or sends touch events. Loads and thumbnails run on timers and background threads, so each step
 * is followed by settle or waitFor, which advance the main looper. Results are read from view
 * texts and from the static LocalFolderActive.displayItems.
 */
package com.ralbemex.ezshare.imageview;

import static com.ralbemex.ezshare.imageview.LocalFixture.cell;
import static com.ralbemex.ezshare.imageview.LocalFixture.names;
import static com.ralbemex.ezshare.imageview.LocalFixture.settle;
import static com.ralbemex.ezshare.imageview.LocalFixture.text;
import static com.ralbemex.ezshare.imageview.LocalFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbemex.ezshare.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import host.Host;

/** The local tab's media view: LocalFolderActive in LocalSwitchHost, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LocalAlbumTest {
	/**
	 * Fixed base time in milliseconds; files get offsets from it so the newest-first order is the
	 * same on every run, e.g. T - 20_000 sorts below T - 10_000.
	 */
	private static final long T = 1_700_000_000_000L;
	private File dl;

	@Before
	public void setUp() throws Exception {
		// Must run before any file is written: it creates the storage root and clears the static
		// lists and flags that an earlier test left set.
		LocalFixture.setUp();
		dl = LocalFixture.download;
	}

	@After
	public void tearDown() {
		LocalFixture.tearDown();
	}

	@Test
	public void opensOnTheDownloadFolderNewestFirstWithStoredThumbnails() throws Exception {
		LocalFixture.jpeg(dl, "old.jpg", T - 20_000, 320, 240);
		File newest = LocalFixture.jpeg(dl, "new.jpg", T, 320, 240);
		LocalFixture.jpeg(dl, "mid.JPG", T - 10_000, 320, 240);
		// Newest of all but not a picture: the count of 3 and the list below leave it out, while
		// the upper-case .JPG is kept.
		LocalFixture.file(dl, "notes.txt", T + 10_000, 10);

		LocalFolderActive album = LocalFixture.openAlbum();

		assertEquals("ezShare (3)", text(album, R.id.local_showtype));
		assertEquals(Arrays.asList("new.jpg", "mid.JPG", "old.jpg"), names(LocalFolderActive.displayItems));
		// The stored thumbnail is found by an id built from the file's path plus its modification
		// time; it is written in the background, hence the 5 s wait.
		File thumb = DirSizeUtils.getThumbFile(album, DirSizeUtils.pathToId(newest.getPath()), newest.lastModified(), true);
		assertTrue(waitFor(thumb::exists, 5000));
		assertTrue(waitFor(() -> ((ImageView) cell(album, 0).findViewById(R.id.local_image)).getDrawable() != null, 5000));
	}

	@Test
	public void overviewOpensAFolderAndSwitchesToVideos() throws Exception {
		LocalFixture.jpeg(dl, "a.jpg", T, 64, 48);
		File trip = new File(dl, "Trip");
		LocalFixture.jpeg(trip, "t1.jpg", T - 1000, 64, 48);
		LocalFixture.jpeg(trip, "t2.jpg", T, 64, 48);
		LocalFixture.file(trip, "clip.mp4", T, 100);
		LocalFolderActive album = LocalFixture.openAlbum();

		// The first tap leads to the overview, where each cell is a folder labelled with its photo
		// count: ezShare has a.jpg and Trip has t1 and t2, while clip.mp4 is not counted.
		Host.tap("filetype");
		settle(1600);
		assertEquals(getString(R.string.video_gallery), text(album, R.id.filetype));
		assertEquals("ezShare (1)", label(album, 0));
		assertEquals("Trip (2)", label(album, 1));

		GridView grid = LocalFixture.grid(album);
		// Opens Trip, whose two photos are then listed newest first.
		grid.performItemClick(cell(album, 1), 1, 1);
		settle(1600);
		assertEquals("Trip (2)", text(album, R.id.local_showtype));
		assertEquals(Arrays.asList("t2.jpg", "t1.jpg"), names(LocalFolderActive.displayItems));

		Host.tap("filetype"); // back to the overview
		settle(1600);
		Host.tap("filetype"); // videos
		settle(2600);
		// Video counts now: only Trip holds clip.mp4, giving ezShare (0) and Trip (1), and the
		// filetype button offers photos again.
		assertEquals(getString(R.string.photo_gallery), text(album, R.id.filetype));
		assertEquals("ezShare (0)", label(album, 0));
		assertEquals("Trip (1)", label(album, 1));
	}

	@Test
	public void pullToRefreshShowsANewFileAndANewDownloadIsMergedAsANewFolder() throws Exception {
		LocalFixture.jpeg(dl, "a.jpg", T - 1000, 64, 48);
		LocalFolderActive album = LocalFixture.openAlbum();

		LocalFixture.jpeg(dl, "b.jpg", T, 64, 48);
		settle(1100);
		// b.jpg was written after the first load, so only this pull brings it into the list, where
		// it lands ahead of a.jpg.
		pull(album.findViewById(R.id.local_pull_refresh_grid));
		settle(2600);
		assertEquals(Arrays.asList("b.jpg", "a.jpg"), names(LocalFolderActive.displayItems));

		// The download service reports a file saved to a folder not listed yet; the local tab merges it.
		File fresh = LocalFixture.jpeg(new File(dl, "New"), "n.jpg", T, 64, 48);
		// Does what the download service does: the file is queued in the static newFiles list, and
		// the main handler gets message 0 with an empty Bundle, which shows the unread marker on
		// the local tab.
		LocalFolderActive.newFiles.add(fresh);
		Message msg = PhotoHostActive.mainHandler.obtainMessage(0);
		msg.setData(new Bundle());
		PhotoHostActive.mainHandler.sendMessage(msg);
		settle(100);
		assertEquals(View.VISIBLE, PhotoHostActive.localUnreadView.getVisibility());
		// Opening the local tab merges the queued file into the folders and empties newFiles.
		Host.tap("local_album");
		settle(2600);
		assertTrue(LocalFolderActive.newFiles.isEmpty());

		Host.tap("filetype"); // overview, built from the merged folders without a rescan
		settle(1600);
		// The merged folder shows second in the overview, its label drawn in red.
		assertEquals("New (1)", label(album, 1));
		TextView newLabel = (TextView) cell(album, 1).findViewById(R.id.local_video_name);
		assertEquals(Color.RED, newLabel.getCurrentTextColor());
	}

	@Test
	public void multiSelectDeleteRemovesTheCheckedFilesFromDiskAndList() throws Exception {
		File a = LocalFixture.jpeg(dl, "a.jpg", T - 2000, 64, 48);
		File b = LocalFixture.jpeg(dl, "b.jpg", T - 1000, 64, 48);
		File c = LocalFixture.jpeg(dl, "c.jpg", T, 64, 48);
		LocalFolderActive album = LocalFixture.openAlbum();

		// Enters select mode; positions 0 and 2 are c.jpg and a.jpg, so the header counts 2 of 3.
		Host.tap("local_choose");
		check(album, 0);
		check(album, 2);
		assertEquals("2/3", text(album, R.id.local_showtype));
		Host.tap("local_delete");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete ends off the main thread; its success toast marks when it is done.
		assertTrue(waitFor(() -> getString(R.string.delete_file_ok).equals(ShadowToast.getTextOfLatestToast()), 5000));

		assertFalse(c.exists());
		assertFalse(a.exists());
		assertTrue(b.exists());
		assertEquals(Arrays.asList("b.jpg"), names(LocalFolderActive.displayItems));
		// The button reads select_multi again, so a finished delete also leaves select mode.
		assertEquals(getString(R.string.select_multi), text(album, R.id.local_choose));
	}

	@Test
	public void checksFollowTheirPhotosWhenTheFolderReloadsOnReturn() throws Exception {
		File a = LocalFixture.jpeg(dl, "a.jpg", T - 1000, 64, 48);
		File b = LocalFixture.jpeg(dl, "b.jpg", T, 64, 48);
		LocalFolderActive album = LocalFixture.openAlbum();

		Host.tap("local_choose");
		check(album, 0); // b.jpg, the newest
		// the user leaves the app, a newer photo arrives, and the folder reloads on return
		Instrumentation phone = InstrumentationRegistry.getInstrumentation();
		phone.callActivityOnPause(Host.top());
		File c = LocalFixture.jpeg(dl, "c.jpg", T + 1000, 64, 48);
		phone.callActivityOnResume(Host.top());
		settle(1600);
		// c.jpg pushed b.jpg to position 1; the delete below must still take b.jpg and leave
		// c.jpg, which now sits where the check was made.
		assertEquals(Arrays.asList("c.jpg", "b.jpg", "a.jpg"), names(LocalFolderActive.displayItems));
		Host.tap("local_delete");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> getString(R.string.delete_file_ok).equals(ShadowToast.getTextOfLatestToast()), 5000));

		assertFalse(b.exists());
		assertTrue(c.exists());
		assertTrue(a.exists());
		assertEquals(Arrays.asList("c.jpg", "a.jpg"), names(LocalFolderActive.displayItems));
	}

	@Test
	public void sharingCheckedPhotosListsTheAppsThatTakeThem() throws Exception {
		LocalFolderActive album = checkTwoForSharing("a.jpg", "b.jpg");
		// With photos checked the share bar shows; Sharer is listed because installSharer
		// registered it for ACTION_SEND_MULTIPLE.
		assertEquals(View.VISIBLE, album.findViewById(R.id.local_share_rl).getVisibility());
		Host.tap("local_share");
		assertNotNull(Host.await("Sharer", 3000));
		assertTrue(Host.tap("Sharer"));
		// Two photos go out as one ACTION_SEND_MULTIPLE intent rather than ACTION_SEND.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, Host.cover().getAction());
		Host.back();
		// Coming back from the share screen brings back the tab bar and ends select mode.
		assertEquals(View.VISIBLE, PhotoHostActive.mainTabGroup.getVisibility());
		assertEquals(getString(R.string.select_multi), text(album, R.id.local_choose));
	}

	@Test
	public void sharingUppercaseJpegsWithTheSameFirstPartKeepsBoth() throws Exception {
		// Both names start with 2024 before the first dot and end in upper-case .JPG; after
		// sharing, a lower-case .jpg file exists for each, so neither took the other's place.
		checkTwoForSharing("2024.05.01.JPG", "2024.05.02.JPG");
		Host.tap("local_share");
		assertTrue(new File(dl, "2024.05.01.jpg").isFile());
		assertTrue(new File(dl, "2024.05.02.jpg").isFile());
	}

	/** Puts the two photos (the newer second) in the album, opens it and checks both in select mode. */
	private LocalFolderActive checkTwoForSharing(String older, String newer) throws Exception {
		// Registered before the album opens so the share panel has an app to list; positions 0 and
		// 1 are then the newer and the older photo.
		LocalFixture.installSharer();
		LocalFixture.jpeg(dl, older, T - 1000, 64, 48);
		LocalFixture.jpeg(dl, newer, T, 64, 48);
		LocalFolderActive album = LocalFixture.openAlbum();
		Host.tap("local_choose");
		check(album, 0);
		check(album, 1);
		return album;
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String label(LocalFolderActive album, int position) {
		// In the overview, each cell's local_video_name holds the folder label, such as "Trip
		// (2)".
		return ((TextView) cell(album, position).findViewById(R.id.local_video_name)).getText().toString();
	}

	private static void check(LocalFolderActive album, int position) {
		// Clicks the check box inside the cell; cell() first settles 100 ms so the grid has laid
		// out the tagged views.
		cell(album, position).findViewById(R.id.local_checked).performClick();
		Host.idle(0);
	}

	/** Drags the grid down from its top past the header and lets go. */
	private static void pull(View refreshView) {
		long t = SystemClock.uptimeMillis();
		// Pointer down at y 10 near the top, then 30 moves from y 30 to 610 in 20 px steps, each
		// timed y ms after the down, and the release at 610 after 700 ms; the 600 px drag is meant
		// to pass the header so that letting go starts a refresh.
		refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 30; y <= 610; y += 20) {
			refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 610, 0));
		Host.idle(0);
	}
}
