/*
 * Robolectric tests of the local photo and video viewer, reached through LocalFixture.openViewer,
 * which also closes the editor SDK's key warning. Each test writes its files, opens the album and
 * then the viewer. It then taps controls by id name, feeds touch events or configuration changes,
 * and reads back the pager's views, the static display list and toasts. FakeMediaStore answers the
 * gallery's image query in the tests that register it. Its static rows are cleared in setUp, so
 * one test's photos never reach the next.
 */
package com.ralbemex.ezshare.imageview;

import static com.ralbemex.ezshare.imageview.LocalFixture.cell;
import static com.ralbemex.ezshare.imageview.LocalFixture.names;
import static com.ralbemex.ezshare.imageview.LocalFixture.settle;
import static com.ralbemex.ezshare.imageview.LocalFixture.text;
import static com.ralbemex.ezshare.imageview.LocalFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.beauty.BeautyFolder;
import com.ralbemex.ezshare.beauty.BeautyGallery;
import com.ralbemex.ezshare.imageview.download.MediaItem;
import com.ralbemex.ezshare.imageview.share.MyPager;
import com.ralbemex.ezshare.util.StorageDirs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/** The local viewer (LocalImageView), opened from the local album. */
@RunWith(RobolectricTestRunner.class)
public class LocalImageViewTest {
	/**
	 * Fixed base time; offsets from it fix the newest-first order, so position 0 is the newest
	 * file.
	 */
	private static final long T = 1_700_000_000_000L;
	private File dl;

	@Before
	public void setUp() throws Exception {
		LocalFixture.setUp();
		dl = LocalFixture.download;
		// rows is static and outlives a test, so it is emptied before any test registers the
		// provider.
		FakeMediaStore.rows.clear();
	}

	@After
	public void tearDown() {
		LocalFixture.tearDown();
	}

