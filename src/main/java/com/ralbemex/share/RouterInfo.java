/*
 * Mutable holder for a router's settings: SSID, password, auth, channel, MAC, repeater setting,
 * three repeater slots each with an access point name, password and type, and WAN status. It holds
 * no logic; RouterConfigHandler fills it through the setters.
 */
package com.ralbemex.share;

public class RouterInfo {
	/**
	 * ssid, password, auth and mac stay null and channel stays 0 until set, unlike the repeater
	 * strings, which start as "".
	 */
	private String ssid;
	private String password;
	private String auth;	
	private int channel;
	private String mac;
	/**
	 * Starts at 1 and keeps that value when the config has no repeater element.
	 */
	private int repeater = 1;
	/**
	 * Each of the nine repeater strings starts as "" rather than null.
	 */
	private String repeaterAp1 = "";
	private String repeaterPwd1 = "";
	private String repeaterType1 = "";	
	private String repeaterAp2 = "";
	private String repeaterPwd2 = "";
	private String repeaterType2 = "";
	private String repeaterAp3 = "";
	private String repeaterPwd3 = "";
	private String repeaterType3 = "";	
	/**
	 * Package-private and with no getter in this class, so code in this package reads the field
	 * directly.
	 */
	String wanStatus = "";	
	
	public String getSsid() {
		return ssid;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public String getPassword() {
		return password;
	}
	/**
	 * Takes any integer; no range is enforced here.
	 */
	public void setRepeater(int repeater) {
		this.repeater = repeater;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getAuth() {
		return auth;
	}
	public void setAuth(String auth) {
		this.auth = auth;
	}
	public int getChannel() {
		return channel;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public String getMac() {
		return mac;
	}
	public void setRepeaterAp1(String repeaterAp1) {
		this.repeaterAp1 = repeaterAp1;
	}
	public int getRepeater() {
		return repeater;
	}
	public void setRepeaterPwd1(String repeaterPwd1) {
		this.repeaterPwd1 = repeaterPwd1;
	}
	public String getRepeaterAp1() {
		return repeaterAp1;
	}
	public void setRepeaterType1(String repeaterType1) {
		this.repeaterType1 = repeaterType1;
	}
	public String getRepeaterPwd1() {
		return repeaterPwd1;
	}
	public void setRepeaterAp2(String repeaterAp2) {
		this.repeaterAp2 = repeaterAp2;
	}
	public String getRepeaterType1() {
		return repeaterType1;
	}
	public void setRepeaterPwd2(String repeaterPwd2) {
		this.repeaterPwd2 = repeaterPwd2;
	}
	public String getRepeaterAp2() {
		return repeaterAp2;
	}
	public void setRepeaterType2(String repeaterType2) {
		this.repeaterType2 = repeaterType2;
	}
	public String getRepeaterPwd2() {
		return repeaterPwd2;
	}
	public void setRepeaterAp3(String repeaterAp3) {
		this.repeaterAp3 = repeaterAp3;
	}
	public String getRepeaterType2() {
		return repeaterType2;
	}
	public void setRepeaterPwd3(String repeaterPwd3) {
		this.repeaterPwd3 = repeaterPwd3;
	}
	public String getRepeaterAp3() {
		return repeaterAp3;
	}
	public void setRepeaterType3(String repeaterType3) {
		this.repeaterType3 = repeaterType3;
	}
	public String getRepeaterPwd3() {
		return repeaterPwd3;
	}
	public void setWanStatus(String wanStatus) {
		this.wanStatus = wanStatus;
	}
	public String getRepeaterType3() {
		return repeaterType3;
	}

}
