package com.ralbemex.ezshare.imageview;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.beauty.FileUtils;
import com.ralbemex.ezshare.imageview.download.MediaItem;
import com.ralbemex.ezshare.util.StorageDirs;
import com.ralbemex.ezshare.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * File, folder, media store and thumbnail helpers shared by the screens and the download service.
 * The download folder chosen in the settings is kept here (refreshMediaStore) and read back at
 * start-up (getCacheDir(Context)).
 */
public class DirSizeUtils {

	/** Preferences that hold the chosen download folder. */
	private static final String PREFS_NAME = "ezshare_sdk_setting_storage";
	private static final String KEY_DOWNLOAD_DIR = "download_dir";

	private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		String[][] types = {
				{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
				{"bmp", "image/bmp"}, {"webp", "image/webp"}, {"heic", "image/heic"},
				{"nef", "image/x-nikon-nef"}, {"cr2", "image/x-canon-cr2"}, {"arw", "image/x-sony-arw"},
				{"dng", "image/x-adobe-dng"}, {"orf", "image/x-olympus-orf"}, {"rw2", "image/x-panasonic-rw2"},
				{"raf", "image/x-fuji-raf"}, {"pef", "image/x-pentax-pef"},
				{"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"3gp", "video/3gpp"}, {"mov", "video/quicktime"},
				{"avi", "video/x-msvideo"}, {"mkv", "video/x-matroska"}, {"wmv", "video/x-ms-wmv"},
				{"mts", "video/mp2t"}, {"m2ts", "video/mp2t"}, {"ts", "video/mp2t"}, {"mpg", "video/mpeg"},
				{"mpeg", "video/mpeg"}, {"flv", "video/x-flv"}, {"webm", "video/webm"},
				{"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"},
				{"amr", "audio/amr"}, {"ogg", "audio/ogg"}, {"flac", "audio/flac"}, {"wma", "audio/x-ms-wma"},
				{"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"}, {"xml", "text/xml"},
				{"pdf", "application/pdf"}, {"zip", "application/zip"}, {"apk", "application/vnd.android.package-archive"},
				{"doc", "application/msword"}, {"xls", "application/vnd.ms-excel"}, {"ppt", "application/vnd.ms-powerpoint"}
		};
		for (String[] type : types) {
			MIME_TYPES.put(type[0], type[1]);
		}
	}

	// ---------------------------------------------------------------- download folder

	/**
	 * The download folder: the one last chosen (see refreshMediaStore) while it exists or can be
	 * made again, else ezShare on the first storage root.
	 */
	public static File getCacheDir(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String saved = prefs.getString(KEY_DOWNLOAD_DIR, null);
		if (saved != null) {
			File dir = new File(saved);
			if (dir.isDirectory() || dir.mkdirs()) {
				return dir;
			}
		}
		File root = EZApplication.storageRoots.size() > 0 ? EZApplication.storageRoots.get(0)
				: Environment.getExternalStorageDirectory();
		File dir = new File(root, "ezShare");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Called after every change of the download folder: keeps the choice for the next start and
	 * has the media scanner index the files already in it.
	 */
	public static void refreshMediaStore(Context context, String path) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_DOWNLOAD_DIR, path);
		editor.commit();
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		java.util.ArrayList<String> paths = new java.util.ArrayList<String>();
		for (File f : files) {
			if (f.isFile()) {
				paths.add(f.getPath());
			}
		}
		if (paths.size() > 0) {
			MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, null);
		}
	}

	/** The app's cache root (external app cache when mounted, else the internal cache). */
	public static File getCacheRoot() {
		return StorageDirs.getStorageBase(EZApplication.instance);
	}

	/** The folder for edited and cached full images, under the cache root. */
	public static File getCacheDir() {
		return StorageDirs.getLocalImageDir(EZApplication.instance);
	}

	/** Empties the image caches: the image loader's caches and the app's thumbnail folders. */
	public static void clearCache(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			loader.clearMemoryCache();
			loader.clearDiskCache();
		}
		clearFolder(StorageDirs.getLocalThumbDir(context));
		clearFolder(StorageDirs.getLocalImageDir(context));
		clearFolder(StorageDirs.getShareThumbDir(context));
		clearFolder(StorageDirs.getWebPreviewDir(context));
	}

	private static void clearFolder(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile() && !f.getName().equals(".nomedia")) {
				f.delete();
			}
		}
	}

	// ---------------------------------------------------------------- files and sizes

	/**
	 * Deletes a file or a folder with everything in it. With removeFromMediaStore the media store
	 * rows of the deleted files go too. True when nothing of it is left.
	 */
	public static boolean deleteFile(Context context, File file, boolean removeFromMediaStore) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(context, child, removeFromMediaStore);
				}
			}
		} else if (removeFromMediaStore && file.exists()) {
			deleteMediaRow(context.getContentResolver(), file);
		}
		return file.delete() || !file.exists();
	}

	/** Total size in bytes of a file, or of all files in a folder and its subfolders. */
	public static long getFileSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFileSize(child);
			}
		}
		return size;
	}

	/** Free bytes on the volume that holds path. */
	public static long getAvailableSize(String path) {
		StatFs stat = new StatFs(path);
		return stat.getAvailableBytes();
	}

	/** Memory the system still has free, in bytes. */
	public static long getAvailMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.availMem;
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
	}

	/** A byte count as text, as the info dialog writes it (one role with ExifInfoBuilder.formatFileSize). */
	public static String formatSize(long size) {
		return com.ralbemex.ezshare.imageview.share.ExifInfoBuilder.formatFileSize(size);
	}

	public static boolean isEmpty(String s) {
		return StringUtil.isEmpty(s);
	}

	public static float dipToPx(Context context, int dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	// ---------------------------------------------------------------- file types

	private static String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	/** The MIME type for a file name by its extension; the any-type wildcard when unknown. */
	public static String getMimeType(String name) {
		String ext = getExtension(name);
		String type = MIME_TYPES.get(ext);
		if (type == null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return type == null ? "*/*" : type;
	}

	public static boolean isImageFile(String name) {
		return FileUtils.isImageFile(name);
	}

	/** Video and audio files, which a player can open. */
	public static boolean isPlayableFile(String name) {
		String type = getMimeType(name);
		return type.startsWith("video/") || type.startsWith("audio/");
	}

	/** Where a card media file is kept once downloaded: ezShare/files on the first storage root. */
	public static String getMediaPath(String name) {
		return new File(new File(new File(EZApplication.storageRoots.get(0), "ezShare"), "files"), name).getPath();
	}

	/** The drawable that stands for a file of this name in the file lists. */
	public static int getFileIcon(String name) {
		String type = getMimeType(name);
		if (type.startsWith("image/")) {
			return R.drawable.file_type_image;
		} else if (type.startsWith("video/")) {
			return R.drawable.file_type_video;
		} else if (type.startsWith("audio/")) {
			return R.drawable.file_type_audio;
		}
		return R.drawable.file_type_file;
	}

	public static int getIconResource(String name) {
		return getFileIcon(name);
	}

	// ---------------------------------------------------------------- media store

	/** The media store id of a file, or -1 when the file is not in the media store. */
	public static int queryMediaId(ContentResolver cr, File file) {
		return queryInt(cr, MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns._ID, file);
	}

	/** One integer column of the media store's row for a file, or -1 when it has no such row. */
	private static int queryInt(ContentResolver cr, Uri uri, String column, File file) {
		Cursor c = null;
		try {
			c = cr.query(uri, new String[]{column}, MediaStore.MediaColumns.DATA + "=?",
					new String[]{file.getAbsolutePath()}, null);
			if (c != null && c.moveToFirst()) {
				return c.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return -1;
	}

	/**
	 * The rotation of a photo in degrees (0, 90, 180 or 270): the media store's value when it has
	 * the file, else the EXIF orientation tag.
	 */
	public static int getOrientation(ContentResolver cr, File file) {
		int orientation = queryInt(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.ImageColumns.ORIENTATION, file);
		if (orientation != -1) {
			return orientation;
		}
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** Adds a downloaded video to the media store so galleries and players find it. */
	public static void insertVideo(ContentResolver cr, File file) {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, file.getName());
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
			cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Has the media scanner (re)index one file. */
	public static void scanFile(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
	}

	/**
	 * A content Uri for sharing a photo: its media store row, added when missing. A file Uri when
	 * the media store cannot take it.
	 */
	public static Uri getImageUri(Activity activity, String path) {
		ContentResolver cr = activity.getContentResolver();
		File file = new File(path);
		int id = queryMediaId(cr, file);
		if (id != -1) {
			return Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), String.valueOf(id));
		}
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
			Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				return uri;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Uri.fromFile(file);
	}

	private static void deleteMediaRow(ContentResolver cr, File file) {
		try {
			cr.delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + "=?",
					new String[]{file.getAbsolutePath()});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Deletes a local photo or video and its media store row. */
	public static boolean removeEntry(Context context, MediaItem item) {
		File file = item.getFile();
		deleteMediaRow(context.getContentResolver(), file);
		return file.delete() || !file.exists();
	}

	// ---------------------------------------------------------------- thumbnails

	/**
	 * A stable id for a path, the thumbnail key of files without a media store id. Never -1.
	 */
	public static long pathToId(String path) {
		// 64-bit FNV-1a over the path's characters, kept positive.
		long hash = 0xcbf29ce484222325L;
		for (int i = 0; i < path.length(); i++) {
			hash ^= path.charAt(i);
			hash *= 0x100000001b3L;
		}
		return hash & Long.MAX_VALUE;
	}

	/**
	 * Where the thumbnail of (key, version) is stored: small grid thumbnails in local_thumb,
	 * screen-size previews in local_image. version is the file's modification time.
	 */
	public static File getThumbFile(Context context, long key, long version, boolean small) {
		File dir = small ? StorageDirs.getLocalThumbDir(context) : StorageDirs.getLocalImageDir(context);
		return new File(dir, key + "_" + version + ".jpg");
	}

	public static File getThumbnailFile(Context context, long key, long version, boolean small) {
		return getThumbFile(context, key, version, small);
	}

	/** The stored thumbnail of (key, version), or null when there is none. */
	public static Bitmap loadThumbnail(Context context, long key, long version, boolean small) {
		File file = getThumbFile(context, key, version, small);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** Stores a thumbnail of (key, version). False when bitmap is null or the write fails. */
	public static boolean saveThumbnail(Context context, long key, long version, Bitmap bitmap, boolean small) {
		if (bitmap == null) {
			return false;
		}
		File file = getThumbFile(context, key, version, small);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static boolean removeThumbFile(Context context, long key, long version, boolean small) {
		return getThumbFile(context, key, version, small).delete();
	}

	/** A full-size copy of (key, version) kept in the image cache folder. */
	public static boolean removeOriginalFile(Context context, long key, long version, boolean small) {
		return new File(getCacheDir(), key + "_" + version + (small ? "_small" : "") + ".jpg").delete();
	}

	// ---------------------------------------------------------------- app version

	/** The installed versionCode as text, e.g. "1". */
	public static String getLocalVersion(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return String.valueOf(pi.versionCode);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The language code that picks the "#tag" change-log section of the version file, e.g. "en". */
	public static String getVersionTag() {
		return Locale.getDefault().getLanguage();
	}
}
