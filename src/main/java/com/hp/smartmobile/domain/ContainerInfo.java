/*
 * Plain bean of container and device facts. Every field has a getter and a setter; the strings
 * start as null, and the screen sizes and dpi start at 0 until the bean is filled.
 */
package com.hp.smartmobile.domain;

/**
 * What the container knows of itself and the device; filled by the resource manager.
 */
public class ContainerInfo {

	private String containerLanguage;
	private String containerVersion;
	private String deviceId;
	private String deviceType;
	private String deviceModel;
	private String osLanguage;
	private String osVersion;
	/**
	 * Kept as a string like the other version fields.
	 */
	private String osVersionCode;
	private String macAddress;
	/**
	 * screenX, screenY and dpi are 0 until set, so code that divides by them must allow for that.
	 */
	private int screenX;
	private int screenY;
	private int dpi;

	/** The platform name sent to the server; the container runs on Android only. */
	public String getOs() {
		return "Android";
	}

	public String getContainerLanguage() {
		return containerLanguage;
	}

	public void setContainerLanguage(String containerLanguage) {
		this.containerLanguage = containerLanguage;
	}

	public String getContainerVersion() {
		return containerVersion;
	}

	public void setContainerVersion(String containerVersion) {
		this.containerVersion = containerVersion;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getOsLanguage() {
		return osLanguage;
	}

	public void setOsLanguage(String osLanguage) {
		this.osLanguage = osLanguage;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getOsVersionCode() {
		return osVersionCode;
	}

	public void setOsVersionCode(String osVersionCode) {
		this.osVersionCode = osVersionCode;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public int getScreenX() {
		return screenX;
	}

	public void setScreenX(int screenX) {
		this.screenX = screenX;
	}

	public int getScreenY() {
		return screenY;
	}

	public void setScreenY(int screenY) {
		this.screenY = screenY;
	}

	public int getDpi() {
		return dpi;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}
}
