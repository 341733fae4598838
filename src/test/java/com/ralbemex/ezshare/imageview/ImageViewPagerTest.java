/*
 * Opens the card viewer from the card album in the card tab and checks page counting, full-image
 * loading after swipes, the EXIF info dialog, downloading into the cache directory, a page turn
 * during a full load and playing a video in another app. It also covers two starts that cannot
 * show a photo: no album list and no card. openViewer launches the main screen, waits for the
 * album grid in the net_album tab, opens a folder by its label and clicks a cell, then dismisses
 * the key warning the viewer raises. settle waits for the grid's progress bar to go away. Small
 * helpers read the page counter, use the download button's enabled state as the sign of a full
 * load, and find a page's views by their position tag.
 */
package com.ralbemex.ezshare.imageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.share.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.stay.pull.lib.PullToRefreshGridView;

import host.Host;

/** The card viewer (issue 5), opened from the card album. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewPagerTest extends CardScreens {
	/**
	 * The album activity inside the card tab, kept so settle can watch its load_progress bar.
	 */
	private ThumbGridActive grid;

	private void settle() {
		Host.idle(300);
		// The idles before and after the wait make sure a freshly posted load has started and its
		// results are drawn; the wait allows up to 15 s.
		waitFor(() -> grid.findViewById(R.id.load_progress).getVisibility() != View.VISIBLE, 15000);
		Host.idle(300);
	}

	/** The card album's folder opened and the viewer opened on its file at position. */
	private ImageViewPager openViewer(String folder, int position, boolean videos) {
		Host.launch(PhotoHostActive.class);
		waitFor(() -> child("net_album", "ThumbGridActive") != null, 5000);
		grid = (ThumbGridActive) child("net_album", "ThumbGridActive");
		settle();
		if (videos) {
			// With videos set, downImgs is tapped and the grid settled again before the folder is
			// looked up.
			Host.tap("downImgs");
			settle();
		}
		// Folder labels carry their item count in brackets, as in "100MEDIA (3)", and may take up
		// to 20 s to appear.
		waitFor(() -> Host.find(folder) != null, 20000);
		assertTrue(Host.tap(folder));
		settle();
		GridView cells = (GridView) ((PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		// Clicks the grid with a null view, passing the position as the id too; the viewer opens
		// on that item.
		cells.performItemClick(null, position, position);
		Host.idle(0);
		// follow returns the activity the click started.
		ImageViewPager viewer = (ImageViewPager) Host.follow();
		// the editor SDK's key check warns first (no key is configured): the user closes it
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "API-KEY Missing!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 5000);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Host.idle(0);
		return viewer;
	}

	private static String counter(ImageViewPager viewer) {
		// The counter shows position + 1 over the count, for example "2/3".
		return ((TextView) viewer.findViewById(R.id.ez_gallery)).getText().toString();
	}

	private static boolean fullyLoaded(ImageViewPager viewer) {
		// The download button's enabled state is taken as the sign that the page's full image has
		// loaded.
		return viewer.findViewById(R.id.img_prview_download).isEnabled();
	}

	/** A small photo with EXIF data, the newest of its folder on the card. */
	private void exifPhotoOnCard(String path) throws Exception {
		File file = onCard(path);
		// A 64×48 image is written as a JPEG, then the EXIF tags are added to that file in place.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
		exif.setAttribute(ExifInterface.TAG_MODEL, "Cam 1");
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:06 07:08:09");
		exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
		exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.008");
		exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
		exif.setAttribute(ExifInterface.TAG_FLASH, "1");
		exif.saveAttributes();
		// A modification time an hour ahead makes it the newest, so newest first puts it at
		// position 0.
		file.setLastModified(System.currentTimeMillis() + 3600_000L);
	}

	@Test
	public void viewerLoadsSwipesShowsExifAndDownloads() throws Exception {
		cardFound(0);
		exifPhotoOnCard("DCIM/100MEDIA/EXIF_0004.JPG");
		// Position 1 of three files, so the counter reads "2/3".
		ImageViewPager viewer = openViewer("100MEDIA (3)", 1, false);
		startDownloads();
		assertEquals("2/3", counter(viewer));
		waitFor(() -> fullyLoaded(viewer), 10000);
		assertTrue(fullyLoaded(viewer));

		// a swipe to the newest photo: its full image is loaded too
		MyPagerOf(viewer).setCurrentItem(0, false);
		Host.idle(0);
		assertEquals("1/3", counter(viewer));
		// Right after the swipe the full image is not yet in, so the button is disabled until that
		// load ends.
		assertFalse(fullyLoaded(viewer));
		waitFor(() -> fullyLoaded(viewer), 10000);
		assertTrue(fullyLoaded(viewer));

		Host.tap("img_preview_info");
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> lines = new ArrayList<String>();
		ListAdapter items = info.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Each item's text is a label string followed by its value.
			lines.add(items.getItem(i).toString());
		}
		// The first line is the file name, with the extension in the case the app gives it:
		// EXIF_0004.jpg.
		assertEquals(context.getString(R.string.filename) + "EXIF_0004.jpg", lines.get(0));
		assertTrue(lines.toString(), lines.contains(context.getString(R.string.exif_resolution) + "64x48"));
		assertTrue(lines.toString(), lines.contains(context.getString(R.string.exif_datetime) + "2024:05:06 07:08:09"));
		assertTrue(lines.toString(), lines.contains(context.getString(R.string.exif_camera) + "Maker Cam 1"));
		assertTrue(lines.toString(), lines.contains(context.getString(R.string.exif_aperture) + "f/2.8"));
		// An exposure of 0.008 s is shown as its reciprocal, 1/0.008 = 125, giving 1/125s; the
		// aperture 2.8 shows as f/2.8, and the camera as make, a space, then model.
		assertTrue(lines.toString(), lines.contains(context.getString(R.string.exif_exposure_time) + "1/125s"));
		assertTrue(lines.toString(), lines.contains(context.getString(R.string.exif_iso) + "200"));
		assertTrue(lines.toString(), lines.contains(context.getString(R.string.exif_flash) + context.getString(R.string.exif_flash_1)));
		info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(0);

		// download: queued and saved; a second time it is already saved
		Host.tap("img_prview_download");
		// The viewer saves its download into EZApplication.cacheDir, not under ezShare.
		File saved = new File(EZApplication.cacheDir, "EXIF_0004.jpg");
		long size = onCard("DCIM/100MEDIA/EXIF_0004.JPG").length();
		waitFor(() -> saved.length() == size, 15000);
		assertEquals(size, saved.length());
		Host.tap("img_prview_download");
		// The second tap finds the file already saved and only shows a toast.
		assertEquals(context.getString(R.string.file_had_saved), ShadowToast.getTextOfLatestToast());
	}

	/** The picture or progress bar of the viewer's page at this position. */
	private static View page(ImageViewPager viewer, int position, int id) {
		// Each page carries its position as its tag; the result is null when that page is not
		// currently built.
		View page = MyPagerOf(viewer).findViewWithTag(position);
		return page == null ? null : page.findViewById(id);
	}

	@Test
	public void pageTurnedWhileAFullImageLoadsLoadsItsOwn() throws Exception {
		cardFound(0);
		// The sample photo's copy is made the newest, so it sits at position 0 while the viewer
		// opens at 1.
		photoOnCard("DCIM/100MEDIA/IMG_0005.JPG").setLastModified(System.currentTimeMillis() + 3600_000L);
		ImageViewPager viewer = openViewer("100MEDIA (3)", 1, false);
		waitFor(() -> fullyLoaded(viewer), 10000);
		assertTrue(fullyLoaded(viewer));
		MyPagerOf(viewer).setCurrentItem(0, false);
		// the main thread's messages one at a time, until page 1's full load has begun (its bar
		// counts the file's bytes)
		org.robolectric.shadows.ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
		// Runs the main looper one task at a time, sleeping 5 ms when it is idle so background
		// loaders can post, until page 0's bar max leaves 100 or 10 s pass.
		long end = System.currentTimeMillis() + 10000;
		while (((android.widget.ProgressBar) page(viewer, 0, R.id.loading)).getMax() == 100 && System.currentTimeMillis() < end) {
			if (main.isIdle()) {
				Thread.sleep(5);
			} else {
				main.runOneTask();
			}
		}
		// the user turns on to the last page before that load ends: the last page gets its full picture
		MyPagerOf(viewer).setCurrentItem(2, false);
		ImageView last = (ImageView) page(viewer, 2, R.id.netimg_pager_image);
		// Waits for a drawable wider than 200 px, then expects exactly 320, the width the full
		// picture is expected to have.
		waitFor(() -> last.getDrawable() != null && last.getDrawable().getIntrinsicWidth() > 200, 10000);
		assertEquals(320, last.getDrawable().getIntrinsicWidth());
	}

	private static com.ralbemex.ezshare.imageview.share.MyPager MyPagerOf(ImageViewPager viewer) {
		return (com.ralbemex.ezshare.imageview.share.MyPager) viewer.findViewById(R.id.netimg_pager);
	}

	@Test
	public void videoPagePlaysTheCardsStream() {
		cardFound(0);
		// a player app on the phone
		ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(player);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		// addDataType throws a checked exception and this test declares none, so it is rethrown as
		// an AssertionError.
		try {
			filter.addDataType("video/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(player, filter);

		// With videos shown, this folder holds one item, so the counter reads "1/1".
		ImageViewPager viewer = openViewer("100MEDIA (1)", 0, true);
		assertEquals("1/1", counter(viewer));
		FileInfo video = ThumbGridActive.mediaList.get(0);
		assertEquals("MOV_0003.mp4", video.getName());
		// Cleared so that the play intent lands at index 0.
		Host.outside.clear();
		assertTrue(Host.tap("netimg_pager_video"));
		Intent play = Host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The stream address is the file's download URL with &action=1 appended, and the type must
		// be a video/ type.
		assertEquals(video.getImgUrl() + "&action=1", play.getDataString());
		assertTrue(play.getType(), play.getType().startsWith("video/"));
	}

	@Test
	public void withoutTheAlbumsListTheViewerCloses() {
		// no single file and no album list (ThumbGridActive.mediaList is null, as in a new process)
		Intent intent = new Intent(context, ImageViewPager.class).putExtra("selectIndex", 0).putExtra("type", 0)
				.putExtra("road", 1);
		Host.launch(ImageViewPager.class, intent);
		// The viewer finishes itself, so nothing remains on top.
		assertNull(Host.top());
	}

	@Test
	public void withoutCardTheViewerOffersWifiSettings() {
		// cardFound is never called here, so isCardConnected stays false as newProcess set it.
		FileInfo photo = new FileInfo();
		photo.setName("IMG_0001.JPG");
		// The URLs point at the card's address with the path URL-encoded, giving the viewer one
		// photo to show.
		photo.setImgUrl("http://" + Host.CARD_IP + "/download?file=A:%5CDCIM%5C100MEDIA%5CIMG_0001.JPG");
		photo.setThumbUrl("http://" + Host.CARD_IP + "/thumb?file=A:%5CDCIM%5C100MEDIA%5CIMG_0001.JPG&folder=100MEDIA");
		ThumbGridActive.mediaList = new ArrayList<FileInfo>();
		ThumbGridActive.mediaList.add(photo);
		Intent intent = new Intent(context, ImageViewPager.class).putExtra("selectIndex", 0).putExtra("type", 0)
				.putExtra("road", 1);
		ImageViewPager viewer = Host.launch(ImageViewPager.class, intent);
		// This view is visible because no card is connected.
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.img_preview_bg2).getVisibility());
		long t = SystemClock.uptimeMillis();
		// A touch on the pager opens the dialog; its positive button sends the Wi-Fi settings
		// intent that the last assertion checks.
		MyPagerOf(viewer).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		Host.idle(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		Host.follow();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, Host.outside.get(Host.outside.size() - 1).getAction());
	}
}
