/*
 * Robolectric tests of PhotoHostActive: its four tabs, the bottom-bar highlight, the
 * storage-permission dialogs, the no-card view and the messages its static mainHandler accepts.
 * The tests use context, cardFound, child, tabActivity and waitFor from CardScreens. They read
 * shared static state (PhotoHostActive.tabHost, mainHandler, the unread views, EZApplication flags
 * and receivers) directly, so each test sets up the card and permissions before launching. Several
 * steps wait on delayed work, for example the message due 2 s after start, by idling Host before
 * asserting.
 */
package com.ralbemex.ezshare.imageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.download.DownloadService;
import com.ralbemex.ezshare.imageview.share.ShareHelper;
import com.ralbemex.ezshare.pintu.PintuFolderSelectActivity;
import com.ralbemex.ezshare.service.UpdatePhotoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import host.Host;

/** The main screen (issue 4): tabs, bottom bar, storage permission gate, card dialogs, messages. */
@RunWith(RobolectricTestRunner.class)
public class PhotoHostActiveTest extends CardScreens {
	/**
	 * ON is the text colour expected on the highlighted bottom-bar button and OFF on the others.
	 * The tests compare getCurrentTextColor against these two values.
	 */
	private static final int ON = Color.rgb(254, 73, 2);
	private static final int OFF = Color.rgb(71, 71, 71);
	/**
	 * These are the grant results passed with requiredPermissions to onRequestPermissionsResult in
	 * the gate test, two entries, both granted.
	 */
	private static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };

	private static int color(PhotoHostActive main, int id) {
		return ((Button) main.findViewById(id)).getCurrentTextColor();
	}

	/**
	 * The tab's activity is cast to ActivityGroup, so this throws ClassCastException for a tab
	 * hosted any other way. It returns the simple class name of the child that the group's
	 * LocalActivityManager currently shows.
	 */
	private static String currentChild(String tab) {
		return ((ActivityGroup) tabActivity(tab)).getLocalActivityManager().getCurrentActivity().getClass().getSimpleName();
	}

	@Test
	public void fourTabsSwitchedAndHighlightedByTheBottomBar() {
		// The card must be found before launch, because the local button's media/file choice
		// depends on the card's firmware.
		cardFound(0);
		shadowOf(context).grantPermissions(EZApplication.requiredPermissions);
		PhotoHostActive main = Host.launch(PhotoHostActive.class);
		assertEquals(4, PhotoHostActive.tabHost.getTabWidget().getTabCount());
		// without the storage permission known, the card tab is the first one and shown
		assertEquals("net_album", PhotoHostActive.tabHost.getCurrentTabTag());
		assertEquals(ON, color(main, R.id.net_album));
		assertEquals("ThumbGridActive", currentChild("net_album"));

		Host.tap("process_manager");
		assertEquals("process_manager", PhotoHostActive.tabHost.getCurrentTabTag());
		assertEquals(ON, color(main, R.id.process_manager));
		assertEquals(OFF, color(main, R.id.net_album));
		assertEquals("DownloadActive", currentChild("process_manager"));
		// The download tab switches its child by the visible text of download_finished, not by an
		// id.
		assertTrue(Host.tap(context.getString(R.string.download_finished)));
		assertEquals("DownloadFinish", currentChild("process_manager"));

		Host.tap("ezshare_setting");
		assertEquals("ezshare_setting", PhotoHostActive.tabHost.getCurrentTabTag());
		assertEquals(ON, color(main, R.id.ezshare_setting));
		assertEquals(OFF, color(main, R.id.process_manager));

		// the card's firmware (3012) is above 1600: the local button offers media or file view
		Host.tap("local_album");
		Host.tap("card_media_view");
		assertEquals("local_album", PhotoHostActive.tabHost.getCurrentTabTag());
		assertEquals(ON, color(main, R.id.local_album));
		assertEquals("LocalFolderActive", currentChild("local_album"));
	}

	@Test
	public void localTabComesFirstOnceStorageIsPermitted() {
		// Both the static flag and the shadow grant are set. The four-tab test grants only the
		// shadow permissions and still starts on net_album, so the flag is what puts local_album
		// first.
		EZApplication.permissionsGranted = true;
		shadowOf(context).grantPermissions(EZApplication.requiredPermissions);
		PhotoHostActive main = Host.launch(PhotoHostActive.class);
		assertEquals(0, PhotoHostActive.tabHost.getCurrentTab());
		assertEquals("local_album", PhotoHostActive.tabHost.getCurrentTabTag());
		assertEquals(ON, color(main, R.id.local_album));
		assertEquals(OFF, color(main, R.id.net_album));
	}

	@Test
	public void storagePermissionGateBeforeLocalAndDownloadTabs() {
		// Neither a card nor any permission is set up here, so both the gate and the no-card paths
		// are live.
		PhotoHostActive main = Host.launch(PhotoHostActive.class);
		Host.tap("cancelBackground");
		// first time: the explaining dialog, then the system request (code 100)
		Host.tap("local_album");
		assertEquals("net_album", PhotoHostActive.tabHost.getCurrentTabTag());
		assertNotNull(Host.find(context.getString(R.string.permission_explain_content)));
		Host.tap("cd_positive");
		// The cast picks the Activity shadow, which records the last permission request and its
		// request code.
		assertEquals(100, shadowOf((android.app.Activity) main).getLastRequestedPermission().requestCode);
		// granted on the system's prompt: the tab the user chose opens
		assertTrue(Host.permissions(true));
		assertTrue(EZApplication.permissionsGranted);
		assertEquals("local_album", PhotoHostActive.tabHost.getCurrentTabTag());

		// refused before (the answer is recorded): the dialog leads to the app's settings page
		shadowOf(context).denyPermissions(EZApplication.requiredPermissions);
		Host.tap("process_manager");
		assertEquals("local_album", PhotoHostActive.tabHost.getCurrentTabTag());
		assertNotNull(Host.find(context.getString(R.string.permission_explain_content2)));
		Host.tap("cd_positive");
		// Host.outside collects intents aimed outside the app, and the newest one is last.
		Intent details = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:" + context.getPackageName(), details.getDataString());
		Host.back();

		// the settings tab's own request (code 101) is handed on to it: the collage picker opens
		Host.tap("ezshare_setting");
		// The grant is set before the result is delivered by hand with code 101. The handler then
		// finds storage permitted and starts the collage picker.
		shadowOf(context).grantPermissions(EZApplication.requiredPermissions);
		main.onRequestPermissionsResult(101, EZApplication.requiredPermissions, GRANTED);
		Intent next = shadowOf(context).getNextStartedActivity();
		assertEquals(PintuFolderSelectActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void cardTabWithoutCardShowsNoCardAndOffersWifiSettings() {
		PhotoHostActive main = Host.launch(PhotoHostActive.class);
		Host.idle(1000);
		// the card album shows its no-card view
		ThumbGridActive grid = (ThumbGridActive) child("net_album", "ThumbGridActive");
		// album_bg2 is the container the grid fills with its no-card view. Its first child is
		// checked to be a NetErrorView.
		LinearLayout noCard = (LinearLayout) grid.findViewById(R.id.album_bg2);
		assertEquals(View.VISIBLE, noCard.getVisibility());
		assertTrue(noCard.getChildAt(0) instanceof NetErrorView);
		assertEquals(context.getString(R.string.did_not_connect_card),
				((TextView) grid.findViewById(R.id.ez_gallery)).getText().toString());
		// choosing the card tab without a card: the dialog's button opens the Wi-Fi settings
		assertTrue(Host.tap("settingBackground"));
		assertEquals(Settings.ACTION_WIFI_SETTINGS, Host.outside.get(Host.outside.size() - 1).getAction());
		// Choosing the Wi-Fi settings also leaves the share helper marked as stopped.
		assertTrue(ShareHelper.getInstance(context).shareStopped);
		// Clearing the list lets the second check read index 0 as the only intent sent since.
		Host.outside.clear();
		Host.back();
		Host.tap("net_album");
		assertTrue(Host.tap("settingBackground"));
		assertEquals(Settings.ACTION_WIFI_SETTINGS, Host.outside.get(0).getAction());
	}

	@Test
	public void fileViewChosenForCardAndLocalTabs() {
		cardFound(0);
		shadowOf(context).grantPermissions(EZApplication.requiredPermissions);
		Host.launch(PhotoHostActive.class);
		Host.idle(1000);
		Host.tap("net_album");
		Host.tap("card_file_view");
		assertEquals("FileListActive", currentChild("net_album"));
		Host.tap("net_album");
		Host.tap("card_media_view");
		assertEquals("ThumbGridActive", currentChild("net_album"));
		Host.tap("local_album");
		Host.tap("card_file_view");
		assertEquals("local_album", PhotoHostActive.tabHost.getCurrentTabTag());
		assertEquals("LocalListActive", currentChild("local_album"));
	}

	/**
	 * The message carries a single boolean in its Bundle under key. Idling afterwards lets
	 * mainHandler run it before the caller asserts. This needs a live screen, because mainHandler
	 * is null after destroy.
	 */
	private static void send(int what, String key, boolean value) {
		Message msg = PhotoHostActive.mainHandler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putBoolean(key, value);
		msg.setData(data);
		PhotoHostActive.mainHandler.sendMessage(msg);
		Host.idle(0);
	}

	@Test
	public void messagesFromTheRestOfTheApp() {
		cardFound(0);
		PhotoHostActive main = Host.launch(PhotoHostActive.class);
		// Idling past 2 s lets the delayed message 13 run. The services started by 14 are then
		// awaited through photoServiceIntent.
		Host.idle(2500);
		waitFor(() -> EZApplication.photoServiceIntent != null, 5000);
		// 13 (2 s after the start): the connectivity watcher is registered, then 14 starts both services
		assertNotNull(EZApplication.wifiReceiver);
		// The receiver counts only if the same wifiReceiver object was registered with a filter
		// for CONNECTIVITY_ACTION. The |= keeps any earlier match.
		boolean watched = false;
		for (ShadowApplication.Wrapper w : shadowOf(context).getRegisteredReceivers()) {
			watched |= w.broadcastReceiver == EZApplication.wifiReceiver
					&& w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
		}
		assertTrue(watched);
		List<String> services = new ArrayList<String>();
		Intent started;
		// This drains the shadow's queue of started services, so their order does not matter to
		// the two checks below.
		while ((started = shadowOf(context).getNextStartedService()) != null) {
			services.add(started.getComponent().getClassName());
		}
		assertTrue(services.contains(DownloadService.class.getName()));
		assertTrue(services.contains(UpdatePhotoService.class.getName()));

		send(0, "fileNew", true);
		assertEquals(View.VISIBLE, PhotoHostActive.localUnreadView.getVisibility());
		// Message 2 with clickable false disables the card and download buttons and shows the
		// tab_unclickable cover. Sending true undoes both.
		send(2, "clickable", false);
		assertFalse(main.findViewById(R.id.net_album).isClickable());
		assertFalse(main.findViewById(R.id.process_manager).isClickable());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab_unclickable).getVisibility());
		send(2, "clickable", true);
		assertTrue(main.findViewById(R.id.local_album).isClickable());
		assertEquals(View.GONE, main.findViewById(R.id.tab_unclickable).getVisibility());
		// Message 6 is sent with an empty key, so its effect, the card unread badge, does not
		// depend on the boolean.
		send(6, "", true);
		assertEquals(View.VISIBLE, PhotoHostActive.netUnreadView.getVisibility());

		// 15 (card found) is CardWatchTest's: the watcher sends it
	}

	@Test
	@Config(qualifiers = "zh")
	public void closedWithinTwoSecondsInChineseTheProcessGoesOn() {
		// The screen is set up and destroyed at once, before the message due 2 s after start has
		// run.
		Robolectric.buildActivity(PhotoHostActive.class).setup().pause().stop().destroy();
		// the process keeps running here; the 13 that was due 2 s after the start comes to nothing
		Host.idle(2500);
		// After destroy, both statics are null, so the late message finds no handler and no
		// receiver is registered.
		assertNull(PhotoHostActive.mainHandler);
		assertNull(EZApplication.wifiReceiver);
	}

	@Test
	public void returningToTheSameCardOnlyChecksTheGrid() {
		cardFound(0);
		// The controller is kept so the same instance can be paused and resumed below.
		ActivityController<PhotoHostActive> controller = Robolectric.buildActivity(PhotoHostActive.class).setup();
		try {
			waitFor(() -> ThumbGridActive.currentCard != null && UpdatePhotoService.sessionKey.length() > 0, 10000);
			Host.idle(1000);
			waitFor(() -> ThumbGridActive.currentCard != null, 10000);
			// the session key comes from another answer of the same card: an equal, other String
			UpdatePhotoService.sessionKey = new String(ThumbGridActive.currentCard);
			controller.pause().resume();
			assertTrue(ThumbGridActive.handler.hasMessages(4));
			assertFalse(ThumbGridActive.handler.hasMessages(1));
			// A key that differs from currentCard makes the resume queue message 1 instead.
			UpdatePhotoService.sessionKey = "another card";
			controller.pause().resume();
			assertTrue(ThumbGridActive.handler.hasMessages(1));
		} finally {
			try {
				// Teardown sits in finally so a failed assertion still destroys the screen. The
				// RuntimeException is caught because destroy can end in a refused System.exit.
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// System.exit refused
			}
		}
	}
}
