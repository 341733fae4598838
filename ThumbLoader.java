package com.ralbemex.ezshare.imageview.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.anthonymandra.dcraw.Dcraw;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.imageview.DirSizeUtils;
import com.ralbemex.ezshare.util.StorageDirs;

import java.io.File;

/**
 * Square grid thumbnails of local photos and videos. A thumbnail is stored (DirSizeUtils, small
 * kind) under the item's cache key and modification time, so an edited file gets a new one.
 * Called on worker threads.
 */
public class ThumbLoader {
	private static final int MIN_SIZE = 48;

	/**
	 * Returns a size x size thumbnail of the item, or null when the file is gone or cannot be
	 * decoded. Photos are decoded subsampled and turned upright from their EXIF orientation; a
	 * RAW photo that cannot be decoded is shown through its extracted preview
	 * (<raw dir>/<name before the first dot>.thumb.jpg). Videos give a frame.
	 */
	public Bitmap load(Context context, int mediaType, MediaItem item, int size) {
		if (item == null || item.getFile() == null || !item.getFile().exists()) {
			return null;
		}
		if (size < MIN_SIZE) {
			size = MIN_SIZE;
		}
		long key = item.getCacheKey();
		long modified = item.getModified();
		Bitmap bitmap = null;
		try {
			bitmap = DirSizeUtils.loadThumbnail(context, key, modified, true);
			if (bitmap != null) {
				return bitmap;
			}
			if (mediaType == 1) {
				Bitmap frame = ThumbnailUtils.createVideoThumbnail(item.getPath(),
						MediaStore.Video.Thumbnails.MINI_KIND);
				if (frame != null) {
					bitmap = ThumbnailUtils.extractThumbnail(frame, size, size,
							ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				}
			} else {
				String source = item.getPath();
				if (item.hasThumb()) {
					// A stored preview is smaller than the photo and already upright.
					File preview = DirSizeUtils.getThumbFile(context, key, modified, false);
					if (preview.exists()) {
						source = preview.getPath();
					}
				}
				bitmap = decodeSquare(source, size);
				String name = item.getName();
				if (bitmap == null && !name.toLowerCase().endsWith(".jpg")
						&& EZApplication.shareManager.isPhotoName(name)) {
					File rawDir = StorageDirs.getRawDir(context);
					File sidecar = new File(rawDir, name.split("\\.")[0] + ".thumb.jpg");
					if (!sidecar.exists()) {
						Dcraw.a(item.getPath(), rawDir.getPath());
					}
					if (sidecar.exists()) {
						bitmap = decodeSquare(sidecar.getPath(), size);
					}
				}
			}
			if (bitmap != null) {
				DirSizeUtils.saveThumbnail(context, key, modified, bitmap, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public Bitmap loadThumbnail(Context context, int mediaType, MediaItem item, int size) {
		return load(context, mediaType, item, size);
	}

	/**
	 * Decodes with the largest power-of-two subsample that keeps the short side at least size,
	 * applies the EXIF rotation and crops the centre square.
	 */
	private Bitmap decodeSquare(String path, int size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int shortSide = Math.min(opts.outWidth, opts.outHeight);
		int sample = 1;
		while (shortSide / (sample * 2) >= size) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		int rotate = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotate = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				rotate = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				rotate = 270;
			}
		} catch (Exception e) {
		}
		if (rotate != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			if (rotated != bitmap) {
				bitmap.recycle();
			}
			bitmap = rotated;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, size, size,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}
