/*
 * Runs a settings screen for a connected card's Wi-Fi. A worker thread reads the card's router
 * settings into deviceSettings, and a UI-thread step copies them into editedSettings, the
 * three-slot apEntries list and the views. The edit dialogs and the repeater checkbox change only
 * editedSettings and the views. Leaving the screen runs checkAndSave: it compares the edits with
 * the loaded values, asks for confirmation, calls connection.saveSettings on a worker thread and
 * reports the result to SettingHandler on the UI thread. rpMode and apEntries are read and written
 * on both the UI thread and worker threads, and clickGuard throttles clicks until a delayed
 * message 1 clears it.
 */
package com.ralbemex.ezshare.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbemex.share.ApEntry;
import com.ralbemex.share.CardConnection;
import com.ralbemex.share.RouterInfo;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.BaseActivity;
import com.ralbemex.ezshare.imageview.download.DownloadConfig;
import com.ralbemex.ezshare.util.UiHelper;
import com.ralbemex.ezshare.view.SsidSpinner;

import java.util.ArrayList;

public class PandoraSetting extends BaseActivity {

	/**
	 * Values read from the card. It stays null until the load returns and stays null if the card
	 * returned none, and null makes goBackClick skip saving. loadSettings stamps it with the
	 * device id as its MAC.
	 */
	RouterInfo deviceSettings = null;
	/**
	 * Working copy that the dialogs write to. checkAndSave falls back to the loaded value for any
	 * text field still null here.
	 */
	RouterInfo editedSettings = new RouterInfo();
	CardConnection connection = EZApplication.shareManager;
	/**
	 * Created in onCreate on the UI thread. It handles -1 (save failed), 0 (saved) and 1 (release
	 * clickGuard).
	 */
	SettingHandler handler = null;
	private String deviceId = null;
	/**
	 * True from the save confirmation until the handler reports a result. While it is set,
	 * onKeyDown consumes every key.
	 */
	boolean saving = false;
	/**
	 * Shared by whichever edit dialog was opened last. Its OK callback reads this field when the
	 * button is pressed.
	 */
	EditText dialogEditText = null;
	/**
	 * Repeater mode as loaded (1 means on). checkAndSave replaces it with the checkbox state when
	 * it finds a change.
	 */
	int rpMode = 0;// default is 0
	ProgressDialog progressDialog;
	int passwordStatus;
	int ssidStatus;
	int wifiPassStatus;
	int channelChanged = 0;
	/**
	 * Static, so each onCreate replaces the instance this field refers to.
	 */
	public static CheckBox rpCheckBox;
	/**
	 * After onCreate it always holds three slots, where index i is AP i+1. A fresh ApEntry marks
	 * an unused slot. It holds the loaded or last collected upstream APs, and collectApEntries
	 * compares against it.
	 */
	ArrayList<ApEntry> apEntries = new ArrayList<ApEntry>();
	/**
	 * Set to 1 while a click is being handled, and any click that arrives while it is 1 is
	 * dropped. Message 1 resets it to 0.
	 */
	int clickGuard = 0;
	/**
	 * Set only when the load got a device id. When it is false, leaving the screen disconnects the
	 * card.
	 */
	boolean wasConnected;
	/**
	 * Security type per AP slot, from the load or from the spinner selection. An empty string
	 * means none was chosen.
	 */
	String[] apSecurities = { "", "", "" };
	/**
	 * Format pattern read in onCreate. missingPasswordAps is filled into it for the warning toast.
	 */
	String apNeedPasswordMsg = "";
	/**
	 * Labels of the slots that have an SSID but no password and whose security is not NONE, for
	 * example "AP1 AP3 ". While it is non-empty, checkAndSave shows a warning instead of saving,
	 * and the toast callback clears it.
	 */
	String missingPasswordAps = "";
	SsidSpinner ssidSpinner1;
	SsidSpinner ssidSpinner2;
	SsidSpinner ssidSpinner3;
	EditText passwordEdit1;
	EditText passwordEdit2;
	EditText passwordEdit3;
	
	/**
	 * One listener serves all three spinners. It matches the firing spinner to its slot and stores
	 * the chosen text as that slot's security. A spinner it does not match is ignored.
	 */
	SsidSpinner.SpinnerListener spinnerListener=new SsidSpinner.SpinnerListener(){
		@Override
		public void onSpinnerSelected( SsidSpinner spinner, String text) {
			if(spinner.equals(ssidSpinner1)){
				apSecurities[0]=text;
			}
			else if(spinner.equals(ssidSpinner2)){
				apSecurities[1]=text;
			}
			else if(spinner.equals(ssidSpinner3)){
				apSecurities[2]=text;
			}
		}
	};

