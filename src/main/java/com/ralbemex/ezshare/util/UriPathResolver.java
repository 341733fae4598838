package com.ralbemex.ezshare.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked file's Uri into a local path, and copies folders.
 */
public class UriPathResolver {

	/**
	 * The path of the file a picker returned. A file: Uri is its own path; a content: Uri gives the
	 * file behind it when the provider names a readable one (_data), otherwise the content is copied
	 * under its display name into the app's cache ("upload" folder) and that copy's path is returned.
	 */
	public static String resolvePath(Context context, Uri uri) throws IOException {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		ContentResolver resolver = context.getContentResolver();
		String dataPath = queryString(resolver, uri, MediaStore.MediaColumns.DATA);
		if (dataPath != null && new File(dataPath).canRead()) {
			return dataPath;
		}
		String name = queryString(resolver, uri, OpenableColumns.DISPLAY_NAME);
		if (name == null || name.length() == 0) {
			name = uri.getLastPathSegment();
		}
		// Only the last part of the name is kept, so the copy stays inside the upload folder.
		name = new File(name).getName();
		File dir = new File(context.getCacheDir(), "upload");
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		File copy = new File(dir, name);
		InputStream in = resolver.openInputStream(uri);
		if (in == null) {
			throw new IOException("cannot open " + uri);
		}
		try {
			copyStream(in, copy);
		} finally {
			in.close();
		}
		return copy.getPath();
	}

	/**
	 * Copies the folder src with everything in it to dst (created when missing); files already in
	 * dst are overwritten.
	 */
	public static void copyDir(File src, File dst) throws IOException {
		if (!dst.isDirectory() && !dst.mkdirs()) {
			throw new IOException("cannot create " + dst);
		}
		File[] children = src.listFiles();
		if (children == null) {
			throw new IOException("cannot list " + src);
		}
		for (File child : children) {
			File target = new File(dst, child.getName());
			if (child.isDirectory()) {
				copyDir(child, target);
			} else {
				InputStream in = new FileInputStream(child);
				try {
					copyStream(in, target);
				} finally {
					in.close();
				}
			}
		}
	}

	// One string column of the single row behind uri, or null when the provider has none.
	private static String queryString(ContentResolver resolver, Uri uri, String column) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { column }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(column);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			// Providers that do not know the column throw; the caller then falls back.
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static void copyStream(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
