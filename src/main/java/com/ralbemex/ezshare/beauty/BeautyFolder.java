package com.ralbemex.ezshare.beauty;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the phone's gallery and its photos, newest first. The path is the folder's path
 * with a trailing "/". Callers that add or remove items keep count equal to getItems().size().
 */
public class BeautyFolder {
	private String path;
	private int count;
	private List<BeautyItem> items = new ArrayList<BeautyItem>();

	public BeautyFolder(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<BeautyItem> getItems() {
		return items;
	}
}
