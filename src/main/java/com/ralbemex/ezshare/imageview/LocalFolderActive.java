/*
 * Shows the photos or videos found in the app's storage folders in a pull-to-refresh grid. The
 * grid shows either one cell per folder, with its newest item as cover (browseMode 0), or every
 * item of one folder (browseMode 1). Nearly every list change runs on the main thread as a
 * UiHandler message: 0 opens the cache folder at start, 3 rescans through reloadItems, 5 merges
 * the static newFiles queue, 6 returns to folder cells, 7 and 8 rebuild the folder list, and 1
 * ends loading and shows the empty background. displayItems, bitmaps and checkedStates are kept
 * position for position, and in folder mode displayItems also lines up with folders. ImageAdapter
 * decodes thumbnails on a worker thread for the visible window, and DeleteTask removes cached
 * files on another thread before posting message 4.
 */
package com.ralbemex.ezshare.imageview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbemex.share.CardConnection;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.beauty.BeautyFolder;
import com.ralbemex.ezshare.beauty.BeautyGallery;
import com.ralbemex.ezshare.beauty.BeautyItem;
import com.ralbemex.ezshare.imageview.download.CollationComparator;
import com.ralbemex.ezshare.imageview.download.MediaItem;
import com.ralbemex.ezshare.imageview.download.ThumbLoader;
import com.ralbemex.ezshare.imageview.share.ShareMenu2;
import com.ralbemex.ezshare.share.MyFunctionButton;
import com.ralbemex.ezshare.util.StorageDirs;
import com.ralbemex.ezshare.util.UiHelper;
import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialogs are built on getParent(), and bottomBar is taken from PhotoHostActive.mainTabGroup, so
 * this activity expects to run inside that host. It also updates the host's static localUnreadView
 * and mainHandler.
 */
public class LocalFolderActive extends BaseActivity {

