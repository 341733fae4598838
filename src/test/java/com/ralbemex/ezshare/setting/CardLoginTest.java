/*
 * Exercises logging in to the card from EZShareSetting and the card settings screens that open
 * afterwards, against a card server whose state each test reads back. The helpers count toasts to
 * know when an answer has arrived. They also wait out each edit dialog's unlock delay and send raw
 * HTTP from a second local address to act as another phone. Type 0 cards lead to
 * CardSettingActivity and type 1 cards to PandoraSetting. Saves are checked through the share
 * manager's router info and the card's settings file.
 */
package com.ralbemex.ezshare.setting;

import static com.ralbemex.ezshare.setting.SettingRowsTest.alert;
import static com.ralbemex.ezshare.setting.SettingRowsTest.enterAndOk;
import static com.ralbemex.ezshare.setting.SettingRowsTest.idle;
import static com.ralbemex.ezshare.setting.SettingRowsTest.ok;
import static com.ralbemex.ezshare.setting.SettingRowsTest.toast;
import static com.ralbemex.ezshare.setting.SettingRowsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.view.AutoPushSettingDialog;
import com.ralbemex.share.RouterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import stub.card.CardServer;

/**
 * Card login from the settings tab, then the card's own settings screens (type 0:
 * CardSettingActivity, type 1: PandoraSetting with the repeater access points), with the card
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CardLoginTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by cardOnline; the tests use it to reach the card's storage and its settings.
	 */
	CardServer card;

	@Before
	public void setUp() throws Exception {
		EZApplication.storageRoots = new ArrayList<File>();
		EZApplication.storageRoots.add(tmp.getRoot());
		EZApplication.cacheDir = tmp.newFolder("ezShare");
		EZApplication.isChinese = false;
		EZApplication.photoDownloader = new com.ralbemex.ezshare.imageview.download.DownloadConfig(context);
	}

	@After
	public void tearDown() {
		Host.stopAll();
	}

	/** The card answers on the phone's Wi-Fi, as the connectivity watcher finds it. */
	void cardOnline(int type) {
		card = Host.card(type);
		Host.wifi(true);
		// The flag is taken from a real request because the login rows check it before contacting
		// the card, as the busy-network case below shows.
		EZApplication.isCardConnected = EZApplication.shareManager.isConnected();
		assertTrue(EZApplication.isCardConnected);
	}

	String s(int id) {
		return context.getString(id);
	}

	/** Taps a login row, enters the password and waits for the answer's toast. */
	void login(String row, String password) {
		idle(1000); // the rows unlock 500 ms after a dialog showed
		// Counting toasts rather than comparing their text still tells apart two logins in a row
		// that get the same answer.
		int toasts = ShadowToast.shownToastCount();
		assertTrue(Host.tap(row));
		enterAndOk(password);
		waitFor(() -> ShadowToast.shownToastCount() > toasts, 15000);
		Host.follow();
	}

	/** Another phone (another address) asks the card, e.g. to take or drop the admin session. */
	static void otherPhone(String path) throws Exception {
		// Binding the local side to a second loopback address gives the card a client address
		// other than the app's, so it treats the request as another phone's session.
		try (Socket socket = new Socket(InetAddress.getByName(Host.CARD_IP), 80, InetAddress.getByName("127.0.0.9"), 0)) {
			OutputStream out = socket.getOutputStream();
			// HTTP/1.0 makes the card close the connection after its answer, which ends the read
			// loop below.
			out.write(("GET " + path + " HTTP/1.0\r\nHost: card\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = socket.getInputStream();
			// Reads to end of stream, so the card has fully handled the request before the test
			// goes on.
			while (in.read() >= 0) {
			}
		}
	}

	/** The back key as the start presses it (the screens ask to save from onKeyDown). */
	static void pressBack(Activity activity) {
		// The back key goes to whatever screen is on top, so this checks that it reaches the
		// intended one.
		assertSame(activity, Host.top());
		Host.back();
		idle(10);
	}

	String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens one of the screen's edit dialogs (they unlock a second after showing). */
	void edit(Activity activity, int row, String value) {
		// Waits past the one-second unlock, so the click opens the dialog instead of being
		// ignored.
		idle(1100);
		activity.findViewById(row).performClick();
		enterAndOk(value);
	}

	@Test
	public void loginRefusesEmptyWrongAndBusyThenOpensTheCardScreen() throws Exception {
		cardOnline(0);
		Host.launch(EZShareSetting.class);
		// help needs the internet: a reachable type-0 card means the phone is on the card's Wi-Fi
		assertTrue(Host.tap("st_setting_help"));
		assertEquals(s(R.string.check_wifi_unconnected), toast());
		login("st_your_ezshare_setting", "");
		assertEquals(s(R.string.host_login_failed), toast());
		login("st_your_ezshare_setting", "wrong");
		assertEquals(s(R.string.host_login_failed), toast());

		// Another client now holds the admin session, so even the correct password is answered
		// with the busy message until that client logs out.
		otherPhone("/login?pwd=admin");
		login("st_your_ezshare_setting", "admin");
		assertEquals(s(R.string.anotherUserHasLogin), toast());
		otherPhone("/logout");

		// Only the flag changes while the card still answers, which shows that the row checks
		// EZApplication.isCardConnected before contacting the card.
		EZApplication.isCardConnected = false;
		login("st_your_ezshare_setting", "admin");
		assertEquals(s(R.string.net_error_connect_ezshare), toast());
		EZApplication.isCardConnected = true;
		login("st_your_ezshare_setting", "admin");
		assertEquals(s(R.string.host_login_ok), toast());
		assertTrue(Host.top() instanceof CardSettingActivity);
	}

	@Test
	public void autoPushRowOpensItsDialogAfterLogin() {
		cardOnline(0);
		Host.launch(EZShareSetting.class);
		login("st_auto_push", "admin");
		assertEquals(s(R.string.host_login_ok), toast());
		// A successful login on the auto-push row opens AutoPushSettingDialog instead of a new
		// screen.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AutoPushSettingDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cardSettingsChecksEachEditAndSavesThem() {
		cardOnline(0);
		Host.launch(EZShareSetting.class);
		login("st_your_ezshare_setting", "admin");
		CardSettingActivity screen = (CardSettingActivity) Host.top();
		// Waits for the card's values to load; the card starts with the SSID WiFiCard on channel
		// 6.
		waitFor(() -> "WiFiCard".equals(text(screen, R.id.ssid_name_text)), 10000);
		assertEquals(s(R.string.current_channal) + 6, text(screen, R.id.wifi_channal));

		// SSID rule as checked here: a hyphen or an empty name is refused, while letters, digits,
		// a space and an underscore are accepted.
		edit(screen, R.id.ssid_name_setting, "bad-name");
		assertEquals(s(R.string.ssid_form_limit), toast());
		edit(screen, R.id.ssid_name_setting, "");
		assertEquals(s(R.string.ssid_form_limit), toast());
		edit(screen, R.id.ssid_name_setting, "My Card_2");
		assertEquals("My Card_2", text(screen, R.id.ssid_name_text));

		// Wi-Fi password: 7 characters fail the length check, a space fails the form check, and
		// the 8-character abcd1234 is kept.
		edit(screen, R.id.wifi_pass_setting, "1234567");
		assertEquals(s(R.string.wifi_password_number_limit), toast());
		edit(screen, R.id.wifi_pass_setting, "abcd 1234");
		assertEquals(s(R.string.wifi_password_form_limit), toast());
		edit(screen, R.id.wifi_pass_setting, "abcd1234");

		// The login password refuses a hyphen; root12 is accepted.
		edit(screen, R.id.auth_password_setting, "ad-min");
		assertEquals(s(R.string.host_password_form_limit), toast());
		edit(screen, R.id.auth_password_setting, "root12");

		idle(1100);
		screen.findViewById(R.id.wifi_channal_setting).performClick();
		AlertDialog channels = alert();
		// The chooser opens on the current channel 6; picking 11 updates the label at once, before
		// anything is saved.
		assertTrue(((RadioButton) channels.findViewById(R.id.button6)).isChecked());
		((RadioButton) channels.findViewById(R.id.button11)).setChecked(true);
		ok(channels);
		assertEquals(s(R.string.current_channal) + 11, text(screen, R.id.wifi_channal));

		pressBack(screen);
		// Going back with unsaved edits shows a new save prompt, distinct from the channel
		// chooser, and the screen stays open until the prompt is confirmed.
		waitFor(() -> alert() != channels && alert().isShowing(), 10000);
		assertFalse(screen.isFinishing());
		ok(alert());
		waitFor(screen::isFinishing, 25000); // the screen waits 13 s for the card's Wi-Fi restart
		assertEquals(s(R.string.save_setting_ok), toast());
		// Reading the router info back from the card shows that all four edits arrived.
		RouterInfo saved = EZApplication.shareManager.getRouterInfo();
		assertEquals("My Card_2", saved.getSsid());
		assertEquals("abcd1234", saved.getAuth());
		assertEquals("root12", saved.getPassword());
		assertEquals(11, saved.getChannel());
	}

	@Test
	public void leavingUnchangedSavesNothing() throws Exception {
		cardOnline(0);
		File cfg = new File(card.getStorage(), CardServer.SETTINGS_FILE);
		// A channel of 0 exercises the screen's out-of-range handling; the bytes and modification
		// time are kept to show that nothing is written back.
		Files.write(cfg.toPath(), "ssid=WiFiCard\npassword=\nauth=admin\nchanel=0\n".getBytes(StandardCharsets.US_ASCII));
		byte[] stored = Files.readAllBytes(cfg.toPath());
		long modified = cfg.lastModified();
		Host.launch(EZShareSetting.class);
		login("st_your_ezshare_setting", "admin");
		CardSettingActivity screen = (CardSettingActivity) Host.top();
		waitFor(() -> "WiFiCard".equals(text(screen, R.id.ssid_name_text)), 10000);
		// a channel outside 1..13 shows as 1 and opens the chooser with none checked
		assertEquals(s(R.string.current_channal) + 1, text(screen, R.id.wifi_channal));
		screen.findViewById(R.id.wifi_channal_setting).performClick();
		AlertDialog channels = alert();
		for (int i = 1; i <= 13; i++) {
			int id = context.getResources().getIdentifier("button" + i, "id", context.getPackageName());
			assertFalse(((RadioButton) channels.findViewById(id)).isChecked());
		}
		channels.dismiss();
		pressBack(screen);
		waitFor(screen::isFinishing, 10000);
		// No new dialog appeared on back, so no save was offered.
		assertTrue(alert() == channels);
		assertArrayEquals(stored, Files.readAllBytes(cfg.toPath()));
		assertEquals(modified, cfg.lastModified());
	}

	@Test
	public void editsRefusedBeforeTheSettingsLoadKeepTheScreen() {
		cardOnline(0);
		// opened without the admin session: the card hands out no settings, none are loaded
		CardSettingActivity screen = Host.launch(CardSettingActivity.class);
		// Even on a screen opened without logging in, an empty SSID is refused with the form
		// message and the screen stays open.
		screen.findViewById(R.id.ssid_name_setting).performClick();
		enterAndOk("");
		assertEquals(s(R.string.ssid_form_limit), toast());
		assertFalse(screen.isFinishing());
	}

	View spinner(Activity activity, int slot) {
		// The spinner is the first child inside its slot view.
		return ((ViewGroup) activity.findViewById(slot)).getChildAt(0);
	}

	@Test
	public void pandoraSavesRepeaterAccessPointsChosenFromTheScan() {
		cardOnline(1);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// HomeNet is the stronger network (-40 against -70) and uses WPA2; Cafe is open.
		shadowOf(wifi).setScanResults(List.of(
				ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:02", "[ESS]", -70, 2437),
				ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412)));
		Host.launch(EZShareSetting.class);
		login("st_your_ezshare_setting", "admin");
		PandoraSetting screen = (PandoraSetting) Host.top();
		waitFor(() -> card.getSetting("ssid").equals(text(screen, R.id.ssid_name_text)), 10000);
		CheckBox repeater = (CheckBox) screen.findViewById(R.id.checkbox_rp);
		assertFalse(repeater.isChecked());
		screen.findViewById(R.id.rp_setting).performClick();
		assertTrue(repeater.isChecked());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.spot_setting).getVisibility());

		EditText password1 = (EditText) screen.findViewById(R.id.password_edit1);
		spinner(screen, R.id.my_ssid_spinner1).performClick();
		assertEquals(3, alert().getListView().getAdapter().getCount()); // "none", then strongest first
		// Item 1 is HomeNet, the stronger scan result after none; choosing a secured network
		// enables its password field.
		shadowOf(alert()).clickOnItem(1);
		assertTrue(password1.isEnabled());
		spinner(screen, R.id.my_ssid_spinner2).performClick();
		// Item 2 is Cafe, chosen for the second access point.
		shadowOf(alert()).clickOnItem(2);
		assertEquals("Cafe", screen.ssidSpinner2.getText());

		pressBack(screen);
		// Going back while AP1 is secured but has no password is refused with a toast naming AP1,
		// and the screen stays open.
		String needed = String.format(s(R.string.ap_need_a_password), "AP1 ");
		waitFor(() -> needed.equals(toast()), 10000);
		assertFalse(screen.isFinishing());

		password1.setText("homepass1");
		AlertDialog before = alert();
		pressBack(screen);
		waitFor(() -> alert() != before && alert().isShowing(), 10000);
		ok(alert());
		waitFor(screen::isFinishing, 25000);
		assertEquals(s(R.string.save_setting_ok), toast());
		RouterInfo saved = EZApplication.shareManager.getRouterInfo();
		assertEquals(1, saved.getRepeater());
		assertEquals("HomeNet", saved.getRepeaterAp1());
		assertEquals("homepass1", saved.getRepeaterPwd1());
		// The security type comes from the scan capabilities: WPA2 for HomeNet and NONE for the
		// open Cafe; the unused third slot is empty.
		assertEquals("WPA2", saved.getRepeaterType1());
		assertEquals("Cafe", saved.getRepeaterAp2());
		assertEquals("NONE", saved.getRepeaterType2());
		assertEquals("", saved.getRepeaterAp3());

		// a later visit shows them
		Host.follow();
		login("st_your_ezshare_setting", "admin");
		PandoraSetting again = (PandoraSetting) Host.top();
		// A second login loads the saved repeater values back into the screen.
		waitFor(() -> "HomeNet".equals(again.ssidSpinner1.getText()), 10000);
		assertTrue(((CheckBox) again.findViewById(R.id.checkbox_rp)).isChecked());
		assertEquals("homepass1", ((EditText) again.findViewById(R.id.password_edit1)).getText().toString());
		assertEquals("Cafe", again.ssidSpinner2.getText());
	}

	@Test
	public void pandoraAsksAgainAfterTheDeviceRefusedTheRepeaterSwitch() throws Exception {
		cardOnline(1);
		// the device reports channel 0, which it refuses to take back
		Files.write(new File(card.getStorage(), CardServer.SETTINGS_FILE).toPath(), "chanel=0\n".getBytes(StandardCharsets.US_ASCII));
		Host.launch(EZShareSetting.class);
		login("st_your_ezshare_setting", "admin");
		PandoraSetting screen = (PandoraSetting) Host.top();
		waitFor(() -> card.getSetting("ssid").equals(text(screen, R.id.ssid_name_text)), 10000);
		// the channel chooser opens with none checked
		screen.findViewById(R.id.wifi_channal_setting).performClick();
		AlertDialog channels = alert();
		assertFalse(((RadioButton) channels.findViewById(R.id.button1)).isChecked());
		channels.dismiss();
		idle(1100);
		// Clicking the repeater row switches the repeater on, the only unsaved change.
		screen.findViewById(R.id.rp_setting).performClick();
		AlertDialog before = alert();
		pressBack(screen);
		waitFor(() -> alert() != before && alert().isShowing(), 10000);
		ok(alert());
		// The card keeps repeater at 0, which matches the failure toast.
		waitFor(() -> s(R.string.save_setting_failed).equals(toast()), 10000);
		assertEquals("0", card.getSetting("repeater"));

		// back again: the repeater switch is still unsaved, so the save is offered once more
		AlertDialog refused = alert();
		pressBack(screen);
		waitFor(() -> alert() != refused && alert().isShowing(), 10000);
		assertFalse(screen.isFinishing());
	}
}
