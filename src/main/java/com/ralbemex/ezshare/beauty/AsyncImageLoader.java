package com.ralbemex.ezshare.beauty;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralbemex.ezshare.util.BitmapLoader;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes local images off the UI thread, scaled to the requested size, and keeps them in a
 * path-keyed cache of soft references until release(path).
 */
public class AsyncImageLoader {

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap);
    }

    private final Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Returns a live cached bitmap at once. Otherwise it returns null and decodes the file on a
     * worker thread; the callback then runs on the calling thread's looper (only on success).
     */
    public Bitmap loadBitmap(final String path, final int width, final int height, final ImageCallback callback) {
        synchronized (cache) {
            SoftReference<Bitmap> ref = cache.get(path);
            if (ref != null && ref.get() != null && !ref.get().isRecycled()) {
                return ref.get();
            }
        }
        final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (callback != null) {
                    callback.onImageLoaded((Bitmap) msg.obj);
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapLoader.loadBitmap(path, width, height);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    synchronized (cache) {
                        cache.put(path, new SoftReference<Bitmap>(bitmap));
                    }
                    handler.sendMessage(handler.obtainMessage(0, bitmap));
                }
            }
        }.start();
        return null;
    }

    /**
     * Drops the cached bitmap of this path and recycles it.
     */
    public void release(String path) {
        SoftReference<Bitmap> ref;
        synchronized (cache) {
            ref = cache.remove(path);
        }
        if (ref != null && ref.get() != null && !ref.get().isRecycled()) {
            ref.get().recycle();
        }
    }
}