	/**
	 * Copies each slot that has a non-empty SSID into its spinner and password field and enables
	 * that field. Slots without an SSID keep their current view state. An exception is printed and
	 * stops the filling of any later slots.
	 */
	private void fillApViews() {
		try {
			if (apEntries.get(0).getSsid() != null && !apEntries.get(0).getSsid().equals("")) {
				ssidSpinner1.setText(apEntries.get(0).getSsid());
				passwordEdit1.setText(apEntries.get(0).getPassword());
				passwordEdit1.setEnabled(true);
			}
			if (apEntries.get(1).getSsid() != null && !apEntries.get(1).getSsid().equals("")) {
				ssidSpinner2.setText(apEntries.get(1).getSsid());
				passwordEdit2.setText(apEntries.get(1).getPassword());
				passwordEdit2.setEnabled(true);
			}
			if (apEntries.get(2).getSsid() != null && !apEntries.get(2).getSsid().equals("")) {
				ssidSpinner3.setText(apEntries.get(2).getSsid());
				passwordEdit3.setText(apEntries.get(2).getPassword());
				passwordEdit3.setEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callers run on worker threads, so the toast and finish are posted to the UI thread. A strId
	 * of -1 closes the screen without a toast.
	 */
	private void finishWithMessage(final int strId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (strId != -1) {
					UiHelper.showShortToast(PandoraSetting.this, getString(strId));
				}
				finish();
			}
		});
	}

