package com.ralbemex.ezshare.imageview.share;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.ralbemex.ezshare.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the lines of the viewers' info dialog: each line is a localized label followed by a
 * value read from the file's EXIF data (android.media.ExifInterface), plus the file's size and
 * date. Also formats byte counts for display.
 */
public class ExifInfoBuilder {

	private Context context;

	public ExifInfoBuilder() {
	}

	public ExifInfoBuilder(Context context) {
		this.context = context;
	}

	/**
	 * Appends the lines for any file shown in a viewer: the EXIF lines when the file carries
	 * EXIF data, and always its size and date.
	 */
	public void addExifInfo(List<String> info, File file) {
		addExifInfo(info, file, true);
	}

	/**
	 * Appends the picture's lines to info: resolution, date taken, camera, exposure time,
	 * aperture, ISO, focal length, flash and white balance, each only when the file holds it, then
	 * the file size. For a file that is not a photo (isPhoto false) only the date and size.
	 * A viewer may name its cached copy with the picture's extension appended; when no such file
	 * exists the name without that extension is used.
	 */
	public void addExifInfo(List<String> info, File file, boolean isPhoto) {
		if (file == null) {
			return;
		}
		if (!file.exists()) {
			String path = file.getPath();
			int dot = path.lastIndexOf('.');
			if (dot > path.lastIndexOf(File.separatorChar)) {
				File bare = new File(path.substring(0, dot));
				if (bare.exists()) {
					file = bare;
				}
			}
		}
		String date = null;
		if (isPhoto && file.exists()) {
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(file.getPath());
			} catch (Exception e) {
				exif = null;
			}
			int width = 0;
			int height = 0;
			if (exif != null) {
				width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
				height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
			}
			if (width <= 0 || height <= 0) {
				// No size in the EXIF data: the picture's own bounds
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPath(), options);
				width = options.outWidth;
				height = options.outHeight;
			}
			if (width > 0 && height > 0) {
				info.add(getString(R.string.exif_resolution) + width + "x" + height);
			}
			if (exif != null) {
				date = exif.getAttribute(ExifInterface.TAG_DATETIME);
				if (date != null && date.trim().length() > 0) {
					info.add(getString(R.string.exif_datetime) + date);
				}
				String make = exif.getAttribute(ExifInterface.TAG_MAKE);
				String model = exif.getAttribute(ExifInterface.TAG_MODEL);
				String camera = join(make, model);
				if (camera.length() > 0) {
					info.add(getString(R.string.exif_camera) + camera);
				}
				double exposure = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0);
				if (exposure > 0) {
					String value;
					if (exposure < 1) {
						value = "1/" + Math.round(1 / exposure) + "s";
					} else {
						value = new DecimalFormat("0.#").format(exposure) + "s";
					}
					info.add(getString(R.string.exif_exposure_time) + value);
				}
				double aperture = exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0);
				if (aperture > 0) {
					info.add(getString(R.string.exif_aperture) + "f/" + new DecimalFormat("0.0").format(aperture));
				}
				String iso = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
				if (iso != null && iso.trim().length() > 0) {
					info.add(getString(R.string.exif_iso) + iso.trim());
				}
				double focal = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0);
				if (focal > 0) {
					info.add(getString(R.string.exif_focal_length) + new DecimalFormat("0.##").format(focal) + "mm");
				}
				int flash = exif.getAttributeInt(ExifInterface.TAG_FLASH, -1);
				if (flash >= 0) {
					info.add(getString(R.string.exif_flash) + flashText(flash));
				}
				int balance = exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, -1);
				if (balance == 0) {
					info.add(getString(R.string.exif_white_balance) + getString(R.string.exif_white_balance_auto));
				} else if (balance == 1) {
					info.add(getString(R.string.exif_white_balance) + getString(R.string.exif_white_balance_manual));
				}
			}
		}
		if (file.exists()) {
			if (date == null || date.trim().length() == 0) {
				info.add(getString(R.string.exif_datetime)
						+ new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(new Date(file.lastModified())));
			}
			info.add(getString(R.string.filesize) + formatFileSize(file.length()));
		}
	}

	/**
	 * The flash value's text from the strings exif_flash_<value>, or the number when there is no
	 * such string.
	 */
	private String flashText(int flash) {
		if (context != null) {
			int id = context.getResources().getIdentifier("exif_flash_" + flash, "string", context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return String.valueOf(flash);
	}

	private String getString(int id) {
		return context == null ? "" : context.getString(id);
	}

	private static String join(String make, String model) {
		make = make == null ? "" : make.trim();
		model = model == null ? "" : model.trim();
		if (make.length() == 0) {
			return model;
		}
		// Many cameras repeat the maker in the model name.
		if (model.length() == 0 || model.toLowerCase(Locale.US).startsWith(make.toLowerCase(Locale.US))) {
			return model.length() == 0 ? make : model;
		}
		return make + " " + model;
	}

	/**
	 * A byte count as text: "512B", "1.50KB", "2.25MB" or "1.02GB".
	 */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		} else {
			return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
		}
	}

	public String formatSize(long size) {
		return formatFileSize(size);
	}
}
