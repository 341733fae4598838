package com.ralbemex.ezshare.beauty;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Puts a loaded bitmap into its image view. scaleType is the index of android:scaleType (0
 * matrix, 1 fitXY, 2 fitStart, 3 fitCenter, 4 fitEnd, 5 center, 6 centerCrop, 7 centerInside) and
 * is applied together with the bitmap.
 */
public class ImageViewCallback implements AsyncImageLoader.ImageCallback {

    private ImageView imageView;
    private int scaleType;

    public ImageViewCallback(ImageView imageView, int scaleType) {
        this.imageView = imageView;
        this.scaleType = scaleType;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap) {
        // A bitmap recycled in the meantime (the adapter frees rows far from view) is not shown.
        if (imageView == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (scaleType >= 0 && scaleType < ImageView.ScaleType.values().length) {
            imageView.setScaleType(ImageView.ScaleType.values()[scaleType]);
        }
        imageView.setImageBitmap(bitmap);
    }
}
