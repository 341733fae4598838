package com.ralbemex.ezshare.imageview.download;

import java.io.File;

/**
 * One queued download: the card file (imgUrl, name, createTime, size) and where it goes (folder).
 * The store (DownloadConfig) finds a record by imgUrl, name and folder. state is the stored state:
 * 0 queued, 2 paused, 3 stopped after an error, 4 completed, 5 cancelled. Records are compared by
 * identity (DownloadService looks them up with indexOf).
 */
public class DownloadRecord {
	private String createTime;
	private String imgUrl;
	private String name;
	private int fileSize;
	private String thumbUrl;
	private File folder;
	private String sessionKey;
	private int state;

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public File getFolder() {
		return folder;
	}

	public void setFolder(File folder) {
		this.folder = folder;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