	@Test
	public void swipesZoomsAndHidesTheBarsInLandscape() throws Exception {
		LocalFixture.jpeg(dl, "a.jpg", T - 2000, 640, 480);
		LocalFixture.jpeg(dl, "b.jpg", T - 1000, 640, 480);
		LocalFixture.jpeg(dl, "c.jpg", T, 640, 480);
		// Position 0 is c.jpg, the newest, shown as 1/3.
		LocalImageView viewer = LocalFixture.openViewer(LocalFixture.openAlbum(), 0);
		assertEquals("1/3", text(viewer, R.id.local_gallery));

		MyPager pager = (MyPager) viewer.findViewById(R.id.local_pager);
		// Moves the pager to b.jpg; the full image loads in the background, and the scale type
		// turns to MATRIX once the zoomable bitmap is set, at the full 640 px width.
		pager.setCurrentItem(1);
		settle(2100);
		assertEquals("2/3", text(viewer, R.id.local_gallery));
		ImageView image = (ImageView) pager.findViewWithTag(1).findViewById(R.id.local_pager_image);
		assertTrue(waitFor(() -> image.getScaleType() == ImageView.ScaleType.MATRIX, 5000));
		assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// fit is the scale at which the photo fits the view; the pinch below starts with fingers
		// 100 px apart (x 100 and 200) and spreads them to 200 px (x 50 and 250), so the scale
		// should double, within 1 %.
		float fit = scale(image);
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 200));
		// The second finger's index 1 goes into the action's pointer-index bits, as MotionEvent
		// encodes it for POINTER_DOWN and POINTER_UP.
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 200));
		assertEquals(fit * 2, scale(image), fit * 0.01f);

		Configuration land = new Configuration(viewer.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Called directly, as a rotation would call it; landscape hides both bars, and portrait
		// brings the top bar back.
		viewer.onConfigurationChanged(land);
		assertEquals(View.GONE, viewer.findViewById(R.id.local_layout_top).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.local_layout_bottom).getVisibility());
		Configuration port = new Configuration(land);
		port.orientation = Configuration.ORIENTATION_PORTRAIT;
		viewer.onConfigurationChanged(port);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.local_layout_top).getVisibility());
	}

	@Test
	public void infoDialogNamesThePhotoAndShareListsApps() throws Exception {
		LocalFixture.installSharer();
		LocalFixture.jpeg(dl, "DSC_7.jpg", T, 64, 48);
		LocalImageView viewer = LocalFixture.openViewer(LocalFixture.openAlbum(), 0);

		Host.tap("local_preview_info");
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(viewer.getString(R.string.exif_information), shadowOf(info).getTitle().toString());
		ListView lines = info.getListView();
		// The first line of the info dialog is the filename label followed by the photo's name.
		assertEquals(viewer.getString(R.string.filename) + "DSC_7.jpg", lines.getAdapter().getItem(0));
		info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle(100);

		// Sharer, registered by installSharer, must show in the share panel within 3 s.
		Host.tap("local_prview_share");
		assertNotNull(Host.await("Sharer", 3000));
	}

	@Test
	public void deleteRemovesThePhotoFromDiskListAndGalleryAndTheLastOneClosesTheViewer() throws Exception {
		File a = LocalFixture.jpeg(dl, "a.jpg", T - 1000, 64, 48);
		File b = LocalFixture.jpeg(dl, "b.jpg", T, 64, 48);
		// Only a and b are in the media store; registering the provider under MediaStore.AUTHORITY
		// lets the album build the BeautyGallery folder from them.
		FakeMediaStore.rows.add(a);
		FakeMediaStore.rows.add(b);
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		LocalFolderActive album = LocalFixture.openAlbum();
		assertTrue(waitFor(() -> BeautyGallery.folders.size() == 1, 5000));
		BeautyFolder folder = BeautyGallery.folders.get(0);
		// The folder path keeps a trailing slash, and both photos are counted.
		assertEquals(dl.getPath() + "/", folder.getPath());
		assertEquals(2, folder.getCount());
		LocalImageView viewer = LocalFixture.openViewer(album, 0);

		// The viewer is on b.jpg; deleting it removes it from disk, the display items and the
		// gallery folder, leaves a.jpg as 1/1, and flags the album to reload.
		delete();
		assertFalse(b.exists());
		assertEquals("1/1", text(viewer, R.id.local_gallery));
		assertEquals(Arrays.asList("a.jpg"), names(LocalFolderActive.displayItems));
		assertEquals(1, folder.getCount());
		assertEquals(a.getPath(), folder.getItems().get(0).getPath());
		assertEquals(viewer.getString(R.string.delete_file_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(LocalFolderActive.needsReload);

		// Deleting the last photo finishes the viewer.
		delete();
		assertFalse(a.exists());
		assertTrue(viewer.isFinishing());
		// back in the album, which resumes (it was stopped under the viewer) and reloads
		Host.follow();
		// The resumed album runs its reload, which clears the flag.
		assertFalse(LocalFolderActive.needsReload);
	}

	@Test
	public void playingAVideoOutsideTheMediaStoreHandsThePlayerTheFile() throws Exception {
		File clip = LocalFixture.file(dl, "clip.mp4", T, 1000);
		LocalFixture.jpeg(dl, "a.jpg", T, 64, 48);
		installPlayer();
		// No rows here, and FakeMediaStore returns null for anything but the image table, so the
		// video's query gets no cursor.
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		LocalFolderActive album = LocalFixture.openAlbum();
		Host.tap("filetype"); // overview
		settle(1600);
		Host.tap("filetype"); // videos
		settle(2600);
		LocalFixture.grid(album).performItemClick(cell(album, 0), 0, 0); // the download folder
		settle(1600);
		assertEquals(Arrays.asList("clip.mp4"), names(LocalFolderActive.displayItems));
		LocalImageView viewer = LocalFixture.openViewer(album, 0);

		Host.tap("local_pager_video");
		// The last intent in Host.outside is the one the play tap sent out of the app.
		Intent play = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The player gets a file URI for clip.mp4 and the mp4 MIME type.
		assertEquals(Uri.fromFile(clip), play.getData());
		assertEquals("video/mp4", play.getType());
	}

	@Test
	public void aRawPhotoIsShownAndSharedThroughItsEmbeddedPreview() throws Exception {
		LocalFixture.installSharer();
		File preview = LocalFixture.jpeg(Files.createTempDirectory("prev").toFile(), "p.jpg", T, 800, 600);
		byte[] jpeg = Files.readAllBytes(preview.toPath());
		File raw = new File(dl, "P1010001.ORF");
		// The RAW file holds the JPEG inside TIFF-style bytes; setUp keeps undecodable data from
		// decoding, so any picture shown must come from the preview.
		Files.write(raw.toPath(), tiffWithPreview(jpeg));
		raw.setLastModified(T);
		LocalFolderActive album = LocalFixture.openAlbum();
		// The grid's thumbnail already goes through the extracted preview.
		File sidecar = new File(StorageDirs.getRawDir(album), "P1010001.thumb.jpg");
		assertTrue(waitFor(sidecar::exists, 5000));
		// The sidecar, named after the RAW file's base name, is the embedded JPEG byte for byte.
		assertArrayEquals(jpeg, Files.readAllBytes(sidecar.toPath()));
		LocalImageView viewer = LocalFixture.openViewer(album, 0);

		MyPager pager = (MyPager) viewer.findViewById(R.id.local_pager);
		ImageView image = (ImageView) pager.findViewWithTag(0).findViewById(R.id.local_pager_image);
		assertTrue(waitFor(() -> image.getScaleType() == ImageView.ScaleType.MATRIX, 5000));
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// 800 px wide: the viewer shows the whole preview, not the grid thumbnail.
		assertEquals(800, shown.getWidth());

		Host.tap("local_prview_share");
		assertNotNull(Host.await("Sharer", 3000));
	}

	@Test
	public void anIndexPastTheLastItemClosesTheViewer() throws Exception {
		// One item in the display list, so itemIndex 1 is one past its end.
		MediaItem item = new MediaItem();
		item.setFile(LocalFixture.jpeg(dl, "a.jpg", T, 64, 48));
		LocalFolderActive.displayItems.add(item);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalImageView.class)
				.putExtra("flag", 0).putExtra("type", 0).putExtra("itemIndex", 1);
		// create() alone is enough: the index check runs in onCreate and finishes the activity.
		LocalImageView viewer = Robolectric.buildActivity(LocalImageView.class, intent).create().get();
		assertTrue(viewer.isFinishing());
	}

	private static void delete() {
		Host.tap("local_preview_delete");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the main looper 300 ms for the delete to reach the list and the viewer.
		settle(300);
	}

	private static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// MSCALE_X is the horizontal zoom, and the pinch above is horizontal.
		return values[Matrix.MSCALE_X];
	}

	private static MotionEvent touch(long t, int action, float... xy) {
		// Each pointer takes two values, x then y, so the pointer count is half the array length.
		return host.Gestures.event(t, action, xy.length / 2, xy);
	}

	/** A minimal Olympus ORF (TIFF layout, own magic "IIRO"): IFD0 points at the embedded JPEG preview. */
	private static byte[] tiffWithPreview(byte[] jpeg) {
		// The 8-byte header (byte-order and magic bytes, then the little-endian offset of IFD0)
		// puts the IFD at 8. It holds a 2-byte entry count, two 12-byte entries and a 4-byte
		// next-IFD offset, ending at 38; 64 filler bytes follow, so the JPEG starts at 102.
		int ifd = 8;
		int jpegOffset = ifd + 2 + 2 * 12 + 4 + 64; // some "sensor" bytes before the preview
		// 256 spare bytes after the preview, filled at the end, so the JPEG is not the file's
		// tail.
		ByteBuffer buf = ByteBuffer.allocate(jpegOffset + jpeg.length + 256).order(ByteOrder.LITTLE_ENDIAN);
		buf.put((byte) 'I').put((byte) 'I').put((byte) 'R').put((byte) 'O').putInt(ifd);
		buf.putShort((short) 2);
		// Each entry is tag, type 4 (32-bit LONG), count 1, value; the TIFF tags 0x0201 and 0x0202
		// give the JPEG's offset and length.
		buf.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(jpegOffset);
		buf.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(jpeg.length);
		// A next-IFD offset of 0 ends the chain after IFD0.
		buf.putInt(0);
		// Fills bytes 38 up to 102, so the preview sits among non-zero data.
		for (int i = buf.position(); i < jpegOffset; i++) {
			buf.put((byte) (i * 37));
		}
		buf.put(jpeg);
		while (buf.hasRemaining()) {
			buf.put((byte) 0x5a);
		}
		return buf.array();
	}

	private static void installPlayer() throws Exception {
		// An app whose filter takes ACTION_VIEW of any video type in the default category, so the
		// play intent has a target.
		ActivityInfo info = new ActivityInfo();
		info.packageName = "com.example.player";
		info.name = "com.example.player.Play";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("video/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addIntentFilterForActivity(new ComponentName(info.packageName, info.name), filter);
	}

	/** The phone's media store, knowing the given photos: it answers the gallery's query, and no other. */
	public static class FakeMediaStore extends ContentProvider {
		static final List<File> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Anything but the external image table, or any query with a selection, gets null.
			if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || selection != null) {
				return null; // no cursor, as a media store without that table answers
			}
			// Columns follow the requested projection in order, with one row per file in rows.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (File file : rows) {
				List<Object> row = new ArrayList<>();
				for (String column : projection) {
					switch (column) {
						case MediaStore.Images.Media.DATA:
							row.add(file.getPath());
							break;
						case MediaStore.Images.Media.DISPLAY_NAME:
							row.add(file.getName());
							break;
						case MediaStore.Images.Media.SIZE:
							row.add(file.length());
							break;
						case MediaStore.Images.Media.DATE_MODIFIED:
							// Media-store dates are in seconds, so T becomes 1_700_000_000.
							row.add(file.lastModified() / 1000);
							break;
						default:
							row.add(0);
					}
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
