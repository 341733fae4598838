package com.ralbemex.ezshare.imageview.download;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The download store (EZApplication.photoDownloader), kept in two preference files so it survives
 * a restart:
 * <ul>
 * <li>download_records: the queued downloads ("q" entries) and the download history ("h" entries,
 * written by updateRecord when a task ends), each a record found by imgUrl, name and folder.</li>
 * <li>download_cards: one entry per card, keyed by the card's identity, holding the saved admin
 * password, the account the card is verified with, the auto-push mode (0 off, 1 JPG: only files
 * not yet downloaded, 2 RAW: every file) and the position of the last file seen (time, name).</li>
 * </ul>
 * Loading a card entry (hasEntry and the names that delegate to it, or saving one) copies it into
 * the static fields below, which the callers read right after. Several screens name the same value
 * differently, so each value is held under all of its names.
 */
public class DownloadConfig {
	/** Auto-push mode of the loaded card: 0 off, 1 JPG, 2 RAW. */
	public static int mode = 0;
	public static int count = 0;
	public static int savedType = 0;
	public static int connectMode = 0;
	public static int connectState = 0;
	/** Position of the last file seen on the loaded card: its create time and its name. */
	public static long fileTime = 0;
	public static long latestTime = 0;
	public static String fileName = "";
	public static String latestName = "";
	/** The account the loaded card is verified with. */
	public static String account = "";
	public static String cardId = "";
	/** Set at start-up when the app version changed since the last run. */
	public static boolean versionChanged = false;

	private static final String RECORDS = "download_records";
	private static final String CARDS = "download_cards";
	private static final String QUEUE = "q";
	private static final String HISTORY = "h";
	private static final String SEQ = "seq";
	/** Key of the card whose entry the static fields hold. */
	private static String loadedKey = null;

	private final SharedPreferences records;
	private final SharedPreferences cards;
	/**
	 * Card entries read so far, shared by every instance (a released instance may still be held
	 * by a running service); release drops them all, removeConfig one. LOCK guards both files.
	 */
	private static final Map<String, JSONObject> cardCache = new HashMap<String, JSONObject>();
	/** The preferences the cache was read from (the same object for the whole process). */
	private static SharedPreferences cacheSource = null;
	private static final Object LOCK = new Object();

	public DownloadConfig(Context context) {
		records = context.getSharedPreferences(RECORDS, Context.MODE_PRIVATE);
		cards = context.getSharedPreferences(CARDS, Context.MODE_PRIVATE);
	}

	// ---- download records ----

	/** Queues a record with the given stored state; folderPath is where the file goes. */
	public void addRecord(DownloadRecord record, int state, String folderPath) {
		synchronized (LOCK) {
			record.setState(state);
			String key = findKey(QUEUE, record.getImgUrl(), record.getName(), folderPath);
			if (key == null)
				key = QUEUE + nextSeq();
			records.edit().putString(key, toJson(record, folderPath, 0).toString()).apply();
		}
	}

	/**
	 * Writes a record that ended into the history: flag 0 completed, 1 cancelled. The record's own
	 * state (4 or 5) is stored with it. The queued copy is removed by deleteRecord.
	 */
	public void updateRecord(DownloadRecord record, int flag, String folderPath) {
		synchronized (LOCK) {
			String key = findKey(HISTORY, record.getImgUrl(), record.getName(), folderPath);
			if (key == null)
				key = HISTORY + nextSeq();
			records.edit().putString(key, toJson(record, folderPath, flag).toString()).apply();
		}
	}

	/** Removes a record from the queue. */
	public void deleteRecord(String imgUrl, String name, File folder) {
		synchronized (LOCK) {
			String key = findKey(QUEUE, imgUrl, name, folder.getPath());
			if (key != null)
				records.edit().remove(key).apply();
		}
	}

	/** Stores a queued record's status: "new" (0), "pause" (2) or "error" (3). */
	public void updateStatus(String imgUrl, String name, String status, File folder) {
		synchronized (LOCK) {
			int state;
			if ("new".equals(status))
				state = 0;
			else if ("pause".equals(status))
				state = 2;
			else if ("error".equals(status))
				state = 3;
			else
				throw new IllegalArgumentException("unknown status " + status);
			updateField(imgUrl, name, folder, "state", state);
		}
	}

	/** Stores the session key (the card's identity) a queued record belongs to. */
	public void updateSessionKey(String imgUrl, String name, String key, File folder) {
		synchronized (LOCK) {
			updateField(imgUrl, name, folder, "sessionKey", key);
		}
	}

