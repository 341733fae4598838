package com.ralbemex.ezshare.imageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.service.UpdatePhotoService;
import com.stay.pull.lib.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.Host;

/** The card album (issue 5): folder grid, folders, selection and download, SD/USB switch. */
@RunWith(RobolectricTestRunner.class)
public class ThumbGridActiveTest extends CardScreens {
	private ThumbGridActive grid;

	/** The main screen on the card tab, once the album has loaded. */
	private ThumbGridActive openAlbum() {
		Host.launch(PhotoHostActive.class);
		waitFor(() -> child("net_album", "ThumbGridActive") != null, 5000);
		grid = (ThumbGridActive) child("net_album", "ThumbGridActive");
		settle();
		return grid;
	}

	/** Waits until the album's load has ended (its progress bar gone). */
	private void settle() {
		Host.idle(300);
		waitFor(() -> grid.findViewById(R.id.load_progress).getVisibility() != View.VISIBLE, 15000);
		Host.idle(300);
	}

	private String title() {
		return ((TextView) grid.findViewById(R.id.ez_gallery)).getText().toString();
	}

	private String action() {
		return ((Button) grid.findViewById(R.id.downImgs)).getText().toString();
	}

	private void tapAndSettle(String idOrText) {
		assertTrue(idOrText, Host.tap(idOrText));
		settle();
	}

	@Test
	public void folderGridOfPhotosWithCoversThenOfVideos() {
		cardFound(0);
		openAlbum();
		assertNotNull(Host.find("100MEDIA (2)"));
		assertNotNull(Host.find("101MEDIA (1)"));
		assertEquals(2, ThumbGridActive.mediaList.size());
		// covers: the folder's newest photo, its thumbnail fetched from the card
		assertTrue(ThumbGridActive.mediaList.get(0).getThumbUrl(), ThumbGridActive.mediaList.get(0).getThumbUrl().contains("/thumb?"));
		ImageView cover = (ImageView) Host.find("image");
		waitFor(() -> cover.getDrawable() != null, 5000);
		assertNotNull(cover.getDrawable());
		assertEquals(context.getString(R.string.video_gallery), action());

		tapAndSettle("downImgs");
		assertEquals(1, ThumbGridActive.mediaType);
		assertNotNull(Host.find("100MEDIA (1)"));
		assertEquals(null, Host.find("101MEDIA (1)"));
		assertEquals(context.getString(R.string.photo_gallery), action());
	}

	private void pull(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 2000, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 2000, 0));
	}

	@Test
	public void refreshOpenAPagedFolderReloadFromTheTitleAndBack() throws Exception {
		cardFound(0);
		openAlbum();
		// 201 new photos on the card: a pull reloads the grid
		for (int i = 0; i < 201; i++) {
			photoOnCard("DCIM/102MEDIA/P" + (1000 + i) + ".JPG");
		}
		pull(grid.findViewById(R.id.pull_refresh_grid));
		settle();
		// a pull shows no progress bar: the grid takes the new list when the reload ends
		waitFor(() -> Host.find("102MEDIA (201)") != null, 15000);
		assertNotNull(Host.find("102MEDIA (201)"));

		// the folder's files come in pages of 200
		tapAndSettle("102MEDIA (201)");
		assertEquals(201, ThumbGridActive.mediaList.size());
		assertEquals("102MEDIA (201)", title());
		assertEquals(context.getString(R.string.back), action());

		// tapping the title reads the folder list again, which the way back then shows
		photoOnCard("DCIM/103MEDIA/IMG_0301.JPG");
		tapAndSettle("ez_gallery");
		waitFor(() -> !grid.progressDialog.isShowing(), 5000);
		tapAndSettle("downImgs");
		assertEquals(4, ThumbGridActive.mediaList.size());
		assertNotNull(Host.find("103MEDIA (1)"));
		assertEquals(context.getString(R.string.video_gallery), action());
	}

	@Test
	public void selectSeveralOrAllAndDownload() throws Exception {
		cardFound(0);
		// the app finds the card itself (its Wi-Fi receiver, registered 2 s after the start)
		EZApplication.isCardConnected = false;
		openAlbum();
		assertTrue(Host.tap("Cancel"));
		startDownloads();
		waitFor(() -> EZApplication.isCardConnected, 8000);
		tapAndSettle("100MEDIA (2)");
		// the folder's photos as tiles, each with its thumbnail
		GridView tiles = ((PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		assertEquals(2, tiles.getChildCount());
		for (int i = 0; i < 2; i++) {
			ImageView tile = (ImageView) tiles.getChildAt(i).findViewById(R.id.image);
			waitFor(() -> tile.getDrawable() != null, 5000);
			assertNotNull(tile.getDrawable());
		}
		String session = UpdatePhotoService.sessionKey;
		assertEquals(ThumbGridActive.currentCard, session);

		tapAndSettle("btn_choose");
		Host.tap("checked");
		assertEquals("1/2", title());
		tapAndSettle("btn_choose");
		assertEquals("2/2", title());
		// another card's session: refused
		UpdatePhotoService.sessionKey = "00:11:22:33:44:55";
		tapAndSettle("downImgs");
		assertTrue(ShadowToast.showedToast(context.getString(R.string.different_card)));
		assertFalse(new File(EZApplication.cacheDir, "IMG_0001.jpg").exists());
		// the network changed after the album loaded: the refusal's card check reloads the folder;
		// the chooser still says Cancel: cancel, select, select all
		assertEquals("100MEDIA (2)", title());
		tapAndSettle("btn_choose");
		tapAndSettle("btn_choose");
		tapAndSettle("btn_choose");
		assertEquals("2/2", title());

		// little free space: warned, still queued and downloaded
		UpdatePhotoService.sessionKey = session;
		ShadowStatFs.registerStats(EZApplication.cacheDir, 1000, 10, 10);
		tapAndSettle("downImgs");
		assertTrue(ShadowToast.showedToast(context.getString(R.string.space_not_enough)));
		File one = new File(EZApplication.cacheDir, "IMG_0001.jpg");
		File two = new File(EZApplication.cacheDir, "IMG_0002.jpg");
		waitFor(() -> one.length() == 1829 && two.length() == 1829, 20000);
		assertEquals(1829, one.length());
		assertEquals(1829, two.length());
		// the queue's answer, a second after it took the files
		waitFor(() -> ShadowToast.showedToast(context.getString(R.string.add_task_manager)), 3000);
		assertTrue(ShadowToast.showedToast(context.getString(R.string.add_task_manager)));
	}

	@Test
	public void readerSwitchesBetweenSdAndUsbStorage() {
		cardFound(1);
		openAlbum();
		assertEquals(View.VISIBLE, grid.findViewById(R.id.ez_switch_group).getVisibility());
		// the watcher's first check (registered 2 s after the start, then the sticky connectivity
		// broadcast) reloads the grid once: the switch comes after it
		Host.idle(3000);
		settle();
		waitFor(() -> Host.find("100MEDIA (2)") != null, 10000);
		assertNotNull(Host.find("100MEDIA (2)"));
		tapAndSettle("ez_radio_usb");
		waitFor(() -> Host.find("100USB (1)") != null, 10000);
		assertFalse(card.isSdStorage());
		assertNotNull(Host.find("100USB (1)"));
		assertEquals(null, Host.find("100MEDIA (2)"));
		tapAndSettle("ez_radio_sd");
		waitFor(() -> Host.find("100MEDIA (2)") != null, 10000);
		assertTrue(card.isSdStorage());
	}
}
