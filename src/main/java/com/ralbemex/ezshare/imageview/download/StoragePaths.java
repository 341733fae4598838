package com.ralbemex.ezshare.imageview.download;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * The writable storage roots: the primary external storage first, then the removable cards that
 * the system names in SECONDARY_STORAGE.
 */
public class StoragePaths {

	public static ArrayList<File> getStoragePaths() {
		ArrayList<File> roots = new ArrayList<File>();
		addRoot(roots, Environment.getExternalStorageDirectory());
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(":")) {
				if (path.length() > 0) {
					addRoot(roots, new File(path));
				}
			}
		}
		return roots;
	}

	public static ArrayList<File> getPaths() {
		return getStoragePaths();
	}

	private static void addRoot(ArrayList<File> roots, File dir) {
		if (dir != null && dir.isDirectory() && dir.canWrite() && !roots.contains(dir)) {
			roots.add(dir);
		}
	}
}
