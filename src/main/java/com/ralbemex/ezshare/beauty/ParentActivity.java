package com.ralbemex.ezshare.beauty;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the photo picker screens that show their photos through ImageGridAdapter. It keeps the
 * picked items (multi-select, up to getMaxSelectCount()) and the cell size the adapter lays out
 * with: a grid row is two cells wide, so a cell is half the screen width.
 */
public class ParentActivity extends Activity {

    /**
     * When false, ImageGridAdapter shows only placeholders and decodes no thumbnails.
     */
    public static boolean loadThumbnails = true;

    /**
     * Width and height of one grid cell in pixels.
     */
    public int itemSize;

    protected boolean multiSelect = false;
    protected int maxSelectCount = 1;
    protected List<BeautyItem> selectedItems = new ArrayList<BeautyItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        itemSize = metrics.widthPixels / 2;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public int getMaxSelectCount() {
        return maxSelectCount;
    }

    public List<BeautyItem> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelected(String path) {
        for (BeautyItem item : selectedItems) {
            if (item.getPath() != null && item.getPath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    public void addSelected(BeautyItem item) {
        if (!isSelected(item.getPath())) {
            selectedItems.add(item);
        }
    }

    public void removeSelected(BeautyItem item) {
        for (int i = selectedItems.size() - 1; i >= 0; i--) {
            if (selectedItems.get(i).getPath() != null && selectedItems.get(i).getPath().equals(item.getPath())) {
                selectedItems.remove(i);
            }
        }
    }

    /**
     * Single pick: the picker returns the photo to the screen that started it and closes.
     */
    public void onImagePicked(Uri uri, String path) {
        Intent data = new Intent();
        data.setData(uri);
        data.putExtra(BeautyFilter.KEY_PATH, path);
        setResult(RESULT_OK, data);
        finish();
    }

    public void onImagePathPicked(String path) {
        onImagePicked(Uri.parse(path), path);
    }
}
