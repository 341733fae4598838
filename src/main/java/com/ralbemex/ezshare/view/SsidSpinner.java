package com.ralbemex.ezshare.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbemex.ezshare.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Drop-down of the Wi-Fi networks the phone sees, for one repeater access point slot. The view
 * from getMySpinner() shows the chosen SSID; a tap lists the scan results (strongest first, one
 * row per SSID) with a first row that empties the slot. Picking a network shows its SSID, enables
 * the linked password field and reports the network's security ("NONE", "WEP", "WPA" or "WPA2")
 * to the listener; emptying the slot reports "".
 */
public class SsidSpinner {

	public interface SpinnerListener {
		void onSpinnerSelected(SsidSpinner spinner, String text);
	}

	Context context;
	SpinnerListener listener;
	LinearLayout spinnerView;
	TextView ssidText;
	EditText passwordEdit;
	String text = "";
	/**
	 * SSIDs and their security types of the list last shown, index-parallel.
	 */
	ArrayList<String> ssids = new ArrayList<String>();
	ArrayList<String> types = new ArrayList<String>();

	public SsidSpinner(Context context, SpinnerListener listener) {
		this.context = context;
		this.listener = listener;

		spinnerView = new LinearLayout(context);
		spinnerView.setOrientation(LinearLayout.HORIZONTAL);
		spinnerView.setGravity(Gravity.CENTER_VERTICAL);
		spinnerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		spinnerView.setPadding(5, 5, 5, 5);
		spinnerView.setClickable(true);

		ssidText = new TextView(context);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		ssidText.setLayoutParams(textParams);
		ssidText.setTextSize(16);
		ssidText.setTextColor(Color.BLACK);
		ssidText.setSingleLine(true);
		ssidText.setHint(R.string.please_select);

		TextView arrow = new TextView(context);
		arrow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		arrow.setTextSize(16);
		arrow.setTextColor(Color.GRAY);
		arrow.setText("\u25BC");

		spinnerView.addView(ssidText);
		spinnerView.addView(arrow);
		spinnerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList();
			}
		});
	}

	public View getMySpinner() {
		return spinnerView;
	}

	/**
	 * The password field of this slot. Picking a network enables it.
	 */
	public void setPassword(EditText passwordEdit) {
		this.passwordEdit = passwordEdit;
	}

	public void setText(String ssid) {
		text = ssid == null ? "" : ssid;
		ssidText.setText(text);
	}

	/**
	 * The SSID shown, "" when the slot is empty.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Maps ScanResult.capabilities, e.g. "[WPA2-PSK-CCMP][ESS]", to the card's type names.
	 */
	static String securityOf(String capabilities) {
		if (capabilities == null) {
			return "NONE";
		}
		if (capabilities.contains("WPA2") || capabilities.contains("RSN")) {
			return "WPA2";
		}
		if (capabilities.contains("WPA")) {
			return "WPA";
		}
		if (capabilities.contains("WEP")) {
			return "WEP";
		}
		return "NONE";
	}

	/**
	 * Reads the last scan results and asks for a fresh scan for the next time the list opens.
	 */
	private void loadNetworks() {
		ssids.clear();
		types.clear();
		List<ScanResult> results = null;
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			results = wifiManager.getScanResults();
			wifiManager.startScan();
		} catch (Exception e) {
			// No Wi-Fi service or no permission to see the scan results: the list stays empty.
			e.printStackTrace();
		}
		if (results == null) {
			return;
		}
		ArrayList<ScanResult> sorted = new ArrayList<ScanResult>(results);
		Collections.sort(sorted, new Comparator<ScanResult>() {
			@Override
			public int compare(ScanResult a, ScanResult b) {
				return b.level - a.level;
			}
		});
		for (ScanResult result : sorted) {
			if (TextUtils.isEmpty(result.SSID) || ssids.contains(result.SSID)) {
				continue;
			}
			ssids.add(result.SSID);
			types.add(securityOf(result.capabilities));
		}
	}

	private void showList() {
		loadNetworks();
		String[] rows = new String[ssids.size() + 1];
		rows[0] = context.getString(R.string.ssid_none);
		for (int i = 0; i < ssids.size(); i++) {
			rows[i + 1] = ssids.get(i) + "  (" + types.get(i) + ")";
		}
		new AlertDialog.Builder(context)
				.setTitle(R.string.please_select)
				.setItems(rows, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							select("", "");
						} else {
							select(ssids.get(which - 1), types.get(which - 1));
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create().show();
	}

	/**
	 * An empty ssid empties the slot: its password is cleared and the field disabled.
	 */
	void select(String ssid, String security) {
		setText(ssid);
		if (passwordEdit != null) {
			if (ssid.length() == 0) {
				passwordEdit.setText("");
				passwordEdit.setEnabled(false);
			} else {
				passwordEdit.setEnabled(true);
			}
		}
		if (listener != null) {
			listener.onSpinnerSelected(this, security);
		}
	}
}
