/*
 * Serializable holder for a thumbnail record's id, data string, image id, kind, width and height;
 * it exposes only setters, so its values are read back through toString.
 */
package com.ralbemex.ezshare.beauty;

import java.io.Serializable;

public class ThumbnailInfo implements Serializable{
	private int id;
	private String data;
	private int imageId;
	private int kind;
	private int width;
	private int height;
	public void setId(int id) {
		this.id = id;
	}
	public void setData(String data) {
		this.data = data;
	}
	public void setImageId(int imageId) {
		this.imageId = imageId;
	}
	public void setKind(int kind) {
		this.kind = kind;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	@Override
	public String toString() {
		// Labels use column-style names such as _id and image_id rather than the field names.
		return "Thumbnails [_id=" + id + ", _data=" + data
				+ ", image_id=" + imageId + ", kind=" + kind + ", width="
				+ width + ", height=" + height + "]";
	}
	
}
