package com.ralbemex.share;

/**
 * One media folder of the card as the album shows it: name, path on the card, number of photos
 * or videos in it, position in the card's list and the "new files" mark. Name and path are ""
 * rather than null, so a blank item can be compared.
 */
public class FolderItem {
	private String name = "";
	private String path = "";
	private int count = 0;
	private Integer order = Integer.valueOf(0);
	private boolean isNew = false;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name == null ? "" : name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path == null ? "" : path;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setOrder(Integer order) {
		this.order = order;
	}
	public boolean isNew() {
		return isNew;
	}
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

}
