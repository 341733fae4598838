/*
 * Robolectric tests of the local tab's file list. setUp writes three files of different sizes and
 * times into ezShare/files. openFileView opens the album and then sends message 1 to
 * LocalSwitchHost.handler to switch to the list. names reads the File items straight from the
 * list's adapter.
 */
package com.ralbemex.ezshare.imageview;

import static com.ralbemex.ezshare.imageview.LocalFixture.settle;
import static com.ralbemex.ezshare.imageview.LocalFixture.text;
import static com.ralbemex.ezshare.imageview.LocalFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralbemex.ezshare.R;
import com.stay.pull.lib.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/** The local tab's file view (LocalSwitchHost mode 1): the files downloaded into ezShare/files. */
@RunWith(RobolectricTestRunner.class)
public class LocalListActiveTest {
	private static final long T = 1_700_000_000_000L;
	private File files;

	@Before
	public void setUp() throws Exception {
		LocalFixture.setUp();
		files = new File(LocalFixture.download, "files");
		// Sizes 300, 100, 200 against times T, T-2000, T-1000 make the newest-first and
		// smallest-first orders differ.
		LocalFixture.file(files, "a.txt", T, 300);
		LocalFixture.file(files, "b.pdf", T - 2000, 100);
		LocalFixture.file(files, "c.mp3", T - 1000, 200);
	}

	@After
	public void tearDown() {
		LocalFixture.tearDown();
	}

	@Test
	public void listsTheFilesInTheChosenOrderAndResortsWhenTheSettingChanges() throws Exception {
		LocalListActive list = openFileView();
		assertTrue(waitFor(() -> names(list).size() == 3, 3000));
		assertEquals(Arrays.asList("a.txt", "c.mp3", "b.pdf"), names(list)); // default: newest first

		// What the settings' sort dialog does when "size, smallest first" is chosen.
		list.getSharedPreferences("filesort", Context.MODE_PRIVATE).edit().putInt("type", 4).commit();
		// The flag asks the list to resort; messages 0 and then 1 switch the tab to mode 0 and
		// back to mode 1, where the new order applies: sizes 100, 200, 300.
		LocalListActive.sortChanged = true;
		LocalSwitchHost.handler.sendEmptyMessage(0);
		settle(500);
		LocalSwitchHost.handler.sendEmptyMessage(1);
		settle(500);
		assertEquals(Arrays.asList("b.pdf", "c.mp3", "a.txt"), names(list));
	}

	@Test
	public void aNewFileShowsOnRefreshAndFoldersOpenAndGoBack() throws Exception {
		LocalFixture.file(new File(files, "Docs"), "inside.doc", T - 5000, 10);
		// Writing inside.doc changes the folder's time, so it is set back to T-5000 afterwards;
		// the folder then counts as a fourth entry.
		new File(files, "Docs").setLastModified(T - 5000);
		LocalListActive list = openFileView();
		assertTrue(waitFor(() -> names(list).size() == 4, 3000));

		LocalFixture.file(files, "new.zip", T + 1000, 50);
		// Message 0 on listHandler rescans; new.zip, the newest, comes first.
		LocalListActive.listHandler.sendEmptyMessage(0);
		assertTrue(waitFor(() -> names(list).size() == 5, 3000));
		assertEquals("new.zip", names(list).get(0));

		ListView view = listView(list);
		int docs = names(list).indexOf("Docs");
		// Clicks by adapter position with no view; the list then holds only the folder's file, and
		// the title shows the folder's name.
		view.performItemClick(null, docs, docs);
		assertTrue(waitFor(() -> names(list).equals(Arrays.asList("inside.doc")), 3000));
		assertEquals("Docs", text(list, R.id.txt_title));
		// Back returns to the five top-level entries and hides the back button.
		Host.tap("btn_back");
		assertTrue(waitFor(() -> names(list).size() == 5, 3000));
		assertEquals(View.GONE, list.findViewById(R.id.btn_back).getVisibility());
	}

	/** The local tab switched to its file view, as the main screen does for mode 1. */
	private static LocalListActive openFileView() {
		LocalFixture.openAlbum();
		// Message 1 switches the tab to file mode; the 500 ms lets the child activity start.
		LocalSwitchHost.handler.sendEmptyMessage(1);
		settle(500);
		return (LocalListActive) LocalFixture.child("LocalListActive");
	}

	private static ListView listView(LocalListActive list) {
		return ((PullToRefreshListView) list.findViewById(R.id.ez_folder_list)).getRefreshableView();
	}

	private static List<String> names(LocalListActive list) {
		ListAdapter adapter = listView(list).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((File) adapter.getItem(i)).getName());
		}
		return names;
	}
}
