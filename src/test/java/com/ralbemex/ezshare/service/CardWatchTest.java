/*
 * Checks two things with the card on Wi-Fi. Launching the main screen stores the card's firmware
 * in the carddata preferences. WifiReceiver.checkHost sets EZApplication.isCardConnected from
 * whether the card answers. Both tests poll that shared flag and the preferences while the main
 * looper runs.
 */
package com.ralbemex.ezshare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.imageview.PhotoHostActive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import host.Host;

/**
 * Scope line 7: the main screen reads the card's firmware when the card is found, and the
 * connectivity watcher tells whether the card answers.
 */
@RunWith(RobolectricTestRunner.class)
public class CardWatchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	SharedPreferences carddata;

	@Before
	public void setUp() throws Exception {
		EZApplication.storageRoots = new ArrayList<File>();
		EZApplication.storageRoots.add(tmp.getRoot());
		EZApplication.cacheDir = tmp.newFolder("ezShare");
		carddata = RuntimeEnvironment.getApplication().getSharedPreferences("carddata",
				Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		Host.stopAll();
	}

	/**
	 * Polls in 50 ms looper steps until the condition holds or the time runs out, then asserts it,
	 * so a timeout fails the test.
	 */
	static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Host.idle(50);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	@Test
	public void foundCardStoresItsFirmwareAndTheWatcherFindsItAgain() {
		Host.card(0);
		Host.wifi(true);
		Host.launch(PhotoHostActive.class);
		waitFor(() -> carddata.getInt("holeversion", 0) == 3012, 8000);
		assertEquals("V2/R3012", carddata.getString("cardVersion", ""));

		// With the stored values and the flag cleared, only a fresh read started by the watcher
		// can satisfy the next wait.
		carddata.edit().clear().commit();
		EZApplication.isCardConnected = false;
		new WifiReceiver().checkHost();
		// the watcher sets isCardConnected and sends message 15, which reads the card info again
		waitFor(() -> EZApplication.isCardConnected && carddata.getInt("holeversion", 0) == 3012, 8000);
	}

	@Test
	public void watcherSaysNotConnectedWhenTheCardIsGone() {
		Host.card(1);
		Host.wifi(true);
		// The card must answer first, so the false flag afterwards can only come from stopping the
		// card.
		assertTrue(EZApplication.shareManager.isConnected());
		EZApplication.isCardConnected = true;
		Host.stopCard();
		new WifiReceiver().checkHost();
		// one retry after 3 s, then it gives up
		waitFor(() -> !EZApplication.isCardConnected, 8000);
		// After giving up, the share manager no longer reports the device as found.
		assertFalse(EZApplication.shareManager.isDeviceFound());
	}
}
