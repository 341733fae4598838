package com.ralbemex.ezshare.beauty;

/**
 * One photo of the phone's gallery, as listed by BeautyGallery.loadGalleries or added by the
 * download service. getFileName returns the name given to setName.
 */
public class BeautyItem {
	private String path;
	private String name;
	private int orientation;
	private int size;
	private long modifiedTime;
	private long dateTaken;
	/**
	 * Position of the item in its folder when it was listed.
	 */
	private int index;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public void setDateTaken(long dateTaken) {
		this.dateTaken = dateTaken;
	}

	public int getIndex() {
		return index;
	}

	void setIndex(int index) {
		this.index = index;
	}
}
