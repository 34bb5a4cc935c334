/*
 * Builds log records for upload. A private constructor looks up the container info and the app
 * properties to fill in the MAC address and the download URL. Two static factories then set the
 * other fields, one for an error report and one for a user/device report. Fields a factory does
 * not touch keep their defaults of empty strings or zero. After creation, only the MAC address,
 * download URL and registration id can be changed.
 */
package com.bellelor.kfcmos3.vo;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.service.IResourceManager;
import com.bellelor.kfcmos3.AppProps;

import java.io.Serializable;

public class LogObject implements Serializable {

	/**
	 * Both factories fill the identity and version fields; only newPostLog fills the err* fields.
	 */
	private String userId = "";
	private String appId = "";
	private String deviceId = "";
	private String macAddress = "";
	private String appVer = "";
	private String containerVer = "";
	private String errCode = "";
	private String errName = "";
	private String errMsg = "";
	private String errStack = "";

	// device

	private String deviceOS = "";
	private String deviceType = "";
	private String deviceName = "";
	private String language = "";
	private String osVer = "";

	// log client
	private int screenX = 0;
	private int screenY = 0;
	private int dpi = 0;
	/**
	 * Latitude and longitude default to 0.0, and newPostLog leaves them at that value.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;

	// download Url
	private String downloadUrl;

	// push registration (the other versions' login report)
	private String registrationId = "";

	/**
	 * Every instance is built here, so both factories need the resource service and the AppProps
	 * singleton to be available. A null service or container info fails with NullPointerException.
	 */
	private LogObject() {
		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton()
				.getServiceLocator()
				.lookupService("RESOURCE_SERVICE");
		ContainerInfo cinfo = resMgr.getContainerInfo();
		macAddress = cinfo.getMacAddress();
		downloadUrl = AppProps.singleton().getDistributeUrl();
	}

	/**
	 * Error-report record: the device, screen and location fields stay at their empty or zero
	 * defaults.
	 */
	public static LogObject newPostLog(String userId, String appId,
			String deviceId, String appVer, String containerVer, String errCode,
			String errName, String errMsg, String errStack) {
		LogObject logObject = new LogObject();
		logObject.userId = userId;
		logObject.appId = appId;
		logObject.deviceId = deviceId;
		logObject.appVer = appVer;
		logObject.containerVer = containerVer;
		logObject.errCode = errCode;
		logObject.errName = errName;
		logObject.errMsg = errMsg;
		logObject.errStack = errStack;
		return logObject;
	}

	/**
	 * User/device record: the error fields stay empty, and screen size, dpi and coordinates are
	 * copied as given without a range check.
	 */
	public static LogObject newLogUser(String userId, String appId,
			String deviceId, String appVer, String containerVer,
			String deviceOS, String deviceType, String deviceName,
			String language, String osVer, int screenX, int screenY, int dpi,
			double latitude, double longitude) {
		LogObject logObject = new LogObject();
		logObject.userId = userId;
		logObject.appId = appId;
		logObject.deviceId = deviceId;
		logObject.appVer = appVer;
		logObject.containerVer = containerVer;
		logObject.deviceOS = deviceOS;
		logObject.deviceType = deviceType;
		logObject.deviceName = deviceName;
		logObject.language = language;
		logObject.osVer = osVer;
		logObject.screenX = screenX;
		logObject.screenY = screenY;
		logObject.dpi = dpi;
		logObject.latitude = latitude;
		logObject.longitude = longitude;
		return logObject;
	}

	public String getUserId() {
		return userId;
	}

	public String getAppId() {
		return appId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getAppVer() {
		return appVer;
	}

	public String getContainerVer() {
		return containerVer;
	}

	public String getErrCode() {
		return errCode;
	}

	public String getErrName() {
		return errName;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public String getErrStack() {
		return errStack;
	}

	public String getDeviceOS() {
		return deviceOS;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getLanguage() {
		return language;
	}

	public String getOsVer() {
		return osVer;
	}

	public int getScreenX() {
		return screenX;
	}

	public int getScreenY() {
		return screenY;
	}

	public int getDpi() {
		return dpi;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}
}