    /**
     * Created with the no-argument Handler constructor in onCreate, so it is bound to the main
     * thread's looper. DeleteTask and the onPause thread post to it instead of touching views.
     * Messages carry only a code in what; nothing is read from arg1, arg2, obj or the data bundle.
     */
    class UiHandler extends Handler {
        public UiHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only shows a toast; no list or view state changes.
                case -2:
                    UiHelper.showShortToast(LocalFolderActive.this,
                            getString(R.string.add_task_manager));
                    break;
                // Ends a loading phase. Cases 0, 3, 4, 5 and 6 send this one second after their
                // own work, so the progress bar stays up briefly after the grid is filled. With an
                // empty list it also leaves multi-select, hides the grid and shows a full-screen
                // no-image or no-video background.
                case 1: {
                    // End of loading folder list
                    setLoading(false);
                    refreshGrid.d();


                    ImageView bgPic = (ImageView) findViewById(R.id.local_album_bg);
                    // The previous background is detached from the view before it is recycled,
                    // because an ImageView cannot draw a recycled Bitmap. This keeps at most one
                    // decoded background alive when message 1 arrives several times.
                    if (albumBitmap != null && !albumBitmap.isRecycled()) {
                        bgPic.setImageBitmap(null);
                        albumBitmap.recycle();
                        albumBitmap = null;
                    }

                    if (displayItems.size() < 1) {
                        setButtonEnabled(chooseButton, false);
                        multiSelect = false;
                        setPullToRefresh(true);
                        chooseButton.setText(R.string.select_multi);
                        typeButton.setVisibility(View.VISIBLE);
                        actionBar.setVisibility(View.GONE);
                        refreshGrid.setVisibility(View.GONE);
                        bgPic.setVisibility(View.VISIBLE);
                        updateTitle();

                        // mediaType 0 means photos and 1 means videos, matching the isVideoName
                        // tests in message 5 and in scanFolder.
                        if (mediaType == 0) {
                            albumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_noimage);
                            bgPic.setImageBitmap(albumBitmap);
                        } else {
                            albumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_novideo);
                            bgPic.setImageBitmap(albumBitmap);
                        }
                    } else {
                        setButtonEnabled(chooseButton, true);
                        refreshGrid.setVisibility(View.VISIBLE);
                        bgPic.setVisibility(View.GONE);
                    }

                }
                break;
                case 2:
                    // Show progress bar, then merge new files
                    setLoading(true);
                    // Queued instead of handled inline, so the merge in message 5 runs in a later
                    // pass of the looper, after this message has returned.
                    sendMessage(obtainMessage(5));
                    break;
                // Full rescan of the current view. Every thumbnail is recycled first because
                // reloadItems may reorder or replace the items, which would leave an old bitmap at
                // a wrong position. A failure while recycling is swallowed so the reload still
                // happens.
                case 3: {
                    // Refresh folder list.
                    try {
                        for (int i = 0; i < bitmaps.size(); i++) {
                            if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
                                bitmaps.get(i).recycle();
                            }
                        }
                    } catch (Exception e) {
                    }
                    System.gc();
                    bitmaps.clear();
                    // The loading window restarts at positions 0 to INITIAL_THUMBS (20);
                    // loadVisibleThumbs later clamps the upper end to the new list size.
                    firstVisible = 0;
                    lastVisible = INITIAL_THUMBS;
                    // In folder mode reloadItems appends one null per folder to bitmaps, so
                    // bitmaps must be empty at this point, which the clear above ensures.
                    reloadItems();
                    // Clears the click latch set by clickListener, for example after the file-type
                    // button started this rescan.
                    actionBusy = 0;
                    sendMessageDelayed(obtainMessage(1), 1000);
                }
                break;
                case 4:
                    // End of deletion.
                    progressDialog.dismiss();
                    UiHelper.showShortToast(
                            LocalFolderActive.this,
                            getString(R.string.delete_file_ok));
                    sendMessageDelayed(
                            obtainMessage(1),
                            1000);
                    break;
                case -1:
                    // Refresh gridview
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Merges the files queued in the static newFiles list into the folder model. Each
                // file is read from the head of the queue and removed afterwards; files that no
                // longer exist or whose kind does not match mediaType are dropped. A file whose
                // parent is a known folder is prepended to that folder's items; otherwise a new
                // folder entry is created and the folder list is re-sorted by name.
                case 5: {
                    // Read new files and show unread mark
                    if (displayItems.size() < INITIAL_THUMBS + 1) {
                        firstVisible = 0;
                        lastVisible = INITIAL_THUMBS;
                    }
                    if (newFiles.size() > 0) {
                        // Both the continue branch and the end of the body remove index 0, so
                        // every pass shortens the queue and the loop ends.
                        while (newFiles.size() > 0) {
                            if (!newFiles.get(0).exists()) {
                                newFiles.remove(0);
                                continue;
                            }

                            // In photo mode any name that isVideoName rejects is taken, while in
                            // video mode only names it accepts are taken.
                            if ((mediaType == 0 && !mediaFilter.isVideoName(newFiles.get(0).getName()))
                                    || (mediaType == 1 && mediaFilter.isVideoName(newFiles.get(0).getName()))) {
                                MediaItem item = new MediaItem();
                                item.setType(mediaType);
                                item.setFile(newFiles.get(0));
                                boolean existed = false;

                                for (int i = 0; i < folders.size(); i++) {
                                    FolderItem fItem = folders.get(i);

                                    // Compares path strings, so the file's parent string must
                                    // equal the folder's getPath() exactly; a different spelling
                                    // of the same directory counts as a new folder.
                                    if (newFiles.get(0).getParent()
                                            .equals(fItem.dir.getPath())) {
                                        // In folder mode displayItems[i] is the cover of
                                        // folders[i]. The new file becomes the cover, and the old
                                        // cover thumbnail is recycled and set to null so it is
                                        // decoded again.
                                        if (browseMode == 0) {
                                            folders.get(i).hasNewFiles = true;
                                            displayItems.set(i, item);
                                            if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
                                                bitmaps.get(i).recycle();
                                            }
                                            bitmaps.set(i, null);
                                        } else if (browseMode == 1 && newFiles.get(0).getParentFile().equals(currentDir)) {
                                            displayItems.add(0, item);
                                            bitmaps.add(0, null);
                                            checkedStates.add(0, false);
                                        } else {
                                            // Files in other folders only set the red new-mark
                                            // that getView draws for hasNewFiles.
                                            folders.get(i).hasNewFiles = true;
                                        }
                                        // Prepends through a temporary copy, leaving the folder's
                                        // items newest first.
                                        ArrayList<MediaItem> tmpList = new ArrayList<MediaItem>();
                                        tmpList.addAll(folders.get(i).items);
                                        tmpList.add(0, item);
                                        folders.get(i).items.clear();
                                        folders.get(i).items.addAll(tmpList);
                                        tmpList.clear();
                                        existed = true;
                                        break;
                                    }
                                }

                                // A file in an unknown directory creates a folder entry marked
                                // new. Folders are re-sorted by directory name with
                                // CollationComparator: the names are sorted, then each name takes
                                // the first remaining folder with that name. The remove(j) keeps
                                // entries distinct when two directories share a name; for example,
                                // folders named b, a, b come out as a, b, b with every entry kept.
                                if (!existed) {
                                    FolderItem fItem = new FolderItem();
                                    fItem.hasNewFiles = true;
                                    fItem.dir = newFiles.get(0).getParentFile();
                                    fItem.items.add(0, item);
                                    folders.add(fItem);
                                    List<String> fileNames = new ArrayList<String>();
                                    for (int i = 0; i < folders.size(); i++) {
                                        fileNames.add(folders.get(i).dir.getName());
                                    }
                                    Collections.sort(fileNames,
                                            new CollationComparator());
                                    ArrayList<FolderItem> dirList = new ArrayList<FolderItem>();
                                    for (int i = 0; i < fileNames.size(); i++) {
                                        for (int j = 0; j < folders.size(); j++) {
                                            if (fileNames.get(i).equals(
                                                    folders.get(j).dir.getName())) {
                                                dirList.add(folders.get(j));
                                                folders.remove(j);
                                                break;
                                            }
                                        }
                                    }
                                    folders.clear();
                                    folders.addAll(dirList);
                                    dirList.clear();

                                    // In folder mode the new cover is inserted at the folder's
                                    // sorted index so displayItems and bitmaps stay aligned with
                                    // folders; an index past the end appends instead.
                                    if (browseMode == 0) {
                                        for (int i = 0; i < folders.size(); i++) {
                                            if (folders.get(i).dir.equals(fItem.dir)) {
                                                if (i >= displayItems.size()) {
                                                    displayItems.add(item);
                                                    bitmaps.add(null);
                                                } else {
                                                    displayItems.add(i, item);
                                                    bitmaps.add(i, null);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            newFiles.remove(0);
                        }
                        newFiles.clear();
                    }

                    // In multi-select (the choose button reads cancel rather than select_multi),
                    // the title shows the checked count, such as "3/42", or the select prompt when
                    // nothing is checked.
                    if (chooseButton.getText().equals(getResources().getString(R.string.select_multi))) {
                        updateTitle();
                    } else {
                        int num = 0;
                        for (int i = 0; i < checkedStates.size(); i++) {
                            if (checkedStates.get(i)) {
                                num++;
                            }
                        }
                        if (num == 0) {
                            if (mediaType == 0) {
                                titleView.setText(R.string.photo_select);
                            } else {
                                titleView.setText(R.string.video_selete);
                            }
                        } else {
                            titleView.setText(num + "/" + displayItems.size());
                        }
                    }

                    // This block runs after the one above and sets the title in both modes: the
                    // open folder's name with its item count, or an empty title for folder cells.
                    // Names over 10 characters are cut to 8 plus "...", so "Screenshots" (11
                    // characters) with five items shows "Screensh... (5)".
                    if (browseMode == 1) {
                        String name = currentDir.getName();
                        if (name.length() > 10) {
                            name = name.substring(0, 8) + "...";
                        }
                        titleView.setText(name + " (" + displayItems.size() + ")");
                    } else {
                        titleView.setText("");
                    }

                    // Reopens the worker-thread gate, redraws, starts thumbnail decoding for the
                    // window, and re-enables the buttons that refresh() disabled.
                    isActive = true;
                    adapter.notifyDataSetChanged();
                    adapter.loadVisibleThumbs();
                    setButtonEnabled(typeButton, true);
                    setButtonEnabled(chooseButton, true);

                    sendMessageDelayed(
                            obtainMessage(1),
                            1000);
                }
                break;
                // onResume sends this after resetting rootDir. It drops folders with no items,
                // puts the cache folder back with a fresh scan if it is missing, re-sorts by name
                // as message 5 does, then rescans through message 3.
                case 7: {
                    int cachePos = -1;
                    for (int i = 0; i < folders.size(); i++) {
                        if (folders.get(i).dir.equals(EZApplication.cacheDir)) {
                            cachePos = i;
                        }
                        // The i-- after a removal makes the loop look again at the element that
                        // shifted into position i. The cache folder's index is noted before the
                        // emptiness test, so an empty cache folder counts as present and is not
                        // re-added below.
                        if (folders.get(i).items.size() == 0) {
                            folders.remove(i);
                            i--;
                        }
                    }

                    if (cachePos == -1) {
                        FolderItem fItem = new FolderItem();
                        fItem.dir = EZApplication.cacheDir;
                        fItem.items = scanFolder(EZApplication.cacheDir);
                        fItem.hasNewFiles = false;
                        folders.add(fItem);
                        List<String> fileNames = new ArrayList<String>();

                        for (int i = 0; i < folders.size(); i++) {
                            fileNames.add(folders.get(i).dir.getName());
                        }

                        Collections.sort(fileNames, new CollationComparator());
                        ArrayList<FolderItem> dirList = new ArrayList<FolderItem>();
                        for (int i = 0; i < fileNames.size(); i++) {
                            for (int j = 0; j < folders.size(); j++) {
                                FolderItem tmpItem = folders.get(j);
                                if (fileNames.get(i).equals(tmpItem.dir.getName())) {
                                    dirList.add(folders.get(j));
                                    folders.remove(j);
                                    break;
                                }
                            }
                        }
                        folders.clear();
                        folders.addAll(dirList);
                        dirList.clear();
                    }
                    // The back label is how onKeyDown and the file-type button recognize item
                    // mode.
                    typeButton.setText(R.string.back);
                    sendMessage(obtainMessage(3));
                }
                break;
                // Returns to folder cells without rescanning the disk. All thumbnails are
                // recycled, and displayItems is rebuilt from the stored folders with one cover per
                // folder. switchMediaType sends this.
                case 6: {
                    for (int i = 0; i < bitmaps.size(); i++) {
                        if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
                            bitmaps.get(i).recycle();
                        }
                    }
                    System.gc();
                    bitmaps.clear();
                    firstVisible = 0;
                    lastVisible = INITIAL_THUMBS;
                    displayItems.clear();
                    for (int i = 0; i < folders.size(); i++) {
                        FolderItem fItem = folders.get(i);
                        // Empty folders are dropped except the cache folder, which keeps its cell
                        // with a null cover. The loader skips null items, and getView in folder
                        // mode reads only the folder entry and its bitmap slot.
                        if (fItem.items.size() <= 0
                                && !fItem.dir.equals(EZApplication.cacheDir)) {
                            folders.remove(i);
                            i--;
                            continue;
                        }
                        if (fItem.items.size() > 0) {
                            displayItems.add(fItem.items.get(0));
                        } else {
                            displayItems.add(null);
                        }
                        bitmaps.add(null);
                    }
                    titleView.setText("");
                    setPullToRefresh(true);
                    isActive = true;
                    actionBusy = 0;
                    setButtonEnabled(typeButton, true);
                    setButtonEnabled(chooseButton, true);
                    adapter.notifyDataSetChanged();
                    adapter.loadVisibleThumbs();
                    sendMessageDelayed(
                            obtainMessage(1),
                            1000);
                }
                break;
                // Rebuilds the folder list from disk, keeping folders with at least one matching
                // file plus the cache folder even when empty. Message 3 then refills displayItems
                // and bitmaps. onResume sends this when needsReload is set.
                case 8:
                    folders.clear();
                    displayItems.clear();
                    ArrayList<File> samples = listStorageDirs();
                    for (int i = 0; i < samples.size(); i++) {
                        FolderItem fItem = new FolderItem();
                        if (samples.get(i).exists()) {
                            fItem.dir = samples.get(i);
                            fItem.items.addAll(scanFolder(samples.get(i)));
                            if (fItem.items.size() > 0 || samples.get(i).equals(EZApplication.cacheDir)) {
                                folders.add(fItem);
                            }
                        }
                    }
                    sendMessage(obtainMessage(3));
                    break;
                // Start-up step posted 500 ms after onCreate when storage is mounted. It scans
                // every storage folder, opens the cache folder in item mode and creates the
                // adapter. adapterReady then tells onResume that later reloads are possible.
                case 0: {
                    int position = 0;
                    ArrayList<File> dirs = listStorageDirs();
                    displayItems.clear();
                    for (int i = 0; i < dirs.size(); i++) {
                        FolderItem fItem = new FolderItem();
                        if (dirs.get(i).exists()) {
                            fItem.dir = dirs.get(i);
                            fItem.items.addAll(scanFolder(dirs.get(i)));
                            if (fItem.items.size() > 0 || dirs.get(i).equals(EZApplication.cacheDir)) {
                                if (dirs.get(i).equals(EZApplication.cacheDir)) {
                                    // folders.size() before the add is the index the cache folder
                                    // takes. If the cache folder is not found, position stays 0
                                    // and the first folder opens.
                                    position = folders.size();
                                }
                                folders.add(fItem);
                            }
                        }
                    }
                    typeButton.setText(R.string.back);
                    browseMode = 1;
                    bitmaps.clear();
                    displayItems.clear();
                    // bitmaps gets one null per item so the two lists have equal length before the
                    // adapter reads them.
                    displayItems.addAll(folders.get(position).items);
                    for (int i = 0; i < displayItems.size(); i++) {
                        bitmaps.add(null);
                    }

                    if (rootDir != null) {
                        String name = rootDir.getName();
                        if (name.length() > 10) {
                            name = name.substring(0, 8) + "...";
                        }
                        titleView
                                .setText(name + " (" + displayItems.size() + ")");
                        adapterReady = true;
                        adapter = new ImageAdapter(LocalFolderActive.this, gridView);
                        gridView.setAdapter(adapter);
                        setButtonEnabled(typeButton, true);
                        adapter.loadVisibleThumbs();
                        sendMessageDelayed(obtainMessage(1), 1000);
                    }
                }
                break;
            }
        }
    }

    /**
     * Binds the activity's shared lists to the grid: a cell is a folder in mode 0 and a file in
     * mode 1. Each view's tag is set to its current position, which is how the loader thread finds
     * the view to update after a decode.
     */
    class ImageAdapter extends BaseAdapter {
        private Context context;
        GridView gridView;

        /**
         * A touch scroll clears isActive, which makes a running loader pass return at its next
         * check. When scrolling stops, the window is read from the grid and loading restarts. The
         * fling state falls through to default and changes nothing.
         */
        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        isActive = true;
                        firstVisible = gridView.getFirstVisiblePosition();
                        lastVisible = gridView.getLastVisiblePosition();
                        loadVisibleThumbs();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        isActive = false;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        };

        /**
         * Frees thumbnails more than INITIAL_THUMBS positions outside the window; with the window
         * 100..120, slots 80..140 are kept. Used after an OutOfMemoryError in the loader.
         */
        private void recycleOffscreen() {
            for (int i = 0; i < bitmaps.size(); i++) {
                if (i < firstVisible - INITIAL_THUMBS || i > lastVisible + INITIAL_THUMBS) {
                    if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
                        bitmaps.get(i).recycle();
                        bitmaps.set(i, null);
                    }
                }
            }
        }

        /**
         * Loads thumbnails for the window firstVisible..lastVisible. On the calling thread it
         * first recycles bitmaps more than 180 positions outside the window. A new thread then
         * decodes each missing visible thumbnail in order and posts it to its view. Afterwards,
         * for photos only, it prefetches up to 4 * INITIAL_THUMBS (80) positions on each side.
         */
        public void loadVisibleThumbs() {
            // Clamps the window end to the list. For an empty list lastVisible becomes -1 and the
            // visible pass does nothing.
            if (lastVisible >= displayItems.size()) {
                lastVisible = displayItems.size() - 1;
            }

            for (int i = 0; i < bitmaps.size(); i++) {
                if (i < firstVisible - 180 || i > lastVisible + 180) {
                    if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
                        bitmaps.get(i).recycle();
                        bitmaps.set(i, null);
                    }
                }
            }
            System.gc();

            final int LoadMin = INITIAL_THUMBS;
            new Thread(new Runnable() {
                // Each call makes a new Runnable, so synchronized here locks only that instance;
                // two calls close together run as separate threads over the same lists.
                public synchronized void run() {
                    try {
                        int start = 0, end = 0;
                        Bitmap bitmap;
                        try {
                            for (int i = firstVisible; i <= lastVisible; i++) {
                                // Rechecked before every position because the UI thread can pause
                                // loading through isActive or shrink displayItems while this
                                // thread runs.
                                if (!isActive || i >= displayItems.size()) {
                                    return;
                                }
                                if (bitmaps.get(i) == null) {
                                    MediaItem item = displayItems.get(i);
                                    if (item == null) {
                                        continue;
                                    }
                                    // The decode runs on this worker thread, with columnWidth
                                    // passed as the cell size.
                                    bitmap = thumbLoader.load(context, mediaType, item, columnWidth);
                                    // A delete or reload during the decode moves other items to i.
                                    if (i >= displayItems.size() || displayItems.get(i) != item) {
                                        return;
                                    }
                                    displayItems.set(i, item);

                                    // A null or recycled result leaves the slot null, so that
                                    // position is tried again on the next load.
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        bitmaps.set(i, bitmap);
                                    }
                                }

                                // The posted Runnable runs later on the UI thread, so it rechecks
                                // isActive and the count. A cell that is not on screen has no view
                                // tagged k; it picks up the bitmap from bitmaps when getView binds
                                // it.
                                final int k = i;
                                runOnUiThread(new Runnable() {
                                    public synchronized void run() {
                                        try {
                                            if (!isActive || k >= getCount()) {
                                                return;
                                            }
                                            View view = LocalFolderActive.this.gridView.findViewWithTag(k);
                                            if (view != null) {
                                                ImageView iv = (ImageView) view
                                                        .findViewById(R.id.local_image);

                                                if (bitmaps.get(k) != null
                                                        && !bitmaps.get(k)
                                                        .isRecycled()) {
                                                    iv.setImageBitmap(bitmaps.get(k));
                                                } else if (mediaType == 1) {
                                                    iv.setImageResource(R.drawable.img_avplay_thumb);
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                            // Prefetch range clamped to the list; a window of 100..115 over 300
                            // items gives start 20 and end 195.
                            start = firstVisible - LoadMin * 4 < 0 ? 0 : firstVisible - LoadMin * 4;
                            end = lastVisible + LoadMin * 4 >= getCount() ? getCount() - 1 : lastVisible + LoadMin * 4;
                            for (int i = start; i <= end; i++) {
                                if (!isActive || i >= getCount()) {
                                    return;
                                }
                                // The visible positions, except firstVisible, also fall inside
                                // this range. Their slots are normally filled by the first pass,
                                // and the null check skips them.
                                if ((i >= (firstVisible - LoadMin * 4) && i < firstVisible)
                                        || (i > firstVisible && i <= (lastVisible + LoadMin * 4))) {
                                    // Only photos are prefetched; video thumbnails are decoded
                                    // only in the visible pass.
                                    if (mediaType == 0) {
                                        if (bitmaps.get(i) == null) {
                                            MediaItem item = displayItems.get(i);
                                            if (item == null) {
                                                continue;
                                            }
                                            bitmap = thumbLoader.load(context, mediaType, item, columnWidth);
                                            if (i >= displayItems.size() || displayItems.get(i) != item) {
                                                return;
                                            }
                                            displayItems.set(i, item);

                                            if (bitmap != null) {
                                                bitmaps.set(i, bitmap);

                                                final int k = i;
                                                View view = LocalFolderActive.this.gridView.findViewWithTag(i);
                                                if (view != null) {

                                                    final ImageView iv = (ImageView) view
                                                            .findViewById(R.id.local_image);
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public synchronized void run() {
                                                            try {
                                                                if (!isActive
                                                                        || k >= getCount()) {
                                                                    return;
                                                                }
                                                                if (bitmaps.get(k) != null
                                                                        && !bitmaps.get(
                                                                        k).isRecycled()) {
                                                                    iv.setImageBitmap(bitmaps
                                                                            .get(k));
                                                                } else if (mediaType == 1) {
                                                                    iv.setImageResource(R.drawable.img_avplay_thumb);
                                                                }
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                    });
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    } catch (OutOfMemoryError e) {
                        // An OutOfMemoryError anywhere in the pass frees distant thumbnails and
                        // ends the pass; any other exception ends it silently through the inner
                        // catch.
                        recycleOffscreen();
                    }
                }
            }).start();
        }

        /**
         * Registers the scroll listener, so a new adapter for the same grid replaces the previous
         * adapter's listener.
         */
        public ImageAdapter(Context context, GridView gridView) {
            this.context = context;
            this.gridView = gridView;
            gridView.setOnScrollListener(scrollListener);
        }

        @Override
        public int getCount() {
            return displayItems.size();
        }

        @Override
        public Object getItem(int position) {
            return displayItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each convertView is inflated once as a square of columnWidth and then reused. Its tag is
         * reset on every bind, so a recycled view always carries its current position. An error
         * while binding is printed, and the view is returned as far as it was filled.
         */
        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.card_localfolder_item, null);
                convertView.setLayoutParams(new GridView.LayoutParams(
                        columnWidth, columnWidth));

            }
            // Record the position of the current item in the tag
            convertView.setTag(position);
            ImageView image = (ImageView) convertView
                    .findViewById(R.id.local_image);
            CheckBox checkbox = (CheckBox) convertView
                    .findViewById(R.id.local_checked);
            final ImageView checkedSign = (ImageView) convertView
                    .findViewById(R.id.local_checked_sign);
            ImageView videoIcon = (ImageView) convertView
                    .findViewById(R.id.local_item_video);
            TextView videoName = (TextView) convertView
                    .findViewById(R.id.local_video_name);
            ImageView dot = (ImageView) convertView
                    .findViewById(R.id.local_current_folder);
            dot.setVisibility(View.GONE);

            try {
                if (mediaType == 0) {
                    if (browseMode == 0) {
                        videoName.setVisibility(View.VISIBLE);
                        FolderItem fItem = folders.get(position);
                        // With more than one storage root, folders directly under the first root
                        // or its ezShare directory get a white translucent label (alpha 180), and
                        // folders elsewhere get a bluish one. With a single root every label is
                        // white.
                        if (EZApplication.storageRoots.size() > 1) {
                            if (fItem.dir.getParentFile().equals(new File(EZApplication.storageRoots.get(0),
                                    "ezShare"))) {
                                videoName.setBackgroundColor(Color
                                        .argb(180, 255, 255, 255));
                            } else if (fItem.dir.getParentFile().equals(EZApplication.storageRoots.get(0))) {
                                videoName.setBackgroundColor(Color
                                        .argb(180, 255, 255, 255));
                            } else {
                                videoName.setBackgroundColor(Color
                                        .argb(180, 200, 200, 255));
                            }
                        } else {
                            videoName
                                    .setBackgroundColor(Color.argb(180, 255, 255, 255));
                        }

                        String name = fItem.dir.getName();
                        // The dot marks the cache folder's cell.
                        if (fItem.dir.equals(EZApplication.cacheDir)) {
                            dot.setVisibility(View.VISIBLE);
                        }
                        if (name.length() > 10) {
                            name = name.substring(0, 8) + "...";
                        }

                        // The label shows the folder name, cut to 8 characters plus "..." when
                        // longer than 10, and its item count; it is red while hasNewFiles is set.
                        videoName.setText(name + " (" + fItem.items.size()
                                + ")");
                        if (fItem.hasNewFiles) {
                            videoName.setTextColor(Color.RED);
                        } else {
                            videoName.setTextColor(Color.BLACK);
                        }
                    } else {
                        videoName.setVisibility(View.GONE);
                    }
                    videoIcon.setVisibility(View.GONE);

                    // A recycled bitmap is replaced by null because an ImageView cannot draw a
                    // recycled Bitmap; the loader fills the slot later.
                    Bitmap bm = bitmaps.get(position);
                    if (bm != null && bm.isRecycled()) {
                        bm = null;
                    }
                    image.setImageBitmap(bm);
                } else if (mediaType == 1) {
                    // In video mode the label is always shown: folder name and count in mode 0, or
                    // the file name next to the play icon in mode 1.
                    videoName.setVisibility(View.VISIBLE);
                    if (browseMode == 0) {
                        videoIcon.setVisibility(View.GONE);
                        FolderItem fItem = folders.get(position);
                        if (EZApplication.storageRoots.size() > 1) {
                            if (fItem.dir.getParentFile().equals(new File(EZApplication.storageRoots.get(0),
                                    "ezShare"))) {
                                videoName.setBackgroundColor(Color
                                        .argb(180, 255, 255, 255));
                            } else if (fItem.dir.getParentFile().equals(EZApplication.storageRoots.get(0))) {
                                videoName.setBackgroundColor(Color
                                        .argb(180, 255, 255, 255));
                            } else {
                                videoName.setBackgroundColor(Color
                                        .argb(180, 200, 200, 255));
                            }
                        } else {
                            videoName
                                    .setBackgroundColor(Color.argb(180, 255, 255, 255));
                        }

                        String name = fItem.dir.getName();
                        if (fItem.dir.equals(EZApplication.cacheDir)) {
                            dot.setVisibility(View.VISIBLE);
                        }
                        if (name.length() > 10) {
                            name = name.substring(0, 8) + "...";
                        }
                        videoName.setText(name + " (" + fItem.items.size()
                                + ")");

                        if (fItem.hasNewFiles) {
                            videoName.setTextColor(Color.RED);
                        } else {
                            videoName.setTextColor(Color.BLACK);
                        }
                    } else {
                        videoIcon.setVisibility(View.VISIBLE);
                        videoName.setBackgroundColor(Color
                                .argb(180, 255, 255, 255));
                        videoName.setTextColor(Color.BLACK);
                        videoName.setText(displayItems.get(position).getName());
                    }

                    Bitmap bm = bitmaps.get(position);
                    if (bm == null || bm.isRecycled()) {
                        image.setImageResource(R.drawable.img_avplay_thumb);
                    } else {
                        image.setImageBitmap(bm);
                    }
                }
                // Listeners are attached on every bind because views are reused across positions
                // and each listener must capture this position. setChecked runs after them: it
                // fires the change listener, which updates the check mark, but not the click
                // listener, so rebinding never alters checkedCount.
                if (multiSelect) {
                    checkbox.setVisibility(View.VISIBLE);
                    checkbox
                            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(
                                        CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        checkedSign.setVisibility(View.VISIBLE);
                                    } else {
                                        checkedSign.setVisibility(View.GONE);
                                    }
                                }

                            });
                    checkbox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CheckBox checkB = (CheckBox) v;
                            // Only a user click reaches here. checkedStates and checkedCount
                            // change together, and the action bar shows while at least one item is
                            // checked.
                            checkedStates.set(position, checkB.isChecked());

                            if (checkB.isChecked()) {
                                checkedCount++;
                            } else {
                                checkedCount--;
                            }
                            if (checkedCount == 0) {
                                actionBar.setVisibility(View.GONE);
                            } else {
                                actionBar.setVisibility(View.VISIBLE);
                            }

                            if (checkedCount == 1 && browseMode == 1 && checkedStates.indexOf(true) >= 0) {
                                if (mediaType == 0 && mediaFilter.isPhotoName(displayItems.get(position).getName())) {
                                    File rawDir = StorageDirs.getRawDir(LocalFolderActive.this);
                                    String tempStr[] = displayItems.get(position).getName().split("\\.");
                                    File thumb = new File(rawDir, tempStr[0] + ".thumb.jpg");
                                }
                            }

                            // Sharing is offered for 1 to 9 checked photos, and only in item mode.
                            if (checkedCount > 0 && checkedCount < 10
                                    && browseMode == 1 && mediaType == 0) {
                                shareLayout.setVisibility(View.VISIBLE);
                            } else {
                                shareLayout.setVisibility(View.GONE);
                            }

                            if (checkedCount == 0) {
                                if (mediaType == 0) {
                                    titleView.setText(R.string.photo_select);
                                } else {
                                    titleView.setText(R.string.video_selete);
                                }
                            } else {
                                titleView.setText(checkedCount + "/"
                                        + displayItems.size());
                            }
                        }
                    });
                    checkbox.setChecked(checkedStates.get(position));
                } else {
                    // Outside multi-select the box is cleared. On a reused view this fires the
                    // change listener left from an earlier bind, which hides that view's check
                    // mark.
                    checkbox.setChecked(false);
                    checkbox.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Deletes the cache files tied to each item and removes the item from the BeautyGallery
     * folders, holding the lock on BeautyGallery.folders for the whole run. The constructor copies
     * the given list and then clears it, so the caller's list is empty afterwards. When done it
     * posts message 4, which dismisses the progress dialog.
     */
    class DeleteTask extends Thread {
        ArrayList<MediaItem> tasks = new ArrayList<MediaItem>();

        public DeleteTask(ArrayList<MediaItem> tasks) {
            this.tasks.addAll(tasks);
            tasks.clear();
        }

        public synchronized void run() {
            synchronized (BeautyGallery.folders) {
                int size = tasks.size();
                try {
                    // For each item, both thumbnail variants (last argument true, then false) and
                    // the cached original are removed by cache key and modified time. Then the
                    // raw-dir thumbnail of photos is deleted, the entry itself is removed, and the
                    // item is released.
                    for (int i = 0; i < size; i++) {
                        // Remove the cached thumbnails and original
                        DirSizeUtils.removeThumbFile(LocalFolderActive.this,
                                tasks.get(i).getCacheKey(), tasks.get(i)
                                        .getModified(), true);
                        DirSizeUtils.removeThumbFile(LocalFolderActive.this,
                                tasks.get(i).getCacheKey(), tasks.get(i)
                                        .getModified(), false);
                        DirSizeUtils.removeOriginalFile(LocalFolderActive.this,
                                tasks.get(i).getCacheKey(), tasks.get(i)
                                        .getModified(), false);

                        // Also remove the thumbnail kept in the raw folder
                        if (mediaFilter.isPhotoName(tasks.get(i).getName())) {
                            File rawDir = StorageDirs.getRawDir(LocalFolderActive.this);
                            // The raw thumbnail name uses the part before the first dot:
                            // "IMG_1.2.jpg" splits into IMG_1, 2 and jpg and maps to
                            // "IMG_1.thumb.jpg".
                            String[] tempStr = tasks.get(i).getName().split("\\.");
                            File thumb = new File(rawDir, tempStr[0] + ".thumb.jpg");
                            if (thumb.exists()) {
                                thumb.delete();
                            }
                        }

                        DirSizeUtils.removeEntry(LocalFolderActive.this,
                                tasks.get(i));
                        tasks.get(i).release();

                        // The item is found in BeautyGallery by its parent path and its file name.
                        String selectedPath = tasks.get(i).getFile().getParent();
                        String key = tasks.get(i).getFileName();
                        boolean flag = false;
                        for (int j = 0; j < BeautyGallery.folders.size(); j++) {
                            BeautyFolder fItem = BeautyGallery.folders.get(j);
                            // Adds a trailing slash when the gallery path has one, so "/x/cam" is
                            // compared as "/x/cam/". The variable keeps the slash for later
                            // folders, so it is added at most once.
                            if (fItem.getPath().endsWith("/")
                                    && !selectedPath.endsWith("/")) {
                                selectedPath += "/";
                            }
                            if (selectedPath.equals(fItem.getPath())) {
                                // Only the first entry with that file name is removed, and the
                                // folder count is set from the remaining list; flag then stops the
                                // search in other folders.
                                for (int k = 0; k < fItem.getCount(); k++) {
                                    BeautyItem item = fItem
                                            .getItems().get(k);
                                    if (item.getFileName().equals(key)) {
                                        fItem.getItems().remove(k);
                                        fItem.setCount(fItem.getItems().size());
                                        flag = true;
                                        break;
                                    }
                                }
                                if (flag) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
                // Reached after an exception too, so message 4 is posted and the progress dialog
                // dismissed even when a deletion failed midway.
                tasks.clear();
                // uiHandler is null after onDestroy, in which case nothing is posted.
                if (uiHandler != null) {
                    uiHandler
                            .sendMessage(uiHandler
                                    .obtainMessage(4));
                }
            }
        }
    }

    /**
     * One directory with its matching media items, newest first as scanFolder returns them.
     * hasNewFiles drives the red label in getView and is cleared when the folder is opened or
     * rescanned.
     */
    class FolderItem {
        File dir;
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        boolean hasNewFiles;

        public FolderItem() {
            hasNewFiles = false;
        }
    }

    /**
     * Lists the media files of root for the current mediaType, skipping empty files, and sorts
     * them newest first by modification time. Photos are names ending in ".jpg" in any case or
     * names accepted by isPhotoName, and each photo records whether its cached thumbnail file
     * exists. In item mode it also resets bitmaps to one null per result, so the caller must put
     * the result into displayItems to keep the lists aligned. It hides the share bar, and a null
     * or unreadable root yields an empty list.
     */
    private ArrayList<MediaItem> scanFolder(File root) {
        ArrayList<MediaItem> scanItems = new ArrayList<MediaItem>();

        if (browseMode == 1) {
            bitmaps.clear();
        }
        shareLayout.setVisibility(View.GONE);
        if (root != null) {
            File[] files = root.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        String name = file.getName();
                        if (mediaType == 0) {
                            if ((name.toLowerCase().endsWith(".jpg")
                                    || mediaFilter.isPhotoName(name))
                                    && file.length() != 0L) {
                                MediaItem item = new MediaItem();
                                item.setType(mediaType);
                                item.setFile(file);
                                File thumb = DirSizeUtils.getThumbFile(
                                        LocalFolderActive.this, item.getCacheKey(),
                                        item.getModified(), false);
                                item.setHasThumb(thumb.exists());
                                scanItems.add(item);
                            }
                        } else {
                            if (mediaFilter.isVideoName(name) && file.length() != 0L) {
                                MediaItem item = new MediaItem();
                                item.setType(mediaType);
                                item.setFile(file);
                                scanItems.add(item);
                            }
                        }
                    }
                }

                // Modification times are copied into an array so the sort reads each file's time
                // once.
                long[] timeMap = new long[scanItems.size()];
                for (int i = 0; i < scanItems.size(); i++) {
                    timeMap[i] = scanItems.get(i).getModified();
                    if (browseMode == 1) {
                        bitmaps.add(null);
                    }
                }
                // Exchange sort into descending order with O(n²) comparisons. For times 5, 9, 7:
                // i=2 swaps 7 with 5, giving 7, 9, 5; then i=1 swaps 9 with 7, giving 9, 7, 5.
                // Equal times are swapped too, so ties do not keep the listing order.
                for (int i = scanItems.size() - 1; i > 0; i--) {
                    for (int j = 0; j < i; j++) {
                        if (timeMap[i] >= timeMap[j]) {
                            long tmpTime = timeMap[j];
                            timeMap[j] = timeMap[i];
                            timeMap[i] = tmpTime;
                            MediaItem tmpItem = scanItems.get(j);
                            scanItems.set(j, scanItems.get(i));
                            scanItems.set(i, tmpItem);
                        }
                    }
                }
            }
        }

        return scanItems;
    }

    /**
     * Called by pull-to-refresh and at the end of onResume. Without mounted storage, or if reading
     * the state throws, it shows a toast, empties all lists and ends loading. Otherwise it
     * disables both buttons (message 3 enables them again) and rescans a second later. In item
     * mode with the unread indicator showing, message 5 first merges the queued new files; in
     * every other case the queue is discarded.
     */
    private void refresh() {
        String state;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            UiHelper.showShortToast(this, getString(R.string.check_sdcard));
            recycleBitmaps();
            adapter.notifyDataSetChanged();
            uiHandler.sendMessageDelayed(
                    uiHandler.obtainMessage(1), 1000);
            refreshGrid.d();
            return;
        }

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            setButtonEnabled(typeButton, false);
            setButtonEnabled(chooseButton, false);

            if (browseMode == 1 && PhotoHostActive.localUnreadView.getVisibility() == View.VISIBLE) {
                PhotoHostActive.localUnreadView.setVisibility(View.INVISIBLE);
                uiHandler.sendMessage(uiHandler.obtainMessage(5));
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(3), 1000);
            } else {
                newFiles.clear();
                PhotoHostActive.localUnreadView.setVisibility(View.INVISIBLE);
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(3), 1000);
            }
        } else {
            UiHelper.showShortToast(this, getString(R.string.check_sdcard));
            recycleBitmaps();
            adapter.notifyDataSetChanged();
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(1), 1000);
            refreshGrid.d();
        }
    }

    private void setButtonEnabled(Button btn, boolean enabled) {
        btn.setEnabled(enabled);
    }

    /**
     * While loading, the progress view is shown and grid scrolling is blocked.
     */
    private void setLoading(boolean loading) {
        findViewById(R.id.local_loading_progress).setVisibility(
                loading ? View.VISIBLE : View.GONE);
        if (loading) {
            refreshGrid.setAllowScroll(false);
        } else {
            refreshGrid.setAllowScroll(true);
        }
    }

    /**
     * Empties bitmaps, folders and displayItems after recycling; checkedStates is left as it is.
     */
    private void recycleBitmaps() {
        try {
            for (int i = 0; i < bitmaps.size(); i++) {
                if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
                    bitmaps.get(i).recycle();
                }
            }
        } catch (Exception e) {
        }
        System.gc();
        bitmaps.clear();
        folders.clear();
        displayItems.clear();
    }

    /**
     * Besides the grid, notifies the host through PhotoHostActive.mainHandler with message what 2
     * and a "clickable" flag. A fresh Message is built per call, and nothing is sent while that
     * handler is null.
     */
    private void setPullToRefresh(boolean value) {
        refreshGrid.setPullToRefreshEnabled(value);

        Message msg = new Message();
        msg.what = 2;
        Bundle b = new Bundle();
        b.putBoolean("clickable", value);
        msg.setData(b);
        if (PhotoHostActive.mainHandler != null) {
            PhotoHostActive.mainHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the UI thread after the delete dialog. It collects the checked items and removes
     * them from the lists at once so the grid updates, leaves multi-select, and hands the file
     * work to a DeleteTask. It relies on checkedStates being as long as displayItems, which
     * entering multi-select ensures.
     */
    private void deleteSelected() {
        ArrayList<MediaItem> deleteItems = new ArrayList<MediaItem>();
        for (int i = 0; i < displayItems.size(); i++) {
            if (checkedStates.get(i)) {
                if (browseMode == 0) {
                    // A selected folder takes all of its items along
                    deleteItems.addAll(folders.get(i).items);
                    if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
                        bitmaps.get(i).recycle();
                        bitmaps.set(i, null);
                    }
                    // A non-cache folder leaves all four lists at index i, and i-- makes the loop
                    // revisit the slot the next folder moved into.
                    if (!folders.get(i).dir.equals(EZApplication.cacheDir)) {
                        folders.remove(i);
                        displayItems.remove(i);
                        checkedStates.remove(i);
                        bitmaps.remove(i);
                        i--;
                    } else {
                        // The cache folder stays listed, only emptied
                        displayItems.set(i, null);
                        folders.get(i).items.clear();
                    }
                } else {
                    deleteItems.add(displayItems.get(i));
                    displayItems.remove(i);
                    checkedStates.remove(i);
                    if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
                        bitmaps.get(i).recycle();
                    }
                    bitmaps.remove(i);
                    // After a removal, i-- revisits the slot the next entry moved into: checks F,
                    // T, T, F remove position 1 twice and leave F, F.
                    i--;
                }
            }
        }
        // When every item of the open folder was deleted, its folder entry is dropped unless it is
        // the root folder.
        if (browseMode == 1 && displayItems.size() <= 0) {
            for (int i = 0; i < folders.size(); i++) {
                if (folders.get(i).dir.equals(currentDir) && !currentDir.equals(rootDir)) {
                    folders.remove(i);
                    break;
                }
            }
        }
        // The open folder's stored items are replaced by what remains on screen, so the folder
        // cell shows the right count after going back.
        if (browseMode == 1) {
            for (int i = 0; i < folders.size(); i++) {
                if (currentDir.equals(folders.get(i).dir)) {
                    folders.get(i).items.clear();
                    folders.get(i).items.addAll(displayItems);
                    break;
                }
            }
        }
        multiSelect = false;
        setPullToRefresh(true);
        updateTitle();
        chooseButton.setText(R.string.select_multi);
        typeButton.setVisibility(View.VISIBLE);
        actionBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        refreshAllowed = true;
        isActive = true;
        actionBusy = 0;
        // The window is taken from the grid's current scroll position instead of restarting at the
        // top.
        firstVisible = refreshGrid.getRefreshableView().getFirstVisiblePosition();
        lastVisible = refreshGrid.getRefreshableView().getLastVisiblePosition();
        adapter.notifyDataSetChanged();
        adapter.loadVisibleThumbs();
        // Message 1 runs right away so the empty background appears if nothing is left. Message 4
        // from the DeleteTask later dismisses the progress dialog opened before this call.
        uiHandler.sendMessage(uiHandler.obtainMessage(1));
        new DeleteTask(deleteItems).start();
    }

    /**
     * Static, so DeleteTask and the onPause thread can reach it. onDestroy sets it to null, and
     * both check for that before posting.
     */
    public static Handler uiHandler;
    /**
     * The cells currently shown: folder covers in mode 0, folder items in mode 1. Being static, it
     * outlives the instance, so onDestroy clears it.
     */
    public static ArrayList<MediaItem> displayItems = new ArrayList<MediaItem>();
    /**
     * Queue of files to merge in message 5; it is also emptied by refresh, the file-type switch, a
     * needsReload in onResume, and onDestroy.
     */
    public static ArrayList<File> newFiles = new ArrayList<File>();

    private static final String placeholderTag = null;
    GridView gridView;
    TextView titleView;
    Button typeButton;
    Button chooseButton;
    MyFunctionButton deleteButton;
    MyFunctionButton shareButton;
    RelativeLayout deleteLayout;
    RelativeLayout shareLayout;
    RelativeLayout actionBar;

    private ImageAdapter adapter;
    /**
     * When set, onResume rebuilds the folder list through message 8 and clears the flag, but only
     * once adapterReady is true.
     */
    public static boolean needsReload = false;
    /**
     * Set once the adapter exists, either in message 0 or in onCreate's unmounted path. Before
     * that, onResume does no reload and no thumbnail load.
     */
    public static boolean adapterReady = false;
    /**
     * One flag per displayItems position while multi-selecting. It is rebuilt all false on
     * entering multi-select, kept by file in reloadItems, and shifted with the items in message 5
     * and deleteSelected.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();
    /**
     * One slot per displayItems position, holding the decoded thumbnail or null. The loader thread
     * writes it, and the UI thread reads and recycles it.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    ProgressDialog progressDialog;
    ThumbLoader thumbLoader;
    /**
     * The folder open in item mode. With rootDir it starts at the cache folder, and onResume
     * resets both when rootDir differs from it.
     */
    private File currentDir = EZApplication.cacheDir;
    private File rootDir = EZApplication.cacheDir;
    private int mediaType = 0;
    private boolean multiSelect = false;
    int columnWidth;
    private CardConnection mediaFilter = EZApplication
            .shareManager;
    private PullToRefreshGridView refreshGrid;
    /**
     * Size of the first window and the margin kept by recycleOffscreen; the loader prefetches four
     * times this (80) on each side.
     */
    private static final int INITIAL_THUMBS = 20;
    /**
     * Gate for the thumbnail worker. Touch scrolling, deletion, media switching and onPause clear
     * it, which makes a running pass return.
     */
    private boolean isActive = true;
    /**
     * The thumbnail window as grid positions, written on the UI thread and read by the loader
     * thread.
     */
    int firstVisible = 0;
    int lastVisible = INITIAL_THUMBS;
    boolean refreshAllowed = true;
    LinearLayout bottomBar;
    /**
     * Set when the share menu opens; onPause then leaves multi-select, and onResume clears it.
     */
    boolean sharing = false;
    private int checkedCount = 0;
    ArrayList<FolderItem> folders = new ArrayList<FolderItem>();
    /**
     * 0 shows one cell per folder; 1 shows the items of currentDir.
     */
    private int browseMode = 0;
    /**
     * Background decoded for the empty state; message 1 and onDestroy recycle it.
     */
    Bitmap albumBitmap = null;
    /**
     * Click latch: set to 1 while an action runs so further clicks are ignored. It is reset by the
     * action's own path, messages 3 and 6, deleteSelected, the dialogs, onResume and the back key.
     */
    int actionBusy = 0;

    /**
     * The choose button toggles multi-select, the delete button asks for confirmation, share
     * collects the checked files, and the type button switches between photos and videos or, in
     * item mode, returns to folder cells.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (actionBusy > 0) {
                return;
            }
            actionBusy = 1;
            switch (v.getId()) {
                case R.id.local_choose:

                    // With nothing shown, multi-select cannot start: the button is disabled and
                    // the view is put back into normal mode.
                    if (displayItems.size() < 1) {
                        setPullToRefresh(true);
                        setButtonEnabled(chooseButton, false);
                        multiSelect = false;
                        actionBusy = 0;
                        chooseButton.setText(R.string.select_multi);
                        typeButton.setVisibility(View.VISIBLE);
                        actionBar.setVisibility(View.GONE);
                        updateTitle();
                        return;
                    } else {
                        setButtonEnabled(chooseButton, true);
                    }

                    // The button label tells the mode: select_multi means normal mode, so this
                    // click enters multi-select with every item unchecked.
                    if (chooseButton.getText().equals(
                            getResources().getString(R.string.select_multi))) {
                        shareLayout.setVisibility(View.GONE);
                        setPullToRefresh(false);
                        chooseButton.setText(R.string.cancel);
                        checkedCount = 0;
                        checkedStates.clear();
                        for (int i = 0; i < displayItems.size(); i++) {
                            checkedStates.add(false);
                        }
                        multiSelect = true;
                        typeButton.setVisibility(View.INVISIBLE);
                        actionBar.setVisibility(View.GONE);
                        if (mediaType == 0) {
                            titleView.setText(R.string.photo_select);
                        } else {
                            titleView.setText(R.string.video_selete);
                        }
                        bottomBar.setVisibility(View.GONE);
                    } else {
                        setPullToRefresh(true);
                        multiSelect = false;
                        chooseButton.setText(R.string.select_multi);
                        typeButton.setVisibility(View.VISIBLE);
                        actionBar.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.VISIBLE);
                        updateTitle();
                    }
                    adapter.notifyDataSetChanged();
                    actionBusy = 0;
                    break;
                case R.id.local_delete:
                    if (!checkedStates.contains(true)) {
                        actionBusy = 0;
                        UiHelper.showShortToast(LocalFolderActive.this,
                                getString(R.string.please_select));
                    } else {
                        // Cancelling or pressing back clears the latch through cancelListener, and
                        // the negative button clears it directly. The positive button leaves the
                        // latch set until deleteSelected resets it.
                        new AlertDialog.Builder(getParent())
                                .setTitle(R.string.save_setting_hint)
                                .setMessage(R.string.conform_delete)
                                .setOnCancelListener(cancelListener)
                                .setPositiveButton(
                                        getResources()
                                                .getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // isActive is cleared first so a running thumbnail
                                                // pass stops before the lists change.
                                                setLoading(true);
                                                refreshAllowed = false;
                                                isActive = false;
                                                progressDialog.show();
                                                deleteSelected();
                                            }
                                        })
                                .setNegativeButton(
                                        getResources().getString(
                                                R.string.cancel),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                actionBusy = 0;
                                            }
                                        }).create().show();
                    }
                    break;
                case R.id.local_share:
                    if (checkedStates.contains(true)) {
                        shareSelected();
                    }
                    actionBusy = 0;
                    break;
                // The label names the type to switch to: video_gallery switches to videos and
                // photo_gallery to photos, each rescanning in folder mode through message 3. Any
                // other label, which in item mode is back, keeps the type and returns to folder
                // cells. The latch stays set until message 3 or 6 clears it, and the branch falls
                // through to default, which only breaks.
                case R.id.filetype:
                    setButtonEnabled(typeButton, false);
                    browseMode = 0;
                    if (typeButton.getText().equals(getResources().getString(R.string.video_gallery))) {
                        newFiles.clear();
                        PhotoHostActive.localUnreadView.setVisibility(View.INVISIBLE);
                        isActive = false;
                        typeButton.setText(R.string.photo_gallery);
                        mediaType = 1;
                        setLoading(true);
                        uiHandler.sendMessage(uiHandler.obtainMessage(3));
                    } else if (typeButton.getText().equals(getResources().getString(R.string.photo_gallery))) {
                        newFiles.clear();
                        PhotoHostActive.localUnreadView.setVisibility(View.INVISIBLE);
                        isActive = false;
                        typeButton.setText(R.string.video_gallery);
                        mediaType = 0;
                        setLoading(true);
                        uiHandler.sendMessage(uiHandler.obtainMessage(3));
                    } else {
                        switchMediaType();
                    }
                default:
                    break;
            }
        }
    };

    /**
     * In folder mode a tap opens that folder: its new-mark is cleared and its stored items are
     * shown without a rescan. In item mode, outside multi-select, a tap opens LocalImageView with
     * the position, the media type and flag 0 in the extras.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            if (browseMode == 0) {
                browseMode = 1;

                currentDir = folders.get(position).dir;
                typeButton.setText(R.string.back);
                folders.get(position).hasNewFiles = false;
                bitmaps.clear();
                displayItems.clear();
                displayItems.addAll(folders.get(position).items);
                for (int i = 0; i < displayItems.size(); i++) {
                    bitmaps.add(null);
                }
                String name = currentDir.getName();
                if (name.length() > 10) {
                    name = name.substring(0, 8) + "...";
                }
                titleView.setText(name + " (" + displayItems.size() + ")");
                isActive = true;
                firstVisible = 0;
                lastVisible = INITIAL_THUMBS;
                adapter.notifyDataSetChanged();
                adapter.loadVisibleThumbs();
                uiHandler.sendMessage(uiHandler.obtainMessage(1));
            } else {
                if (actionBusy > 0) {
                    return;
                }
                if (chooseButton.getText()
                        .equals(getResources().getString(R.string.select_multi))) {
                    actionBusy = 1;
                    setButtonEnabled(typeButton, false);
                    Intent intent = new Intent(LocalFolderActive.this, LocalImageView.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("itemIndex", position);
                    bundle.putInt("type", mediaType);
                    bundle.putInt("flag", 0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            actionBusy = 0;
        }
    };

    /**
     * Rescans from disk. In item mode only currentDir is scanned, and its folder entry takes the
     * new items and loses its new-mark. In folder mode the whole folder list is rebuilt from
     * listStorageDirs with one cover per folder, and bitmaps gets one null per folder, so it must
     * be empty on entry. Both paths restart the window at the top and re-enable the buttons.
     */
    private void reloadItems() {
        if (browseMode != 0) {
            // A rescan can reorder the items (a new file comes first), so the checks of a
            // multi-select follow their files, not their positions.
            ArrayList<File> checkedFiles = new ArrayList<File>();
            for (int i = 0; i < checkedStates.size() && i < displayItems.size(); i++) {
                if (checkedStates.get(i)) {
                    checkedFiles.add(displayItems.get(i).getFile());
                }
            }
            displayItems.clear();
            displayItems.addAll(scanFolder(currentDir));
            checkedStates.clear();
            checkedCount = 0;
            for (int i = 0; i < displayItems.size(); i++) {
                // Files are matched with File.equals, which compares paths, so a file renamed
                // after it was checked comes back unchecked.
                checkedStates.add(checkedFiles.contains(displayItems.get(i).getFile()));
                checkedCount += checkedStates.get(i) ? 1 : 0;
            }
            for (int i = 0; i < folders.size(); i++) {
                if (currentDir.equals(folders.get(i).dir)) {
                    folders.get(i).items.clear();
                    folders.get(i).items.addAll(displayItems);
                    folders.get(i).hasNewFiles = false;
                    break;
                }
            }

            if (chooseButton.getText().equals(getResources().getString(R.string.select_multi))) {
                String name = currentDir.getName();
                if (name.length() > 10) {
                    name = name.substring(0, 8) + "...";
                }
                if (browseMode == 1) {
                    titleView.setText(name + " (" + displayItems.size() + ")");
                } else {
                    titleView.setText("");
                }
            } else {
                if (mediaType == 0) {
                    titleView.setText(R.string.photo_select);
                } else {
                    titleView.setText(R.string.video_selete);
                }
            }
        } else {
            folders.clear();
            displayItems.clear();
            ArrayList<File> samples = listStorageDirs();
            for (int i = 0; i < samples.size(); i++) {
                FolderItem fItem = new FolderItem();
                if (samples.get(i).exists()) {
                    fItem.dir = samples.get(i);
                    fItem.items.addAll(scanFolder(samples.get(i)));
                    if (fItem.items.size() > 0 || samples.get(i).equals(EZApplication.cacheDir)) {
                        if (fItem.items.size() > 0) {
                            displayItems.add(fItem.items.get(0));
                        } else {
                            displayItems.add(null);
                        }
                        folders.add(fItem);
                        bitmaps.add(null);
                    }
                }
            }
            titleView.setText("");
        }

        refreshGrid.d();
        setPullToRefresh(true);
        isActive = true;
        firstVisible = 0;
        lastVisible = INITIAL_THUMBS;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            adapter.loadVisibleThumbs();
        }
        setButtonEnabled(typeButton, true);
        setButtonEnabled(chooseButton, true);
    }

    /**
     * Builds the candidate folders: ezShare under each storage root and every direct subdirectory
     * of those. On KitKat or later with more than one root, ezShare under the app's external data
     * dir and its subdirectories are added too. rootDir is created and added when missing. The
     * result is sorted by directory name with CollationComparator, each sorted name taking the
     * first remaining directory with that name, so directories sharing a name are all kept.
     */
    private ArrayList<File> listStorageDirs() {
        ArrayList<File> samples = new ArrayList<File>();
        ArrayList<File> roots = new ArrayList<File>();
        for (int i = 0; i < EZApplication.storageRoots.size(); i++) {
            File temp = new File(EZApplication.storageRoots.get(i),
                    "ezShare");
            roots.add(temp);
            samples.add(temp);
        }
        if (EZApplication.sdkVersion >= Build.VERSION_CODES.KITKAT
                && EZApplication.storageRoots.size() > 1) {
            File temp = new File(StorageDirs.getExternalDataDir(this),
                    "ezShare");
            roots.add(temp);
            samples.add(temp);
        }
        for (int i = 0; i < roots.size(); i++) {
            File[] files = roots.get(i).listFiles();
            if (files != null) {
                for (File file : files) {
                    if ((file != null) && (file.isDirectory())) {
                        samples.add(file);
                    }
                }
            }
        }

        if (!samples.contains(rootDir)) {
            rootDir.mkdirs();
            samples.add(rootDir);
        }
        List<String> fileNames = new ArrayList<String>();
        for (int i = 0; i < samples.size(); i++) {
            fileNames.add(samples.get(i).getName());
        }
        Collections.sort(fileNames, new CollationComparator());

        ArrayList<File> dirList = new ArrayList<File>();
        for (int i = 0; i < fileNames.size(); i++) {
            for (int j = 0; j < samples.size(); j++) {
                if (fileNames.get(i).equals(samples.get(j).getName())) {
                    dirList.add(samples.get(j));
                    samples.remove(j);
                    break;
                }
            }
        }

        return dirList;
    }

    /**
     * Empty in folder mode; in item mode, the truncated folder name and count in the same format
     * that messages 0 and 5 use.
     */
    private void updateTitle() {
        if (browseMode == 0) {
            titleView.setText("");
        } else {
            String name = currentDir.getName();
            if (name.length() > 10) {
                name = name.substring(0, 8) + "...";
            }
            titleView.setText(name + " (" + displayItems.size() + ")");
        }
    }

    /**
     * Collects the files to share. Names ending in uppercase "JPG" are renamed to a lowercase
     * "jpg" first, e.g. "DSC_01.JPG" becomes "DSC_01.jpg", and the item is updated; when the
     * rename fails, the file is shared under its own name. Other photo names share
     * their raw-dir thumbnail, and only if it exists. Everything else is shared as is.
     */
    private void shareSelected() {
        ArrayList<File> shareFiles = new ArrayList<File>();
        for (int i = 0; i < displayItems.size(); i++) {
            if (checkedStates.get(i).equals(true)) {
                File file = displayItems.get(i).getFile();
                if (file.getName().endsWith("JPG")) { // Rename an uppercase extension to lowercase
                    String newName = file.getName().substring(0, file.getName().length() - 3) + "jpg";
                    File newFile = new File(file.getParentFile(), newName);
                    if (file.renameTo(newFile)) {
                        displayItems.get(i).setFile(newFile);
                        file = newFile;
                    }
                    shareFiles.add(file);
                } else {
                    if (mediaFilter.isPhotoName(file.getName())) {
                        File rawDir = StorageDirs.getRawDir(this);
                        String[] tempStr = file.getName().split("\\.");
                        File thumb = new File(rawDir, tempStr[0] + ".thumb.jpg");
                        if (thumb.exists()) {
                            shareFiles.add(thumb);
                        }
                    } else {
                        shareFiles.add(file);
                    }
                }
            }
        }
        sharing = true;
        actionBusy = 0;
        // sharing lets onPause leave multi-select. The menu is anchored at the share button and
        // gets an empty list when none of the checked photos has a raw thumbnail.
        new ShareMenu2(LocalFolderActive.this, shareFiles, 0).show(shareButton);
    }

    /**
     * Keeps mediaType as it is. It ends multi-select if active, relabels the type button with the
     * other media type, and sends message 6 to show folder cells again from the stored folders.
     * Callers set browseMode to 0 first.
     */
    private void switchMediaType() {
        if (!chooseButton.getText()
                .equals(getResources().getString(R.string.select_multi))) {
            multiSelect = false;
            chooseButton.setText(R.string.select_multi);
            typeButton.setVisibility(View.VISIBLE);
            actionBar.setVisibility(View.GONE);
        }
        setLoading(true);
        isActive = false;
        if (mediaType == 0) {
            typeButton.setText(R.string.video_gallery);
        } else {
            typeButton.setText(R.string.photo_gallery);
        }
        uiHandler.sendMessage(uiHandler
                .obtainMessage(6));
    }

    /**
     * Finds the views, sets a square column of EZApplication.thumbCellWidth, creates uiHandler
     * before any message is posted, and wires the listeners. With storage mounted, the first scan
     * is posted as message 0 after 500 ms; otherwise an empty adapter is attached at once.
     * typeButton stays disabled until one of these paths enables it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_localfolder);
        // 属性初始化
        thumbLoader = new ThumbLoader();


        actionBar = (RelativeLayout) findViewById(R.id.local_action);
        deleteLayout = (RelativeLayout) findViewById(R.id.local_delete_rl);
        shareLayout = (RelativeLayout) findViewById(R.id.local_share_rl);
        chooseButton = (Button) findViewById(R.id.local_choose);
        deleteButton = (MyFunctionButton) findViewById(R.id.local_delete);
        shareButton = (MyFunctionButton) findViewById(R.id.local_share);
        typeButton = (Button) findViewById(R.id.filetype);
        setButtonEnabled(typeButton, false);
        titleView = (TextView) findViewById(R.id.local_showtype);
        refreshGrid = (PullToRefreshGridView) findViewById(R.id.local_pull_refresh_grid);
        gridView = refreshGrid.getRefreshableView();
        gridView.setHorizontalSpacing(1);
        gridView.setVerticalSpacing(1);
        gridView.setPadding(4, 3, 4, 0);
        columnWidth = EZApplication.thumbCellWidth;
        gridView.setColumnWidth(columnWidth);
        uiHandler = new UiHandler();
        setLoading(true);
        // The progress dialog uses the parent activity as its context, like the delete dialog. It
        // cannot be cancelled, so only message 4 closes it.
        progressDialog = new ProgressDialog(getParent());
        progressDialog.setMessage(getResources().getString(R.string.save_setting_waiting));
        progressDialog.setCancelable(false);
        // 事件初始化
        chooseButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        typeButton.setOnClickListener(clickListener);
        refreshGrid
                .setOnRefreshListener(new PullToRefreshBase.b() {

                    @Override
                    public void a() {
                        refresh();
                    }
                });
        gridView.setOnItemClickListener(itemClickListener);
        // 初始化加载
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            UiHelper.showShortToast(this, getString(R.string.check_sdcard));
            recycleBitmaps();
            adapter = new ImageAdapter(LocalFolderActive.this, gridView);
            gridView.setAdapter(adapter);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(1), 1000);
            adapterReady = true;
            refreshGrid.d();
            setButtonEnabled(typeButton, true);
        } else {
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(0), 500);
        }

        // The cache root is created here if missing.
        File appDir = DirSizeUtils.getCacheRoot();
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        // bottomBar comes from the host's static field, so PhotoHostActive must have set it before
        // this point; onKeyDown and the multi-select code use it.
        bottomBar = PhotoHostActive.mainTabGroup;
    }

    /**
     * Recycles every bitmap and resets the static lists and flags, since static fields outlive
     * this instance. uiHandler is set to null so threads still running skip their final post.
     */
    @Override
    public void onDestroy() {
        if (albumBitmap != null && !albumBitmap.isRecycled()) {
            albumBitmap.recycle();
            albumBitmap = null;
        }
        for (int i = 0; i < bitmaps.size(); i++) {
            if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
                bitmaps.get(i).recycle();
                bitmaps.set(i, null);
            }
        }
        bitmaps.clear();
        System.gc();
        adapterReady = false;
        needsReload = false;
        displayItems.clear();
        newFiles.clear();

        folders.clear();
        uiHandler = null;
        super.onDestroy();
    }

    /**
     * While an action is busy, back only clears the latch and restores the bottom bar, then is
     * passed on. In item mode (type button reads back), it returns to folder cells and is
     * consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && actionBusy > 0) {
            actionBusy = 0;
            if (bottomBar.getVisibility() == View.GONE) {
                bottomBar.setVisibility(View.VISIBLE);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK
                && typeButton.getText().equals(getResources().getString(R.string.back))) {
            browseMode = 0;
            switchMediaType();
            if (bottomBar.getVisibility() == View.GONE) {
                bottomBar.setVisibility(View.VISIBLE);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the loader and leaves multi-select if a share was started from it. A new thread then
     * recycles thumbnails outside firstVisible-3..lastVisible+3, with lastVisible raised to at
     * least 15, so a window of 0..10 keeps 0..18. Message -1 then redraws the grid.
     */
    @Override
    protected void onPause() {
        isActive = false;
        if (sharing) {
            if (chooseButton.getText()
                    .equals(getResources().getString(R.string.cancel))) {
                multiSelect = false;
                setPullToRefresh(true);
                chooseButton.setText(R.string.select_multi);
                typeButton.setVisibility(View.VISIBLE);
                actionBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.VISIBLE);
                updateTitle();
                adapter.notifyDataSetChanged();
            }
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (lastVisible < 15) {
                    lastVisible = 15;
                }
                for (int i = 0; i < bitmaps.size(); i++) {
                    if (i < firstVisible - 3 || i > lastVisible + 3) {
                        if (bitmaps.get(i) != null && !bitmaps.get(i).isRecycled()) {
                            bitmaps.get(i).recycle();
                            bitmaps.set(i, null);
                        }
                    }
                }
                System.gc();
                if (uiHandler != null) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(-1));
                }
            }
        }).start();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Without mounted storage it empties everything and ends loading. Otherwise, if rootDir
     * differs from the cache folder, both directories are reset to it and message 7 rebuilds. An
     * empty folder list then triggers message 3, and needsReload triggers message 8. The window is
     * reread from the grid and thumbnails reload, and refresh() runs last, queuing its own rescan
     * a second later.
     */
    @Override
    protected void onResume() {
        setButtonEnabled(typeButton, true);
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            UiHelper.showShortToast(this, getString(R.string.check_sdcard));
            recycleBitmaps();
            adapter.notifyDataSetChanged();
            uiHandler.sendMessageDelayed(
                    uiHandler.obtainMessage(1), 1000);
            refreshGrid.d();
            super.onResume();
            return;
        }
        isActive = true;
        if (!rootDir.equals(EZApplication.cacheDir)) {
            browseMode = 1;
            displayItems.clear();
            adapter.notifyDataSetChanged();
            if (!rootDir.exists()) {
                for (int i = 0; i < folders.size(); i++) {
                    if (folders.get(i).dir.equals(rootDir)) {
                        folders.remove(i);
                        break;
                    }
                }
            }

            rootDir = EZApplication.cacheDir;
            currentDir = EZApplication.cacheDir;
            setLoading(true);
            uiHandler.sendMessage(uiHandler.obtainMessage(7));
        }

        // Refresh the folder if necessary
        if (adapterReady && folders.size() < 1) {
            uiHandler.sendMessage(uiHandler
                    .obtainMessage(3));
        } else if (adapterReady && needsReload) {
            displayItems.clear();
            newFiles.clear();
            adapter.notifyDataSetChanged();
            setLoading(true);
            needsReload = false;
            uiHandler.sendMessage(uiHandler
                    .obtainMessage(8));
        }
        if (adapterReady) {
            firstVisible = gridView.getFirstVisiblePosition();
            lastVisible = gridView.getLastVisiblePosition();
            if (adapter != null) {
                adapter.loadVisibleThumbs();
            }
        }
        sharing = false;
        actionBusy = 0;

        super.onResume();
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Records the top offset of the visible display frame once, while
        // EZApplication.statusBarHeight is still 0.
        if (EZApplication.statusBarHeight == 0) {
            Rect outRect1 = new Rect();
            this.getWindow().getDecorView()
                    .getWindowVisibleDisplayFrame(outRect1);
            EZApplication.statusBarHeight = outRect1.top;
        }
        super.onWindowFocusChanged(hasFocus);
    }

}
