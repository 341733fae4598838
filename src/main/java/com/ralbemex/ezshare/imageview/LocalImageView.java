/*
 * Full-screen pager that previews a list of local photos or videos handed over by a folder screen,
 * with pinch and drag zoom, EXIF info, sharing and deletion. onCreate picks the list from the
 * 'flag' extra, gives the parallel bitmaps and fitScales lists one slot per item, and installs
 * MediaPagerAdapter. The adapter builds each page and asks loadImageInto to decode it on a small
 * executor; decodeImageAt prefers a stored thumbnail, otherwise decodes a sampled, EXIF-rotated
 * copy, and raw files go through a sidecar jpeg. PageChangeListener keeps only the current page
 * and its neighbours in memory, detects fast swiping and defers loads through PagerHandler.
 * ImageTouchListener zooms within limits derived from each page's fit scale, and actionBusy keeps
 * button actions from overlapping.
 */
package com.ralbemex.ezshare.imageview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore.Video;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anthonymandra.dcraw.Dcraw;
import com.aviary.android.feather.common.AviaryIntent;
import com.aviary.android.feather.common.utils.SDKUtils;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.beauty.BeautyFolder;
import com.ralbemex.ezshare.beauty.BeautyGallery;
import com.ralbemex.ezshare.beauty.MeituFolderSelectActivity;
import com.ralbemex.ezshare.imageview.download.MediaItem;
import com.ralbemex.ezshare.imageview.share.ExifInfoBuilder;
import com.ralbemex.ezshare.imageview.share.MyPager;
import com.ralbemex.ezshare.imageview.share.ShareMenu2;
import com.ralbemex.ezshare.share.CrashHandler;
import com.ralbemex.ezshare.share.MyFunctionButton;
import com.ralbemex.ezshare.util.StorageDirs;
import com.ralbemex.ezshare.util.UiHelper;
import com.ralbemex.ezshare.view.GobackView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 大图预览
 */

