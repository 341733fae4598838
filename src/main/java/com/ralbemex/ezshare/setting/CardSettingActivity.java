/*
 * Lets the user edit a connected card's network name, Wi‑Fi password, host password and channel,
 * then writes the changes back to the card on exit. loadSettings reads the card's address and
 * current RouterInfo on a worker thread and copies them into editedSettings on the UI thread. Each
 * option row opens a dialog that validates the input and updates editedSettings. On leaving,
 * confirmExit compares editedSettings with cardSettings on a worker thread and asks for
 * confirmation when they differ. It then saves on another thread that reports to SaveHandler,
 * which also clears the click lock that blocks a second dialog right after one is shown.
 */
package com.ralbemex.ezshare.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbemex.share.CardConnection;
import com.ralbemex.share.RouterInfo;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.BaseActivity;
import com.ralbemex.ezshare.imageview.download.DownloadConfig;
import com.ralbemex.ezshare.util.UiHelper;

public class CardSettingActivity extends BaseActivity
{
	int ssidState;// 1 means a valid ssid have been inputed and the variable
					// store in editedSettings is different than the original
					// one,
					// 0 means the variable in editedSettings is alright,
	int passwordState;// 1 means a valid password have been inputed and the
						// variable
						// store in editedSettings is different than the
						// original one,
	int wifiPassState;// 1 means a valid card wifi password have been inputed
						// and the variable
						// store in editedSettings is different than the original one
	boolean cardEnabled;
	/**
	 * Created only when the user confirms a save; SaveHandler dismisses it on message 0 or -1, and
	 * only the save runnable, started after it exists, sends those.
	 */
	ProgressDialog progressDialog;
	RouterInfo cardSettings = null;// use to store the original settings
	/**
	 * Starts with null strings and channel 0 until loadSettings copies the card's values;
	 * confirmExit treats a null string field as unchanged.
	 */
	RouterInfo editedSettings = new RouterInfo();// use to store the settings
													// input by user

	CardConnection cardConnection = EZApplication.shareManager;

	SaveHandler saveHandler = null;
	/**
	 * Written by the loader thread and read by the UI runnable that thread posts.
	 */
	private String hostAddress = null;
	/**
	 * True from the moment the user confirms saving until SaveHandler receives a result; onKeyDown
	 * consumes every key meanwhile.
	 */
	boolean saving = false;

	EditText inputBox = null;// use to store the EditText which come from the
								// dialog Box
	int channelState = 0;// 1 is valid wifi channal input by user, 0 is not

