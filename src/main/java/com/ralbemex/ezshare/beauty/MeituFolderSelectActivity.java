package com.ralbemex.ezshare.beauty;

import android.os.Bundle;
import android.os.Handler;

import com.ralbemex.ezshare.imageview.download.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-pick photo picker. Nothing in the app starts it; it holds the state that LocalImageView
 * (flag 1) and ImageGridAdapter read: the items the viewer pages through, the reload flag the
 * viewer sets after a delete, and the pick request with the handler that receives its result.
 */
public class MeituFolderSelectActivity extends ParentActivity {

    public static List<MediaItem> displayItems = new ArrayList<MediaItem>();
    public static boolean needsReload = false;
    /**
     * Holds BeautyFilter.KEY_FROM (FROM_DIRECT, FROM_CROP or FROM_FILTER) while a pick is asked
     * for; null otherwise.
     */
    public static Bundle pickBundle = null;
    public static Handler resultHandler = null;
}
