/*
 * Serializable record of one file listed by a card: type, size, name, creation time, and image,
 * thumbnail and preview URLs, with every string starting empty.
 */
package com.ralbemex.share;

import android.annotation.SuppressLint;

import java.io.Serializable;

@SuppressLint("DefaultLocale") public class FileInfo implements Serializable {
	private int type;
	private long fileSize = 0;
	private String name = "";
	private String createTime = "";
	private String imgUrl = "";
	private String preview = "";
	private String thumbUrl = "";

	public Integer getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	/**
	 * Lowercases only the text after the last dot: "IMG.Photo.JPG" splits into three parts and
	 * becomes "IMG.Photo.jpg"; a name without a dot, or one ending in a dot such as "a.", is kept
	 * as given.
	 */
	public void setName(String name) {				
		String[] arr = name.split("\\.");
		String s="";
		if(arr.length>1){
			for(int i=0;i<arr.length;i++){				
				if(i != arr.length-1){
					s += (i > 0 ? "." : "") + arr[i];
				}
				else{
					s += "."+arr[i].toLowerCase();
				}
			}
			name = s;
		}		
		this.name = name;
	}
	public long getFileSize() {
		return fileSize;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getName() {
		return name;
	}
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public String getThumbUrl() {
		return thumbUrl;
	}
	public void setPreview(String preview) {
		this.preview = preview;
	}
	public String getImgUrl() {
		return imgUrl;
	}

	public String getPreview() {
		return preview;
	}

}
