package com.ralbemex.ezshare.imageview.download;

import android.net.Uri;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.imageview.DirSizeUtils;

import java.io.File;

/**
 * A local photo (type 0) or video (type 1) file. Name, path and modification time are read from
 * the file whenever setFile is called, so an item re-pointed after a rename reports the new file.
 * A file item has no media-store id of its own: its id is derived from its path
 * (DirSizeUtils.pathToId), and that id keys its stored thumbnails and previews.
 */
public class MediaItem {
	private int type;
	private File file;
	private String name;
	private String path;
	private long modified;
	private boolean hasThumb;
	private boolean cached;

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setFile(File file) {
		this.file = file;
		this.name = file.getName();
		this.path = file.getPath();
		this.modified = file.lastModified();
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return getName();
	}

	public String getPath() {
		return path;
	}

	public long getModified() {
		return modified;
	}

	public long getLastModified() {
		return getModified();
	}

	/**
	 * The id under which this file's thumbnails and previews are stored.
	 */
	public long getMediaId() {
		return DirSizeUtils.pathToId(path);
	}

	public long getCacheKey() {
		return getMediaId();
	}

	public long getId() {
		return getMediaId();
	}

	/**
	 * A file item keeps no content Uri; null tells the caller to look one up.
	 */
	public Uri getUri() {
		return null;
	}

	/**
	 * Whether a stored preview of this file exists; ThumbLoader then decodes that instead.
	 */
	public void setHasThumb(boolean hasThumb) {
		this.hasThumb = hasThumb;
	}

	boolean hasThumb() {
		return hasThumb;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public boolean isCached() {
		return cached;
	}

	/**
	 * Called once the item's file is deleted: drops its flags and the viewer's stored preview,
	 * which is keyed by id and type only and would otherwise be shown for a later file of the
	 * same path.
	 */
	public void release() {
		hasThumb = false;
		cached = false;
		if (EZApplication.instance != null && path != null) {
			DirSizeUtils.removeThumbFile(EZApplication.instance, getMediaId(), type, false);
		}
	}
}
