/*
 * Robolectric tests that drive MultiFileChooserActivity over a temporary folder tree. Before each
 * test, storage() builds storage/Pictures with three small text files and makes that folder the
 * app's only storage root. Each test then taps through the tree with Host and reads the activity's
 * result through its Robolectric shadow. After each test, stop() calls Host.stopAll.
 */
package com.ralbemex.ezshare.imageview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import host.Host;

/** The chooser of several local files: storage roots, folders, ticks, OK and close. */
@RunWith(RobolectricTestRunner.class)
public class MultiFileChooserActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File a;
	private File c;

	@Before
	public void storage() throws Exception {
		File root = tmp.newFolder("storage");
		File dir = new File(root, "Pictures");
		dir.mkdirs();
		a = new File(dir, "a.txt");
		c = new File(dir, "c.txt");
		// Each file holds its own name as content. b.txt is not kept in a field because no test
		// expects it in a result.
		for (File f : new File[] { a, new File(dir, "b.txt"), c }) {
			Files.write(f.toPath(), f.getName().getBytes());
		}
		// This replaces the static root list with a single entry. The chooser's first screen
		// therefore lists only the folder named "storage", which is the label every test taps
		// first.
		EZApplication.storageRoots = new ArrayList<File>(Arrays.asList(root));
	}

	@After
	public void stop() {
		Host.stopAll();
	}

	/**
	 * Host.await returns the view showing the name, which may be nested inside the row. The loop
	 * climbs parents until the one whose parent is the ListView, which is the row itself. It then
	 * clicks that row's check box, so the helper works for any nesting depth inside the row
	 * layout.
	 */
	private static void tick(String name) {
		View view = Host.await(name, 2000);
		while (!(view.getParent() instanceof ListView)) {
			view = (View) view.getParent();
		}
		view.findViewById(R.id.multi_file_check).performClick();
	}

	@Test
	public void okReturnsTheTickedFiles() {
		MultiFileChooserActivity chooser = Host.launch(MultiFileChooserActivity.class);
		assertTrue(Host.tap("storage"));
		assertTrue(Host.tap("Pictures"));
		tick("a.txt");
		tick("b.txt");
		tick("c.txt");
		// A second click on the same row clears its tick. Of the four clicks, only a.txt and c.txt
		// stay ticked, in that order.
		tick("b.txt"); // untick
		assertTrue(Host.tap("multi_file_ok"));
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The extra is compared to a List, so both the two ticked files and their order must
		// match.
		assertEquals(Arrays.asList(a, c), shadowOf(chooser).getResultIntent().getSerializableExtra("filelist"));
	}

	@Test
	public void aPictureThatDoesNotDecodeLeavesTheNextThumbnailsLoading() throws Exception {
		File dir = a.getParentFile();
		Files.write(new File(dir, "broken.jpg").toPath(), "no picture".getBytes());
		LocalFixture.jpeg(dir, "photo.jpg", System.currentTimeMillis(), 64, 48);
		// With invalid data refused, decoding "no picture" yields no bitmap. broken.jpg therefore
		// fails as a picture, while photo.jpg, listed with it, still has to get its thumbnail.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		int cell = EZApplication.thumbCellWidth;
		// thumbCellWidth is a static that other tests share. The old value is saved here and put
		// back in the finally block.
		EZApplication.thumbCellWidth = 40;
		try {
			MultiFileChooserActivity chooser = Host.launch(MultiFileChooserActivity.class);
			Host.tap("storage");
			Host.tap("Pictures");
			View row = Host.await("photo.jpg", 2000);
			while (!(row.getParent() instanceof ListView)) {
				row = (View) row.getParent();
			}
			ImageView icon = (ImageView) row.findViewById(R.id.multi_file_icon);
			// This is the icon the row shows before its thumbnail arrives. The wait below passes
			// once the row's bitmap differs from it.
			Bitmap typeIcon = BitmapFactory.decodeResource(chooser.getResources(), DirSizeUtils.getIconResource("photo.jpg"));
			// the thumbnail replaces the type icon
			assertTrue(LocalFixture.waitFor(() -> !((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(typeIcon), 5000));
		} finally {
			EZApplication.thumbCellWidth = cell;
		}
	}

	@Test
	public void backClimbsToTheRootsAndCloseCancels() {
		MultiFileChooserActivity chooser = Host.launch(MultiFileChooserActivity.class);
		Host.tap("storage");
		Host.tap("Pictures");
		tick("a.txt");
		chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle(0);
		assertNotNull(Host.await("Pictures", 2000));
		// After one back press the list shows the roots' children again, so no file row remains.
		assertNull(Host.find("a.txt"));
		chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle(0);
		assertNotNull(Host.await("storage", 2000));
		// Back at the root list, a further back press only climbs and does not finish the
		// activity. Only the close button ends it.
		assertFalse(chooser.isFinishing());
		assertTrue(Host.tap("multi_file_close"));
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		assertNull(shadowOf(chooser).getResultIntent());
	}
}
