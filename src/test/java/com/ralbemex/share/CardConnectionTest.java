/*
 * Each test starts a card server of one device type through Host, turns the phone's wifi on and
 * drives the app-wide CardConnection against that server. The tests cover connection, album
 * folders and pages, the file view, the sync position query, upload and delete, the storage switch
 * and the name checks. online sets the shared card and server fields that every test reads, and
 * tearDown stops what Host started. Tests that loop over types 0 and 1 stop the card at the end of
 * each pass so the next online call starts the other type.
 */
package com.ralbemex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralbemex.ezshare.EZApplication;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import stub.card.CardServer;

/**
 * The card client against the card stand-in: the answers the album, the file view, the sync
 * service and the storage switch rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CardConnectionTest {

	/**
	 * A fresh folder for each test, removed after it; the upload test writes its local file here.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both fields stay null until online runs, so each test calls it first.
	 */
	CardConnection card;
	CardServer server;

	/**
	 * card is EZApplication.shareManager rather than a new client, so it only connects once the
	 * server is up and wifi is on.
	 */
	void online(int type) {
		server = Host.card(type);
		Host.wifi(true);
		card = EZApplication.shareManager;
		assertTrue(card.isConnected());
	}

	/**
	 * Stopping everything here lets the next test start a card of another type without a leftover
	 * server.
	 */
	@After
	public void tearDown() {
		Host.stopAll();
	}

	/**
	 * Keeps the listing's order, so the toString comparisons also check order.
	 */
	static List<String> names(List<FileInfo> files) {
		List<String> names = new ArrayList<String>();
		for (FileInfo f : files) {
			names.add(f.getName());
		}
		return names;
	}

	@Test
	public void theCardIsReachedOnlyOnItsOwnNetwork() {
		// With wifi off, a listing gives null rather than an empty list, and the client is left
		// not busy.
		online(0);
		Host.wifi(false);
		assertFalse(card.isConnected());
		assertNull(card.listFiles(""));
		assertFalse(card.isBusy());
		Host.wifi(true);
		assertTrue(card.isConnected());
	}

	@Test
	public void aNetworkChangeDropsOnlyRequestsOnANetworkThePhoneLeft() throws Exception {
		online(0);
		// Stopping the card frees port 80 on CARD_IP so the silent socket below can bind there.
		Host.stopCard();
		// a card that takes requests and never answers: the request hangs while it holds the client
		try (java.net.ServerSocket silent = new java.net.ServerSocket(80, 5, java.net.InetAddress.getByName(Host.CARD_IP))) {
			Thread request = new Thread(() -> card.getCardInfo());
			request.start();
			// The pause lets the request connect and block before any check runs.
			Thread.sleep(500);
			// the watcher's check on the card's own network (the sticky broadcast) leaves it running
			com.ralbemex.ezshare.service.WifiReceiver.resetFlags();
			Thread check = new Thread(() -> card.isConnected());
			check.start();
			// The request still running after a second shows that a check on the card's own
			// network did not drop it.
			request.join(1000);
			assertTrue(request.isAlive());
			// the phone left the card's network: the next check drops it
			Host.wifi(false);
			com.ralbemex.ezshare.service.WifiReceiver.resetFlags();
			// Once wifi is off, this check fails, and both threads must end within five seconds.
			assertFalse(card.isConnected());
			request.join(5000);
			check.join(5000);
			assertFalse(request.isAlive() || check.isAlive());
		}
	}

	@Test
	public void albumFoldersAndPagesNameTheFolderTheSyncReportsNewFilesIn() {
		for (int type = 0; type <= 1; type++) {
			online(type);
			assertEquals(type, card.getDeviceType());
			List<FolderItem> photos = card.getFolders(0);
			assertEquals(2, photos.size());
			FolderItem folder = photos.get(0);
			assertEquals("100MEDIA", folder.getName());
			assertEquals(2, folder.getCount());
			// Type 0 names a folder by its name and type 1 by its path.
			String id = type == 0 ? folder.getName() : folder.getPath();
			assertEquals(type == 0 ? "100MEDIA" : "/DCIM/100MEDIA", id);

			File dir = new File(server.getStorage(), "DCIM/100MEDIA");
			// Times are in ms and the card reports seconds, so 1700000000000 becomes the
			// createTime "1700000000".
			new File(dir, "IMG_0001.JPG").setLastModified(1700000000000L);
			new File(dir, "IMG_0002.JPG").setLastModified(1700000100000L);
			// The cover: page 1 of size 1 is the newest; the list can be cleared (the grid does).
			List<FileInfo> cover = card.getFiles(folder, 0, 1, 1, 0);
			assertEquals("[IMG_0002.jpg]", names(cover).toString());
			cover.clear();
			assertEquals("[IMG_0001.jpg]", names(card.getFiles(folder, 0, 2, 1, 0)).toString());
			FileInfo photo = card.getFiles(folder, 0, 2, 1, 0).get(0);
			assertEquals("1700000000", photo.getCreateTime());
			assertEquals(1829, photo.getFileSize());
			// UpdatePhotoService takes the folder from the thumbnail address's second parameter.
			assertEquals(id, photo.getThumbUrl().split("&")[1].split("=")[1]);
			// The viewer appends "&prev=1" to the address of the picture.
			assertTrue(photo.getImgUrl().contains("?"));

			// Type 1 lists videos, and a page size of 200 holds the whole folder.
			List<FolderItem> videos = card.getFolders(1);
			assertEquals(1, videos.size());
			assertEquals("[MOV_0003.mp4]", names(card.getFiles(videos.get(0), 1, 1, 200, 0)).toString());
			// A folder the sync service adds by its name (type 0) or path (type 1) alone.
			FolderItem added = new FolderItem();
			// A FolderItem with only its name or only its path set still lists that folder's file.
			if (type == 0) {
				added.setName("101MEDIA");
			} else {
				added.setPath("/DCIM/101MEDIA");
			}
			assertEquals("[IMG_0101.jpg]", names(card.getFiles(added, 0, 1, 200, 0)).toString());
			Host.stopCard();
		}
	}

	@Test
	public void fileViewKeepsNonAsciiNamesAndInnerDots() {
		for (int type = 0; type <= 1; type++) {
			online(type);
			List<FileInfo> root = card.listFiles("");
			assertEquals("[DCIM, DOCS, ezshare.cfg]", names(root).toString());
			FileInfo docs = root.get(1);
			// The listing reports type 3 for the folder, and 4 for a file below.
			assertEquals(3, docs.getType().intValue());
			// FileListActive reads a folder's card path after the second '='.
			assertEquals("A:%5CDOCS", docs.getImgUrl().split("=")[2]);
			// The listing begins with "." and "..", and keeps inner dots and the non-ASCII name.
			List<FileInfo> files = card.listFiles(docs.getImgUrl());
			assertEquals("[., .., notes.v2.txt, readme.txt, 笔记.txt]", names(files).toString());
			assertEquals(4, files.get(2).getType().intValue());
			// the upload's cleanup lists a new root folder by its encoded path alone
			assertEquals(names(files), names(card.listFiles("%5CDOCS")));
			Host.stopCard();
		}
	}

	@Test
	public void syncGetsTheFilesAfterItsPositionAndStartsAtTheNewest() {
		online(0);
		File dir = new File(server.getStorage(), "DCIM");
		long t = 1700000000000L;
		new File(dir, "100MEDIA/IMG_0001.JPG").setLastModified(t);
		new File(dir, "100MEDIA/IMG_0002.JPG").setLastModified(t + 1000);
		new File(dir, "100MEDIA/MOV_0003.MP4").setLastModified(t + 1000);
		new File(dir, "101MEDIA/IMG_0101.JPG").setLastModified(t + 2000);
		// IMG_0101 is the newest file at t + 2000 ms, so the latest time is 1700000002 s.
		CardInfo info = card.getCardInfo();
		assertEquals(1700000002L, info.getLatestTime());
		assertEquals("IMG_0101.JPG", info.getLatestName());
		assertEquals("3012", info.getVersion().substring(2, 6));

		// Files newer than the position come back, and so do files at the same time whose names
		// sort after it. At 1700000001 with img_0002.jpg, IMG_0002 is left out and MOV_0003 stays.
		assertEquals("[IMG_0002.jpg, MOV_0003.mp4, IMG_0101.jpg]",
				names(card.listFiles(0, 1700000000L, "IMG_0001.JPG")).toString());
		// Same time: only names after the position's name, ignoring case.
		assertEquals("[MOV_0003.mp4, IMG_0101.jpg]",
				names(card.listFiles(0, 1700000001L, "img_0002.jpg")).toString());
		// From the card's own latest position nothing remains.
		assertEquals(0, card.listFiles(0, info.getLatestTime(), info.getLatestName()).size());
	}

	@Test
	public void uploadStoresTheFileAFullCardAnswersTwoAndDeleteRemoves() throws Exception {
		online(0);
		File local = tmp.newFile("trip photo.jpg");
		Files.write(local.toPath(), new byte[3000]);
		// last keeps the final progress call's done and all counts.
		final int[] last = new int[2];
		// A result of 1 means stored; the missing folder new is created under DOCS.
		assertEquals(1, card.uploadFile(local, "A:\\DOCS\\new", (done, all) -> {
			last[0] = done;
			last[1] = all;
		}));
		File stored = new File(server.getStorage(), "DOCS/new/trip photo.jpg");
		assertEquals(3000, stored.length());
		assertEquals(last[1], last[0]);
		// The last callback reaches the reported total, which is more than the file's 3000 bytes.
		assertTrue(last[1] > 3000);

		// With capacity 1000 the 3000-byte upload returns 2 and leaves nothing; a null listener is
		// accepted.
		server.setCapacity(1000);
		assertEquals(2, card.uploadFile(local, "", null));
		assertFalse(new File(server.getStorage(), "trip photo.jpg").exists());

		FileInfo folder = card.listFiles("").get(1);
		List<FileInfo> docs = card.listFiles(folder.getImgUrl());
		FileInfo file = docs.get(names(docs).indexOf("笔记.txt"));
		// A file's card path follows the first '=', a folder's the second.
		assertTrue(card.deleteFile(file.getImgUrl().split("=")[1]));
		assertFalse(new File(server.getStorage(), "DOCS/笔记.txt").exists());
		// The folder goes together with its remaining files, and a second delete of it fails.
		assertTrue(card.deleteFile(folder.getImgUrl().split("=")[2]));
		assertFalse(new File(server.getStorage(), "DOCS").exists());
		assertFalse(card.deleteFile(folder.getImgUrl().split("=")[2]));
	}

	@Test
	public void storageSwitchOfTheReaderChangesWhatTheAlbumShows() {
		// A type 1 reader starts on SD; switching to USB shows the single 100USB folder, and
		// switching back shows both SD folders.
		online(1);
		assertTrue(card.isSdStorage());
		assertTrue(card.setSdStorage(false));
		assertFalse(card.isSdStorage());
		List<FolderItem> usb = card.getFolders(0);
		assertEquals(1, usb.size());
		assertEquals("/DCIM/100USB", usb.get(0).getPath());
		assertTrue(card.setSdStorage(true));
		assertEquals(2, card.getFolders(0).size());
	}

	@Test
	public void rawFilesAreTheOnlyPhotoNamesOfTheLocalAlbum() {
		// isPhotoName accepts raw names such as NEF and not jpg, while isPhoto accepts both.
		online(0);
		assertFalse(card.isPhotoName("a.jpg"));
		assertTrue(card.isPhotoName("DSC_1.NEF"));
		assertTrue(card.isPhoto("a.JPG") && card.isPhoto("b.nef") && !card.isPhoto("c.mp4"));
		assertTrue(card.isVideoName("c.MOV") && !card.isVideoName("a.jpg"));
		assertTrue(card.isMediaFile("s.mp3") && card.isMediaFile("c.mp4") && !card.isMediaFile("a.txt"));
	}
}
