package com.ralbemex.share;

/**
 * One access point that a type-1 device joins in repeater mode: SSID, password and security
 * type ("NONE", "WPA2", ...). A blank entry clears that slot on the device.
 */
public class ApEntry {
	private String ssid;
	private String password;
	private String security;

	public String getSsid() {
		return ssid;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getSecurity() {
		return security;
	}
	public void setSecurity(String security) {
		this.security = security;
	}

}
