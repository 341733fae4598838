package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

/**
 * Host stand-in: the phone's media store (authority "media"), which the start registers. One row per
 * file on the phone's shared storage (its Android folder and hidden names left out, as a phone's scanner
 * does), kept in step with the storage before every query; rows the app inserts for a path are kept
 * while the file is there. It answers the images, video and files tables
 * (content://media/external/images/media, .../video/media, .../file, each with /ID for one row) with the
 * columns _id, _data, _display_name, title, mime_type, _size, date_modified (seconds), datetaken (ms,
 * the file's time) and orientation (a photo's EXIF rotation in degrees). A delete takes rows away by the
 * caller's selection (the app deletes the files itself); a file still there is listed again by the next scan.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final String[] PATHS = { "external/images/media", "external/video/media", "external/file" };
	/** The rows of each table in PATHS. */
	private static final String[] KINDS = { "mime_type LIKE 'image/%'", "mime_type LIKE 'video/%'", null };
	/** Matches a table's Uri to its index in PATHS, and a row's Uri to that index plus 3. */
	private static final UriMatcher TABLES = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		for (int i = 0; i < PATHS.length; i++) {
			TABLES.addURI("media", PATHS[i], i);
			TABLES.addURI("media", PATHS[i] + "/#", i + 3);
		}
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
				+ " title TEXT, mime_type TEXT, _size INTEGER, date_modified INTEGER, datetaken INTEGER, orientation INTEGER)");
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// the shared storage the app finds its root in, with the public folders (Robolectric's
		// getExternalStorageDirectory is a folder of its own)
		scan(Environment.getExternalStoragePublicDirectory(null), true);
		try (Cursor rows = db.query("files", new String[] { "_data" }, null, null, null, null, null)) {
			while (rows.moveToNext()) {
				if (!new File(rows.getString(0)).exists()) {
					db.delete("files", "_data=?", new String[] { rows.getString(0) });
				}
			}
		}
		return db.query("files", projection, where(uri, selection), args(uri, args), null, null, order);
	}

	/** Adds a row for the file named by _data (described from the file when it is there); its Uri in the asked table. */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String path = values.getAsString(MediaStore.MediaColumns.DATA);
		if (path == null) {
			throw new IllegalArgumentException("no " + MediaStore.MediaColumns.DATA + " to insert at " + uri);
		}
		ContentValues row = new ContentValues(values);
		if (new File(path).isFile()) {
			row.putAll(describe(new File(path)));
		}
		long id = put(row);
		return ContentUris.withAppendedId(Uri.parse("content://media/" + PATHS[code(uri) % 3]), id);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		return db.delete("files", where(uri, selection), args(uri, args));
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("files", values, where(uri, selection), args(uri, args));
	}

	/** Closes the store when the run ends. */
	@Override
	public synchronized void shutdown() {
		db.close();
	}

	/** The app asks no types. */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static int code(Uri uri) {
		int code = TABLES.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("not a media table: " + uri);
		}
		return code;
	}

	/** The caller's selection within the Uri's table, and its one row when the Uri ends in an id. */
	private static String where(Uri uri, String selection) {
		String where = DatabaseUtils.concatenateWhere(selection, KINDS[code(uri) % 3]);
		return code(uri) < 3 ? where : DatabaseUtils.concatenateWhere(where, "_id=?");
	}

	private static String[] args(Uri uri, String[] args) {
		return code(uri) < 3 ? args : DatabaseUtils.appendSelectionArgs(args, new String[] { uri.getLastPathSegment() });
	}

	/** What a phone's scanner does: each file below the folder gets its row (new) or its current values (known). */
	private void scan(File dir, boolean root) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.getName().startsWith(".") || (root && child.getName().equals("Android"))) {
				continue;
			}
			if (child.isDirectory()) {
				scan(child, false);
			} else {
				put(describe(child));
			}
		}
	}

	/** Writes the row for its _data path, new or known; the row's id. */
	private long put(ContentValues row) {
		String[] path = { row.getAsString(MediaStore.MediaColumns.DATA) };
		if (db.update("files", row, "_data=?", path) == 0) {
			return db.insert("files", null, row);
		}
		try (Cursor known = db.query("files", new String[] { "_id" }, "_data=?", path, null, null, null)) {
			known.moveToFirst();
			return known.getLong(0);
		}
	}

	/** A file's columns as read from it: name, type by its extension, size, time and a photo's rotation. */
	private static ContentValues describe(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String type = type(name);
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		row.put(MediaStore.MediaColumns.TITLE, dot < 0 ? name : name.substring(0, dot));
		row.put(MediaStore.MediaColumns.MIME_TYPE, type);
		row.put(MediaStore.MediaColumns.SIZE, file.length());
		row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		row.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
		row.put(MediaStore.MediaColumns.ORIENTATION, type.startsWith("image/") ? rotation(file) : 0);
		return row;
	}

	/** A file's type by its extension, as the phone knows it (application/octet-stream when it does not). */
	static String type(String name) {
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
		String type = name.indexOf('.') < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return type == null ? "application/octet-stream" : type;
	}

	private static int rotation(File photo) {
		try {
			switch (new ExifInterface(photo.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException | RuntimeException notAPhoto) {
			return 0;
		}
	}
}
