/*
 * Robolectric tests of the app's start, driven through Host, which launches EZShareActivity, taps
 * and finds views by their id names, waits for them and follows the next activity. Each test
 * begins from EZApplication statics reset in setUp and ends with Host.stopAll. They cover the
 * privacy consent kept as "show_private", the download storage set-up, the hand-off to the main
 * screen, the version check's record in VersionChecker's preferences, and the crash handler's log,
 * clean-up and scheduled restart.
 */
package com.ralbemex.ezshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ralbemex.ezshare.beauty.BeautyFilter;
import com.ralbemex.ezshare.imageview.DirSizeUtils;
import com.ralbemex.ezshare.imageview.PhotoHostActive;
import com.ralbemex.ezshare.imageview.download.DownloadConfig;
import com.ralbemex.ezshare.imageview.download.VersionChecker;
import com.ralbemex.ezshare.setting.SimpleWebView;
import com.ralbemex.ezshare.share.CrashHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import host.Host;

/** The start: app start, privacy consent, storage, splash, version check, hand-off, crash handler. */
@RunWith(RobolectricTestRunner.class)
public class EZShareActivityTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Statics of an earlier test's start (same class loader) would skip this start's set-up.
		EZApplication.cacheDir = null;
		EZApplication.photoDownloader = null;
		// An empty list, not one left over from another test, so the non-empty check after consent
		// proves this start filled it.
		EZApplication.storageRoots = new ArrayList<>();
		// Cleared so that a true value later in a test can only come from this start.
		DownloadConfig.versionChanged = false;
	}

	@After
	public void tearDown() {
		// Stops what Host started, including the vendor that Host.vendor() serves, so nothing
		// carries into the next test.
		Host.stopAll();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Stores consent as already given (false), so the start skips the dialog. Declining leaves the
	 * default of true, so the question comes back.
	 */
	private void agreedBefore() {
		prefs().edit().putBoolean("show_private", false).commit();
	}

	/**
	 * Waits up to 15 s for the settings tab, since the main screen appears only after the start's
	 * steps have run. It then checks that the top activity is PhotoHostActive and that all four
	 * tabs exist.
	 */
	private void assertMainScreen() {
		assertNotNull("main screen", Host.await("ezshare_setting", 15000));
		assertTrue(Host.top() instanceof PhotoHostActive);
		for (String tab : new String[]{"local_album", "net_album", "process_manager", "ezshare_setting"}) {
			assertNotNull(tab, Host.find(tab));
		}
	}

	@Test
	public void agreeStoresConsentSetsUpStorageAndOpensTheMainScreen() {
		// The application's own start, before any activity, has already set the share manager, the
		// filter manager and the crash handler.
		assertNotNull(EZApplication.shareManager);
		assertNotNull(BeautyFilter.manager);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		Host.launch(EZShareActivity.class);
		assertNotNull(Host.find("cd_message"));

		assertTrue(Host.tap("cd_positive"));

		assertFalse(prefs().getBoolean("show_private", true));
		assertTrue(EZApplication.cacheDir.isDirectory());
		assertFalse(EZApplication.storageRoots.isEmpty());
		assertNotNull(EZApplication.photoDownloader);
		assertMainScreen();
	}

	@Test
	public void declineClosesAndAsksAgainNextTime() {
		Activity start = Host.launch(EZShareActivity.class);

		assertTrue(Host.tap("cd_negtive"));

		// Declining finishes the start activity, keeps "show_private" at its default of true and
		// leaves no activity on top.
		assertTrue(start.isFinishing());
		assertTrue(prefs().getBoolean("show_private", true));
		assertNull(Host.top());
	}

	@Test
	public void privacyLinkOpensTheStatementWithASlide() {
		Activity start = Host.launch(EZShareActivity.class);
		TextView message = (TextView) Host.find("cd_message");
		Spanned text = (Spanned) message.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		// The text must hold exactly one link, and it must start at this index.
		assertEquals(84, text.getSpanStart(links[0]));

		links[0].onClick(message);
		Activity page = Host.follow();

		assertTrue(page instanceof SimpleWebView);
		assertFalse(page.isFinishing());
		assertEquals("file:android_asset/privacy_statement.html", page.getIntent().getStringExtra(BeautyFilter.EXTRA_URL));
		// The start activity set the slide-in animation for the statement page it opened.
		assertEquals(R.anim.in_from_right, shadowOf(start).getPendingTransitionEnterAnimationResourceId());
	}

	@Test
	public void theChosenDownloadFolderIsUsedAndASpaceInItsPathIsMovedOut() throws Exception {
		agreedBefore();
		File root = Files.createTempDirectory("root").toFile();
		File chosen = new File(root, "ezShare/My Photos");
		chosen.mkdirs();
		new FileWriter(new File(chosen, "a.jpg")).append("jpeg").close();
		// The chosen folder, holding a.jpg, is put in the media store before the launch. The start
		// must pick it and move it to a path without the space, keeping its file.
		DirSizeUtils.refreshMediaStore(app, chosen.getPath());

		Host.launch(EZShareActivity.class);

		File moved = new File(root, "ezShare/MyPhotos");
		assertEquals(moved, EZApplication.cacheDir);
		assertTrue(new File(moved, "a.jpg").isFile());
		assertNotNull(EZApplication.photoDownloader);
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseSplashHandsExtrasOnAndRecordsTheNewVersion() throws Exception {
		agreedBefore();
		File dir = Files.createTempDirectory("dl").toFile();
		File leftover = new File(dir, "IMG_1.JPG.TMP");
		leftover.createNewFile();
		DirSizeUtils.refreshMediaStore(app, dir.getPath());
		// Host.vendor() serves the vendor so the start's version check gets an answer.
		Host.vendor();

		Host.launch(EZShareActivity.class, new Intent(app, EZShareActivity.class).putExtra("from", "push"));
		assertMainScreen();

		assertEquals("push", Host.top().getIntent().getStringExtra("from"));
		// The start records the running version in the preferences and, since none was stored
		// before, marks the version as changed. It also deletes the leftover .TMP download, and
		// the "from" extra reaches the main screen.
		assertEquals(EZApplication.versionName, prefs().getString("version", null));
		assertTrue(DownloadConfig.versionChanged);
		assertFalse(leftover.exists());
		assertTrue(app.getSharedPreferences(VersionChecker.PREFS_NAME, 0).getBoolean(VersionChecker.KEY_NEW_VERSION, false));
	}

	@Test
	public void versionCheckRecordsOnlyANewerVersionAndForgetsAnOldFindingAfterAnUpdate() throws Exception {
		SharedPreferences store = app.getSharedPreferences(VersionChecker.PREFS_NAME, 0);
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		File versionFile = new File(Host.vendor().getDir(), "client_version_android.txt");

		// The vendor announces version 5, so a checker at 5 finds nothing newer and one at 4 finds
		// a newer version.
		Files.write(versionFile.toPath(), "5\nhttp://www.vendor.example/app.apk\n".getBytes("UTF-8"));
		new VersionChecker(activity, 5, false).check();
		assertFalse(store.getBoolean(VersionChecker.KEY_NEW_VERSION, true));

		new VersionChecker(activity, 4, false).check();
		assertTrue(store.getBoolean(VersionChecker.KEY_NEW_VERSION, false));

		// Vendor unreachable: the finding stays, unless this is the first start of a new install.
		Host.stopAll();
		new VersionChecker(activity, 4, false).check();
		assertTrue(store.getBoolean(VersionChecker.KEY_NEW_VERSION, false));
		// The third argument marks the first start of a new install, so the stored finding is
		// cleared even though the vendor cannot be reached.
		new VersionChecker(activity, 5, true).check();
		assertFalse(store.getBoolean(VersionChecker.KEY_NEW_VERSION, true));
	}

	@Test
	public void crashIsLoggedServicesStopAndARestartIsScheduled() throws Exception {
		// These are set so the handler has a log folder, a service to stop and a downloader to
		// clear.
		EZApplication.cacheDir = Files.createTempDirectory("dl").toFile();
		EZApplication.photoServiceIntent = new Intent(app, com.ralbemex.ezshare.service.UpdatePhotoService.class);
		EZApplication.photoDownloader = new DownloadConfig(app);
		// The handler is a process singleton; the one of an earlier test's application is dropped.
		Field instance = CrashHandler.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Kept so the application's own default handler is put back in the finally block.
		Thread.UncaughtExceptionHandler appDefault = Thread.getDefaultUncaughtExceptionHandler();
		CrashHandler handler = CrashHandler.getInstance(app);
		// The host refuses the restart's System.exit with an exception; it must not start the crash
		// path again, so only the crashing thread goes to the handler here.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
		ShadowProcess.clearKilledProcesses();
		try {
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom at start");
			});
			crashing.setUncaughtExceptionHandler(handler);
			crashing.start();
			// The handler runs on the crashing thread, so the test polls up to 10 s for the
			// process kill, then waits briefly before checking what the handler left.
			long end = System.currentTimeMillis() + 10000;
			while (!ShadowProcess.wasKilled(Process.myPid()) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			Thread.sleep(200);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(appDefault);
		}
		assertTrue("process ended after the restart is set", ShadowProcess.wasKilled(Process.myPid()));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The restart is an alarm whose intent opens EZShareActivity again.
		ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).peekNextScheduledAlarm();
		assertNotNull("restart scheduled", restart);
		assertEquals(EZShareActivity.class.getName(),
				shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
		// The handler writes the crash into applog.txt in the download folder and clears both
		// statics.
		String log = new String(Files.readAllBytes(new File(EZApplication.cacheDir, "applog.txt").toPath()), "UTF-8");
		assertTrue(log, log.contains("boom at start"));
		assertNull(EZApplication.photoServiceIntent);
		assertNull(EZApplication.photoDownloader);
		// The photo update service is the one the handler stopped.
		assertEquals(com.ralbemex.ezshare.service.UpdatePhotoService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