@SuppressLint("NewApi")
public class LocalImageView extends BaseActivity {
    /**
     * Static so pages and the page listener reach the live activity's handler; it is replaced in
     * each onCreate and receives what=2 delayed load requests and what=1 finish requests.
     */
    public static PagerHandler messageHandler;
    /**
     * Position of the page the user is on, static and read by loaders running on other threads;
     * set from the 'itemIndex' extra and updated in onPageSelected only after the page being left
     * has been refitted.
     */
    public static int currentIndex = 0;
    /**
     * True from onCreate until onDestroy; loaders check it before storing a decoded bitmap, so a
     * decode finishing after teardown is recycled instead of kept.
     */
    public static boolean isActive = false;
    PreloadThread loadThread;
    /**
     * Value of the 'flag' extra: 0 takes items from LocalFolderActive, 1 from
     * MeituFolderSelectActivity, and after a delete the same value picks which of those screens is
     * told to reload.
     */
    int sourceType;
    private String apiKey;
    // Image cache directory
    private File cacheDir;
    private MyPager pager;
    private MediaPagerAdapter adapter;
    /**
     * 图片对象集合
     */
    private List<MediaItem> mediaItems;
    /**
     * ⊙⊙HeaderView的计数器
     */
    private TextView counterText;
    /**
     * Made visible only when the current item is a still image with a shareable file; for raw
     * files that means the sidecar jpeg exists in the raw directory.
     */
    RelativeLayout shareBar;
    RelativeLayout deleteBar;
    /**
     * 图片类型
     */
    int mediaType;
    /**
     * 获取EXIF信息
     */
    ImageView infoButton;
    /**
     * 分享按钮
     */
    MyFunctionButton shareButton;
    /**
     * 删除按钮
     */
    MyFunctionButton deleteButton;
    /**
     * 返回按钮
     */
    GobackView backButton;
    /**
     * Holds whichever info or delete dialog is open; both dialogs get showListener and
     * dismissListener so portrait is held while shown and actionBusy is released on close.
     */
    Dialog dialog;
    ProgressDialog progressDialog;
    /**
     * Scale computed by the most recent fitImageMatrix call; the per-page values live in
     * fitScales.
     */
    private float fitScale = 1.0f;
    /**
     * Matrix built by the most recent fitImageMatrix call and handed to that ImageView.
     */
    Matrix matrix;
    /**
     * header，footer layout
     */
    RelativeLayout topBar;
    RelativeLayout bottomBar;
    /**
     * 状态栏高度
     */
    int statusBarHeight = EZApplication.statusBarHeight;
    /**
     * 设备屏幕参数
     */
    int screenWidth = 0;
    /**
     * Display height minus statusBarHeight, so fitting centres images in the area below the status
     * bar; recomputed on rotation and once the status bar has been measured.
     */
    int screenHeight = 0;
    /**
     * Per-position fitted scale, read as the matrix x-scale after fitImageMatrix;
     * ImageTouchListener uses it as the lower zoom limit and as the base of its 5x and 9x caps.
     * Filled with 0f for each item in onCreate.
     */
    private ArrayList<Float> fitScales = new ArrayList<Float>();
    /**
     * Decoded bitmap per position, kept parallel to mediaItems and fitScales: one null slot per
     * item at start, slots removed together on delete, and live bitmaps outside the current page
     * plus or minus one recycled on page change.
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * Nonzero while a button action is in progress; clickListener ignores clicks until a dialog
     * button, a dialog dismissal, onResume or the back key sets it back to 0.
     */
    int actionBusy = 0;
    /**
     * 0 for portrait, 1 for landscape; taps toggle the top and bottom bars only in portrait, and
     * landscape keeps them hidden.
     */
    int orientationMode = 0;
    /**
     * 点击检测
     */
    boolean tapDetected = false;
    /**
     * 上次选中index
     */
    int previousIndex = -1;
    /**
     * 选中index
     */
    private int selectedIndex = 0;
    /**
     * Set by onPageSelected when pages change within 200 ms (cached item) or 500 ms (uncached
     * item); while set, loads for pages other than selectedIndex are skipped or deferred, and only
     * PagerHandler's what=2 path clears it again.
     */
    boolean fastSwiping = false;
    long lastPageTime = 0;
    /**
     * Holds at most three decodes waiting for a free loader thread.
     */
    BlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(3);
    /**
     * One core thread growing to three, with extra idle threads kept 5000 microseconds; when three
     * threads are busy and three tasks wait, CallerRunsPolicy runs the new decode on the
     * submitting thread, which for instantiateItem and the handler is the UI thread.
     */
    ThreadPoolExecutor loadExecutor = new ThreadPoolExecutor(1, 3, 5000, TimeUnit.MICROSECONDS, taskQueue, new ThreadPoolExecutor.CallerRunsPolicy());
    /**
     * 按钮点击事件
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        // The actionBusy gate drops further clicks until the current action ends; the branches
        // below clear it when their dialog closes, when their action fails, or, for share,
        // immediately.
        public void onClick(View view) {
            if (actionBusy > 0) {
                return;
            }
            actionBusy = 1;
            switch (view.getId()) {
                case R.id.local_prview_back:
                    LocalImageView.this.finish();
                    Log.i("itemIndex=", String.valueOf(currentIndex));
                    break;
                case R.id.local_preview_info:
                    // The info list starts with a filename line, then ExifInfoBuilder appends
                    // whatever it reads from the file; the list is copied into an array because
                    // setItems takes one.
                    File file = mediaItems.get(currentIndex).getFile();
                    ArrayList<String> info = new ArrayList<String>();
                    info.add(getResources().getString(R.string.filename) + file.getName());
                    ExifInfoBuilder exifInfoBuilder = new ExifInfoBuilder(LocalImageView.this);
                    exifInfoBuilder.addExifInfo(info, file);
                    String[] infoArray = new String[info.size()];
                    for (int i = 0; i < info.size(); i++) {
                        infoArray[i] = info.get(i);
                    }
                    // Items get a null listener, so tapping a line does nothing; the OK button and
                    // the dismiss listener both release actionBusy.
                    dialog = new AlertDialog.Builder(new ContextThemeWrapper(LocalImageView.this, R.style.AlertDialogCustom))
                            .setTitle(R.string.exif_information).setItems(infoArray, null)
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    actionBusy = 0;
                                }
                            }).create();
                    dialog.setOnShowListener(showListener);
                    dialog.setOnDismissListener(dismissListener);
                    dialog.show();
                    break;
                case R.id.local_prview_share:
                    shareCurrent();
                    break;
                case R.id.local_pager_video: {
                    String videoName = mediaItems.get(currentIndex).getName();

                    String ext = videoName.substring(videoName.lastIndexOf(".") + 1, videoName.length()).toLowerCase();

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The item's own Uri is preferred; otherwise the file is looked up in
                        // MediaStore and a content Uri is built from its id (id 42 gives
                        // EXTERNAL_CONTENT_URI plus "/42"), falling back to a plain file Uri when
                        // no row matches.
                        Uri path = mediaItems.get(currentIndex).getUri();
                        if (path == null) {
                            long id = queryVideoId(mediaItems.get(currentIndex).getFile());
                            if (id > -1) {
                                path = Uri.parse(Video.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id);
                            } else {
                                path = Uri.fromFile(mediaItems.get(currentIndex).getFile());
                            }
                        }
                        intent.setDataAndType(path, DirSizeUtils.getMimeType(videoName));

                        // Checking for a matching activity first lets a toast replace the
                        // exception startActivity would throw when nothing handles the type; on
                        // success actionBusy stays set and onResume clears it on return.
                        List<ResolveInfo> resolveInfo = getPackageManager()
                                .queryIntentActivities(intent, 0);

                        if (resolveInfo.size() < 1) {
                            actionBusy = 0;
                            UiHelper.showShortToast(LocalImageView.this,
                                    getString(R.string.cannot_play_video));
                        } else {
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        actionBusy = 0;
                        UiHelper.showShortToast(LocalImageView.this, getResources().getString(R.string.cannot_play_video) + videoName);
                    }
                    break;
                }
                case R.id.local_preview_delete:
                    // Captured before the dialog is built so the confirmation acts on the item
                    // shown when delete was pressed.
                    final MediaItem item = mediaItems.get(currentIndex);
                    dialog = new AlertDialog.Builder(LocalImageView.this)
                            .setMessage(R.string.conform_delete)
                            .setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Locks the shared folder list because the loop below
                                            // edits BeautyGallery.folders, which the folder
                                            // screens also read.
                                            synchronized (BeautyGallery.folders) {
                                                // Removes both stored thumbnail variants (flag true
                                                // and false) and the stored original for the media
                                                // id before the file entry itself is removed.
                                                DirSizeUtils.removeThumbFile(LocalImageView.this, item.getMediaId(), item.getType(), true);
                                                DirSizeUtils.removeThumbFile(LocalImageView.this, item.getMediaId(), item.getType(), false);
                                                DirSizeUtils.removeOriginalFile(LocalImageView.this, item.getMediaId(), item.getType(), false);
                                                // All list updates below run only when the file
                                                // still exists; for a missing file the dialog just
                                                // releases actionBusy.
                                                if (item.getFile().exists()) {
                                                    if (EZApplication.shareManager.isRawFile(item.getName())) {
                                                        File cacheDir = StorageDirs.getRawDir(LocalImageView.this);
                                                        // Raw files have a decoded sidecar named from the
                                                        // text before the first dot plus ".thumb.jpg" in the
                                                        // raw directory, e.g. "a.b.raw" maps to
                                                        // "a.thumb.jpg"; it is deleted along with the item.
                                                        String[] fileName = item.getName().split("\\.");
                                                        File dcrawPath = new File(cacheDir, fileName[0] + ".thumb.jpg");
                                                        if (dcrawPath.exists()) {
                                                            dcrawPath.delete();
                                                        }
                                                    }
                                                    // Parent directory and media path are read before
                                                    // removeEntry so the folder search below can still
                                                    // match the entry.
                                                    String path = item.getFile().getParent();
                                                    String mediaPath = item.getPath();
                                                    DirSizeUtils.removeEntry(LocalImageView.this, item);
                                                    // The page's bitmap is recycled first, then the slot
                                                    // is removed from bitmaps, mediaItems and fitScales
                                                    // at the same index so all three stay aligned;
                                                    // mediaItems is the supplying screen's displayItems
                                                    // list itself, so that list loses the item too.
                                                    if (bitmaps.get(currentIndex) != null
                                                            && !bitmaps.get(currentIndex).isRecycled()) {
                                                        bitmaps.get(currentIndex).recycle();
                                                    }
                                                    bitmaps.set(currentIndex, null);
                                                    System.gc();
                                                    bitmaps.remove(currentIndex);
                                                    mediaItems.remove(currentIndex);
                                                    fitScales.remove(currentIndex);

                                                    // Resets both pager edge flags, as onPageSelected
                                                    // does for a freshly selected page.
                                                    pager.setLeft(true);
                                                    pager.setRight(true);

                                                    // Remove item
                                                    boolean found = false;
                                                    // Folder paths may end in '/' while getParent gives
                                                    // no trailing slash, so path gains one when the
                                                    // folder's does, e.g. "/sdcard/DCIM" becomes
                                                    // "/sdcard/DCIM/"; within the matching folder only
                                                    // the first item with the same path is removed and
                                                    // the count is reset from the list size.
                                                    for (int i = 0; i < BeautyGallery.folders.size(); i++) {
                                                        BeautyFolder folder = BeautyGallery.folders.get(i);
                                                        if (folder.getPath().endsWith("/") && !path.endsWith("/")) {
                                                            path += "/";
                                                        }
                                                        if (path.equals(folder.getPath())) {
                                                            for (int j = 0; j < folder.getCount(); j++) {
                                                                if (folder.getItems().get(j).getPath().equals(mediaPath)) {
                                                                    folder.getItems().remove(j);
                                                                    folder.setCount(folder.getItems().size());
                                                                    found = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (found) {
                                                                break;
                                                            } else {
                                                                continue;
                                                            }
                                                        }
                                                    }
                                                    // Marks the screen that supplied the list so it
                                                    // rebuilds its contents when shown again.
                                                    if (sourceType == 0) {
                                                        LocalFolderActive.needsReload = true;
                                                    } else if (sourceType == 1) {
                                                        MeituFolderSelectActivity.needsReload = true;
                                                    }
                                                    UiHelper.showShortToast(LocalImageView.this, getResources().getText(R.string.delete_file_ok).toString());
                                                    // Deleting the last remaining item closes the
                                                    // preview; otherwise the counter is rebuilt with the
                                                    // new size, e.g. deleting one of 10 while on the
                                                    // third shows 3/9.
                                                    if (mediaItems.size() < 1)

                                                    {
                                                        finish();

                                                    } else {
                                                        if (mediaType == 0) {

                                                            counterText.setText((currentIndex + 1)
                                                                    + "/"
                                                                    + mediaItems.size());
                                                        } else {

                                                            counterText.setText((currentIndex + 1)
                                                                    + "/"
                                                                    + mediaItems.size());
                                                        }
                                                        // getItemPosition returns POSITION_NONE, so this
                                                        // rebuilds every page against the shortened list.
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                                actionBusy = 0;
                                            }
                                        }
                                    })

                            .setNegativeButton(getResources()
                                            .getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            actionBusy = 0;
                                        }
                                    }).create();
                    dialog.setOnShowListener(showListener);
                    dialog.setOnDismissListener(dismissListener);
                    dialog.show();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 消失事件
     */
    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        // Runs for either dialog however it closes, releasing actionBusy and handing orientation
        // back to the sensor after showListener held it in portrait.
        public void onDismiss(DialogInterface dialog) {
            actionBusy = 0;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);// 屏幕方向--由物理感应器决定
        }
    };
    /**
     * 显示事件
     */
    DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
        public void onShow(DialogInterface dialog) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 屏幕方向--竖排
        }
    };

    /**
     * Counts halvings of size until it drops below target, plus one; e.g. size 4000 and target
     * 1500 go 4000 to 2000 (2), then 2000 to 1000 (3), returning 3. A size already below target
     * returns 1.
     */
    private int sampleSizeFor(int size, int target) {
        int sample = 1;
        while (size >= target) {
            size /= 2;
            sample++;
        }
        return sample;
    }

    /**
     * Returns a bitmap for the item at index, decoding path only when no stored thumbnail exists.
     * Path may differ from the item's own file, as with a raw sidecar jpeg. Returns null when path
     * cannot be opened.
     */
    private Bitmap decodeImageAt(String path, int index) {
        // Items without a media id are looked up by their path, so the thumbnail store is keyed by
        // a MediaStore id where one exists.
        long mediaId = mediaItems.get(index).getMediaId();
        String data = mediaItems.get(index).getPath();
        if (mediaId == -1) {
            mediaId = DirSizeUtils.queryMediaId(getContentResolver(), new File(data));
        }
        // A stored full-view bitmap (flag false) is returned as is, skipping decode, rotation and
        // saving.
        Bitmap bit = DirSizeUtils.loadThumbnail(this, mediaId, mediaItems.get(index).getType(), false);
        if (bit == null) {
            // inPurgeable and inInputShareable let the decoded pixels be dropped and re-decoded
            // under memory pressure on platforms that honour these flags.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            // Paths not ending in "png" decode as RGB_565, half the memory of ARGB_8888 and
            // without alpha; png keeps ARGB_8888 so transparency survives.
            if (!path.endsWith("png")) {
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
            } else {
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int width = opts.outWidth;
            int height = opts.outHeight;
            int max = 1500;
            int sampleSize = 1;
            // Sampling applies only when the image exceeds the screen in some dimension and its
            // longer side passes 1500. E.g. 4000x3000 on a 1080-wide screen: widthSample 3,
            // heightSample 3, min 3, and 4000/3 = 1333 fits, so 3 stays; the larger sample is used
            // only when the smaller leaves a side above 1500.
            if (screenWidth < width || screenHeight < height) {
                if (Math.max(width, height) > max) {
                    int widthSample = sampleSizeFor(width, max);
                    int heightSample = sampleSizeFor(height, max);
                    sampleSize = Math.min(widthSample, heightSample);
                    if (Math.max(width / sampleSize, height / sampleSize) > max) {
                        sampleSize = Math.max(widthSample, heightSample);
                    }
                }
            }
            // Re-measures with the chosen sample because the decoder's own output size decides;
            // the loop then raises the sample one step at a time until the longer decoded side is
            // at most 1500.
            opts.inSampleSize = sampleSize;
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            while (Math.max(opts.outWidth, opts.outHeight) > max) {
                sampleSize++;
                opts.inSampleSize = sampleSize;
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
            }
            try {
                // An OutOfMemoryError on the full decode is retried once with the next larger
                // sample; a second failure propagates to the caller.
                opts.inJustDecodeBounds = false;
                bit = BitmapFactory.decodeFile(path, opts);
            } catch (OutOfMemoryError e) {
                opts.inSampleSize++;
                opts.inJustDecodeBounds = false;
                bit = BitmapFactory.decodeFile(path, opts);
                e.printStackTrace();
            }

            try {
                // If ExifInterface cannot read the path, or decoding gave no bitmap, the catch
                // below discards the result, which is how an unreadable path yields null.
                ExifInterface exif = new ExifInterface(path);
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                int rotate = 0;
                // Only the three pure rotation tags are handled; mirrored orientations and a
                // missing tag (-1) leave the bitmap unrotated.
                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotate = 90;
                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotate = 180;
                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotate = 270;
                }
                if (rotate != 0) {
                    Matrix bitMatrix = new Matrix();// 定义矩阵对象
                    bitMatrix.postRotate(rotate);// 在矩阵中写入旋转角度

                    // Rotating into a new bitmap swaps width and height for 90 and 270 degrees.
                    bit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(),
                            bit.getHeight(), bitMatrix, true); // 图片重画

                    // The scale is an integer division of the sides, so a 750x1000 bitmap gets
                    // 1000/750 = 1 and the next copy keeps its size; only a side at least twice
                    // the other, such as 2000x900 giving 2, enlarges it.
                    if (bit.getWidth() > bit.getHeight()) {
                        bitMatrix.setScale(bit.getWidth() / bit.getHeight(), bit.getWidth() / bit.getHeight());
                    } else {
                        bitMatrix.setScale(bit.getHeight() / bit.getWidth(), bit.getHeight() / bit.getWidth());
                    }
                    bit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(),
                            bit.getHeight(), bitMatrix, true);
                    // The rotated result is stored as the item's thumbnail and the item is marked
                    // cached on success, which lets onPageSelected use the shorter 200 ms
                    // fast-swipe window for it.
                    boolean success = DirSizeUtils.saveThumbnail(this, mediaId, mediaItems.get(index).getType(), bit, false);
                    mediaItems.get(index).setCached(success);
                } else {
                    boolean success = DirSizeUtils.saveThumbnail(this, mediaId, mediaItems.get(index).getType(), bit, false);
                    mediaItems.get(index).setCached(success);
                }
            } catch (Exception e) {
                e.printStackTrace();
                bit = null;
            }
        }
        return bit;
    }

    /**
     * 图片分享
     */
    private void shareCurrent() {
        // actionBusy is cleared before the menu opens, so sharing never holds the click gate.
        actionBusy = 0;
        //if raw file
        if (EZApplication.shareManager.isRawFile(mediaItems.get(currentIndex).getFile().getName())) {
            File cacheDir = StorageDirs.getRawDir(this);
            String[] fileName = mediaItems.get(currentIndex).getFile().getName().split("\\.");
            File dcrawPath = new File(cacheDir, fileName[0] + ".thumb.jpg");// debayer
            // cache
            ShareMenu2 menu = new ShareMenu2(LocalImageView.this, dcrawPath, 0);// Dcraw
            // jpeg
            menu.show(shareButton);
        } else {
            ShareMenu2 menu = new ShareMenu2(LocalImageView.this, mediaItems.get(currentIndex).getFile(), 0);
            menu.show(shareButton);
        }
    }

    /**
     * 两点的中点
     *
     * @param point PointF object to store the midpoint
     * @param event Touch Event
     */
    private void computeMidpoint(PointF point, MotionEvent event) {
        // Sums halve to the midpoint of pointers 0 and 1, e.g. (100,200) and (300,400) give
        // (200,300); the event must carry at least two pointers.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    // Builds a textual description of a touch event; the result is not used
    private void logTouchEvent(MotionEvent ev) {
        String names[] = {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
                "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};
        StringBuilder sb = new StringBuilder();
        int action = ev.getAction();
        // The masked action code indexes the names table directly, and for pointer down or up
        // events the bits above ACTION_POINTER_ID_SHIFT give the pointer's index.
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_").append(names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid ").append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")");
        }
        sb.append("[");
        for (int i = 0; i < ev.getPointerCount(); i++) {
            sb.append("#").append(i);
            sb.append("(pid ").append(ev.getPointerId(i));
            sb.append(")=").append((int) ev.getX(i));
            sb.append(",").append((int) ev.getY(i));
            if (i + 1 < ev.getPointerCount())
                sb.append(";");
        }
        sb.append("]");
    }

    // Decodes the bitmap of a page on the executor and shows it in the given view
    private void loadImageInto(final File imageFile, final int position, final ImageView view) {
        // During a fast swipe, pages other than the selected one are not queued; instantiateItem
        // and onPageSelected arrange a delayed what=2 message that loads them if their view still
        // exists.
        if (fastSwiping && position != selectedIndex) {
            return;
        }
        Runnable bitmapload = new Runnable() {
            public synchronized void run() {
                try {
                    Bitmap bitmap = null;
                    boolean useMatrix = false;
                    // A live bitmap already stored for the position is reused and only
                    // redisplayed, skipping all decoding.
                    bitmap = bitmaps.get(position);
                    if (mediaType == 0) {
                        if (bitmap == null || bitmap.isRecycled()) {
                            try {
                                // Checked again inside the task because the swipe may have
                                // continued while it waited in the queue.
                                if (fastSwiping && position != selectedIndex) {
                                    return;
                                }
                                String filename = imageFile.getName();
                                // A missing file shows the delete placeholder instead of an error
                                // image.
                                if (!imageFile.exists()) {
                                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_img_delete);
                                    useMatrix = false;
                                } else if (EZApplication.shareManager.isRawFile(filename)) {
                                    bitmap = adapter.loadPageBitmap(position, imageFile);
                                    if (bitmap != null) {
                                        useMatrix = true;
                                    } else {
                                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rawimage);
                                    }
                                } else {
                                    // Regular images decode only within one page of currentIndex,
                                    // e.g. current 5 allows 4 to 6; farther pages return without
                                    // touching the view.
                                    if (!isActive || position < currentIndex - 1) {
                                        return;
                                    } else if (position > currentIndex + 1) {
                                        return;
                                    }
                                    try {
                                        // An OutOfMemoryError here leaves bitmap null, which leads
                                        // to the loading_failed image below.
                                        bitmap = decodeImageAt(imageFile.getPath(), position);
                                    } catch (OutOfMemoryError e) {
                                    }
                                }
                            } catch (OutOfMemoryError e) {
                                useMatrix = false;
                                e.printStackTrace();
                            } catch (Exception e) {
                                useMatrix = false;
                                e.printStackTrace();
                            }
                            // Any bitmap found above is shown in matrix mode
                            if (bitmap != null) {
                                useMatrix = true;
                            } else {
                                try {
                                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_failed);
                                } catch (Error e) {
                                }
                            }
                        }
                    } else if (mediaType == 1) {//视频显示
                        if (bitmap == null || bitmap.isRecycled()) {
                            if (bitmap == null) {
                                try {
                                    // Videos use a MINI_KIND frame thumbnail, falling back to the
                                    // play preview drawable when no frame can be made.
                                    bitmap = ThumbnailUtils.createVideoThumbnail(mediaItems.get(position).getPath(), Video.Thumbnails.MINI_KIND);
                                } catch (OutOfMemoryError e) {
                                } catch (Exception e) {
                                }
                            }
                            if (bitmap == null) {
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_avplay_preview);
                            }
                        }
                    }
                    // A bitmap for a page the user has already swiped past is recycled rather than
                    // stored.
                    if (fastSwiping && currentIndex != position) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        System.out.println("line 968 returned");
                        return;
                    }
                    // Storing only while active keeps onDestroy's cleanup from being undone by a
                    // late decode, and only while the page still holds this file keeps a delete
                    // during the decode from shifting it onto another page.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        if (isActive && position < mediaItems.size() && imageFile.equals(mediaItems.get(position).getFile())) {
                            bitmaps.set(position, bitmap);
                        } else {
                            bitmap.recycle();
                            bitmap = null;
                            return;
                        }
                    }
                    final boolean matrixMode = useMatrix;
                    //runOnUiThread向主线程发送消息
                    runOnUiThread(new Thread(new Runnable() {
                        public void run() {

                            // On the UI thread the bitmap is read back from bitmaps, so a slot
                            // recycled or cleared in the meantime is not drawn.
                            if (bitmaps.get(position) != null && !bitmaps.get(position).isRecycled()) {
                                view.setImageBitmap(bitmaps.get(position));
                                // Matrix mode fits the image to the screen, records its x-scale as
                                // the page's fit scale and installs a fresh ImageTouchListener,
                                // which captures the fitted matrix on its first touch.
                                if (matrixMode) {
                                    view.setScaleType(ScaleType.MATRIX);
                                    view.setScaleType(ScaleType.MATRIX);
                                    view.setImageBitmap(bitmaps.get(position));
                                    fitImageMatrix(view, view.getDrawable());
                                    float[] values = new float[9];
                                    view.getImageMatrix().getValues(values);
                                    fitScales.set(position, values[0]);
                                    view.setOnTouchListener(new ImageTouchListener());
                                } else {
                                    // Fit-centred images are padded by the bar heights so they sit
                                    // between the top and bottom bars.
                                    view.setScaleType(ScaleType.FIT_CENTER);
                                    view.setPadding(0, topBar.getLayoutParams().height, 0, bottomBar.getLayoutParams().height);
                                }
                            } else {
                                if (mediaType == 1) {
                                    view.setImageResource(R.drawable.img_avplay_preview);
                                }
                            }
                        }
                    }));
                } catch (Exception e) {
                }
            }
        };
        // When the executor is saturated this call runs the task on the calling thread before
        // returning.
        loadExecutor.submit(bitmapload);
    }

    /**
     * 保存api key，缺失时提示
     *
     * @param apiKey
     */
    private void onApiKeyLoaded(String apiKey) {
        this.apiKey = apiKey;
        // A null key only opens a notice dialog; the field keeps null.
        if (null == apiKey) {
            new AlertDialog.Builder(this).setTitle("API-KEY Missing!")
                    .setMessage("API-KEY is missing. Did you forget to add the <meta-data android:name='com.aviary.android.feather.v1.API_KEY' android:value='your-api-key' /> inside the <application /> tag of your AndroidManifest.xml file?")
                    .show();
            return;
        }
    }

    /**
     * 两点间的直线距离
     *
     * @param event Touch Event
     * @return the Eclidean distance
     */
    private float spacing(MotionEvent event) {
        // Euclidean distance between pointers 0 and 1, e.g. (0,0) and (30,40) give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 两向量之间的角度
     *
     * @param p1 Origen of the first vector
     * @param p2 The second point of the first vector
     * @param p3 Origin of the second vector
     * @param p4 The second point of the second vector
     * @return the signed angle in degrees
     */
    public double angleBetween(PointF p1, PointF p2, PointF p3, PointF p4) {
        float vx1 = p2.x - p1.x;
        float vy1 = p2.y - p1.y;
        float vx2 = p4.x - p3.x;
        float vy2 = p4.y - p3.y;
        // Slopes a1 and a2 only choose the sign of the result; a vertical vector gives an infinite
        // slope.
        float a1 = (p2.y - p1.y) / (p2.x - p1.x);
        float a2 = (p4.y - p3.y) / (p4.x - p3.x);
        // Cosine from the dot product, clamped to [-1,1] because float rounding can push it just
        // outside acos's domain. E.g. (0,0)-(1,0) against (0,0)-(0,1): cosine 0, a2 is +Infinity
        // and above a1 = 0, so the result is about +90 degrees, converted with 3.142.
        double v = (vx1 * vx2 + vy1 * vy2) / (Math.sqrt(vx1 * vx1 + vy1 * vy1) * Math.sqrt(vx2 * vx2 + vy2 * vy2));
        if (v > 1) v = 1;
        if (v < -1) v = -1;
        return (a2 > a1) ? Math.acos(v) * 180 / 3.142 : -Math.acos(v) * 180 / 3.142;
    }

    /**
     * 根据视频地址查找视频id
     */
    public long queryVideoId(File videoFile) {
        // Matches MediaStore video rows by absolute path; the id is column 0 of the first row read
        // with getInt, and -1 comes back when the query returns no cursor or no row.
        String where = Video.Media.DATA + "=?";
        String[] whereArgs = new String[]{videoFile.getAbsolutePath()};
        Cursor cursor = getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, null, where, whereArgs, null);
        if (cursor == null) {
            return -1L;
        } else {
            long id = -1L;
            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    id = cursor.getInt(0);
                }
                cursor.close();
            }
            return id;
        }
    }

    // Make imageView fit the screen.
    public void fitImageMatrix(ImageView imageView, Drawable d) {
        // Fits the whole drawable inside screenWidth by screenHeight and centres it. E.g. screen
        // 1080x1840 and image 1500x1000 give ratios 0.72 and 1.84, min 0.72, so 1080x720, with
        // xTranslate 0 and yTranslate 920 - 360 = 560. The initial 1-pixel translate is scaled
        // along, ending near (0.72, 560.72).
        matrix = new Matrix();
        matrix.setTranslate(1f, 1f);

        fitScale = 1.0f;
        float fitHorizontally = screenWidth / (float) d.getIntrinsicWidth();
        float fitVertically = screenHeight / (float) d.getIntrinsicHeight();
        fitScale = Math.min(fitHorizontally, fitVertically);
        matrix.postScale(fitScale, fitScale);
        // The matrix is set on the view here and again after centring; the second call replaces
        // the first.
        imageView.setImageMatrix(matrix);

        float xTranslate = (screenWidth / 2f)
                - ((d.getIntrinsicWidth() * fitScale) / 2f);
        float yTranslate = (screenHeight / 2f)
                - ((d.getIntrinsicHeight() * fitScale) / 2f);

        matrix.postTranslate(xTranslate, yTranslate);
        imageView.setImageMatrix(matrix);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape hides both bars and portrait shows them; screen size is then re-read and the
        // previous, current and next pages, found by their position tag, are refitted with fresh
        // touch listeners, since old fit and zoom state no longer match the new dimensions.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationMode = 1;
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationMode = 0;
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        }
        pager.setLeft(true);
        pager.setRight(true);
        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();// 获取设备屏幕宽度
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight;// 获取设备屏幕高度
        // Make sure the prev/curr/next images render correctly.
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            View thisView = pager.findViewWithTag(i);
            if (mediaType == 0) {
                if (thisView != null) {
                    ImageView thisImage = (ImageView) thisView.findViewById(R.id.local_pager_image);
                    if (thisImage.getDrawable() != null) {
                        fitImageMatrix(thisImage, thisImage.getDrawable());
                        float[] values = new float[9];
                        thisImage.getImageMatrix().getValues(values);
                        fitScales.set(i, values[0]);
                        thisImage.setOnTouchListener(new ImageTouchListener());
                    }
                }
            }
        }
    }

    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_localimageview);
        // 捕获异常
        CrashHandler crashHandler = CrashHandler.getInstance(getApplicationContext());
        Thread.currentThread().setUncaughtExceptionHandler(crashHandler);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.save_setting_waiting));
        // The handler and isActive are set before the adapter exists because page creation and
        // loaders use both.
        messageHandler = new PagerHandler();
        loadThread = new PreloadThread();
        isActive = true;
        Bundle bundle = this.getIntent().getExtras();
        // 'flag' picks the screen that owns the list; both branches read 'itemIndex' and 'type' (0
        // images, 1 videos) and keep a reference to that screen's displayItems rather than a copy.
        sourceType = bundle.getInt("flag");
        if (sourceType == 0) {
            currentIndex = bundle.getInt("itemIndex");
            mediaType = bundle.getInt("type");
            mediaItems = LocalFolderActive.displayItems;
        } else if (sourceType == 1) {
            currentIndex = bundle.getInt("itemIndex");
            mediaType = bundle.getInt("type");
            mediaItems = MeituFolderSelectActivity.displayItems;
        }
        pager = (MyPager) findViewById(R.id.local_pager);
        counterText = (TextView) findViewById(R.id.local_gallery);
        if (mediaType == 0) {
            counterText.setText((currentIndex + 1) + "/" + mediaItems.size());
        } else {
            counterText.setText((currentIndex + 1) + "/" + mediaItems.size());
        }
        backButton = (GobackView) findViewById(R.id.local_prview_back);
        backButton.setOnClickListener(clickListener);
        infoButton = (ImageView) findViewById(R.id.local_preview_info);
        infoButton.setOnClickListener(clickListener);
        deleteButton = (MyFunctionButton) findViewById(R.id.local_preview_delete);
        deleteButton.setOnClickListener(clickListener);
        shareButton = (MyFunctionButton) findViewById(R.id.local_prview_share);
        shareButton.setOnClickListener(clickListener);
        shareBar = (RelativeLayout) findViewById(R.id.local_share);
        deleteBar = (RelativeLayout) findViewById(R.id.local_delete);
        topBar = (RelativeLayout) findViewById(R.id.local_layout_top);
        bottomBar = (RelativeLayout) findViewById(R.id.local_layout_bottom);
        //设备屏幕
        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();// 获取设备屏幕宽度
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight;// 获取设备屏幕高度
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenRotation = display.getOrientation();
        if (screenHeight > screenWidth) {
            orientationMode = 0;
        } else {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            orientationMode = 1;
        }
        adapter = new MediaPagerAdapter();
        pager.setTouchIntercept(true);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentIndex);
        pager.setOnPageChangeListener(new PageChangeListener());
        pager.setOnClickListener(clickListener);
        // An empty list or an index past its end closes the activity; otherwise bitmaps and
        // fitScales get one slot per item, which the adapter and loaders index by position.
        if (mediaItems.size() < 1 || mediaItems.size() <= currentIndex) {
            finish();
        } else {
            final MediaItem item = mediaItems.get(currentIndex);
            for (int i = 0; i < mediaItems.size(); i++) {
                fitScales.add(0f);
                bitmaps.add(null);
            }
            String mediaName = mediaItems.get(currentIndex).getName();
            // Initial share bar state for the opening item, using the same raw sidecar rule as
            // onPageSelected.
            if (item.getFile().exists()) {
                if (EZApplication.shareManager.isRawFile(mediaName)) {
                    File cacheDir = StorageDirs.getRawDir(this);
                    String[] fileName = item.getName().split("\\.");
                    File dcrawPath = new File(cacheDir, fileName[0] + ".thumb.jpg");//debayer cache
                    if (dcrawPath.exists()) {
                        shareBar.setVisibility(View.VISIBLE);
                    } else {
                        shareBar.setVisibility(View.GONE);
                    }
                } else {
                    shareBar.setVisibility(View.VISIBLE);
                }
            }
            // Starts the Aviary content service and loads the key in the background; ApiKeyLoader
            // delivers it to onApiKeyLoaded on the UI thread.
            Intent creativeKitIntent = AviaryIntent.createCdsInitIntent(getBaseContext(), "YOUR_AVIARY_API_KEY", null);
            startService(creativeKitIntent);
            new ApiKeyLoader().execute();
            // The cache directory from DirSizeUtils is created when absent.
            cacheDir = DirSizeUtils.getCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }
    }

    /**
     * api-load
     */
    class ApiKeyLoader extends AsyncTask<Void, Void, String> {
        /**
         * doInBackground calls SDKUtils.getApiKey off the UI thread; onPostExecute runs on the UI
         * thread and forwards the result to onApiKeyLoaded.
         */
        @Override
        protected String doInBackground(Void... arg0) {
            return fetchApiKey(arg0);
        }

        @Override
        protected void onPostExecute(String result) {
            onApiKeyFetched(result);
        }

        protected String fetchApiKey(Void... arg0) {
            return SDKUtils.getApiKey(getBaseContext());
        }

        protected void onApiKeyFetched(String result) {
            super.onPostExecute(result);
            onApiKeyLoaded(result);
        }

    }

    /**
     * 图片触摸效果
     */
    public class ImageTouchListener implements View.OnTouchListener {
        /**
         * These matrices will be used to move and zoom image
         */
        Matrix currentMatrix = new Matrix();
        /**
         * Snapshot taken at gesture start; drag and pinch rebuild currentMatrix from it on every
         * move so changes do not compound.
         */
        Matrix savedMatrix = new Matrix();
        /**
         * Captured on the listener's first event, which is the fitted matrix; restored whenever a
         * gesture ends at or below the fit scale.
         */
        Matrix initialMatrix = null;
        /**
         * 0 idle, 1 one-finger drag, 2 two-finger pinch.
         */
        int touchMode = 0;
        PointF pointA = new PointF();
        PointF pointB = new PointF();
        PointF startPoint0 = null;
        PointF startPoint1 = null;
        PointF lastPoint0 = null;
        PointF lastPoint1 = null;
        PointF downPoint = new PointF();
        /**
         * Midpoint of the two fingers when a pinch starts; scaling and the zoom caps use it as
         * centre.
         */
        PointF pivot = new PointF();
        /**
         * Finger distance at pinch start; it is not updated during moves, so each move's scale is
         * relative to the start of the pinch.
         */
        float lastSpacing = 1f;
        /**
         * Sum of the angle changes between successive finger pairs during a pinch, reset to 0 when
         * a finger lifts.
         */
        Float totalRotation = 0.0f;
        float lastScale = 0;
        /**
         * Alternates what a tap does: the first tap hides the bars, the next shows them.
         */
        boolean hideChromeNext = true;
        float[] downCoords = new float[2];
        long downTime = 0;

        /**
         * Always consumes the event and ends by applying currentMatrix to the view, so every case,
         * including the early break in a drag, leaves currentMatrix on screen.
         */
        public boolean onTouch(View view, MotionEvent event) {
            ImageView imgview = (ImageView) view;
            // Handle touch events here...
            logTouchEvent(event);
            if (initialMatrix == null) {
                initialMatrix = new Matrix(imgview.getImageMatrix());
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    currentMatrix.set(imgview.getImageMatrix());
                    savedMatrix.set(currentMatrix);
                    downPoint.set(event.getX(), event.getY());
                    touchMode = 1;
                    tapDetected = true;
                    downCoords = new float[]{event.getX(), event.getY()};
                    downTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN://非主点按下
                    tapDetected = false;
                    lastSpacing = spacing(event);// 两点之间距离
                    // Fingers closer than 10 px do not start a pinch, which keeps the later
                    // spacing ratio from dividing by a tiny distance.
                    if (lastSpacing > 10f) {
                        savedMatrix.set(currentMatrix);//将图片的matrix 复制到savedMatrix
                        computeMidpoint(pivot, event);//计算 两点之间的中点
                        touchMode = 2;
                        startPoint0 = new PointF();
                        startPoint1 = new PointF();
                        startPoint0.set(event.getX(0), event.getY(0));
                        startPoint1.set(event.getX(1), event.getY(1));
                        lastPoint0 = new PointF();
                        lastPoint1 = new PointF();
                        lastPoint0.set(event.getX(0), event.getY(0));
                        lastPoint1.set(event.getX(1), event.getY(1));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (tapDetected) {
                        // A tap is a press that moves no more than 5 px on either axis and lasts
                        // at most 500 ms; a second finger going down has already cleared
                        // tapDetected.
                        if (Math.abs(event.getX() - downCoords[0]) > 5
                                || Math.abs(event.getY() - downCoords[1]) > 5) {
                            tapDetected = false;
                        } else if (System.currentTimeMillis() - downTime > 500) {
                            tapDetected = false;
                        }
                    }
                    if (tapDetected) {
                        if (Math.abs(event.getX() - downCoords[0]) > 5
                                || Math.abs(event.getY() - downCoords[1]) > 5) {
                            tapDetected = false;
                        } else if (System.currentTimeMillis() - downTime > 500) {
                            tapDetected = false;
                        }
                    }
                    // Taps toggle the bars only in portrait.
                    if (tapDetected && orientationMode == 0) {
                        if (hideChromeNext) {
                            topBar.setVisibility(View.GONE);
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            topBar.setVisibility(View.VISIBLE);
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                        hideChromeNext = !hideChromeNext;
                    }
                // ACTION_UP has no break, so it also runs this reset.
                case MotionEvent.ACTION_POINTER_UP: {
                    touchMode = 0;
                    startPoint0 = null;
                    startPoint1 = null;
                    totalRotation = 0.0f;
                    float[] values = new float[9];
                    imgview.getImageMatrix().getValues(values);
                    float scale = fitScales.get(currentIndex);
                    // Ending at or below the fit scale snaps back to initialMatrix; above five
                    // times the fit it is scaled back to exactly 5x around pivot, e.g. fit 0.5 and
                    // current 3.0 give factor 2.5/3.0, landing on 2.5.
                    if (values[0] <= scale) {
                        currentMatrix.set(initialMatrix);
                        pager.setLeft(true);
                        pager.setRight(true);
                    }
                    if (values[0] > (scale * 5)) {
                        currentMatrix.postScale((scale * 5) / values[0], (scale * 5) / values[0], pivot.x, pivot.y);
                    }
                }
                // falls through to re-apply the bounds
                case MotionEvent.ACTION_MOVE: {
                    // Reached by move events and by fall-through from the up cases, so the bounds
                    // are reapplied at the end of every gesture.
                    if (touchMode == 1) {
                        float[] val = new float[9];
                        savedMatrix.getValues(val);
                        // Dragging applies only when zoomed beyond the fit; otherwise the break
                        // leaves currentMatrix unchanged.
                        if (val[0] <= fitScales.get(currentIndex)) {
                            break;
                        }
                        currentMatrix.set(savedMatrix);
                        currentMatrix.postTranslate(event.getX() - downPoint.x, event.getY() - downPoint.y);
                    } else if (touchMode == 2) {
                        // Pinching clears both pager edge flags.
                        pager.setLeft(false);
                        pager.setRight(false);
                        float newSpacing = spacing(event);
                        if (newSpacing > 10f) {
                            currentMatrix.set(savedMatrix);
                            // Scale relative to the pinch start, e.g. fingers 100 px apart at
                            // start and 150 px now give 1.5 times savedMatrix around pivot.
                            float scale = newSpacing / lastSpacing;
                            Matrix testMatrix = new Matrix(currentMatrix);
                            testMatrix.postScale(scale, scale, pivot.x, pivot.y);
                            float[] values3 = new float[9];
                            testMatrix.getValues(values3);
                            currentMatrix.postScale(scale, scale, pivot.x, pivot.y);
                            pointA.set(event.getX(0), event.getY(0));
                            pointB.set(event.getX(1), event.getY(1));

                            double tempAngle = angleBetween(lastPoint0, lastPoint1, pointA, pointB);
                            totalRotation = new Float(tempAngle) + totalRotation;
                            lastPoint0.set(event.getX(0), event.getY(0));
                            lastPoint1.set(event.getX(1), event.getY(1));

                            float[] values1 = new float[9];
                            currentMatrix.getValues(values1);
                            // Below half the fit, the matrix becomes a pure scale of half the fit;
                            // setScale replaces the whole matrix, so the translation is rebuilt by
                            // the bounds code below.
                            if (values1[0] < fitScales.get(currentIndex) * 0.5) {
                                currentMatrix.set(initialMatrix);
                                currentMatrix.setScale(0.5f * fitScales.get(currentIndex), fitScales.get(currentIndex) * 0.5f);
                            }
                        }
                    }

                    float[] values2 = new float[9];
                    currentMatrix.getValues(values2);
                    float scale = fitScales.get(currentIndex);
                    float[] scalerValues = new float[9];
                    savedMatrix.getValues(scalerValues);
                    // Caps zoom at nine times the fit, scaling back around pivot.
                    if (values2[0] > scale * 9) {
                        currentMatrix.postScale((scale * 9) / values2[0], (scale * 9) / values2[0], pivot.x, pivot.y);
                    }

                    Rect rect = new Rect();
                    imgview.getDrawingRect(rect);
                    float[] pointsIphone = new float[2];
                    pointsIphone[0] = rect.left;
                    pointsIphone[1] = rect.top;
                    float[] dst1 = new float[2];
                    // Maps the drawable's origin, taken from the drawing rect's left and top, and
                    // its far corner through currentMatrix, giving the image's on-screen top-left
                    // dst1 and bottom-right dst2.
                    currentMatrix.mapPoints(dst1, pointsIphone);
                    pointsIphone[0] = imgview.getDrawable().getIntrinsicWidth();
                    pointsIphone[1] = imgview.getDrawable().getIntrinsicHeight();
                    float[] dst2 = new float[2];
                    currentMatrix.mapPoints(dst2, pointsIphone);
                    float width = dst2[0] - dst1[0];
                    float height = dst2[1] - dst1[1];

                    boolean horizontalImage = false;
                    boolean verticalImage = false;

                    // A wider image has its edges pinned so no gap shows, and pinning an edge
                    // outside a pinch sets that side's pager flag. A narrower one is pulled back
                    // to xLimit2 and xLimit, the left and right edges of a centred image, e.g.
                    // view 1080 and image 720 wide give 180 and 900.
                    if (width > rect.right) horizontalImage = true;
                    float xLimit = (rect.right + imgview.getDrawable().getIntrinsicWidth() * values2[0]) / 2;
                    float xLimit2 = (rect.right - imgview.getDrawable().getIntrinsicWidth() * values2[0]) / 2;
                    if (dst1[0] >= rect.left && dst2[0] >= rect.right && horizontalImage) {
                        currentMatrix.postTranslate(-dst1[0], 0);
                        if (touchMode != 2) pager.setLeft(true);
                    } else if (dst2[0] <= rect.right && dst1[0] <= rect.left && horizontalImage) {
                        currentMatrix.postTranslate(rect.right - dst2[0], 0);
                        if (touchMode != 2) pager.setRight(true);
                    } else if (dst1[0] >= xLimit2 && dst2[0] >= xLimit && !horizontalImage) {
                        currentMatrix.postTranslate(-(dst1[0] - xLimit2), 0);
                        if (touchMode != 2) pager.setLeft(true);
                    } else if (dst2[0] <= xLimit && dst1[0] <= xLimit2 && !horizontalImage) {
                        currentMatrix.postTranslate(-(dst2[0] - xLimit), 0);
                        if (touchMode != 2) pager.setRight(true);
                    } else {
                        // When no edge is pinned, neither pager flag is set.
                        if (touchMode != 2) {
                            pager.setLeft(false);
                            pager.setRight(false);
                        }
                    }

                    // Vertically no pager flags are involved: taller images are pinned to the top
                    // or bottom edge, shorter ones have their bottom edge moved to yLimit2, which
                    // centres them.
                    if (height > rect.bottom) verticalImage = true;
                    float yLimit = rect.bottom;

                    float yLimit2 = (rect.bottom + values2[0] * imgview.getDrawable().getIntrinsicHeight()) / 2;

                    if (dst2[1] > rect.bottom && dst1[1] > rect.top && verticalImage)
                        currentMatrix.postTranslate(0, -dst1[1]);
                    else if (dst2[1] < rect.bottom && dst1[1] < rect.top && verticalImage)
                        currentMatrix.postTranslate(0, rect.bottom - dst2[1]);

                    else if (dst2[1] != yLimit2 && !verticalImage) {
                        currentMatrix.postTranslate(0, -(dst2[1] - yLimit2));
                    }


                    break;
                }
            }
            imgview.setImageMatrix(currentMatrix);
            float[] values1 = new float[9];
            imgview.getImageMatrix().getValues(values1);
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        // isActive goes false before the bitmaps are freed so loaders finishing later recycle
        // their results instead of storing them; shutdown still lets already queued tasks run.
        isActive = false;
        for (int i = 0; i < bitmaps.size(); i++) {
            if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
                bitmaps.get(i).recycle();
                bitmaps.set(i, null);
            }
        }
        bitmaps.clear();
        fitScales.clear();
        loadExecutor.shutdown();
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also clears a stuck actionBusy before the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && actionBusy > 0) {
            actionBusy = 0;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * activity被覆盖到下面或者锁屏时被调用
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        Message msg = new Message();
        msg.what = 3;
        // Returning from the video player, the share target or another screen releases the click
        // gate.
        actionBusy = 0;
        super.onResume();
    }

    /**
     * 获取状态栏高度
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Measures the status bar once, as the top of the visible window frame, and recomputes the
        // usable screen size; once nonzero the value is kept.
        if (statusBarHeight == 0) {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            statusBarHeight = frame.top;
            screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();//获取设备屏幕宽度
            screenHeight = this.getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight;//获取设备屏幕高度
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 预加载线程
     */
    private class PreloadThread extends Thread {
        /**
         * Position to load, captured from currentIndex when the thread is built; run compares it
         * with its own copy after a 500 ms wait and again before display, giving up if it changed.
         */
        int position = currentIndex;
        /**
         * View to fill; run reads it once after the wait, so it has to be set before the thread
         * starts.
         */
        ImageView imageView = null;

        /**
         * Same decode choices as loadImageInto for images and videos, but run directly on this
         * thread after a 500 ms pause, with extra memory recovery on OutOfMemoryError.
         */
        @Override
        public synchronized void run() {

            try {
                Bitmap bitmap = null;
                int index = position;
                Thread.sleep(500);
                if (position != index) {
                    System.out.println("index = " + position + "  position = " + index);
                    return;
                }
                ImageView view = imageView;
                boolean useMatrix = false;
                File imageFile = mediaItems.get(index).getFile();
                if (mediaType == 0) {
                    try {
                        String filename = imageFile.getName();
                        if (!imageFile.exists()) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_img_delete);
                            useMatrix = false;
                        } else if (EZApplication.shareManager.isRawFile(filename)) {
                            bitmap = adapter.loadPageBitmap(index, imageFile);
                            if (bitmap != null) {
                                useMatrix = true;
                            } else {
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rawimage);
                                useMatrix = false;
                            }
                        } else {
                            // Regular images decode only within one page of currentIndex.
                            if (!isActive || index < currentIndex - 1) {
                                return;
                            } else if (index > currentIndex + 1) {
                                return;
                            }

                            try {
                                bitmap = decodeImageAt(imageFile.getPath(), index);
                            } catch (OutOfMemoryError e) {
                                // On OutOfMemoryError the previous page's bitmap is recycled and
                                // its view cleared, releasing memory for later loads; this load
                                // itself ends with the loading_failed image.
                                if (previousIndex > -1) {
                                    View previous = pager.findViewWithTag(previousIndex);
                                    if (mediaType == 0) {
                                        if (previous != null) {
                                            ImageView prev = (ImageView) previous.findViewById(R.id.local_pager_image);
                                            prev.setImageBitmap(null);
                                        }
                                    }
                                    if (bitmaps.get(previousIndex) != null) {
                                        bitmaps.get(previousIndex).recycle();
                                        bitmaps.set(previousIndex, null);
                                    }
                                }
                            }

                            if (bitmap != null) {
                                useMatrix = true;
                            } else {
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_failed);
                                useMatrix = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    try {
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_failed);
                        }
                    } catch (Error e) {
                    }
                } else if (mediaType == 1) {
                    try {
                        if (bitmap == null) {
                            bitmap = ThumbnailUtils.createVideoThumbnail(mediaItems.get(index).getPath(), Video.Thumbnails.MINI_KIND);
                        }
                    } catch (OutOfMemoryError e) {
                    } catch (Exception e) {
                    }
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_avplay_preview);
                    }
                }
                // Stored only while the activity is alive; otherwise recycled so onDestroy's
                // cleanup is not undone.
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (isActive) {
                        bitmaps.set(index, bitmap);
                    } else {
                        bitmap.recycle();
                        bitmap = null;
                        return;
                    }
                }

                if (position != index) {
                    System.out.println("index = " + position + "  position = " + index);
                    return;
                }
                // A page more than one step from the current one keeps its stored bitmap but is
                // not drawn.
                if (index < currentIndex - 1 || index > currentIndex + 1) {
                    return;// This image is no longer near the current image.
                }
                final boolean matrixFlag = useMatrix;
                //runOnUiThread向主线程发送消息
                runOnUiThread(new Thread(new Runnable() {
                    public void run() {

                        if (bitmaps.get(index) != null && !bitmaps.get(index).isRecycled()) {
                            view.setImageBitmap(bitmaps.get(index));
                            if (matrixFlag) {
                                view.setScaleType(ScaleType.MATRIX);
                                view.setScaleType(ScaleType.MATRIX);
                                view.setImageBitmap(bitmaps.get(index));
                                fitImageMatrix(view, view.getDrawable());
                                float[] values = new float[9];
                                view.getImageMatrix().getValues(values);
                                fitScales.set(index, values[0]);
                                view.setOnTouchListener(new ImageTouchListener());
                            } else {
                                view.setScaleType(ScaleType.FIT_CENTER);
                                view.setPadding(0, topBar.getLayoutParams().height, 0, bottomBar.getLayoutParams().height);
                            }
                        }
                    }
                }));
            } catch (Exception e) {
            }
            super.run();
        }
    }

    /**
     * 滑动事件监听
     */
    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        /**
         * Order matters here: the page being left is refitted and distant bitmaps freed before
         * currentIndex moves, then the share bar, counter and a possible delayed load are set for
         * the new page.
         */
        public void onPageSelected(int currentPosition) {
            MediaItem item = mediaItems.get(currentPosition);
            selectedIndex = currentPosition;
            long currentTime = System.currentTimeMillis();
            // Cached items count as a fast swipe within 200 ms of the previous selection, uncached
            // ones within 500 ms, since uncached pages take longer to decode.
            if (item.isCached()) {
                if (currentTime - lastPageTime <= 200) {
                    fastSwiping = true;
                }
            } else {
                if (currentTime - lastPageTime <= 500) {
                    fastSwiping = true;
                }
            }
            lastPageTime = currentTime;// 加载时间
            pager.setLeft(true);
            pager.setRight(true);

            if (currentPosition != currentIndex && bitmaps.get(currentPosition) == null) {
            }
            // currentIndex still names the page being left, so refitting its view undoes any zoom
            // before it scrolls away.
            View prev = pager.findViewWithTag(currentIndex);
            if (mediaType == 0) {
                if (prev != null) {
                    ImageView prevImage = (ImageView) prev.findViewById(R.id.local_pager_image);
                    if (prevImage.getDrawable() != null) {
                        fitImageMatrix(prevImage, prevImage.getDrawable());
                    }
                }
            }


            // Keeps only the new page and its neighbours; e.g. selecting 5 recycles every live
            // bitmap except those at 4, 5 and 6.
            for (int i = 0; i < bitmaps.size(); i++) {
                if (i < currentPosition - 1 || i > currentPosition + 1) {
                    Bitmap bitmap = bitmaps.get(i);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmaps.set(i, null);
                    }
                }
            }
            System.gc();
            previousIndex = currentIndex;
            currentIndex = currentPosition;

            String mediaName = mediaItems.get(currentPosition).getName();
            // Videos and missing files hide the share bar; raw files show it only when their
            // sidecar jpeg exists.
            if (mediaItems.get(currentPosition).getFile().exists() && mediaType != 1) {
                if (EZApplication.shareManager.isRawFile(mediaName)) {
                    File cacheDir = StorageDirs.getRawDir(LocalImageView.this);
                    String[] fileName = item.getName().split("\\.");
                    File dcrawPath = new File(cacheDir, fileName[0] + ".thumb.jpg");//debayer cache
                    if (dcrawPath.exists()) {
                        shareBar.setVisibility(View.VISIBLE);
                    } else {
                        shareBar.setVisibility(View.GONE);
                    }
                } else {
                    shareBar.setVisibility(View.VISIBLE);
                }
            } else {
                shareBar.setVisibility(View.GONE);
            }
            if (mediaType == 0) {
                counterText.setText((currentIndex + 1) + "/" + mediaItems.size());
            } else {
                counterText.setText((currentIndex + 1) + "/" + mediaItems.size());
            }

            // Without a fast swipe and without a live bitmap for the new page, a load is requested
            // through the handler after 1500 ms.
            if (!fastSwiping && (bitmaps.get(currentPosition) == null || bitmaps.get(currentPosition).isRecycled())) {
                Message msg = new Message();
                msg.what = 2;
                Bundle data = new Bundle();
                data.putInt("index", currentPosition);
                msg.setData(data);
                messageHandler.sendMessageDelayed(msg, 1500);
            }

        }
    }

    /**
     * 视频/相册Adapter
     */
    private class MediaPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater = getLayoutInflater();

        /**
         * Raw pages first try decodeImageAt on the raw path, which also returns a stored
         * thumbnail; failing that, the sidecar jpeg in the raw directory is decoded. Errors at
         * either step leave null, and the caller then shows the rawimage drawable.
         */
        private Bitmap loadPageBitmap(int position, File imageFile) {
            Bitmap bitmap = null;
            try {
                bitmap = decodeImageAt(imageFile.getPath(), position);
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
            if (bitmap == null) {
                File cacheDir = StorageDirs.getRawDir(LocalImageView.this);
                String[] fileName = imageFile.getName().split("\\.");
                File dcrawPath = new File(cacheDir, fileName[0] + ".thumb.jpg");
                if (!dcrawPath.exists()) {
                    String path = imageFile.getPath();
                    String str = cacheDir.getPath();
                    // When the sidecar is absent, Dcraw.a is called with the raw path and the raw
                    // directory before the sidecar path is decoded.
                    Dcraw.a(path, str);
                }
                try {
                    bitmap = decodeImageAt(dcrawPath.getPath(), position);
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                }
            }
            return bitmap;
        }

        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View view, int position) {
            // Every page starts CENTER_INSIDE and switches to matrix mode once a bitmap is shown
            // in it.
            FrameLayout framelayout = (FrameLayout) inflater.inflate(R.layout.card_local_image_item, null);
            ImageView imageView = (ImageView) framelayout.findViewById(R.id.local_pager_image);
            ImageView videoView = (ImageView) framelayout.findViewById(R.id.local_pager_video);
            imageView.setScaleType(ScaleType.CENTER_INSIDE);

            // The Integer tag lets findViewWithTag(position) find this page from the page
            // listener, the handler and the configuration code.
            framelayout.setTag(Integer.valueOf(position));
            File imageFile = mediaItems.get(position).getFile();
            // A live stored bitmap is shown and fitted at once, with a new touch listener.
            if (bitmaps.get(position) != null && !bitmaps.get(position).isRecycled()) {
                imageView.setScaleType(ScaleType.MATRIX);
                imageView.setImageBitmap(bitmaps.get(position));
                fitImageMatrix(imageView, imageView.getDrawable());
                float[] values = new float[9];
                imageView.getImageMatrix().getValues(values);
                fitScales.set(position, values[0]);
                imageView.setOnTouchListener(new ImageTouchListener());
            } else if (!fastSwiping) {
                // Not fast swiping: decode now on the executor; during a fast swipe the load is
                // deferred 800 ms through the handler instead.
                loadImageInto(imageFile, position, imageView);
            } else {

                Message msg = new Message();
                msg.what = 2;
                Bundle data = new Bundle();
                data.putInt("index", position);
                msg.setData(data);
                messageHandler.sendMessageDelayed(msg, 800);

            }
            if (mediaType == 0) {
                // Share bar state is set here only for the current page, and only once
                // statusBarHeight is known.
                if (statusBarHeight != 0) {
                    videoView.setVisibility(View.GONE);
                    if (position == currentIndex) {
                        if (!EZApplication.shareManager.isRawFile(imageFile.getName())) {
                            shareBar.setVisibility(View.VISIBLE);
                        } else {
                            File cacheDir = StorageDirs.getRawDir(LocalImageView.this);
                            String[] fileName = imageFile.getName().split("\\.");
                            File dcrawPath = new File(cacheDir, fileName[0] + ".thumb.jpg");
                            if (dcrawPath.exists()) {
                                shareBar.setVisibility(View.VISIBLE);
                            } else {
                                shareBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            } else if (mediaType == 1) {
                // Video pages show the play overlay, which opens the video through clickListener,
                // and hide the share bar.
                imageView.setPadding(1, 0, 1, 0);
                videoView.setVisibility(View.VISIBLE);
                shareBar.setVisibility(View.GONE);
                imageView.setScaleType(ScaleType.FIT_CENTER);
                videoView.setOnClickListener(clickListener);
            }
            ((ViewPager) view).addView(framelayout, 0);
            return framelayout;
        }

        /**
         * Removes only the view; the page's bitmap stays in bitmaps until onPageSelected recycles
         * distant slots.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the frame view itself.
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, which
            // keeps positions and tags right after a delete shifts the list.
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to apply.
            return null;
        }
    }

    /**
     * ImageView加载Handler
     */
    @SuppressLint("HandlerLeak")
    public class PagerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // what=1 finishes the activity; what=2 carries a page position under "index" and, when
            // that slot has no live bitmap and its view still exists, clears fastSwiping and loads
            // it. A request whose view is gone is dropped.
            switch (msg.what) {
                case 1:
                    LocalImageView.this.finish();
                    break;
                case 2:
                    Bundle bundle = msg.getData();
                    int index = bundle.getInt("index");
                    // Requires index below bitmaps.size(), so a request posted before a delete
                    // cannot read past the shortened list.
                    if (index < bitmaps.size() && (index >= index - 1 || index <= index + 1)) {
                        if (bitmaps.get(index) == null || bitmaps.get(index).isRecycled()) {
                            View view = pager.findViewWithTag(index);
                            if (view != null) {
                                fastSwiping = false;
                                ImageView image = (ImageView) view.findViewById(R.id.local_pager_image);
                                loadImageInto(mediaItems.get(index).getFile(), index, image);
                            }
                        }
                    }
                    break;
            }
        }
    }


}