	/** The queued records (pending) or the history, oldest first. Used by DownloadScanner. */
	public List<DownloadRecord> getRecords(boolean pending) {
		synchronized (LOCK) {
			String prefix = pending ? QUEUE : HISTORY;
			List<Object[]> found = new ArrayList<Object[]>();
			for (Map.Entry<String, ?> e : records.getAll().entrySet()) {
				if (!e.getKey().startsWith(prefix) || e.getKey().equals(SEQ))
					continue;
				try {
					found.add(new Object[] { Long.valueOf(e.getKey().substring(1)), fromJson(new JSONObject((String) e.getValue())) });
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
			Collections.sort(found, new Comparator<Object[]>() {
				@Override
				public int compare(Object[] a, Object[] b) {
					return ((Long) a[0]).compareTo((Long) b[0]);
				}
			});
			List<DownloadRecord> list = new ArrayList<DownloadRecord>();
			for (Object[] o : found)
				list.add((DownloadRecord) o[1]);
			return list;
		}
	}

	/**
	 * The download folder moved from oldPath to newPath: records in it (or below it) follow.
	 */
	public void updatePath(Context context, String oldPath, String newPath) {
		synchronized (LOCK) {
			SharedPreferences.Editor editor = records.edit();
			for (Map.Entry<String, ?> e : records.getAll().entrySet()) {
				if (e.getKey().equals(SEQ))
					continue;
				try {
					JSONObject o = new JSONObject((String) e.getValue());
					String folder = o.getString("folder");
					if (folder.equals(oldPath) || folder.startsWith(oldPath + File.separator)) {
						o.put("folder", newPath + folder.substring(oldPath.length()));
						editor.putString(e.getKey(), o.toString());
					}
				} catch (JSONException x) {
					x.printStackTrace();
				}
			}
			editor.apply();
		}
	}

	private void updateField(String imgUrl, String name, File folder, String field, Object value) {
		String key = findKey(QUEUE, imgUrl, name, folder.getPath());
		if (key == null)
			return;
		try {
			JSONObject o = new JSONObject(records.getString(key, "{}"));
			o.put(field, value == null ? JSONObject.NULL : value);
			records.edit().putString(key, o.toString()).apply();
		} catch (JSONException x) {
			x.printStackTrace();
		}
	}

	private String findKey(String prefix, String imgUrl, String name, String folderPath) {
		for (Map.Entry<String, ?> e : records.getAll().entrySet()) {
			if (!e.getKey().startsWith(prefix) || e.getKey().equals(SEQ))
				continue;
			try {
				JSONObject o = new JSONObject((String) e.getValue());
				if (same(imgUrl, o.optString("imgUrl", null)) && same(name, o.optString("name", null))
						&& same(folderPath, o.optString("folder", null)))
					return e.getKey();
			} catch (JSONException x) {
				x.printStackTrace();
			}
		}
		return null;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private long nextSeq() {
		long seq = records.getLong(SEQ, 0) + 1;
		records.edit().putLong(SEQ, seq).apply();
		return seq;
	}

	private static JSONObject toJson(DownloadRecord r, String folderPath, int flag) {
		JSONObject o = new JSONObject();
		try {
			o.put("createTime", r.getCreateTime());
			o.put("imgUrl", r.getImgUrl());
			o.put("name", r.getName());
			o.put("fileSize", r.getFileSize());
			o.put("thumbUrl", r.getThumbUrl());
			o.put("folder", folderPath);
			o.put("sessionKey", r.getSessionKey() == null ? JSONObject.NULL : r.getSessionKey());
			o.put("state", r.getState());
			o.put("flag", flag);
		} catch (JSONException x) {
			x.printStackTrace();
		}
		return o;
	}

	private static DownloadRecord fromJson(JSONObject o) {
		DownloadRecord r = new DownloadRecord();
		r.setCreateTime(o.optString("createTime", null));
		r.setImgUrl(o.optString("imgUrl", null));
		r.setName(o.optString("name", null));
		r.setFileSize(o.optInt("fileSize", 0));
		r.setThumbUrl(o.optString("thumbUrl", null));
		r.setFolder(new File(o.optString("folder", "")));
		r.setSessionKey(o.isNull("sessionKey") ? null : o.optString("sessionKey", null));
		r.setState(o.optInt("state", 0));
		return r;
	}

	// ---- card entries ----

	/**
	 * Whether the card has a saved entry. Its values are loaded into the static fields (the
	 * defaults when there is none).
	 */
	public boolean hasEntry(String key) {
		synchronized (LOCK) {
			JSONObject entry = readCard(key);
			load(key, entry);
			return entry != null;
		}
	}

	public boolean isRegistered(String key) {
		return hasEntry(key);
	}

	public void loadCardConfig(String key) {
		hasEntry(key);
	}

	public void setDeviceId(String key) {
		hasEntry(key);
	}

	/**
	 * Saves the card's entry (admin password, auto-push mode, position; a saved account is kept)
	 * and loads it into the static fields.
	 */
	public void saveConfig(String key, String password, int pushMode, int time, String name) {
		synchronized (LOCK) {
			JSONObject entry = editableCard(key);
			try {
				entry.put("password", password == null ? "" : password);
				entry.put("mode", pushMode);
				entry.put("time", time);
				entry.put("name", name == null ? "" : name);
			} catch (JSONException x) {
				x.printStackTrace();
			}
			writeCard(key, entry);
			load(key, entry);
		}
	}

	public void register(String key, String password, int pushMode, int time, String name) {
		saveConfig(key, password, pushMode, time, name);
	}

	public void saveEntry(String key, String password, int pushMode, int time, String name) {
		saveConfig(key, password, pushMode, time, name);
	}

	/** Saves the card's admin password. */
	public void savePassword(String key, String password) {
		synchronized (LOCK) {
			JSONObject entry = editableCard(key);
			try {
				entry.put("password", password == null ? "" : password);
			} catch (JSONException x) {
				x.printStackTrace();
			}
			writeCard(key, entry);
			if (key.equals(loadedKey))
				load(key, entry);
		}
	}

	public void saveCardPassword(String key, String password) {
		savePassword(key, password);
	}

	/** Saves the account the card is verified with. */
	public void setAccount(String key, String account) {
		synchronized (LOCK) {
			JSONObject entry = editableCard(key);
			try {
				entry.put("account", account == null ? "" : account);
			} catch (JSONException x) {
				x.printStackTrace();
			}
			writeCard(key, entry);
			if (key.equals(loadedKey))
				load(key, entry);
		}
	}

	/** Saves the position of the last file seen on the card. */
	public void saveProgress(String key, int time, String name) {
		synchronized (LOCK) {
			JSONObject entry = editableCard(key);
			try {
				entry.put("time", time);
				entry.put("name", name == null ? "" : name);
			} catch (JSONException x) {
				x.printStackTrace();
			}
			writeCard(key, entry);
			if (key.equals(loadedKey))
				load(key, entry);
		}
	}

	/** Drops the card's entry from memory; the next load reads it back from the preferences. */
	public void removeConfig(String key) {
		synchronized (LOCK) {
			cardCache.remove(key);
		}
	}

	/** Drops every card entry held in memory. The store stays usable. */
	public void release() {
		synchronized (LOCK) {
			cardCache.clear();
		}
	}

	public void stop() {
		release();
	}

	private JSONObject readCard(String key) {
		if (cards != cacheSource) {
			cardCache.clear();
			cacheSource = cards;
		}
		if (key == null)
			return null;
		JSONObject entry = cardCache.get(key);
		if (entry == null) {
			String text = cards.getString(key, null);
			if (text == null)
				return null;
			try {
				entry = new JSONObject(text);
			} catch (JSONException x) {
				return null;
			}
			cardCache.put(key, entry);
		}
		return entry;
	}

	private JSONObject editableCard(String key) {
		JSONObject entry = readCard(key);
		if (entry == null) {
			entry = new JSONObject();
			try {
				entry.put("password", "");
				entry.put("account", "");
				entry.put("mode", 0);
				entry.put("time", 0);
				entry.put("name", "");
			} catch (JSONException x) {
				x.printStackTrace();
			}
		}
		return entry;
	}

	private void writeCard(String key, JSONObject entry) {
		cardCache.put(key, entry);
		cards.edit().putString(key, entry.toString()).apply();
	}

	private static void load(String key, JSONObject entry) {
		loadedKey = key;
		int m = entry == null ? 0 : entry.optInt("mode", 0);
		long time = entry == null ? 0 : entry.optLong("time", 0);
		String name = entry == null ? "" : entry.optString("name", "");
		String acc = entry == null ? "" : entry.optString("account", "");
		mode = count = savedType = connectMode = connectState = m;
		fileTime = latestTime = time;
		fileName = latestName = name;
		account = cardId = acc;
	}
}
