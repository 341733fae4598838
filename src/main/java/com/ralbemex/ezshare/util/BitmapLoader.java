/*
 * Decodes an image file downsampled to about one grid cell's width, derived from ScreenSize.width,
 * then turns the bitmap to match its EXIF orientation. Any exception or error ends the work early,
 * and the method returns the last bitmap it assigned, which may be null.
 */
package com.ralbemex.ezshare.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

public class BitmapLoader {
	private static int screenWidth = 720;
	private static int screenHeight = 1280;

	public static Bitmap loadBitmap(String path, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		try {
			// There are at least three columns, one per 200 px. A width of 1080 gives 5 columns
			// and an itemWidth of (1080 - 4 - 8) / 5 = 213. A width of 480 gives 3 columns and an
			// itemWidth of 156.
			int spanCount = ScreenSize.width / 200 < 3 ? 3 : ScreenSize.width / 200;
			int dpMargin = 1;
			int itemWidth = (ScreenSize.width - (spanCount - 1) * dpMargin - 8) / spanCount;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// This bounds-only pass fills outWidth and outHeight without allocating pixels, and
			// its return value is null.
			bitmap = BitmapFactory.decodeFile(path, opts);
			opts.inJustDecodeBounds = false;
			int h = opts.outHeight;
			int w = opts.outWidth;
			int widthRatio = w / itemWidth;
			int heightRatio = h / itemWidth;
			// The smaller ratio keeps the shorter side near itemWidth. A 4000x3000 image with
			// itemWidth 213 gives ratios 18 and 14, so 14 is used. An image smaller than a cell
			// gives 0, which is raised to 1.
			int scale = widthRatio >= heightRatio ? heightRatio : widthRatio;
			opts.inSampleSize = scale > 0 ? scale : 1;
			bitmap = BitmapFactory.decodeFile(path, opts);

			ExifInterface exif = new ExifInterface(path);

			int rotate = 0;
			// The three EXIF rotate orientations map to clockwise turns of 90, 180 and 270. Any other value,
			// including -1 when the tag is absent, leaves the image as decoded.
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotate = 90;
			}
			if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
				rotate = 180;
			}
			if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
				rotate = 270;
			}
			if (rotate != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				if (bitmap.getWidth() > bitmap.getHeight()) {
					// setScale replaces the rotation, so this matrix only scales. The factor is
					// the integer quotient of the longer side by the shorter, for example 1 for
					// 640x480.
					matrix.setScale(bitmap.getWidth() / bitmap.getHeight(), bitmap.getWidth() / bitmap.getHeight());
				} else {
					matrix.setScale(bitmap.getHeight() / bitmap.getWidth(), bitmap.getHeight() / bitmap.getWidth());
				}
				Bitmap temp = Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), matrix, true);
				// The original is recycled only when createBitmap returned a different object.
				if (!temp.equals(bitmap)) {
					bitmap.recycle();
				}
				bitmap = temp;
			}
		} catch (Exception | Error e) {
		}
		return bitmap;
	}

}
