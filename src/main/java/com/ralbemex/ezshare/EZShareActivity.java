/*
 * Launch screen that gates the app on privacy consent, prepares storage and then hands off to
 * PhotoHostActive. onCreate shows the consent dialog until it has been accepted once. After
 * acceptance, initStorage fills EZApplication's storage roots, cache directory and photo
 * downloader, and the locale picks a splash path. Handler messages drive the splash: 11 zooms the
 * launcher image, 10 fades in the front image, and 12 runs checkVersionAndLaunch. That method
 * compares the installed version with the saved one on a background thread, does new-version
 * housekeeping and starts the main activity. firstLoadTime lets the fade start only once both the
 * zoom and the front image load have happened.
 */
package com.ralbemex.ezshare;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralbemex.ezshare.beauty.BeautyFilter;
import com.ralbemex.ezshare.imageview.DirSizeUtils;
import com.ralbemex.ezshare.imageview.PhotoHostActive;
import com.ralbemex.ezshare.imageview.download.VersionChecker;
import com.ralbemex.ezshare.imageview.download.DownloadConfig;
import com.ralbemex.ezshare.imageview.download.StoragePaths;
import com.ralbemex.ezshare.setting.SimpleWebView;
import com.ralbemex.ezshare.util.AppLog;
import com.ralbemex.ezshare.util.UriPathResolver;
import com.ralbemex.ezshare.view.CommonDialog;
import com.ralbemex.ezshare.share.ScreenInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

@SuppressLint("NewApi")
public class EZShareActivity extends com.ralbemex.ezshare.BaseActivity2 {

    private static ArrayList<String> fileList = new ArrayList<>();
    ImageView launcherImage;
    ImageView frontImage;

    /**
     * Zero until the first of two events: message 11 handled with a front URL, or the front image
     * finishing its load; whichever comes second sees it non-zero and schedules the fade.
     */
    long firstLoadTime = 0L;
    /**
     * Lets the load-failure handler post message 12 once, even if both splash images fail.
     */
    boolean retryScheduled = false;

