/*
 * Holds process-wide shared state and performs startup setup. onCreate publishes the instance,
 * resolves the version name, records the locale and SDK level, and builds the BeautyFilter
 * manager, the CardConnection and the ImageLoader singleton. The launch activity fills several of
 * these static fields, notably storageRoots, cacheDir and photoDownloader, and other classes read
 * them. onLowMemory and onTerminate release the card connection. onTerminate also stops the two
 * services whose intents are kept here and then exits the process.
 */
package com.ralbemex.ezshare;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;
import com.ralbemex.share.CardConnection;
import com.ralbemex.ezshare.beauty.BeautyFilter;
import com.ralbemex.ezshare.beauty.BeautyManager;
import com.ralbemex.ezshare.imageview.download.DownloadService;
import com.ralbemex.ezshare.imageview.download.DownloadConfig;
import com.ralbemex.ezshare.service.UpdatePhotoService;
import com.ralbemex.ezshare.service.WifiReceiver;
import com.ralbemex.ezshare.share.CrashHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class EZApplication extends Application {

	private final String clientId = "353";

	/**
	 * Set at the start of onCreate, so it is null before the Application exists.
	 */
	public static EZApplication instance;

	public static Intent photoServiceIntent;
	public static Intent downloadServiceIntent;
	public static WifiReceiver wifiReceiver;
	public static CardConnection shareManager;
    public static int sdkVersion;

	public static DownloadConfig photoDownloader;

	public static String[] requiredPermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

	/**
	 * The launch activity clears this when any requested permission is denied; nothing here sets
	 * it to true.
	 */
	public static boolean permissionsGranted = false;
	public static File cacheDir = null;
	/**
	 * The launch activity's storage scan replaces the whole list, so anyone holding the old list
	 * keeps that object.
	 */
	public static ArrayList<File> storageRoots = new ArrayList<>();
	public static String imageBasePath = "";
	public static Hashtable<String, String> keyValueCache = new Hashtable<String, String>();
	public static boolean isChinese = true;
	public static String versionName = "";
	public static boolean isAutoPlay = true;
	public static boolean isCardConnected = false;
	public static String versionCheckUrl = "http://www.vendor.example/client_version_android.txt";
	public static int displayMode = 1;
	public static int statusBarHeight = 0;
	public static int thumbCellWidth = 0;

	private boolean isChineseLocale() {
		// A language such as "zh" matches; checked once in onCreate, so isChinese keeps the locale
		// seen at startup.
		return getResources().getConfiguration().locale.getLanguage()
				.endsWith("zh");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ComponentName comp = new ComponentName(this, this.getClass());
		try {
			versionName = getPackageManager().getPackageInfo(
					comp.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		// An empty package version falls back to the value the launch activity saved under
		// "version", or "" if none was saved.
		if (TextUtils.isEmpty(versionName)) {
			versionName = PreferenceManager.getDefaultSharedPreferences(this).getString("version", "");
		}
		isChinese = isChineseLocale();
		sdkVersion = Build.VERSION.SDK_INT;

		BeautyFilter.manager = new BeautyManager(this);

		shareManager = CardConnection.getInstance(this.getApplicationContext());
		// Three loader threads, newest request first, a 2 MB weak memory cache, a 50 MB disk
		// cache, and one cached size per image in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPoolSize(3)
				.threadPriority(9)
				.memoryCache(new WeakMemoryCache())
				.memoryCacheSize(2*1024*1024).diskCacheSize( 50*1024*1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.denyCacheImageMultipleSizesInMemory()
				.build()
				;
		// Initialize ImageLoader with configuration.
		L.writeLogs(true);
		ImageLoader.getInstance().init(config);
		// Only the thread running onCreate, the main thread, gets this crash handler.
		Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.getInstance(getApplicationContext()));

	}

	@Override
	public void onLowMemory() {
      	super.onLowMemory();
      	shareManager.release();
	}

	@Override
	public void onTerminate() {
      	super.onTerminate();
      	shareManager.release();
		if(photoServiceIntent!=null){
			// Each service's static running flag is cleared before it is stopped; a null intent
			// skips that service.
			UpdatePhotoService.running=false;
			stopService(photoServiceIntent);
		}
		if(downloadServiceIntent!=null){
			DownloadService.running=false;
			stopService(downloadServiceIntent);
		}
		// Ends the whole process after the cleanup above.
		System.exit(0);
	}

}
