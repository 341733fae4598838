package com.ralbemex.share;

/**
 * What the card tells about itself (CardConnection.getCardInfo): its identity and device type,
 * the firmware string, whose characters [2,6) are the four-digit firmware number (e.g. "2.3012"),
 * the version parts (major, release, build), the storage in use, and the newest media file on it
 * (create time in seconds and name), which is where the sync service starts.
 */
public class CardInfo {
	String id;
	int deviceType = 0;
	boolean utf8 = false;
	boolean sdStorage = true;
	boolean manageable = false;
	private String version;
	private String versionMajor;
	private String release;
	private String build;
	private long latestTime = 0;
	private String latestName = "";

	/** The firmware string; characters [2,6) hold the firmware number. */
	public String getVersion() {
		return version;
	}
	void setVersion(String version) {
		this.version = version;
	}
	public String getVersionMajor() {
		return versionMajor;
	}
	void setVersionMajor(String versionMajor) {
		this.versionMajor = versionMajor;
	}
	public String getRelease() {
		return release;
	}
	void setRelease(String release) {
		this.release = release;
	}
	/** The release part under its other name. */
	public String getRevision() {
		return getRelease();
	}
	public String getBuild() {
		return build;
	}
	void setBuild(String build) {
		this.build = build;
	}
	/** Create time of the newest media file, in seconds; it fits an int. */
	public long getLatestTime() {
		return latestTime;
	}
	void setLatestTime(long latestTime) {
		this.latestTime = latestTime;
	}
	public String getLatestName() {
		return latestName;
	}
	void setLatestName(String latestName) {
		this.latestName = latestName == null ? "" : latestName;
	}
	/** The newest file's name under its other name. */
	public String getName() {
		return getLatestName();
	}

}