    /**
     * Only direct children whose lower-cased name ends in ".tmp" are deleted; subdirectories are
     * not entered, and a missing or unlistable directory is left alone.
     */
    private void deleteTempFiles(String path) {
        File sdRootDir = new File(path);
        if (!sdRootDir.exists()) {
            return;
        }
        final File[] list = sdRootDir.listFiles();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            final File file = list[i];
            if (file == null) continue;
            String fileName = file.getName().toLowerCase();
            if (fileName.endsWith(".tmp")) {
                file.delete();
            }
        }
    }

    private void initStorage() {
        try {
            // 使用 StorageManager 获取所有卷
            StorageManager sm = (StorageManager) getSystemService(STORAGE_SERVICE);
            // getVolumePaths is reached by reflection; any failure, including its absence, falls
            // back to StoragePaths.getPaths(). Only existing, writable directories are kept from
            // the reflected list.
            String[] volumePaths = (String[]) sm.getClass()
                    .getMethod("getVolumePaths")
                    .invoke(sm);
            EZApplication.storageRoots = new ArrayList<>();
            for (String path : volumePaths) {
                File f = new File(path);
                if (f.exists() && f.isDirectory() && f.canWrite()) {
                    EZApplication.storageRoots.add(f);
                }
            }
        } catch (Exception e) {
            EZApplication.storageRoots = StoragePaths.getPaths();
        }
        // Above API 29 with no usable volume, the code walks up from the app's external files dir
        // until the path no longer contains "/Android": /storage/emulated/0/Android/data/pkg/files
        // steps through data/pkg, Android/data and Android, and stops at /storage/emulated/0.
        if(EZApplication.storageRoots.size()==0 && Build.VERSION.SDK_INT>29){
            File extFile = getExternalFilesDir(null);
            do {
                extFile = Objects.requireNonNull(extFile).getParentFile(); // 一级一级迭代, 返回到外部存储根目录.
            } while (Objects.requireNonNull(extFile).getAbsolutePath().contains("/Android"));
            EZApplication.storageRoots.add(extFile);
        }

        File dir = DirSizeUtils.getCacheDir(this);
        // A cache path containing a space is replaced by the same path with every space removed,
        // e.g. "/sdcard/My Cache" becomes "/sdcard/MyCache". An existing directory is copied and
        // the downloader is given the old and new paths. Otherwise the new directory is just
        // created.
        if (dir.getAbsolutePath().indexOf(" ") > 0) {
            File spacelessDir = new File(dir.getAbsolutePath().replaceAll(" ", ""));
            try {
                if (dir.exists()) {
                    UriPathResolver.copyDir(dir, spacelessDir);
                    if (EZApplication.photoDownloader == null) {
                        EZApplication.photoDownloader = new DownloadConfig(this);
                    }

                    EZApplication.photoDownloader.updatePath(getApplicationContext(), dir.getAbsolutePath(), spacelessDir.getAbsolutePath());
                } else {
                    if (!spacelessDir.exists()) {
                        spacelessDir.mkdir();
                        if (EZApplication.photoDownloader == null) {
                            EZApplication.photoDownloader = new DownloadConfig(this);
                        }
                    }
                }

            } catch (Exception e) {
                // Even after a failed copy the spaceless path is created and used from here on.
                AppLog.logException(e);
                if (!spacelessDir.exists()) {
                    spacelessDir.mkdir();
                }
            }
            dir = spacelessDir;
        }
        EZApplication.cacheDir = dir;
        // Creates photoDownloader on any path that has not yet done so, so later code can rely on
        // it being non-null.
        if (EZApplication.photoDownloader == null) {
            EZApplication.photoDownloader = new DownloadConfig(this);
        }

        // Removes this leftover folder under the external storage root whenever it still exists.
        File oldClassicalBg = new File(Environment.getExternalStorageDirectory(), "ezShare/classical_background");
        if(oldClassicalBg.exists()){
            deleteRecursively(oldClassicalBg);
        }
    }

    private void showSplashFallback() {
        launcherImage = (ImageView)findViewById(R.id.view1);
        launcherImage.setScaleType(ImageView.ScaleType.FIT_XY );
        frontImage = (ImageView)findViewById(R.id.view2);
        frontImage.setScaleType(ImageView.ScaleType.FIT_XY );
        long availMemory = DirSizeUtils.getAvailMemory(this);
        // 1024*8192 = 8,388,608; below that only a warning is logged and the splash continues.
        if(availMemory<1024*8192){
            Log.w("EZShareActivity","availMemory is low "+availMemory);
        }
        // No images on this path; launch follows after a fixed one-second pause.
        getHandler().sendEmptyMessageDelayed(12, 1000);
    }

    private void showSplashLauncher() {
        launcherImage = (ImageView)findViewById(R.id.view1);
        launcherImage.setScaleType(ImageView.ScaleType.FIT_XY );
        frontImage = (ImageView)findViewById(R.id.view2);
        frontImage.setScaleType(ImageView.ScaleType.FIT_XY );

        long availMemory = DirSizeUtils.getAvailMemory(this);
        if(availMemory<1024*8192){
            Log.w("EZShareActivity","availMemory is low "+availMemory);
        }
        // With no stored launcher URL the front image is not tried either, and launch follows
        // after two seconds; otherwise the load listeners drive the messages.
        if(getLauncherUrl()!=null){
	        launcherImage.setVisibility(View.VISIBLE);
	        frontImage.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(getLauncherUrl(), launcherImage, new ImageLoadListener());
            if(getFrontUrl()!=null){
                ImageLoader.getInstance().displayImage(getFrontUrl(), frontImage, new ImageLoadListener());
            }
        }else{
            getHandler().sendEmptyMessageDelayed(12, 2000);
        }
    }

    /**
     * Both URLs live in the "reginf" preferences; a missing key or any exception yields null,
     * which the splash treats as no image.
     */
    private String getLauncherUrl(){
        try {
        	SharedPreferences sp = getSharedPreferences("reginf", MODE_PRIVATE);
    		return sp.getString("launcher", null);
    	}catch (Exception e) {
		}
        return null;
    }
    private String getFrontUrl(){
        try {
        	SharedPreferences sp = getSharedPreferences("reginf", MODE_PRIVATE);
    		return sp.getString("front", null);
    	}catch (Exception e) {
		}
        return null;
    }

    private void checkVersionAndLaunch(){
        new Thread(new Runnable(){
            @Override
            public void run() {
                boolean newVersion = false;
                String versionName;
                int versionCode;
                // Only the package name is read from this component, so the Runnable class passed
                // here does not change the lookup.
                ComponentName comp = new ComponentName(EZShareActivity.this,this.getClass());
                PackageInfo pi=null;
                try {
                    pi = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {

                }
                versionName=pi.versionName;
                versionCode=pi.versionCode;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EZShareActivity.this);
                String oldVersion = prefs.getString("version","");
                int oldVerCode = prefs.getInt("versionCode",0);
                // A first run compares against "" and 0, so it counts as a new version; a changed
                // name or a changed code alone is enough.
                if(!oldVersion.equals(versionName) || oldVerCode!=pi.versionCode)
                    newVersion = true;
                // The version check runs synchronously on this background thread before any
                // navigation.
                VersionChecker vc = new VersionChecker(EZShareActivity.this,versionCode,newVersion);
                vc.check();
                // Non-Chinese locales go straight on, without the new-version housekeeping and
                // without the original intent's extras.
                if(!EZApplication.isChinese){
                    Intent mainIntent = new Intent(EZShareActivity.this, PhotoHostActive.class);
                    EZShareActivity.this.startActivity(mainIntent);
                    EZShareActivity.this.finish();
                    return;
                }
                if(newVersion){
                    try {
                        // Shortcut creation is skipped for one device brand (compared
                        // case-insensitively), and any exception from the launcher query or the
                        // broadcast is ignored.
                        if(Build.BRAND!=null){
                            if(!Build.BRAND.equalsIgnoreCase("meizu")) {
                                if(!hasLauncherShortcut())
                                    createLauncherShortcut();
                            }
                        }
                    }catch (Exception ex){}
                    // cacheDir is already set, because this runs only from message 12, which is
                    // posted only after initStorage.
                    deleteTempFiles(EZApplication.cacheDir.getPath());
                    DownloadConfig.versionChanged = true;
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString("version",versionName);
                    ed.putInt("versionCode",pi.versionCode);
                    // commit blocks until the values are written; this runs on the background
                    // thread.
                    ed.commit();
                }
                Intent mainIntent = new Intent(EZShareActivity.this, PhotoHostActive.class);
                // Extras that started this activity are forwarded so the main activity receives
                // them.
                if(getIntent().getExtras()!=null){
                    mainIntent.putExtras(getIntent().getExtras());
                }
                EZShareActivity.this.startActivity(mainIntent);
                EZShareActivity.this.finish();
            }}).start();
    }
    private void checkPrivacyAndInit(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EZShareActivity.this);
        // "show_private" defaults to true, so the dialog appears until the user agrees once;
        // declining only closes the activity, and the dialog returns on the next launch.
        boolean isFirstRun = prefs.getBoolean("show_private", true);
        if(isFirstRun){
            CommonDialog dialog = new CommonDialog(EZShareActivity.this);
            dialog.setTitle(getResources().getString(R.string.privacy_explain_title));
            dialog.setMessage(getResources().getString(R.string.privacy_explain_content));
            dialog.setLinkRange(84, 93);
            dialog.setPositiveText(getResources().getString(R.string.agree));
            dialog.setNegativeText(getResources().getString(R.string.not_used_temporarily));
            // Clicking the dialog's link span opens the bundled privacy statement asset in
            // SimpleWebView with a slide-in transition.
            dialog.setSpanListener(new CommonDialog.OnSpanClickListener() {
				@Override
				public void onSpanClick() {
					Intent privacyIntent = new Intent(EZShareActivity.this, SimpleWebView.class);
		            Bundle bundle = new Bundle();
		            bundle.putString(BeautyFilter.urlKey, "file:android_asset/privacy_statement.html");
		            bundle.putString("title",getResources().getString(R.string.privacy));
		            privacyIntent.putExtras(bundle);
		            EZShareActivity.this.startActivity(privacyIntent);
		            EZShareActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}});
            dialog.setListener(new CommonDialog.OnDialogButtonListener(){
				@Override
				public void onPositive() {
                    // Consent is saved before storage setup, so it stays recorded even if the
                    // setup below fails.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("show_private",false);
                    editor.commit();
                    dialog.dismiss();
					initStorage();
					if (EZApplication.isChinese) {
                        showSplashLauncher();
                    } else {
                        showSplashFallback();
                    }
				}

				@Override
				public void onNegative() {
					dialog.dismiss();
	                EZShareActivity.this.finish();
				}
            });
            dialog.show();
        }else{
	        initStorage();
	        if (EZApplication.isChinese) {
	            showSplashLauncher();
	        } else {
	            showSplashFallback();
	        }
        }
    }
    @Override
    protected void dispatchMessage(Message msg) {
        switch(msg.what){
            case 10: //show front
                ObjectAnimator.ofFloat(frontImage, "alpha", 0.0f, 1.0f).setDuration(1000).start();
                frontImage.setVisibility(View.VISIBLE);
                // The fade lasts one second, and the launch is posted for when it ends.
                this.getHandler().sendEmptyMessageDelayed(12, 1000);
                break;
            case 11: //zoom launcher image
                ObjectAnimator.ofFloat(launcherImage, "scaleX", 1.0f, 1.1f).setDuration(1000).start();
                ObjectAnimator.ofFloat(launcherImage, "scaleY", 1.0f, 1.1f).setDuration(1000).start();
                // If the front image already loaded (firstLoadTime set), the fade is scheduled one
                // second after the zoom starts. If it has not loaded, this stamps firstLoadTime so
                // onLoadingComplete can time the fade. With no front URL, the launch follows two
                // seconds later.
                if(getFrontUrl()!=null && firstLoadTime>0){
                    this.getHandler().sendEmptyMessageDelayed(10, 1000);
                }else{
                    if(getFrontUrl()!=null){
                        firstLoadTime = System.currentTimeMillis();
                    }else{
                        this.getHandler().sendEmptyMessageDelayed(12, 2000);
                    }
                }
                break;
            case 12:
                checkVersionAndLaunch();
                break;
        }
    }

    class ImageLoadListener implements ImageLoadingListener {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View loadView,
                                    Bitmap bitmap) {
            // The launcher view triggers the zoom a second after loading. The front view either
            // records its load time or, if the zoom stamped firstLoadTime, schedules the fade one
            // second after that stamp: zoom at t=1000 and front loaded at t=1300 give an interval
            // of 300 and a fade after 700 ms, at t=2000.
            switch(loadView.getId()){
                case R.id.view1:
                    getHandler().sendEmptyMessageDelayed(11, 1000);
                    break;
                case R.id.view2:
                    if(firstLoadTime>0){
                        long interval = System.currentTimeMillis() - firstLoadTime;
                        if(interval >= 1000){
                            getHandler().sendEmptyMessage(10);
                        }else{
                            getHandler().sendEmptyMessageDelayed(10, 1000 - interval);
                        }
                    }else{
                        firstLoadTime = System.currentTimeMillis();
                    }
                    break;
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                                    FailReason reason) {

            // Any image failure skips the rest of the animation and launches after 500 ms; only
            // the first failure posts.
            if (!retryScheduled) {
                retryScheduled = true;
                getHandler().sendEmptyMessageDelayed(12, 500);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }

    }

    /**
     * Depth-first: children are removed before their directory; failed deletions are ignored, so a
     * non-empty directory can remain.
     */
    public void deleteRecursively(File f) {
        if (f.isFile()) {
            f.delete();
        } else if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files == null || files.length == 0) {
                f.delete();
            } else {
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
                f.delete();
            }
        }
    }

    public boolean hasLauncherShortcut() {
        // Queries the launcher's favorites provider for an entry titled with the app name, using
        // the launcher2 authority from API 8 up. A null cursor, as returned for an unknown
        // provider, counts as no shortcut.
        String dataSource = "content://" + (Build.VERSION.SDK_INT >= 8 ? "com.android.launcher2.settings" : "com.android.launcher.settings") + "/favorites?notify=true";

        Uri uri = Uri.parse(dataSource);
        Cursor cursor = getContentResolver().query(uri, new String[]{"title", "iconResource"}, "title=?",
                new String[]{getString(R.string.app_name)}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    public void createLauncherShortcut() {
        // Asks the home screen to add a shortcut that reopens this activity as a launcher entry;
        // "duplicate" false asks the launcher not to add a second copy.
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.icon));
        intent.putExtra("duplicate", false);

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        Intent myIntent = new Intent(Intent.ACTION_MAIN);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        myIntent.setClass(this, EZShareActivity.class);

        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);

        sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title and fullscreen flags are set before setContentView, as the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);

        checkPrivacyAndInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission clears the flag; it is never set true here, and storage setup and
        // the splash run whatever the result.
        for(int i=0; i<grantResults.length; i++) {
            if(grantResults[i]!=PackageManager.PERMISSION_GRANTED) {
                EZApplication.permissionsGranted = false;
            }
        }

        initStorage();
        if (EZApplication.isChinese) {
            showSplashLauncher();
        } else {
            showSplashFallback();
        }
    }
}