	/**
	 * Built in onCreate on the UI thread, so handleMessage runs there and may touch views and
	 * finish the activity. Message 0 means the save succeeded, -1 that it failed and the screen
	 * stays open, and 1 is the click-lock release posted by showListener.
	 */
	class SaveHandler extends Handler
	{
		public SaveHandler()
		{
			super();
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				progressDialog.dismiss();
				saving = false;
				finish();
				UiHelper.showShortToast(CardSettingActivity.this, getString(R.string.save_setting_ok));
				break;
			case -1:
				progressDialog.dismiss();
				saving = false;
				UiHelper.showShortToast(CardSettingActivity.this, getString(R.string.save_setting_failed));
				break;
			// Arrives one second after a dialog is shown and opens the option rows to clicks
			// again.
			case 1:
				clickLocked = 0;
				break;
			}
		}
	}

	/**
	 * Set to 1 when a row is clicked and cleared one second after its dialog shows, so taps in
	 * that window are ignored; once cleared, another tap can open a further dialog.
	 */
	int clickLocked = 0;
	private View.OnClickListener optionClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			//防止弹出多个dialog
			if (clickLocked == 1)
			{
				return;
			}
			else
			{
				clickLocked = 1;
			}
			Dialog commonDialog;
			// The screen size in pixels picks the soft-input mode below: on screens of at most
			// 240×320, each dialog pans instead of resizing.
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels; // 屏幕宽度（像素）
			int height = metric.heightPixels; // 屏幕高度（像素）
			if (v.getId() == R.id.wifi_pass_setting)
			{// Uset click the setting of changing wifi password
				LayoutInflater inflater = LayoutInflater.from(CardSettingActivity.this);
				View layout = inflater.inflate(R.layout.setting_editbox_layout, null);
				// The button listeners read this shared field rather than a local, so they see the
				// box of the most recently opened dialog.
				inputBox = (EditText) layout.findViewById(R.id.editText);
				inputBox.setFilters(new InputFilter[] { new InputFilter.LengthFilter(63) });// set一下长度
				// Pre-filled from editedSettings, so reopening shows the last accepted value
				// rather than the card's.
				inputBox.setText(editedSettings.getAuth());
				inputBox.setSelection(inputBox.length());
				AlertDialog.Builder builder = new AlertDialog.Builder(CardSettingActivity.this).setView(layout)
						.setTitle(R.string.input_ssid_password).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
							}
						}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Accepted lengths are 8 to 63, or 0 to clear: "abc" (3) gets the
								// length toast, "my_pass1" (8) is stored, and "my pass1" (8) is
								// rejected by hasNonWordChars because of the space. An empty box
								// passes, since hasNonWordChars returns false when there are no
								// characters.
								if ((inputBox.length() >= 8 && inputBox.length() <= 63) || inputBox.length() == 0)
								{
									if (hasNonWordChars(inputBox.getText().toString()))
									{
										UiHelper.showShortToast(CardSettingActivity.this, getString(R.string.wifi_password_form_limit));
										// On rejection the box reverts to the card's original
										// value (empty before loading), but editedSettings keeps
										// whatever was edited before.
										inputBox.setText(cardSettings == null ? null : cardSettings.getAuth());
										wifiPassState = 0;
									}
									else
									{
										editedSettings.setAuth(inputBox.getText().toString());
										wifiPassState = 1;
									}
								}
								else
								{
									UiHelper.showShortToast(CardSettingActivity.this, getString(R.string.wifi_password_number_limit));
									inputBox.setText(cardSettings == null ? null : cardSettings.getAuth());
									wifiPassState = 0;
								}
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
				commonDialog = builder.create();
				if (width <= 240 && height <= 320)
					commonDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				// showListener posts the click unlock one second after this dialog is displayed.
				commonDialog.setOnShowListener(showListener);
				commonDialog.show();
			}
			else if (v.getId() == R.id.ssid_name_setting)
			{// user click the setting of changing ssid
				LayoutInflater inflater = LayoutInflater.from(CardSettingActivity.this);
				View layout = inflater.inflate(R.layout.setting_editbox_layout, null);
				inputBox = (EditText) layout.findViewById(R.id.editText);
				inputBox.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });// set一下长度
				inputBox.setText(editedSettings.getSsid());
				inputBox.setSelection(inputBox.length());
				AlertDialog.Builder builder = new AlertDialog.Builder(CardSettingActivity.this).setView(layout)
						.setTitle(R.string.input_ssid_name).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
							}
						}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Allows letters, digits, space and underscore, and treats an
								// empty string as invalid, so an empty SSID gets the format toast:
								// "Cam 01" is accepted, "Cam-01" is rejected. On rejection both
								// the box and the ssid_name_text row fall back to the card's SSID.
								if (hasInvalidChars(inputBox.getText().toString()))
								{
									UiHelper.showShortToast(CardSettingActivity.this, getString(R.string.ssid_form_limit));
									inputBox.setText(cardSettings == null ? null : cardSettings.getSsid());
									((TextView) findViewById(R.id.ssid_name_text)).setText(inputBox.getText().toString());
									ssidState = 0;
								}
								else if (inputBox.length() >= 1 && inputBox.length() <= 32)
								{
									editedSettings.setSsid(inputBox.getText().toString());
									ssidState = 1;
									((TextView) findViewById(R.id.ssid_name_text)).setText(inputBox.getText().toString());
								}
								else
								{
									// The limit 32 is filled into the resource string's format
									// placeholder.
									String result = String.format(getResources().getString(R.string.ssid_number_limit), "32");
									UiHelper.showShortToast(CardSettingActivity.this, result);
									inputBox.setText(cardSettings == null ? null : cardSettings.getSsid());
									((TextView) findViewById(R.id.ssid_name_text)).setText(inputBox.getText().toString());
									ssidState = 0;
								}
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});

				commonDialog = builder.create();
				if (width <= 240 && height <= 320)
					commonDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				commonDialog.setOnShowListener(showListener);
				commonDialog.show();
			}
			else if (v.getId() == R.id.auth_password_setting)
			{// user click the setting of changing the host password

				LayoutInflater inflater = LayoutInflater.from(CardSettingActivity.this);
				View layout = inflater.inflate(R.layout.setting_editbox_layout, null);
				inputBox = (EditText) layout.findViewById(R.id.editText);
				// The host password is capped at 8 characters by this filter and by the range
				// check below, and it uses the same character set as the SSID.
				inputBox.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });// set一下长度
				inputBox.setText(editedSettings.getPassword());
				inputBox.setSelection(inputBox.length());
				AlertDialog.Builder builder = new AlertDialog.Builder(CardSettingActivity.this).setView(layout)
						.setTitle(R.string.input_host_password).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
							}
						}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if (hasInvalidChars(inputBox.getText().toString()))// input
																				// a
																				// invalid
																				// input
								{
									UiHelper.showShortToast(CardSettingActivity.this, getString(R.string.host_password_form_limit));
									passwordState = 0;
									inputBox.setText(cardSettings == null ? null : cardSettings.getPassword());
								}
								else if (inputBox.length() >= 1 && inputBox.length() <= 8)
								{
									editedSettings.setPassword(inputBox.getText().toString());
									passwordState = 1;
								}
								else
								{
									UiHelper.showShortToast(CardSettingActivity.this, getString(R.string.host_password_number_limit));
									passwordState = 0;
									inputBox.setText(cardSettings == null ? null : cardSettings.getPassword());
								}
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});

				commonDialog = builder.create();
				if (width <= 240 && height <= 320)
					commonDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				commonDialog.setOnShowListener(showListener);
				commonDialog.show();
			}
			else if (v.getId() == R.id.wifi_channal_setting)
			{

				LayoutInflater inflater = LayoutInflater.from(CardSettingActivity.this);
				View layout = inflater.inflate(R.layout.setting_chanel_selecter, null);
				// Index i holds the button for channel i + 1.
				final RadioButton[] channelButtons =
				{ (RadioButton) layout.findViewById(R.id.button1), (RadioButton) layout.findViewById(R.id.button2),
						(RadioButton) layout.findViewById(R.id.button3),
						(RadioButton) layout.findViewById(R.id.button4),
						(RadioButton) layout.findViewById(R.id.button5),
						(RadioButton) layout.findViewById(R.id.button6),
						(RadioButton) layout.findViewById(R.id.button7),
						(RadioButton) layout.findViewById(R.id.button8),
						(RadioButton) layout.findViewById(R.id.button9),
						(RadioButton) layout.findViewById(R.id.button10),
						(RadioButton) layout.findViewById(R.id.button11),
						(RadioButton) layout.findViewById(R.id.button12),
						(RadioButton) layout.findViewById(R.id.button13), };

				// The channel indexes the 13-element button array directly; a channel outside 1 to
				// 13 (0 before loading) pre-checks no button.
				if (editedSettings.getChannel() >= 1 && editedSettings.getChannel() <= 13)
					channelButtons[editedSettings.getChannel() - 1].setChecked(true);

				AlertDialog.Builder builder = new AlertDialog.Builder(CardSettingActivity.this)
						.setView(layout)
						.setTitle(R.string.choose_channal)
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
							}
						})
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The last checked button wins: button7 checked gives channel 7,
								// and if none is checked the channel becomes 0.
								int choosedChannal = 0;
								for (int i = 0; i < 13; i++)
								{
									if (channelButtons[i].isChecked())
										choosedChannal = i + 1;
								}

								// Unlike the text dialogs, OK records the choice without any check
								// and always updates the channel row text.
								editedSettings.setChannel(choosedChannal);
								channelState = 1;
								((TextView) findViewById(R.id.wifi_channal)).setText(getResources().getString(R.string.current_channal)
										+ choosedChannal);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});

				commonDialog = builder.create();
				if (width <= 240 && height <= 320)
					commonDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				commonDialog.setOnShowListener(showListener);
				commonDialog.show();
			}
		}
	};

	//用于当dialog显示时，将点击锁定解锁
	DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener()
	{
		@Override
		public void onShow(DialogInterface dialog)
		{
			// Sent through saveHandler, so the unlock runs on the UI thread one second after the
			// dialog appears.
			saveHandler.sendMessageDelayed(saveHandler.obtainMessage(1), 1000);
		}
	};

	//异步加载设置信息
	private void loadSettings()
	{
		// The connection is read off the UI thread, and all view and editedSettings updates are
		// posted back with runOnUiThread. If getRouterInfo returns null, cardSettings stays null
		// and goBackClick closes without offering to save.
		Thread loaderThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				hostAddress = cardConnection.getHostAddress();
				cardSettings = cardConnection.getRouterInfo();
				Runnable uiUpdater = new Runnable()
				{
					@Override
					public void run()
					{
						if (hostAddress != null)
						{
							// cardEnabled is taken from DownloadConfig.connectMode after
							// loadCardConfig runs for this address; when it is false, leaving the
							// screen disconnects the card.
							EZApplication.photoDownloader.loadCardConfig(hostAddress);
							cardEnabled = DownloadConfig.connectMode != 0;
						}
						if (cardSettings != null)
						{
							editedSettings.setPassword(cardSettings.getPassword());
							editedSettings.setChannel(cardSettings.getChannel());
							editedSettings.setAuth(cardSettings.getAuth());
							editedSettings.setSsid(cardSettings.getSsid());
							// Storing the host address as the MAC lets confirmExit notice that a
							// different card is now connected before writing anything.
							cardSettings.setMac(hostAddress);
							String ssid = cardSettings.getSsid();
							((TextView) findViewById(R.id.ssid_name_text)).setText(ssid);
							// Channels below 1 are shown as 1: a stored 0 displays as channel 1,
							// while editedSettings keeps 0.
							int channal = cardSettings.getChannel() > 1 ? cardSettings.getChannel() : 1;
							((TextView) findViewById(R.id.wifi_channal)).setText(getResources().getString(R.string.current_channal) + channal);
						}
					}
				};
				runOnUiThread(uiUpdater);
			}
		});
		loaderThread.start();
	}

	/**
	 * Safe to call from a worker thread because it posts to the UI thread; a stringId of -1 closes
	 * the screen without a toast.
	 */
	private void showResultAndFinish(final int stringId)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (stringId != -1)
				{
					String result = getString(stringId);
					UiHelper.showShortToast(CardSettingActivity.this, result);
				}
				finish();
			}
		});
	}

	/**
	 * Returns true for an empty string or for any character outside ASCII letters, digits, space
	 * and underscore: "a b_1" gives false, "a-b" gives true.
	 */
	private boolean hasInvalidChars(String inputString)
	{
		char chars[] = inputString.toCharArray();
		if (chars.length == 0)
		{
			return true;
		}
		for (int j = 0; j < chars.length; j++)
		{
			if ((chars[j] <= 'z' && chars[j] >= 'a') || (chars[j] <= 'Z' && chars[j] >= 'A') || (chars[j] == ' ') || (chars[j] == '_')
					|| (chars[j] <= '9' && chars[j] >= '0'))
			{
				continue;
			}
			else
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Same check as hasInvalidChars without space, and an empty string returns false here.
	 */
	private boolean hasNonWordChars(String inputString)
	{
		char chars[] = inputString.toCharArray();
		for (int j = 0; j < chars.length; j++)
		{
			if ((chars[j] <= 'z' && chars[j] >= 'a') || (chars[j] <= 'Z' && chars[j] >= 'A') || (chars[j] == '_')
					|| (chars[j] <= '9' && chars[j] >= '0'))
			{
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs its checks on a worker thread because they query the connection; each path either
	 * closes the screen through showResultAndFinish or shows the save prompt.
	 */
	private void confirmExit()
	{
		Thread saveChangeThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!cardConnection.isConnected() || cardSettings == null)
				{
					showResultAndFinish(R.string.did_not_connect_card);
					return;
				}
				// 先要验证原来的ezshare是否还在
				if (cardSettings.getMac() != null && !cardSettings.getMac().equals(cardConnection.getHostAddress()))
				{
					showResultAndFinish(R.string.ezshare_changed);
					return;
				}

				// 再看是不是没有修改设置。。。直接finish就行
				String oldPass = cardSettings.getPassword();
				// A card with no Wi‑Fi password compares as "": if both the card's and the edited
				// auth are null, both become "" and count as unchanged.
				final String oldAuth = cardSettings.getAuth() == null ? "" : cardSettings.getAuth();
				int oldChannel = cardSettings.getChannel();

				String oldSsid = cardSettings.getSsid();
				// Null edited strings fall back to the card's value, while the channel has no
				// fallback and is compared as it stands.
				String pass = editedSettings.getPassword() == null ? oldPass : editedSettings.getPassword();
				String ssid = editedSettings.getSsid() == null ? oldSsid : editedSettings.getSsid();
				final String auth = editedSettings.getAuth() == null ? oldAuth : editedSettings.getAuth();
				final int channel = editedSettings.getChannel();
				if (pass.equals(oldPass) && auth.equals(oldAuth) && channel == oldChannel && ssid.equals(oldSsid))
				{
					// When nothing changed and cardEnabled is false, the connection is dropped on
					// this worker thread before the screen closes with no toast.
					if (!cardEnabled)
					{
						cardConnection.disconnect();
					}
					showResultAndFinish(-1);
					return;
				}
				if (cardConnection.isConnected())
				{
					if (cardSettings.getMac() != null && !cardSettings.getMac().equals(cardConnection.getHostAddress()))
					{
						showResultAndFinish(R.string.ezshare_changed);
						return;
					}
					runOnUiThread(
							new Runnable()
							{
								@Override
								public void run()
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(CardSettingActivity.this);
									builder.setMessage(getResources().getString(R.string.save_setting_modification));
									builder.setTitle(getResources().getString(R.string.save_setting_hint));
									builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											saving = true;
											// The indeterminate progress dialog stays up until
											// SaveHandler receives 0 or -1.
											progressDialog = ProgressDialog.show(
											    CardSettingActivity.this,
											    getResources().getString(R.string.save_setting_waiting),
											    getResources().getString(R.string.server_setting),
											    true);
											Runnable 保存设置 = new Runnable()
											{
												int countDown = 0;
												@Override
												public void run()
												{
													try
													{
														Message msg = new Message();
														// If the loader stored no address, the current host
														// address is recorded so the password below is saved
														// under it.
														if (cardSettings.getMac() == null)
														{
															cardSettings.setMac(cardConnection.getHostAddress());
														}
														if (cardConnection.setCardSettings(ssid, auth, channel, pass))
														{
															// Keeps the new host password keyed by the card's
															// address in photoDownloader.
															EZApplication.photoDownloader.saveCardPassword(cardSettings.getMac(), pass);
															// After a successful write the thread sleeps one
															// second per pass while countDown climbs from 1 to
															// 13, about 13 seconds, before sending success; the
															// progress dialog stays up for that time.
															do
															{
																Thread.sleep(1000);
																countDown++;
															} while (countDown <= 12);
															msg.what = 0;
															saveHandler.sendMessage(msg);
														}
														else
														{
															// Failure dismisses the progress dialog and clears
															// saving, but leaves the screen open with the edits
															// intact.
															msg.what = -1;
															saveHandler.sendMessage(msg);
														}
													}
													catch (InterruptedException e)
													{
													}
												}
											};
											Thread 保存设置的线程 = new Thread(null, 保存设置, "MagentoBackground");
											保存设置的线程.start();
										}
									});
									builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											if (!cardEnabled)
											{
												// This listener runs on the UI thread, so disconnect
												// runs on its own thread, and finish does not wait
												// for it.
												new Thread(new Runnable()
												{
													@Override
													public void run()
													{
														cardConnection.disconnect();
													}
												}).start();
											}
											finish();
										}
									});
									AlertDialog alertDialog = builder.create();
									alertDialog.show();
								}
							});
				}
				else
				{
					showResultAndFinish(R.string.did_not_connect_card);
				}
			}
		});
		saveChangeThread.start();
	}

	public void goBackClick(View view)
	{
		// Before the settings have loaded there is nothing to save. This drops the connection
		// and closes the screen.
		if (cardSettings != null)
		{
			confirmExit();
		}
		else
		{
			// cardEnabled is still false here unless the loader's UI update already ran with a
			// host address.
			if(!cardEnabled)
			{
				cardConnection.disconnect();
			}
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While a save is running, every key, including back, is consumed.
		if (saving)
		{
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			// Only the first key-down of a back press starts the exit check, so holding the key
			// does not start several save threads. The key is consumed: confirmExit closes the
			// screen itself, after asking to save.
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_card_settings);
		// Created before the listeners are attached because showListener posts through it, and
		// creating it here on the UI thread binds it to the main looper.
		saveHandler = new SaveHandler();
		((RelativeLayout)findViewById(R.id.auth_password_setting)).setOnClickListener(optionClickListener);
		((RelativeLayout)findViewById(R.id.ssid_name_setting)).setOnClickListener(optionClickListener);
		((RelativeLayout)findViewById(R.id.wifi_pass_setting)).setOnClickListener(optionClickListener);
		((RelativeLayout)findViewById(R.id.wifi_channal_setting)).setOnClickListener(optionClickListener);
		// Loading is asynchronous: until the posted update runs, the rows keep the layout's text,
		// and taps edit an editedSettings that still holds no card values.
		loadSettings();// loading all the information that used in this
						// activity
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/** 
	* 消毁Activity 
	*/
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
