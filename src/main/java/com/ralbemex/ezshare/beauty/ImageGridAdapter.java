/*
 * Feeds a ListView of image thumbnails laid out as one large square first row followed by rows of
 * two cells, mapping row positions to item indexes through getItemIndex. getView inflates each
 * row, sets placeholders and selection marks, and asks loadBitmap for each cell's bitmap. A bitmap
 * whose soft reference is still cached comes back at once; otherwise a worker thread, serialized
 * on the static loadLock, recycles bitmaps of rows far from currentPosition, decodes through
 * decodeBitmap and posts the result to the cell's callback through a Handler. Taps go to onClick,
 * which toggles selection in multi-select mode or, once ready is set, hands the picked path to the
 * host activity or to a result handler.
 */
package com.ralbemex.ezshare.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.DirSizeUtils;
import com.ralbemex.ezshare.imageview.download.MediaItem;
import com.ralbemex.ezshare.share.CrashHandler;
import com.ralbemex.ezshare.util.BitmapLoader;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ImageGridAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Holds the same object as context; activity supplies itemSize, selection state and pick
     * callbacks, while context is used for thumbnail storage and the host's name.
     */
    private ParentActivity activity;
    private Context context;
    private List<BeautyItem> items;

    /**
     * Row views are looked up in it by their Integer position tag in clearImages;
     * recycleOutsideRange does nothing while it is null.
     */
    ListView listView;

    /**
     * Set by getView to the row being drawn; workers read it to centre the window of rows whose
     * bitmaps are kept.
     */
    public int currentPosition = 0;

    // Workers fill and recycle it while the UI thread reads it: used only under the adapter's lock.
    private Map<String, SoftReference<Bitmap>> bitmapCache = new HashMap<>();
    private Vector<String> pathList = new Vector<String>();

    public int count = 0;
    public int loadMode; //  0 不限制, 1 不加载 mode 为 0 的图片


    /**
     * Stays false until readyHandler fires, so onClick ignores single-select taps during the first
     * 600 ms after construction.
     */
    Boolean ready = false;

    /**
     * Created on the constructing thread, so the flag is set on that thread's looper when the
     * delayed message arrives.
     */
    Handler readyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ready = true;
        }
    };

    public static int loadedPosition = 0;
    public static int cacheHits = 0;
    /**
     * A pick consults pickBundle only while this is 0; onClick resets it to 0 after handing an
     * image to onImagePicked.
     */
    public static int pickMode = 0;
    /**
     * Records the item index of the most recent single-select tap.
     */
    public static int selectedIndex = -1;
    public static int lastLoadIndex = 0;
    /**
     * Static, so load workers of every adapter instance run one at a time.
     */
    public static Object loadLock = new Object();
    int pendingLoads = 0;

    // 第 0 行只显示第一张图片, 之后每行两张
    private int getItemIndex(int position) {
        // Worked example: row 1 maps to index 1 (cells 1 and 2), and row 2 maps to index 3 (cells
        // 3 and 4); with at most one item, every row maps to 0.
        return (items.size() <= 1) ? 0 : ((position * 2) - 1);
    }

    private String getActivityName() {
        // Relies on a toString of the form package.ClassName@hash and returns the text between the
        // last dot and the first '@', which onClick compares with host class names.
        String activityName = context.toString();
        int i = activityName.lastIndexOf(".");
        int k = activityName.indexOf("@");
        return activityName.substring(i + 1, k);
    }

    public ImageGridAdapter(ParentActivity _activity, List<BeautyItem> _items, ListView _listView) {
        context = _activity;
        listView = _listView;
        items = _items;
        if (items == null) {
            items = new ArrayList<>();
        }
        activity = _activity;
        // Arms the ready flag; see readyHandler.
        readyHandler.sendEmptyMessageDelayed(0, 600);
        loadMode = 0;
    }

    /**
     * Returns a cached bitmap when its soft reference still holds an unrecycled one; otherwise it
     * returns null at once and the bitmap arrives later through callback, so the caller keeps a
     * placeholder meanwhile.
     */
    public synchronized Bitmap loadBitmap(int position, final String path, final int index, final AsyncImageLoader.ImageCallback callback, final int width, final int height, final int mode) {
        if (bitmapCache.containsKey(path) == true) {
            SoftReference<Bitmap> bitmapref = bitmapCache.get(path);
            if (bitmapref.get() != null && bitmapref.get().isRecycled() == false) {
                return bitmapref.get();
            }
        }
        // Built on the calling thread, normally the UI thread, so onImageLoaded runs there rather
        // than on the worker.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                Bitmap bitmap = (Bitmap) msg.obj;
                callback.onImageLoaded(bitmap);
            }
        };

        new Thread() {
            @Override
            public void run() {
                synchronized (loadLock) {
                    int range = 5;
                    // Window of rows kept alive: with currentPosition 12 and 30 rows, lb is 7 and
                    // hb is 17; near the start lb clamps to 0, and hb clamps to getCount().
                    int lb =  (currentPosition - range) < 0 ? 0 : (currentPosition - range);
                    int hb =  (currentPosition + range) > getCount() ? getCount() : (currentPosition + range) ;
                    // Recycles the cached bitmaps of rows outside the window before deciding, even
                    // when this request is then dropped.
                    recycleOutsideRange(lb, hb);
                    // Drops requests for rows that have left the window, and requests made with
                    // mode 0 once loadMode has become 1.
                    if (position < lb || position > hb || (mode == 0 && loadMode == 1)) {
                        return;
                    }

                    Bitmap bitmap = decodeBitmap(path, index, width, height);
                    if (bitmap != null && bitmap.isRecycled() == false) {
                        // The cache put takes the adapter lock because UI-thread calls to
                        // loadBitmap, recycleBitmap and clearCache read and change the same map.
                        synchronized (ImageGridAdapter.this) {
                            bitmapCache.put(path, new SoftReference<Bitmap>(bitmap));
                        }
                        Message msg = handler.obtainMessage(0, bitmap);
                        handler.sendMessage(msg);
                    }
                }
            }
        }.start();
        return null;
    }

    /**
     * Prefers a stored thumbnail keyed by the path's id and the file's last-modified time; only on
     * a miss does it decode the file at w by h and then save a thumbnail if none exists for that
     * key. index is not used here.
     */
    protected Bitmap decodeBitmap(String path, int index, int w, int h) {
        try {
            long originId = DirSizeUtils.pathToId(path);
            Bitmap bitmap = DirSizeUtils.loadThumbnail(context, originId, (new File(path)).lastModified(), true);
            if (bitmap != null) {
                return bitmap;
            }

            bitmap = BitmapLoader.loadBitmap(path, w, h);
            if(bitmap != null) {
                MediaItem mediaItem = new MediaItem();
                File originalFile = new File(path);
                mediaItem.setFile(originalFile);
                long fileId = mediaItem.getId();
                // When the media item has no id (-1), the id is derived from its path, as in the
                // thumbnail lookup above.
                if (fileId == -1) {
                    fileId = DirSizeUtils.pathToId(mediaItem.getPath());
                }

                File thumbnailFile = DirSizeUtils.getThumbnailFile(context, fileId, originalFile.lastModified(), true);
                if (!thumbnailFile.exists()) {
                    DirSizeUtils.saveThumbnail(context, fileId, mediaItem.getLastModified(), bitmap, true);
                }
            }
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works in two passes: first it blanks the image views of rows still attached to listView,
     * found by their Integer row tag; then it recycles cached bitmaps from row 1 on, also
     * releasing the right-hand cell's path from BeautyFilter.imageLoader.
     */
    public void clearImages() {
        for (int i = 0; i < getCount(); i++) {
            View view = listView.findViewWithTag(i);
            if (view == null) {
                continue;
            }
            // Row 0 uses the single large image view, and later rows use the two cell views.
            if (i == 0) {
                ImageView imageView1 = (ImageView) view.findViewById(R.id.share_select_photo);
                if (imageView1 != null) {
                    imageView1.setImageBitmap(null);
                }
                continue;
            }
            ImageView imageView1 = (ImageView) view.findViewById(R.id.share_select_photo1);
            if (imageView1 != null) {
                imageView1.setImageBitmap(null);
            }
            ImageView imageView2 = (ImageView) view.findViewById(R.id.share_select_photo2);
            if (imageView2 != null) {
                imageView2.setImageBitmap(null);
            }
        }
        for (int i = 1; i < getCount(); i++) {
            int index = getItemIndex(i);
            if (items.get(index) != null) {
                recycleBitmap(items.get(index).getPath());
            }
            // This guard is needed because the last row holds only one item when the item count is
            // even.
            if ((index + 1) < items.size() && items.get(index + 1) != null) {
                BeautyFilter.imageLoader.release(items.get(index + 1).getPath());
                recycleBitmap(items.get(index + 1).getPath());
            }
        }
    }

    public void setLoadMode(int mode) {
        loadMode = mode;
    }

    /**
     * Called from load workers that hold loadLock; negative bounds or a null listView leave the
     * cache untouched, and row 0 is never touched by the loop.
     */
    public void recycleOutsideRange(int lb, int hb) {
        if (lb < 0 || hb < 0) {
            return;
        }
        if (listView == null) {
            return;
        }
        for (int i = 1; i < getCount(); i++) {
            // Each row outside lb..hb loses the bitmaps of both its cells.
            if (i < lb || i > hb) {
                int index = getItemIndex(i);
                if (items.get(index) != null) {
                    recycleBitmap(items.get(index).getPath());
                }
                if ((index + 1) < items.size() && items.get(index + 1) != null) {
                    recycleBitmap(items.get(index + 1).getPath());
                }
            }
        }
    }

    /**
     * Recycles the bitmap as well as dropping the entry, and removes the entry even when the soft
     * reference was already cleared; clearImages blanks the views before it recycles.
     */
    public synchronized void recycleBitmap(String path) {
        SoftReference<Bitmap> bitmapref = bitmapCache.get(path);
        if (bitmapref != null) {
            Bitmap bitmap = bitmapref.get();
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmapCache.remove(path);
        }
    }

    /**
     * Replaces the list without notifying the ListView; getCount and the row mapping use the new
     * list from their next call.
     */
    public void setItems(List<BeautyItem> _items) {
        items = _items;
    }

    /**
     * Recycles every cached bitmap that is still reachable and empties the map.
     */
    public synchronized void clearCache() {
        for (SoftReference<Bitmap> iref : bitmapCache.values()) {
            Bitmap bm = iref.get();
            if (bm != null) {
                bm.recycle();
            }
        }
        bitmapCache.clear();
    }

    @Override
    public int getCount() {
        // 第一行一张, 其余每行两张
        if (items.size() == 1 || items.size() == 0) {
            return items.size();
        }
        // Rows are the first row plus half the rest, rounded up: 5 items give 1 + 2 = 3 rows (0 |
        // 1,2 | 3,4), and 4 items give 4/2 + 1 = 3 rows (0 | 1,2 | 3).
        return (items.size() - 1) % 2 == 0 ? ((items.size() - 1) / 2) + 1 : (items.size() / 2) + 1;
    }

    @Override
    public Object getItem(int position) {
        // For row 0 this is the single large item; for other rows it is the left cell's item.
        int index = position == 0 ? 0 : getItemIndex(position);
        return items.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Also feeds the loader window, so drawing a row moves the range of kept bitmaps.
        currentPosition = position;
        boolean isFirstRow = position == 0;
        // The recycled view is discarded, so every call inflates a fresh row and the null check
        // below always passes.
        convertView = null;
        BeautyItem[] beautyItems = null;
        if (convertView == null) {
            if (isFirstRow) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.imageitem, null);
                // With itemSize 200, the first row is 400 by 400; other rows are 400 wide and 200
                // high.
                convertView.setLayoutParams(new AbsListView.LayoutParams(activity.itemSize * 2, activity.itemSize * 2));
                beautyItems = new BeautyItem[]{items.get(position)};
            } else {
                convertView = LayoutInflater.from(activity).inflate(R.layout.imageitem2, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(activity.itemSize * 2, activity.itemSize));
                beautyItems = new BeautyItem[2];
                int index = getItemIndex(position);
                beautyItems[0] = items.get(index);
                if ((index + 1) < items.size()) {
                    beautyItems[1] = items.get(index + 1);
                }
            }

        }

        // Integer row tag that clearImages uses to find the row; the image views carry String item
        // indexes instead, which onClick reads back.
        convertView.setTag(position);

        RelativeLayout[] layouts = null;
        ImageView[] imageviews = null;
        if (isFirstRow) {

            imageviews = new ImageView[1];
            imageviews[0] = ((ImageView) (convertView.findViewById(R.id.share_select_photo)));
            imageviews[0].setLayoutParams(new RelativeLayout.LayoutParams(activity.itemSize * 2, activity.itemSize * 2));
            ((ImageView) (convertView.findViewById(R.id.share_select_photo))).setImageResource(R.drawable.img_back);
            if (activity.isSelected(items.get(position).getPath())) {
                ((ImageView) (convertView.findViewById(R.id.share_celected))).setVisibility(View.VISIBLE);
            } else {
                ((ImageView) (convertView.findViewById(R.id.share_celected))).setVisibility(View.GONE);
            }
            //添加点击事件
            imageviews[0].setOnClickListener(this);
            imageviews[0].setTag("0");

        } else {
            int index = getItemIndex(position);
            imageviews = new ImageView[2];
            layouts = new RelativeLayout[2];
            layouts[0] = (RelativeLayout) (convertView.findViewById(R.id.share_select_layout1));
            layouts[1] = (RelativeLayout) (convertView.findViewById(R.id.share_select_layout2));
            imageviews[0] = ((ImageView) (convertView.findViewById(R.id.share_select_photo1)));
            imageviews[1] = ((ImageView) (convertView.findViewById(R.id.share_select_photo2)));
            // Each cell is itemSize square with 5 px padding on every side, which leaves itemSize
            // - 10 for the image, for example 190 when itemSize is 200.
            layouts[0].setLayoutParams(new LinearLayout.LayoutParams(activity.itemSize, activity.itemSize));
            layouts[0].setPadding(5, 5, 5, 5);
            imageviews[0].setLayoutParams(new RelativeLayout.LayoutParams(activity.itemSize - 10, activity.itemSize - 10));
            ((ImageView) (convertView.findViewById(R.id.share_select_photo1))).setImageResource(R.drawable.img_back);
            imageviews[0].setTag("" + index);
            //添加点击事件
            imageviews[0].setOnClickListener(this);
            if (activity.isSelected(items.get(index).getPath())) {
                ((ImageView) (convertView.findViewById(R.id.share_celected1))).setVisibility(View.VISIBLE);
            } else {
                ((ImageView) (convertView.findViewById(R.id.share_celected1))).setVisibility(View.GONE);
            }
            beautyItems[0] = items.get(index);
            // The right cell is set up only when a second item exists; otherwise it has no tag,
            // listener or placeholder.
            if ((index + 1) < items.size()) {
                layouts[1].setLayoutParams(new LinearLayout.LayoutParams(activity.itemSize, activity.itemSize));
                layouts[1].setPadding(5, 5, 5, 5);
                imageviews[1].setLayoutParams(new RelativeLayout.LayoutParams(activity.itemSize - 10, activity.itemSize - 10));
                ((ImageView) (convertView.findViewById(R.id.share_select_photo2))).setImageResource(R.drawable.img_back);
                imageviews[1].setTag("" + (index + 1));
                //添加点击事件
                imageviews[1].setOnClickListener(this);
                if (activity.isSelected(items.get(index + 1).getPath())) {
                    ((ImageView) (convertView.findViewById(R.id.share_celected2))).setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) (convertView.findViewById(R.id.share_celected2))).setVisibility(View.GONE);
                }

            }

        }
        //加载图片

        if (beautyItems != null) {
            // Nothing is requested while ParentActivity.loadThumbnails is false, so cells keep the
            // placeholder.
            if (ParentActivity.loadThumbnails) {
                for (int j = 0; j < beautyItems.length; j++) {
                    if (beautyItems[j] == null) {
                        continue;
                    }
                    ImageViewCallback callback = new ImageViewCallback(imageviews[j], 3);

                    // Each request carries the loadMode from when the row was drawn, so a worker
                    // drops a mode-0 request if loadMode has since become 1.
                    int mode = loadMode == 0 ? 0 : 1;
                    String url = beautyItems[j].getPath();

                    Bitmap bitmap = loadBitmap(position, url, beautyItems[j].getIndex(), callback, activity.itemSize - 10, activity.itemSize - 10, mode);
                    // A null result means a worker may still deliver the bitmap through the
                    // callback.
                    if (bitmap == null || bitmap.isRecycled()) {

                    } else {
                        imageviews[j].setImageBitmap(bitmap);
                    }
                }
            }

        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        String activityName = getActivityName();
        if (activity.isMultiSelect()) {
            // The tag is the item index string set in getView, so it indexes items directly.
            int index = Integer.parseInt((String) v.getTag());
            if (activity.isSelected(items.get(index).getPath())) {
                activity.removeSelected(items.get(index));
                if (index == 0) {
                    ((ImageView) (((View) (v.getParent())).findViewById(R.id.share_celected))).setVisibility(View.GONE);
                } else {
                    // Odd indexes are left cells (share_celected1) and even nonzero indexes are
                    // right cells (share_celected2), following getItemIndex.
                    if ((index % 2) != 0) {
                        ((ImageView) (((View) (v.getParent())).findViewById(R.id.share_celected1))).setVisibility(View.GONE);
                    } else if ((index % 2) == 0) {
                        ((ImageView) (((View) (v.getParent())).findViewById(R.id.share_celected2))).setVisibility(View.GONE);
                    }
                }

                return;
            }
            // Once the limit is reached, a tap on an unselected image changes nothing.
            if (activity.getSelectedItems().size() < activity.getMaxSelectCount()) {
                activity.addSelected(items.get(index));

                if (index == 0) {
                    ((ImageView) (((View) (v.getParent())).findViewById(R.id.share_celected))).setVisibility(View.VISIBLE);
                } else {
                    if ((index % 2) != 0) {
                        ((ImageView) (((View) (v.getParent())).findViewById(R.id.share_celected1))).setVisibility(View.VISIBLE);
                    } else if ((index % 2) == 0) {
                        ((ImageView) (((View) (v.getParent())).findViewById(R.id.share_celected2))).setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
        } else if (ready) {
            int index = Integer.parseInt((String) v.getTag());
            selectedIndex = index;
            // What a tap does depends on the host activity, matched by its simple class name.
            if (activityName.equals("MeituFolderSelectActivity")) {
                Bundle bundle = MeituFolderSelectActivity.pickBundle;
                // The shared pickBundle routes the result only while pickMode is 0; otherwise the
                // image goes straight to onImagePicked.
                if (bundle != null && pickMode == 0) {
                    String from = bundle.getString(BeautyFilter.KEY_FROM);
                    if (from == null) {
                        CrashHandler.writeLog("ImageGridViewAdapter.from == null");
                    }
                    // A direct request forwards the bundle unchanged to the result handler and
                    // stops without picking.
                    if (from != null && from.equals(BeautyFilter.FROM_DIRECT)) {
                        if (MeituFolderSelectActivity.resultHandler != null) {
                            Message message = new Message();
                            message.what = 0;
                            message.setData(bundle);
                            MeituFolderSelectActivity.resultHandler.sendMessage(message);

                        }

                        return;
                    }

                    // KEY_FROM is overwritten with "0" in the shared bundle before the crop and
                    // filter check.
                    bundle.putString(BeautyFilter.KEY_FROM, "0");
                    // Crop and filter requests get the tapped path under KEY_PATH and go to the
                    // result handler instead of onImagePicked.
                    if (from != null && (from.equals(BeautyFilter.FROM_CROP) || from.equals(BeautyFilter.FROM_FILTER))) {
                        bundle.putString(BeautyFilter.KEY_PATH, items.get(index).getPath());

                        if (MeituFolderSelectActivity.resultHandler != null) {
                            Message message = new Message();
                            message.what = 0;
                            message.setData(bundle);
                            MeituFolderSelectActivity.resultHandler.sendMessage(message);
                        }
                        return;
                    }
                }
                // Reached when there is no pickBundle, when pickMode is not 0, or when the source
                // is not direct, crop or filter.
                Uri uri = Uri.parse(items.get(index).getPath());
                if (uri != null) {
                    activity.onImagePicked(uri, items.get(index).getPath());
                    pickMode = 0;
                }
            }

            // This is a separate if, so only the host whose name matches acts on the tap.
            if (activityName.equals("WishFolderSelectActivity")) {
                Uri uri = Uri.parse(items.get(index).getPath());
                if (uri != null) {
                    activity.onImagePathPicked(items.get(index).getPath());
                }
            }
        }

    }
}
