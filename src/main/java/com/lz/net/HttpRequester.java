/*
 * Fetches text from a card device over HTTP GET and parses URL query strings. httpGet first calls
 * isConnectedToDevice, which needs the Wi-Fi DHCP gateway to equal both the first DNS server and
 * CardConnection.cardIp. Requests run one at a time under lock, and each open connection sits in
 * connections under this object's monitor so cancelAll can disconnect it from another thread.
 */
package com.lz.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.ralbemex.share.CardConnection;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpRequester {

	/**
	 * Supplies the Android context for the device check, and the card type and UTF-8 flag that
	 * choose how httpGet decodes a response.
	 */
	CardConnection owner;
	/**
	 * Zero-length array used only as a monitor; httpGet holds it for the whole request, so one
	 * instance runs one request at a time.
	 */
	public final byte[] lock = new byte[0];

	boolean cancelled = false;
	/**
	 * Guarded by this object's monitor rather than by lock, so cancelAll does not wait behind a
	 * running request.
	 */
	List<HttpURLConnection> connections = new ArrayList<HttpURLConnection>();

	public HttpRequester(CardConnection owner) {
		this.owner = owner;
	}

	private static String ipToString(long ip) {
		int[] temp = new int[4];
		temp[0] = (int) ((ip >> 24) & 0xff);
		temp[1] = (int) ((ip >> 16) & 0xff);
		temp[2] = (int) ((ip >> 8) & 0xff);
		temp[3] = (int) ((ip >> 0) & 0xff);

		StringBuffer sb = new StringBuffer();
		sb.append(Integer.toString(temp[3])).append(".");
		sb.append(Integer.toString(temp[2])).append(".");
		sb.append(Integer.toString(temp[1])).append(".");
		sb.append(Integer.toString(temp[0]));
		return sb.toString();
	}

	// 使用正则表达式替换字符串
	public static String regexReplace(String ereg, String rstr, String str) {
		Pattern pattern = Pattern
				.compile(ereg);
		Matcher matcher = pattern.matcher(str);
		boolean rs = matcher.find();
		if (rs == true) {
			return str.replaceAll(ereg, rstr);
		} else {
			return str;
		}
	}

	public static Map<String, String> parseQuery(String url) {
		Map<String, String> map = new HashMap<String, String>();
		String extracted = extractQuery(url);
		if (extracted != null) {
			String[] ss = extracted.split("[&]");
			for (String s : ss) {
				// 判断=符号
				String[] sp = s.split("[=]");
				if (sp.length > 1) {
					map.put(sp[0], sp[1]);
				} else {
					if (!sp[0].equals("")) {
						map.put(sp[0], "");
					}
				}
			}
		}
		return map;
	}

	/**
	 * An exception in the active-network check, such as there being no active network, is ignored,
	 * and the Wi-Fi DHCP check alone decides the result.
	 */
	public static boolean isConnectedToDevice(Context context, String url) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				Network network = cm.getActiveNetwork();
				NetworkCapabilities capabilities = cm
						.getNetworkCapabilities(network);
				if (!capabilities
						.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
					return false;
				}
			} else {
				State state = cm.getActiveNetworkInfo().getState();
				if (state == State.DISCONNECTED
						|| state == State.DISCONNECTING
						|| state == State.CONNECTING) {
					return false;
				}
			}
		} catch (Exception e) {

		}

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		boolean isConnected = false;
		@SuppressWarnings("unused")
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		boolean pingSupplicant = wifiManager.pingSupplicant();
		if (pingSupplicant) {
			DhcpInfo dhcp = wifiManager.getDhcpInfo();
			if (dhcp.dns1 == dhcp.gateway
					&& CardConnection.cardIp.equals(ipToString(dhcp.gateway))) {
				isConnected = true;
				if (url.indexOf("wificard.example") > 0) {
					url = regexReplace("wificard.example",
							CardConnection.cardIp, url);
				}
			}
		}
		return isConnected;

	}

	/**
	 * Returns the lowercased text between the first and second '?', or null when there is none;
	 * "x?" also gives null because split drops trailing empty strings.
	 */
	private static String extractQuery(String url) {
		url = url.trim();
		url = url.toLowerCase();
		String[] urls = url.split("[?]");
		if ((url.length() <= 1) || (urls.length <= 1 || urls[1] == null)) {
			return null;
		}
		return urls[1];
	}

	// http get请求
	public String httpGet(String url, boolean raw) {
		// Returns the decoded body, "ok" when the body is empty, or null when the device check
		// fails or the request throws.
		HttpURLConnection connection = null;
		InputStream is = null;
		BufferedReader br = null;
		synchronized (lock) {
			if (isConnectedToDevice(owner.getContext(), url)) {
				StringBuffer sb = new StringBuffer("");
				try {
					connection = (HttpURLConnection) new URL(url)
							.openConnection();
					synchronized (this) {
						connections.add(connection);
					}
					connection.setRequestProperty("User-Agent", "");
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(5000);
					connection.connect();
					is = connection.getInputStream();
					// ISO-8859-1 maps each byte to one char, so the raw bytes can be recovered for
					// the charset chosen below; readLine drops line breaks, so lines are joined
					// without them.
					br = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
					String strRead = null;
					while ((strRead = br.readLine()) != null) {
						sb.append(strRead);
					}
					is.close();
					br.close();
					url = sb.toString();
					// 非原始内容时转码
					if (!raw) {
						// Card type 0, or a card without UTF-8, is decoded as GB2312; any other
						// card as UTF-8.
						if (owner.getCardType() == 0 || !owner.isUtf8()) {
							url = new String(url.getBytes("ISO-8859-1"), "GB2312");
						}
						else{
							url = new String(url.getBytes("ISO-8859-1"), "UTF-8");
						}						
					}
					if (url == null || TextUtils.isEmpty(url)) {
						url = "ok";
					}
				} catch (Exception e) {
					e.printStackTrace();
					CardConnection.requestFailed = true;
					return null;
				} finally {
					synchronized (this) {
						connections.remove(connection);
					}
					// Runs after every request that passed the device check, failed ones included;
					// the not-connected branch never decrements.
					CardConnection.pendingRequests--;
					if (connection != null) {
						connection.disconnect();
					}
				}
				return url;
			} else {
				return null;
			}
		}
	}

	/**
	 * Disconnects every tracked connection, then forgets them all. It holds this object, as
	 * httpGet does while it adds or removes its connection, so it can run from another thread.
	 */
	public synchronized void cancelAll() {
		for (HttpURLConnection connection : connections) {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {

				}
			}
		}
		connections.clear();
	}

}
