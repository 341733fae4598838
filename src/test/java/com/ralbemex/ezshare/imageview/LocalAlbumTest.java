package com.ralbemex.ezshare.imageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.ralbemex.ezshare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.Host;

/** The local tab's media view (LocalFolderActive in LocalSwitchHost). */
@RunWith(RobolectricTestRunner.class)
public class LocalAlbumTest {

	@Before
	public void setUp() throws Exception {
		LocalFixture.setUp();
	}

	@After
	public void tearDown() {
		LocalFixture.tearDown();
	}

	@Test
	public void opensOnTheDownloadFolderNewestFirst() throws Exception {
		File dl = LocalFixture.download;
		LocalFixture.jpeg(dl, "old.jpg", 1_600_000_000_000L, 64, 48);
		LocalFixture.jpeg(dl, "new.jpg", 1_700_000_000_000L, 64, 48);
		LocalFixture.jpeg(dl, "mid.JPG", 1_650_000_000_000L, 64, 48);
		LocalFolderActive album = LocalFixture.openAlbum();
		assertNotNull(album);
		TextView title = (TextView) album.findViewById(R.id.local_showtype);
		assertEquals("ezShare (3)", title.getText().toString());
		assertEquals("new.jpg", LocalFolderActive.displayItems.get(0).getName());
		assertEquals("mid.JPG", LocalFolderActive.displayItems.get(1).getName());
		assertEquals("old.jpg", LocalFolderActive.displayItems.get(2).getName());
	}
}
