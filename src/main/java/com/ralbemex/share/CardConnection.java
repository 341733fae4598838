package com.ralbemex.share;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lz.net.HttpRequester;
import com.lz.net.UploadListener;
import com.lz.net.Uploader;
import com.ralbemex.ezshare.EZApplication;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * The app's client of the card (EZApplication.shareManager). Every request is a GET through
 * HttpRequester, uploads go through Uploader. File lists are read with FileListHandler, the
 * settings with RouterConfigHandler; the other answers are small XML records. The requests and
 * answers are described once, at the top of the card stand-in (stubs/server/stub/card/CardServer).
 * Device type 0 is the SD card, 1 the reader with SD/USB storage and repeater.
 */
@SuppressLint("DefaultLocale")
public class CardConnection {
	/** The card's address. The system property ezshare.card.ip replaces the card's own one. */
	public static String cardIp = cardAddress();
	/** Set by HttpRequester when a request fails; cleared when the next one starts. */
	public static boolean requestFailed = false;
	/** Requests now running; HttpRequester counts each one down when it ends. */
	public static int pendingRequests = 0;
	/** The card's identity must be read again (the network changed). */
	public static boolean dirty = true;
	/** The network changed: connections still open on a network the phone has left are dropped at the next check. */
	public static boolean refreshNeeded = false;
	/** The last card info read; null when none is known. */
	public static CardInfo cachedInfo = null;