	/**
	 * The two card queries run on a new thread. Every view update is posted back to the UI thread
	 * afterwards.
	 */
	private void loadSettings() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				deviceId = connection.getDeviceId();
				deviceSettings = connection.getRouterInfo();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if (deviceId != null) {
							EZApplication.photoDownloader.setDeviceId(deviceId);
							wasConnected = DownloadConfig.connectState != 0;
						}
						if (deviceSettings != null) {
							editedSettings.setPassword(deviceSettings.getPassword());
							editedSettings.setChannel(deviceSettings.getChannel());
							editedSettings.setAuth(deviceSettings.getAuth());
							editedSettings.setSsid(deviceSettings.getSsid());
							// Records which card these settings came from. checkAndSave compares
							// this stamp with the current device id to detect a different card.
							deviceSettings.setMac(deviceId);
							rpMode = deviceSettings.getRepeater();

							// Each non-empty repeater AP replaces the placeholder in its slot and
							// seeds apSecurities, so collectApEntries starts from the same values.
							// The set(i) calls rely on the three placeholders added in onCreate.
							if (deviceSettings.getRepeaterAp1() != null && !TextUtils.isEmpty(deviceSettings.getRepeaterAp1())) {
								ApEntry aEntry = new ApEntry();
								aEntry.setSsid(deviceSettings.getRepeaterAp1());
								aEntry.setPassword(deviceSettings.getRepeaterPwd1());
								aEntry.setSecurity(deviceSettings.getRepeaterType1());
								apEntries.set(0, aEntry);
								apSecurities[0]=deviceSettings.getRepeaterType1();
							}
							if (deviceSettings.getRepeaterAp2() != null && !TextUtils.isEmpty(deviceSettings.getRepeaterAp2())) {
								ApEntry aEntry = new ApEntry();
								aEntry.setSsid(deviceSettings.getRepeaterAp2());
								aEntry.setPassword(deviceSettings.getRepeaterPwd2());
								aEntry.setSecurity(deviceSettings.getRepeaterType2());
								apEntries.set(1, aEntry);
								apSecurities[1]=deviceSettings.getRepeaterType2();
							}
							if (deviceSettings.getRepeaterAp3() != null && !TextUtils.isEmpty(deviceSettings.getRepeaterAp3())) {
								ApEntry aEntry = new ApEntry();
								aEntry.setSsid(deviceSettings.getRepeaterAp3());
								aEntry.setPassword(deviceSettings.getRepeaterPwd3());
								aEntry.setSecurity(deviceSettings.getRepeaterType3());
								apEntries.set(2, aEntry);
								apSecurities[2]=deviceSettings.getRepeaterType3();
							}
							fillApViews();

							// Repeater on: shows the AP section and greys out the channel row, the
							// same state a checkbox click produces.
							if (rpMode == 1) {
								rpCheckBox.setChecked(true);
								RelativeLayout spotLayout = (RelativeLayout) findViewById(R.id.spot_setting);
								RelativeLayout chanalLayout = (RelativeLayout) findViewById(R.id.wifi_channal_setting);
								TextView chanalText = (TextView) findViewById(R.id.wifi_channal_text);
								spotLayout.setVisibility(View.VISIBLE);
								chanalLayout.setClickable(false);
								chanalText.setTextColor(Color.GRAY);
							}

							String saveSsid = deviceSettings.getSsid();
							TextView ssidName = (TextView) findViewById(R.id.ssid_name_text);
							ssidName.setText(saveSsid);

							TextView chanal = (TextView) findViewById(R.id.wifi_channal);
							int shownChannel = 0;
							// A channel of 1 or less is shown as 1, so 0 shows as "1" and 6 shows
							// as "6". editedSettings still keeps the loaded value.
							if (deviceSettings.getChannel() > 1) {
								shownChannel = deviceSettings.getChannel();
							} else {
								shownChannel = 1;
							}
							chanal.setText(getResources().getString(R.string.current_channal) + shownChannel);
						}
					}
				};
				runOnUiThread(runnable);
			}
		}).start();
	}

	/**
	 * With no settings loaded there is nothing to compare. Leaving then only disconnects if the
	 * card was not already connected, and closes the screen.
	 */
	public void goBackClick(View targetView) {
		// With settings loaded, the comparison and save path runs, which also closes the screen
		// when nothing changed.
		if (deviceSettings != null) {
			checkAndSave();
		} else {
			if (!wasConnected) {
				connection.disconnect();
			}
			finish();
		}
	}

	/**
	 * Returns true at the first character outside a-z (97-122), A-Z (65-90), space (32),
	 * underscore (95) and 0-9 (48-57). For example "my_ap 2" gives false, "ap-1" gives true at
	 * '-', and an empty string gives false. The host password dialog also uses this check.
	 */
	private boolean hasIllegalSsidChar(String text) {
		boolean hasIllegal = false;
		char[] ch = text.toCharArray();
		for (int i = 0; i < ch.length; i++) {
			if ((ch[i] > 122 || ch[i] < 97) && (ch[i] > 90 || ch[i] < 65)) {
				if (ch[i] != 32) {
					if (ch[i] != 95) {
						if (ch[i] > 57 || ch[i] < 48) {
							hasIllegal = true;
							break;
						}
					}
				}
			}
		}
		return hasIllegal;
	}

	/**
	 * Same set as hasIllegalSsidChar but without space, so "pass word" gives true and "pass_word1"
	 * gives false.
	 */
	private boolean hasIllegalPasswordChar(String text) {
		boolean hasIllegal = false;
		char[] ch = text.toCharArray();
		for (int i = 0; i < ch.length; i++) {
			if ((ch[i] > 122 || ch[i] < 97) && (ch[i] > 90 || ch[i] < 65)) {
				if (ch[i] != 95) {
					if (ch[i] > 57 || ch[i] < 48) {
						hasIllegal = true;
						break;
					}
				}
			}
		}
		return hasIllegal;
	}

	/**
	 * Builds three fresh entries from the spinners and password fields, and a slot with an empty
	 * SSID stays a blank ApEntry. It returns true and replaces apEntries only when some slot
	 * differs from the stored one in SSID, password or security.
	 */
	final boolean collectApEntries() {
		boolean apsChanged = false;
		ArrayList<ApEntry> tempAp = new ArrayList<ApEntry>();

		ApEntry rpAp1 = new ApEntry();
		String rpName1 = ssidSpinner1.getText();

		for (int i = 0; i < 3; i++) {
			tempAp.add(new ApEntry());
		}
		// With a password and no security or NONE selected, WPA2 is used. For example "Home" with
		// "abc12345" and "" gives WPA2, and with "WEP" selected it keeps WEP.
		if (rpName1 != null && !TextUtils.isEmpty(rpName1)) {
			String rpPass = passwordEdit1.getText().toString();
			rpAp1.setSsid(rpName1);
			rpAp1.setPassword(rpPass);
			if (TextUtils.isEmpty(rpPass) == false && (apSecurities[0].equals("") || apSecurities[0].equals("NONE"))) {
				rpAp1.setSecurity("WPA2");
			} else {
				rpAp1.setSecurity(apSecurities[0]);
			}
			tempAp.set(0, rpAp1);

			// No password and a security other than NONE marks the slot as missing a password. AP1
			// assigns the list and AP2 and AP3 append to it.
			if (TextUtils.isEmpty(rpPass) == true) {
				if (rpAp1.getSecurity().equals("NONE") == false) {
					missingPasswordAps = "AP1 ";
				}
			}
		}

		ApEntry rpAp2 = new ApEntry();
		String rpName2 = ssidSpinner2.getText();

		if (rpName2 != null && !TextUtils.isEmpty(rpName2)) {
			String rpPass = passwordEdit2.getText().toString();
			rpAp2.setSsid(rpName2);
			rpAp2.setPassword(rpPass);
			if (TextUtils.isEmpty(rpPass) == false && (apSecurities[1].equals("") || apSecurities[1].equals("NONE"))) {
				rpAp2.setSecurity("WPA2");
			} else {
				rpAp2.setSecurity(apSecurities[1]);
			}
			tempAp.set(1, rpAp2);

			if (TextUtils.isEmpty(rpPass) == true) {
				if (rpAp2.getSecurity().equals("NONE") == false) {
					missingPasswordAps += "AP2 ";
				}
			}
		}

		ApEntry rpAp3 = new ApEntry();
		String rpName3 = ssidSpinner3.getText();

		if (rpName3 != null && !TextUtils.isEmpty(rpName3)) {
			String rpPass = passwordEdit3.getText().toString();
			rpAp3.setSsid(rpName3);
			rpAp3.setPassword(rpPass);
			// tempAp holds this same object, so setting the security after insertion still shows
			// in the list.
			tempAp.set(2, rpAp3);
			if (TextUtils.isEmpty(rpPass) == false && (apSecurities[2].equals("") || apSecurities[2].equals("NONE"))) {
				rpAp3.setSecurity("WPA2");
			} else {
				rpAp3.setSecurity(apSecurities[2]);
			}
			if (TextUtils.isEmpty(rpPass) == true) {
				if (rpAp3.getSecurity().equals("NONE") == false) {
					missingPasswordAps += "AP3 ";
				}
			}
		}

		// Null-aware, field-by-field comparison. The first difference ends the loop, because one
		// change is enough to resend all the slots.
		for (int i = 0; i < tempAp.size(); i++) {
			ApEntry tempEntry = tempAp.get(i);
			ApEntry oldEntry = apEntries.get(i);
			if (tempEntry.getSsid() == null) {
				if (oldEntry.getSsid() != null) {
					apsChanged = true;
					break;
				}
			} else {
				if (!tempEntry.getSsid().equals(oldEntry.getSsid())) {
					apsChanged = true;
					break;
				}
			}
			if (tempEntry.getPassword() == null) {
				if (oldEntry.getPassword() != null) {
					apsChanged = true;
					break;
				}
			} else {
				if (!tempEntry.getPassword().equals(oldEntry.getPassword())) {
					apsChanged = true;
					break;
				}
			}
			if (tempEntry.getSecurity() == null) {
				if (oldEntry.getSecurity() != null) {
					apsChanged = true;
					break;
				}
			} else {
				if (!tempEntry.getSecurity().equals(oldEntry.getSecurity())) {
					apsChanged = true;
					break;
				}
			}
		}
		// apEntries changes before the save is confirmed. checkAndSave restores the old list if
		// the card refuses.
		if (apsChanged) {
			apEntries.clear();
			apEntries.addAll(tempAp);
		}
		return apsChanged;
	}

	private void checkAndSave() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// With no connection or nothing loaded, the screen closes with the "not connected"
				// message.
				if (!connection.isConnected() || deviceSettings == null) {
					finishWithMessage(R.string.did_not_connect_card);
				} else {
					// The MAC stamped at load must match the current device id, otherwise a
					// different card is attached. A null stamp is accepted.
					if (deviceSettings.getMac() == null || deviceSettings.getMac().equals(connection.getDeviceId())) {
						String oldPass = deviceSettings.getPassword();
						// A null auth is compared as "". Every new text value falls back to its
						// old value when the edit is null.
						String oldAuth = deviceSettings.getAuth() == null ? "" : deviceSettings.getAuth();
						int oldChannel = deviceSettings.getChannel();
						String oldSsid = deviceSettings.getSsid();
						final String newPass = editedSettings.getPassword() == null ? oldPass : editedSettings.getPassword();
						final String newSsid = editedSettings.getSsid() == null ? oldSsid : editedSettings.getSsid();
						final String newAuth = editedSettings.getAuth() == null ? oldAuth : editedSettings.getAuth();
						// The channel has no fallback. editedSettings was seeded with the loaded
						// channel, so an untouched channel compares equal.
						final int newChannel = editedSettings.getChannel();
						final int newRp = rpCheckBox.isChecked() ? 1 : 0;

						boolean apsChanged = false;
						// The values held before this attempt come back if the card refuses the save.
						final int oldRp = rpMode;
						final ArrayList<ApEntry> oldAps = new ArrayList<ApEntry>(apEntries);
						// The APs are collected only with the repeater on. With it off, apsChanged
						// stays false and apEntries stays untouched.
						if (newRp == 1) {
							apsChanged = collectApEntries();
						}

						// Missing passwords stop the save and leave the screen open. The list is
						// cleared after the toast, so the next attempt starts empty.
						if (!TextUtils.isEmpty(missingPasswordAps)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									UiHelper.showShortToast(PandoraSetting.this, String.format(apNeedPasswordMsg, missingPasswordAps));
									missingPasswordAps = "";
								}
							});
						} else if (apsChanged || rpMode != newRp || !newPass.equals(oldPass) || !newAuth.equals(oldAuth) || newChannel != oldChannel || !newSsid.equals(oldSsid)) {
							// Reached when the APs, repeater mode, host password, Wi-Fi password,
							// channel or SSID differ. rpMode takes the new value now so that
							// saveSettings sends it.
							rpMode = newRp;
							// The connection and the MAC are checked a second time before
							// prompting. A lost connection or a different card closes the screen
							// with a message.
							if (connection.isConnected()) {
								// check mac again
								if (deviceSettings.getMac() == null || deviceSettings.getMac().equals(connection.getDeviceId())) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(PandoraSetting.this);
											builder.setMessage(getResources().getString(R.string.save_setting_modification));
											builder.setTitle(getResources().getString(R.string.save_setting_hint));
											builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// saving is set before the progress dialog appears,
													// so back presses are consumed until the handler
													// clears it.
													saving = true;
													progressDialog = ProgressDialog.show(PandoraSetting.this,
															getResources().getString(R.string.save_setting_waiting),
															getResources().getString(R.string.server_setting),
															true);
													new Thread(null, new Runnable() {
														int count = 0;

														@Override
														public void run() {
															try {
																Message m = new Message();
																// A missing stamp is filled in so that savePassword
																// has a key.
																if (deviceSettings.getMac() == null) {
																	deviceSettings.setMac(connection.getDeviceId());
																}
																// rpMode and apEntries here already hold the new
																// values, set above and by collectApEntries.
																if (connection.saveSettings(newSsid, newAuth, newChannel, newPass, rpMode, apEntries)) {

																	EZApplication.photoDownloader.savePassword(deviceSettings.getMac(), newPass);
																	// Sleeps until count passes 12. Starting from 0 that
																	// makes 13 sleeps of 1000 ms, about 13 s, before
																	// success is reported.
																	do {

																		Thread.sleep(1000);
																		count++;
																	} while (count <= 12);
																	// 0 tells the handler to dismiss the progress
																	// dialog, show success and close the screen.
																	m.what = 0;
																	handler.sendMessage(m);
																} else {
																	// Refused: the screen stays open with the edits, which
																	// a retry must still find changed.
																	rpMode = oldRp;
																	// The list saved before collectApEntries ran comes
																	// back.
																	apEntries.clear();
																	apEntries.addAll(oldAps);
																	m.what = -1;
																	handler.sendMessage(m);
																}

															} catch (InterruptedException e) {
															}
														}
													}, "MagentoBackground").start();
												}

											});

											// Cancel discards the edits, disconnects if the card
											// was not connected before, and closes the screen.
											builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													if (!wasConnected) {
														connection.disconnect();
													}
													finish();
												}
											});
											builder.create().show();
										}
									});

								} else {
									finishWithMessage(R.string.ezshare_changed);
								}
							} else {
								finishWithMessage(R.string.did_not_connect_card);
							}

						} else {
							// Nothing changed, so it disconnects if needed and closes without a
							// toast.
							if (!wasConnected) {
								connection.disconnect();
							}
							finishWithMessage(-1);
						}

					} else {
						finishWithMessage(R.string.ezshare_changed);
					}
				}

			}
		}).start();
	}

	/**
	 * Two independent switches on msg.what. -1 and 0 end a save (failure keeps the screen open,
	 * success closes it), and 1 releases clickGuard.
	 */
	class SettingHandler extends Handler {
		public SettingHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					progressDialog.dismiss();
					saving = false;
					UiHelper.showShortToast(PandoraSetting.this, getString(R.string.save_setting_failed));
					break;
				case 0:
					progressDialog.dismiss();
					saving = false;
					finish();
					UiHelper.showShortToast(PandoraSetting.this, getString(R.string.save_setting_ok));
					break;

				default:
					break;
			}
			switch (msg.what) {
				case 1:
					clickGuard = 0;
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The order matters. The handler must exist before any click, the views must be bound before
	 * loadSettings posts its UI step, and apEntries needs three slots before the loader calls
	 * set(i).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_pandora_setting);
		handler = new SettingHandler();
		RelativeLayout passwordSetting = (RelativeLayout) findViewById(R.id.auth_password_setting);
		passwordSetting.setOnClickListener(clickListener);
		RelativeLayout ssidSetting = (RelativeLayout) findViewById(R.id.ssid_name_setting);
		ssidSetting.setOnClickListener(clickListener);
		RelativeLayout wifipassSetting = (RelativeLayout) findViewById(R.id.wifi_pass_setting);
		wifipassSetting.setOnClickListener(clickListener);
		RelativeLayout channalSetting = (RelativeLayout) findViewById(R.id.wifi_channal_setting);
		channalSetting.setOnClickListener(clickListener);
		RelativeLayout rpSetting = (RelativeLayout) findViewById(R.id.rp_setting);
		rpSetting.setOnClickListener(clickListener);
		rpCheckBox = (CheckBox) findViewById(R.id.checkbox_rp);
		rpCheckBox.setOnClickListener(clickListener);
		passwordEdit1 = (EditText) findViewById(R.id.password_edit1);
		passwordEdit2 = (EditText) findViewById(R.id.password_edit2);
		passwordEdit3 = (EditText) findViewById(R.id.password_edit3);

		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.my_ssid_spinner1);
		RelativeLayout layout2 = (RelativeLayout) findViewById(R.id.my_ssid_spinner2);
		RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.my_ssid_spinner3);
		// All three spinners share one listener, which tells them apart with equals.
		ssidSpinner1 = new SsidSpinner(this,spinnerListener);
		ssidSpinner2 = new SsidSpinner(this,spinnerListener);
		ssidSpinner3 = new SsidSpinner(this,spinnerListener);
		layout1.addView(ssidSpinner1.getMySpinner());
		layout2.addView(ssidSpinner2.getMySpinner());
		layout3.addView(ssidSpinner3.getMySpinner());

		// Links each spinner to the password field of its slot.
		ssidSpinner1.setPassword(passwordEdit1);
		ssidSpinner2.setPassword(passwordEdit2);
		ssidSpinner3.setPassword(passwordEdit3);
		apNeedPasswordMsg = getResources().getString(R.string.ap_need_a_password);

		// Three placeholder slots, one for each AP. set(i) on an empty list would throw.
		for (int i = 0; i < 3; i++) {
			apEntries.add(new ApEntry());
		}
		// Runs last because its UI step uses the fields bound above.
		loadSettings();

	}

	/**
	 * Releases clickGuard one second after an edit dialog is shown. The dialog cases return before
	 * the release at the end of onClick.
	 */
	DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
		@Override
		public void onShow(DialogInterface dialog) {
			handler.sendMessageDelayed(handler.obtainMessage(1), 1000);
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View targetView) {
			if (clickGuard == 1) {
				return;
			}
			clickGuard = 1;
			switch (targetView.getId()) {
				// A row click toggles the checkbox and then drops to the shared visibility update
				// below.
				case R.id.rp_setting:
					rpCheckBox = (CheckBox) findViewById(R.id.checkbox_rp);
					if (rpCheckBox.isChecked()) {
						rpCheckBox.setChecked(false);
					} else {
						rpCheckBox.setChecked(true);
					}
					break;
				// The widget has already toggled itself, so only the visibility update below is
				// needed.
				case R.id.checkbox_rp:
					break;
				case R.id.auth_password_setting:
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int width = metrics.widthPixels;
					int height = metrics.heightPixels;

					LayoutInflater inflater = LayoutInflater.from(PandoraSetting.this);
					View textEntryView = inflater.inflate(R.layout.setting_editbox_layout, null);
					dialogEditText = (EditText) textEntryView.findViewById(R.id.editText);
					InputFilter[] filters = new InputFilter[1];
					// Typing is capped at 8 characters. OK accepts 1 to 8 characters in the SSID
					// character set.
					filters[0] = new InputFilter.LengthFilter(8);
					dialogEditText.setFilters(filters);

					// Prefilled from editedSettings, so reopening shows the last accepted value
					// rather than the loaded one.
					dialogEditText.setText(editedSettings.getPassword());
					dialogEditText.setSelection(dialogEditText.length());
					Dialog authDialog = new AlertDialog.Builder(PandoraSetting.this).setView(textEntryView).setTitle(R.string.input_host_password).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}

					}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Rejected input resets the dialog text to the loaded password and
							// leaves editedSettings unchanged.
							if (hasIllegalSsidChar(dialogEditText.getText().toString())) {
								UiHelper.showShortToast(PandoraSetting.this, getString(R.string.host_password_form_limit));
								passwordStatus = 0;
								dialogEditText.setText(deviceSettings.getPassword());
							} else {
								if (dialogEditText.length() < 1 || dialogEditText.length() > 8) {
									UiHelper.showShortToast(PandoraSetting.this, getString(R.string.host_password_number_limit));
									passwordStatus = 0;
									dialogEditText.setText(deviceSettings.getPassword());
								} else {
									String passwordString = dialogEditText.getText().toString();
									editedSettings.setPassword(passwordString);
									passwordStatus = 1;

								}
							}

						}

					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}

					}).create();

					// Screens no larger than 240x320 pan the window when the keyboard opens.
					if (width <= 240 && height <= 320) {
						authDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					}
					// The release comes from showListener, and the return skips the shared tail.
					authDialog.setOnShowListener(showListener);
					authDialog.show();
					return;
				case R.id.ssid_name_setting:
					DisplayMetrics ssidMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(ssidMetrics);
					int ssidWidth = ssidMetrics.widthPixels;
					int ssidHeight = ssidMetrics.heightPixels;

					LayoutInflater ssidInflater = LayoutInflater.from(PandoraSetting.this);
					View ssidTextEntryView = ssidInflater.inflate(R.layout.setting_editbox_layout, null);
					dialogEditText = (EditText) ssidTextEntryView.findViewById(R.id.editText);
					InputFilter[] ssidFilters = new InputFilter[1];
					// Typing is capped at 14 characters. An empty SSID is rejected with the limit
					// message formatted with "32".
					ssidFilters[0] = new InputFilter.LengthFilter(14);
					dialogEditText.setFilters(ssidFilters);
					dialogEditText.setText(editedSettings.getSsid());
					dialogEditText.setSelection(dialogEditText.length());
					Dialog ssidDialog = new AlertDialog.Builder(PandoraSetting.this).setView(ssidTextEntryView).setTitle(R.string.input_ssid_name).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}

					}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// only letters, digits, space and underscore are accepted
							if (hasIllegalSsidChar(dialogEditText.getText().toString())) {
								UiHelper.showShortToast(PandoraSetting.this, getString(R.string.ssid_form_limit));
								dialogEditText.setText(deviceSettings.getSsid());
								// The row text follows the outcome. It reverts to the loaded SSID
								// on rejection and shows the new one on success.
								TextView ssidName = (TextView) findViewById(R.id.ssid_name_text);
								ssidName.setText(dialogEditText.getText().toString());
								ssidStatus = 0;
							} else if (dialogEditText.length() < 1 || dialogEditText.length() > 32) {
								String ssidValue = getResources().getString(R.string.ssid_number_limit);
								String formattedString = String.format(ssidValue, "32");
								UiHelper.showShortToast(PandoraSetting.this, formattedString);
								dialogEditText.setText(deviceSettings.getSsid());
								TextView ssidName = (TextView) findViewById(R.id.ssid_name_text);
								ssidName.setText(dialogEditText.getText().toString());
								ssidStatus = 0;
							} else {
								String ssidString = dialogEditText.getText().toString();
								editedSettings.setSsid(ssidString);
								ssidStatus = 1;
								TextView ssidName = (TextView) findViewById(R.id.ssid_name_text);
								ssidName.setText(dialogEditText.getText().toString());
							}

						}

					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}

					}).create();

					if (ssidWidth <= 240 && ssidHeight <= 320) {
						ssidDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					}
					ssidDialog.setOnShowListener(showListener);
					ssidDialog.show();

					return;
				case R.id.wifi_pass_setting:
					DisplayMetrics ssidpassMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(ssidpassMetrics);
					int ssidpassWidth = ssidpassMetrics.widthPixels;
					int ssidpassHeight = ssidpassMetrics.heightPixels;

					LayoutInflater ssidpassInflater = LayoutInflater.from(PandoraSetting.this);
					View ssidpassTextEntryView = ssidpassInflater.inflate(R.layout.setting_editbox_layout, null);
					dialogEditText = (EditText) ssidpassTextEntryView.findViewById(R.id.editText);
					InputFilter[] ssidpassFilters = new InputFilter[1];
					// Up to 63 characters can be typed. OK accepts a length of 0 or of 8 to 63, so
					// 5 characters are rejected and an empty entry is stored as "". Non-empty text
					// may use only letters, digits and underscore.
					ssidpassFilters[0] = new InputFilter.LengthFilter(63);
					dialogEditText.setFilters(ssidpassFilters);
					dialogEditText.setText(editedSettings.getAuth());
					dialogEditText.setSelection(dialogEditText.length());
					Dialog ssidpassDialog = new AlertDialog.Builder(PandoraSetting.this).setView(ssidpassTextEntryView).setTitle(R.string.input_ssid_password).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}

					}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if ((dialogEditText.length() >= 8 && dialogEditText.length() <= 63) || (dialogEditText.length() == 0)) {
								if (hasIllegalPasswordChar(dialogEditText.getText().toString())) {
									UiHelper.showShortToast(PandoraSetting.this, getString(R.string.wifi_password_form_limit));
									dialogEditText.setText(deviceSettings.getAuth());
									wifiPassStatus = 0;
								} else {
									String ssidpassString = dialogEditText.getText().toString();
									editedSettings.setAuth(ssidpassString);
									wifiPassStatus = 1;
								}

							} else {

								UiHelper.showShortToast(PandoraSetting.this, getString(R.string.wifi_password_number_limit));
								dialogEditText.setText(deviceSettings.getAuth());
								wifiPassStatus = 0;
							}

						}

					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}

					}).create();

					if (ssidpassWidth <= 240 && ssidpassHeight <= 320) {
						ssidpassDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					}
					ssidpassDialog.setOnShowListener(showListener);
					ssidpassDialog.show();
					return;

				case R.id.wifi_channal_setting:
					DisplayMetrics channelMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(channelMetrics);
					int channelWidth = channelMetrics.widthPixels;
					int channelHeight = channelMetrics.heightPixels;

					LayoutInflater channelInflater = LayoutInflater.from(PandoraSetting.this);
					final View channelView = channelInflater.inflate(R.layout.setting_chanel_selecter, null);
					final RadioButton[] btns = new RadioButton[13];
					btns[0] = (RadioButton) channelView.findViewById(R.id.button1);
					btns[1] = (RadioButton) channelView.findViewById(R.id.button2);
					btns[2] = (RadioButton) channelView.findViewById(R.id.button3);
					btns[3] = (RadioButton) channelView.findViewById(R.id.button4);
					btns[4] = (RadioButton) channelView.findViewById(R.id.button5);
					btns[5] = (RadioButton) channelView.findViewById(R.id.button6);
					btns[6] = (RadioButton) channelView.findViewById(R.id.button7);
					btns[7] = (RadioButton) channelView.findViewById(R.id.button8);
					btns[8] = (RadioButton) channelView.findViewById(R.id.button9);
					btns[9] = (RadioButton) channelView.findViewById(R.id.button10);
					btns[10] = (RadioButton) channelView.findViewById(R.id.button11);
					btns[11] = (RadioButton) channelView.findViewById(R.id.button12);
					btns[12] = (RadioButton) channelView.findViewById(R.id.button13);
					// Channels 1 to 13 map to button index channel minus one, and any other
					// channel pre-checks no button.
					int chanalId = editedSettings.getChannel();
					// Channels 1 to 13 map to button index channel minus one; any other channel
					// pre-checks no button.
					if (chanalId >= 1 && chanalId <= 13) {
						btns[chanalId - 1].setChecked(true);
					}
					Dialog channelDialog = new AlertDialog.Builder(PandoraSetting.this).setView(channelView).setTitle(R.string.choose_channal).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}

					}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The stored channel is the last checked button's index plus one, so
							// index 5 gives 6. With no button checked, 0 is stored.
							int chanal = 0;
							for (int i = 0; i < 13; i++) {
								if (btns[i].isChecked()) {
									chanal = i + 1;
								}
							}
							editedSettings.setChannel(chanal);
							channelChanged = 1;
							TextView chanalText = (TextView) findViewById(R.id.wifi_channal);
							chanalText.setText(getResources().getString(R.string.current_channal) + chanal);
						}

					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}

					}).create();

					if (channelWidth <= 240 && channelHeight <= 320) {
						channelDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					}
					channelDialog.setOnShowListener(showListener);
					channelDialog.show();
					return;
				default:
					return;
			}
			// Reached only by the two repeater cases. It shows or hides the AP section and enables
			// or greys out the channel row to match the checkbox.
			if (rpCheckBox == null) {
				rpCheckBox = (CheckBox) findViewById(R.id.checkbox_rp);
			}
			RelativeLayout spotLayout = (RelativeLayout) findViewById(R.id.spot_setting);
			RelativeLayout chanalLayout = (RelativeLayout) findViewById(R.id.wifi_channal_setting);
			TextView chanalText = (TextView) findViewById(R.id.wifi_channal_text);

			if (rpCheckBox.isChecked()) {
				spotLayout.setVisibility(View.VISIBLE);
				chanalLayout.setClickable(false);
				chanalText.setTextColor(Color.GRAY);
			} else {
				spotLayout.setVisibility(View.GONE);
				chanalLayout.setClickable(true);
				chanalText.setTextColor(Color.BLACK);
			}
			// Releases clickGuard one second after a repeater toggle.
			handler.sendMessageDelayed(handler.obtainMessage(1), 1000);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * While saving, every key is consumed. A first back press runs checkAndSave instead of the
	 * default finish. Other keys and repeated back events get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (!saving) {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
				checkAndSave();
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
