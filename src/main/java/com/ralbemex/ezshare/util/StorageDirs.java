/*
 * Picks a base cache folder, preferring an app folder on mounted external storage over the
 * internal cache, and hands out named subfolders of it, each created on demand. It also locates
 * the app's data folder on a second storage root and an ezShare folder at the external storage
 * root.
 */
package com.ralbemex.ezshare.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.ralbemex.ezshare.EZApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public final class StorageDirs {
    /**
     * Each subfolder getter works the same way: mkdir creates only that one level, and if it fails
     * the base itself is returned, so callers may write straight into the base.
     */
    public static File getRawDir(Context context) {
        File base = getStorageBase(context);
        File rawDir = new File(base, "raw");
        boolean rawDirExists = rawDir.exists();
        if (!rawDirExists) {
            rawDirExists = rawDir.mkdir();
        }
        return rawDirExists ? rawDir : base;
    }

    public static File getLocalImageDir(Context context) {
        File base = getStorageBase(context);
        File localImage = new File(base, "local_image");
        boolean localImageExists = localImage.exists();
        if (!localImageExists) {
            localImageExists = localImage.mkdir();
        }
        return localImageExists ? localImage : base;
    }

    public static File getLocalThumbDir(Context context) {
        File base = getStorageBase(context);
        File localThumb = new File(base, "local_thumb");
        boolean localThumbExists = localThumb.exists();
        if (!localThumbExists) {
            localThumbExists = localThumb.mkdir();
        }
        return localThumbExists ? localThumb : base;
    }

    public static File getShareThumbDir(Context context) {
        File base = getStorageBase(context);
        File shareThumb = new File(base, "share_thumb");
        boolean shareThumbExists = shareThumb.exists();
        if (!shareThumbExists) {
            shareThumbExists = shareThumb.mkdir();
        }
        return shareThumbExists ? shareThumb : base;
    }

    public static File getWebPreviewDir(Context context) {
        File base = getStorageBase(context);
        File cacheDir = new File(base, "web_preview_tmp");
        boolean cacheDirExists = cacheDir.exists();
        if (!cacheDirExists) {
        	cacheDirExists = cacheDir.mkdir();
        }
        return cacheDirExists ? cacheDir : base;
    }

    public static File getStorageBase(Context context) {
        String state = Environment.getExternalStorageState();
        File base = null;
        // External storage is tried only when it is fully mounted. A null from
        // getExternalCacheDir, returned when its folder can't be made, falls back to
        // context.getCacheDir().
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            base = StorageDirs.getExternalCacheDir(context);
        }

        return base == null ? context.getCacheDir() : base;
    }

	public static File getExternalDataDir(Context context) {
		Context applicationContext = context.getApplicationContext();
		File dataDir = null;
		// The second entry of EZApplication.storageRoots is taken as secondary storage. With fewer
		// than two roots, the method returns null.
		if (EZApplication.storageRoots.size() < 2) {
			return null;
		}

		dataDir = new File(EZApplication.storageRoots.get(1), "Android/data/" + applicationContext.getPackageName());

		// When the Android/data/<package> path is absent on that root, the platform's list of
		// external files directories is asked instead.
		if (!dataDir.exists()) {
			File[] externalDirs = new File[0];
			Method method;
			try {
				// The method is found by reflection. Any failure leaves the empty array, which the
				// length check below turns into null.
				method = applicationContext.getClass().getMethod("getExternalFilesDirs", new Class[] { String.class });
				externalDirs = (File[]) method.invoke(applicationContext, new Object[] { "" });
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (externalDirs.length < 2) {
				return null;
			}

			// Index 1 again stands for the secondary volume. The parent of that entry is returned,
			// and a null or missing entry gives null.
			File file = externalDirs[1];
			if (file != null && file.exists()) {
				dataDir = file.getParentFile();
			} else {
				return null;
			}
		}
		return dataDir;
	}
    
    
    
    public static File getAppRootDir(Context context) {
        File appRootDir = new File(Environment.getExternalStorageDirectory(), "ezShare");
        // The mkdir result is ignored, so the returned folder may not exist.
        if (!appRootDir.exists()) {
        	appRootDir.mkdir();
        }
        return appRootDir;
    }
    
    private static File getExternalCacheDir(final Context context) {
        // Builds <external storage>/Android/data/<package>/cache by hand rather than asking the
        // Context for it.
        final File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        final File appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
            	Log.w("StorageUtils", "Unable to create external cache directory");
                return null;
            }
            try {
                // A .nomedia file tells media scanners to skip the folder. It is written only when
                // the folder is newly made, and a failure just logs a warning.
                new File(appCacheDir, ".nomedia").createNewFile();
            } catch (IOException e) {
            	Log.w("StorageUtils", "Can't create \".nomedia\" file in application external cache directory");
            }
        }
        return appCacheDir;
    }
    
    
}