	private static final String[] RAW_EXTENSIONS = { "cr2", "crw", "cr3", "nef", "nrw", "arw",
			"srf", "sr2", "orf", "rw2", "raf", "dng", "pef", "srw", "3fr", "erf", "kdc", "mrw",
			"x3f", "raw" };
	private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "bmp", "gif",
			"webp" };
	private static final String[] VIDEO_EXTENSIONS = { "mp4", "mov", "avi", "3gp", "mkv", "mts",
			"m2ts", "wmv", "mpg", "mpeg", "m4v", "asf", "flv", "ts" };
	private static final String[] AUDIO_EXTENSIONS = { "mp3", "wav", "aac", "m4a", "ogg",
			"flac", "wma", "amr" };

	private static CardConnection instance;

	private Context context;
	private HttpRequester requester;
	private Uploader uploader = null;
	private int deviceType = 0;
	private boolean utf8 = false;
	private String cardId = null;

	private CardConnection(Context context) {
		this.context = context;
		this.requester = new HttpRequester(this);
		cachedInfo = null;
		dirty = true;
		requestFailed = false;
		pendingRequests = 0;
	}

	/** The one client of the application (a new application, as in a test, gets a new one). */
	public static synchronized CardConnection getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
		if (instance == null || instance.context != app) {
			instance = new CardConnection(app);
		}
		return instance;
	}

	private static String cardAddress() {
		String ip = System.getProperty("ezshare.card.ip");
		return ip == null || ip.length() == 0 ? "192.168.4.1" : ip;
	}

	public Context getContext() {
		return context;
	}

	/** Whether a type-1 device sends its names in UTF-8 (else GB2312). Last known, no I/O. */
	public boolean isUtf8() {
		return utf8;
	}

	/** 0 the SD card, 1 the reader. The last known type, no I/O (the UI thread asks for it). */
	public int getDeviceType() {
		return deviceType;
	}

	public int getCardType() {
		return getDeviceType();
	}

	public int getMode() {
		return getDeviceType();
	}

	public int getModeFlag() {
		return getDeviceType();
	}

	/**
	 * The card's identity (its MAC address), read from the card when none is known or the network
	 * changed; null when the card does not answer. The same String is kept while it is unchanged.
	 */
	public String getCardId() {
		CardInfo info = (dirty || cachedInfo == null) ? getCardInfo() : cachedInfo;
		return info == null ? null : cardId;
	}

	public String getCardIp() {
		return getCardId();
	}

	public String getCardKey() {
		return getCardId();
	}

	public String getSessionKey() {
		return getCardId();
	}

	public String getHostAddress() {
		return getCardId();
	}

	public String getDeviceId() {
		return getCardId();
	}

	/** Asks the card for its info; true when it answers. */
	public boolean isConnected() {
		if (refreshNeeded) {
			refreshNeeded = false;
			// requests on the card's own network go on (the sticky broadcast a new watcher gets is no change)
			if (!HttpRequester.isConnectedToDevice(context, "")) {
				dropConnections();
			}
		}
		return getCardInfo() != null;
	}

	/** Whether the last request reached the card, without asking it again. */
	public boolean isDeviceFound() {
		return cachedInfo != null && !requestFailed;
	}

	public boolean isBusy() {
		return pendingRequests > 0 || uploader != null;
	}

	/** Drops open connections and the cached info; the object keeps working. */
	public void release() {
		dropConnections();
		cachedInfo = null;
	}

	/** Disconnects the request in flight (one that hangs on a network that is gone, say). */
	private void dropConnections() {
		try {
			requester.cancelAll();
		} catch (RuntimeException e) {
			// none expected: the request may end while its connection is being dropped
		}
	}

	/** Reads the card info (null when the card does not answer) and keeps it as cachedInfo. */
	public CardInfo getCardInfo() {
		Map<String, String> map = record(get(baseUrl() + "/info", false), "card");
		if (map == null || map.get("id") == null) {
			cachedInfo = null;
			return null;
		}
		CardInfo info = new CardInfo();
		info.id = map.get("id");
		info.deviceType = toInt(map.get("type"), 0);
		info.utf8 = "1".equals(map.get("utf8"));
		info.sdStorage = !"usb".equals(map.get("storage"));
		info.manageable = "1".equals(map.get("manage"));
		info.setVersion(map.get("version"));
		info.setVersionMajor(map.get("major"));
		info.setRelease(map.get("release"));
		info.setBuild(map.get("build"));
		info.setLatestTime(toLong(map.get("latestTime"), 0));
		info.setLatestName(map.get("latestName"));
		deviceType = info.deviceType;
		utf8 = info.utf8;
		if (!info.id.equals(cardId)) {
			cardId = info.id;
		}
		dirty = false;
		cachedInfo = info;
		return info;
	}

	/** The firmware string in imgUrl (characters [2,6) are the number); "" when unknown. */
	public FileInfo getVersionInfo() {
		FileInfo version = new FileInfo();
		CardInfo info = getCardInfo();
		if (info != null && info.getVersion() != null) {
			version.setImgUrl(info.getVersion());
		}
		return version;
	}

	/** Whether this phone holds the card's admin session (after login), which allows managing. */
	public boolean isManageable() {
		CardInfo info = getCardInfo();
		return info != null && info.manageable;
	}

	/** The media folders (0 photos, 1 videos); an empty list when the card does not answer. */
	public List<FolderItem> getFolders(int mediaType) {
		List<FolderItem> folders = new ArrayList<FolderItem>();
		List<Map<String, String>> records = records(get(baseUrl() + "/folders?media=" + mediaType,
				false), "folder");
		if (records != null) {
			for (int i = 0; i < records.size(); i++) {
				Map<String, String> map = records.get(i);
				FolderItem folder = new FolderItem();
				folder.setName(map.get("name"));
				folder.setPath(map.get("path"));
				folder.setCount(toInt(map.get("count"), 0));
				folder.setOrder(Integer.valueOf(i));
				folders.add(folder);
			}
		}
		return folders;
	}

	/**
	 * One page (1-based) of a folder's photos or videos, newest first (order 0). The folder is
	 * named by its name on a type-0 card and by its path on a type-1 device. Null on failure.
	 */
	public List<FileInfo> getFiles(FolderItem folder, int mediaType, int page, int pageSize,
			int order) {
		String id = getDeviceType() == 0 ? folder.getName() : folder.getPath();
		return fileList(baseUrl() + "/files?media=" + mediaType + "&folder="
				+ escape(id, "/:") + "&page=" + page + "&size=" + pageSize + "&order=" + order);
	}

	/**
	 * The file view: "" lists the card's root, a folder's imgUrl lists that folder, and any other
	 * text is taken as an encoded card path. Null on failure.
	 */
	public List<FileInfo> listFiles(String path) {
		String url;
		if (path == null || path.length() == 0) {
			url = baseUrl() + "/dir?list=1&dir=A:";
		} else if (path.startsWith("http://")) {
			url = path;
		} else {
			url = baseUrl() + "/dir?list=1&dir=" + path;
		}
		return fileList(url);
	}

	/**
	 * The media files created after the position (time, name), oldest first; name may already
	 * be URL-escaped. storage 0 is the storage in use. Null on failure.
	 */
	public List<FileInfo> listFiles(int storage, long time, String name) {
		return fileList(baseUrl() + "/latest?index=" + storage + "&time=" + time + "&name="
				+ escape(name == null ? "" : name, "%"));
	}

	/** Whether a file of this name is already in the download folder. */
	public boolean isDownloaded(String name) {
		File folder = EZApplication.cacheDir;
		return folder != null && name != null && new File(folder, name).exists();
	}

	/** Deletes a file or folder (with its content) given by its encoded card path. */
	public boolean deleteFile(String path) {
		return code(get(baseUrl() + "/delete?path=" + path, false)) == 0;
	}

	/**
	 * Uploads a file into the card folder subPath ("" the root). 1 done, 2 the card is full, 0
	 * cancelled, -1 failed.
	 */
	public int uploadFile(File file, String subPath, UploadListener listener) {
		String dir = (subPath == null || subPath.length() == 0) ? "A:" : subPath;
		Uploader upload = new Uploader(listener);
		uploader = upload;
		try {
			return upload.upload(baseUrl() + "/upload?dir=" + escape(dir, ":"),
					new HashMap<String, String>(), file, null);
		} finally {
			uploader = null;
		}
	}

	/** True when the running upload was stopped before all of it was sent. */
	public boolean cancelUpload() {
		Uploader upload = uploader;
		return upload != null && upload.cancel();
	}

	/** The address a player streams a card video from. */
	public String getPlayUrl(String imgUrl) {
		return imgUrl + "&action=1";
	}

	/** A create time (seconds) as local date and time. */
	public String formatDate(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(
				time * 1000L));
	}

	/** 0 logged in as admin, -1 wrong password or no answer, -2 another user is logged in. */
	public int login(String password) {
		int code = code(get(baseUrl() + "/login?pwd=" + encode(password), false));
		return code == -2 ? -2 : (code == 0 ? 0 : -1);
	}

	/** Ends the admin session. */
	public void disconnect() {
		get(baseUrl() + "/logout", false);
	}

	/** The card's settings (needs the admin session); null on failure. */
	public RouterInfo getRouterInfo() {
		String xml = get(baseUrl() + "/settings", false);
		if (xml == null) {
			return null;
		}
		RouterInfo info = new RouterInfo();
		try {
			parse(xml, new RouterConfigHandler(info));
		} catch (Exception e) {
			return null;
		}
		return info;
	}

	/** Writes a type-0 card's settings: SSID, Wi-Fi key, channel, admin password. */
	public boolean setCardSettings(String ssid, String auth, int channel, String pass) {
		return writeSettings(ssid, auth, channel, pass, -1, null);
	}

	/** Writes a type-1 device's settings with repeater mode and its three access points. */
	public boolean saveSettings(String ssid, String auth, int channel, String pass,
			int repeater, List<ApEntry> aps) {
		return writeSettings(ssid, auth, channel, pass, repeater, aps);
	}

	private boolean writeSettings(String ssid, String auth, int channel, String pass,
			int repeater, List<ApEntry> aps) {
		StringBuilder url = new StringBuilder(baseUrl());
		url.append("/settings?ssid=").append(encode(ssid)).append("&password=")
				.append(encode(auth)).append("&chanel=").append(channel).append("&auth=")
				.append(encode(pass));
		if (repeater >= 0) {
			url.append("&repeater=").append(repeater);
			for (int i = 0; aps != null && i < aps.size() && i < 3; i++) {
				ApEntry ap = aps.get(i);
				url.append("&repeater_ap").append(i + 1).append('=').append(encode(ap.getSsid()));
				url.append("&repeater_pwd").append(i + 1).append('=')
						.append(encode(ap.getPassword()));
				url.append("&repeater_ty").append(i + 1).append('=')
						.append(encode(ap.getSecurity()));
			}
		}
		return code(get(url.toString(), false)) == 0;
	}

	/** 0 when the card knows the account. */
	public int verifyCard(String account) {
		int code = code(get(baseUrl() + "/account?name=" + encode(account), false));
		return code == Integer.MIN_VALUE ? -1 : code;
	}

	public int getAccountStatus(String account) {
		return verifyCard(account);
	}

	/** Whether the SD storage (else USB) is in use on a type-1 device. */
	public boolean isSdStorage() {
		Map<String, String> map = record(get(baseUrl() + "/storage", false), "result");
		if (map == null) {
			return cachedInfo == null || cachedInfo.sdStorage;
		}
		return !"usb".equals(map.get("storage"));
	}

	/** Makes the SD storage (true) or the USB storage (false) the one in use. */
	public boolean setSdStorage(boolean sd) {
		return code(get(baseUrl() + "/storage?set=" + (sd ? "sd" : "usb"), false)) == 0;
	}

	/** Tells the card the position (time, name) up to which its files have been taken. */
	public void updateLatest(int storage, long time, String name) {
		get(baseUrl() + "/push?index=" + storage + "&time=" + time + "&name="
				+ encode(name), false);
	}

	/** Tells the card to stop pushing new files. */
	public void stopAutoPush() {
		get(baseUrl() + "/push?stop=1", false);
	}

	/** Camera RAW files. */
	public boolean isRawFile(String name) {
		return hasExtension(name, RAW_EXTENSIONS);
	}

	public boolean isPhotoName(String name) {
		return isRawFile(name);
	}

	/** Pictures the viewer shows: decodable images and RAW files. */
	public boolean isPhoto(String name) {
		return isImageFile(name) || isRawFile(name);
	}

	/** Images that decode as pictures. */
	public boolean isImageFile(String name) {
		return hasExtension(name, IMAGE_EXTENSIONS);
	}

	public boolean isVideo(String name) {
		return hasExtension(name, VIDEO_EXTENSIONS);
	}

	public boolean isVideoName(String name) {
		return isVideo(name);
	}

	public boolean isVideoFile(String name) {
		return isVideo(name);
	}

	/** Video and audio files. */
	public boolean isMediaFile(String name) {
		return isVideo(name) || hasExtension(name, AUDIO_EXTENSIONS);
	}

	private static boolean hasExtension(String name, String[] extensions) {
		if (name == null) {
			return false;
		}
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		String ext = name.substring(dot + 1).toLowerCase(Locale.US);
		for (String e : extensions) {
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	private static String baseUrl() {
		return "http://" + cardIp;
	}

	/** The charset the card reads and writes text in, as HttpRequester decodes it. */
	private String cardCharset() {
		return (getDeviceType() == 0 || !isUtf8()) ? "GB2312" : "UTF-8";
	}

	private String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, cardCharset());
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/** Percent-encodes all but letters, digits, "-_.~" and the given characters. */
	private String escape(String value, String keep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-_.~".indexOf(c) >= 0 || keep.indexOf(c) >= 0) {
				sb.append(c);
			} else {
				try {
					for (byte b : String.valueOf(c).getBytes(cardCharset())) {
						sb.append('%').append(String.format("%02X", b & 0xff));
					}
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return sb.toString();
	}

	private String get(String url, boolean raw) {
		synchronized (requester.lock) {
			int before = pendingRequests;
			pendingRequests = before + 1;
			requestFailed = false;
			String answer = requester.httpGet(url, raw);
			// HttpRequester counts down only the requests it sent, not one refused off the card's
			// network.
			if (pendingRequests > before) {
				pendingRequests = before;
			}
			return answer;
		}
	}

	/** A file list; a type-1 list is read raw, since FileListHandler decodes its texts itself. */
	private List<FileInfo> fileList(String url) {
		String xml = get(url, getDeviceType() == 1);
		if (xml == null) {
			return null;
		}
		List<FileInfo> files = new ArrayList<FileInfo>();
		try {
			parse(xml, new FileListHandler(files, this, isUtf8()));
		} catch (Exception e) {
			return null;
		}
		return files;
	}

	private static void parse(String xml, DefaultHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
	}

	private static List<Map<String, String>> records(String xml, String tag) {
		if (xml == null) {
			return null;
		}
		RecordHandler handler = new RecordHandler(tag);
		try {
			parse(xml, handler);
		} catch (Exception e) {
			return null;
		}
		return handler.records;
	}

	private static Map<String, String> record(String xml, String tag) {
		List<Map<String, String>> list = records(xml, tag);
		return list == null || list.size() == 0 ? null : list.get(0);
	}

	/** The code of a <result> answer; Integer.MIN_VALUE when there is none. */
	private static int code(String xml) {
		Map<String, String> map = record(xml, "result");
		return map == null ? Integer.MIN_VALUE : toInt(map.get("code"), Integer.MIN_VALUE);
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static long toLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** Collects the texts of the leaf elements of each record element into a map. */
	private static class RecordHandler extends DefaultHandler {
		final String tag;
		final List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		Map<String, String> current;
		StringBuilder text = new StringBuilder();

		RecordHandler(String tag) {
			this.tag = tag;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			if (localName.equals(tag)) {
				current = new HashMap<String, String>();
			}
			text.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (localName.equals(tag)) {
				if (current != null) {
					records.add(current);
				}
				current = null;
			} else if (current != null) {
				current.put(localName, text.toString());
			}
			text.setLength(0);
		}
	}

}
