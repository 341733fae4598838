package com.ralbemex.ezshare.beauty;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's photos grouped by folder. folders is never null and is also the lock taken by
 * every code that edits the folders or their items; loadGalleries refills it and returns it, so
 * galleries and folders are the same list once loaded.
 */
public class BeautyGallery {
	public static final List<BeautyFolder> folders = new ArrayList<BeautyFolder>();
	public static List<BeautyFolder> galleries;

	/**
	 * Reads the photos of the media store, newest first, and groups them by their folder, whose
	 * path keeps its trailing "/". Rows whose file is gone are skipped.
	 */
	public static List<BeautyFolder> loadGalleries(Context context) {
		String[] projection = new String[] { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.ORIENTATION,
				MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED,
				MediaStore.Images.Media.DATE_TAKEN };
		synchronized (folders) {
			folders.clear();
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
						MediaStore.Images.Media.DATE_MODIFIED + " DESC");
				while (cursor != null && cursor.moveToNext()) {
					String path = cursor.getString(0);
					if (path == null || !new File(path).exists()) {
						continue;
					}
					String name = cursor.getString(1);
					if (name == null) {
						name = new File(path).getName();
					}
					String parent = FileUtils.getParentPath(path, name);
					if (!parent.endsWith("/")) {
						parent += "/";
					}
					BeautyFolder folder = null;
					for (int i = 0; i < folders.size(); i++) {
						if (folders.get(i).getPath().equals(parent)) {
							folder = folders.get(i);
							break;
						}
					}
					if (folder == null) {
						folder = new BeautyFolder(parent);
						folders.add(folder);
					}
					BeautyItem item = new BeautyItem();
					item.setPath(path);
					item.setName(name);
					item.setOrientation(cursor.getInt(2));
					item.setSize(cursor.getInt(3));
					item.setModifiedTime(cursor.getLong(4) * 1000L);
					item.setDateTaken(cursor.getLong(5));
					item.setIndex(folder.getItems().size());
					folder.getItems().add(item);
					folder.setCount(folder.getItems().size());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return folders;
	}
}
