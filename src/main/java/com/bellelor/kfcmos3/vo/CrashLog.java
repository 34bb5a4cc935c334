/*
 * Captures a crash report for logging. The constructor stamps device, container and screen details
 * and the current time, then stores the caller's crash text and operation steps. All fields are
 * public strings that default to empty, and toString joins them into one line.
 */
package com.bellelor.kfcmos3.vo;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.service.IResourceManager;
import com.bellelor.kfcmos3.Constants;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashLog implements Serializable{

	private static final long serialVersionUID = 1L;
	public String logInfo = "";//crash的内容
	public String operStep = "";//操作步骤
	public String deviceOS = "";
	public String deviceType = "";
	public String deviceModel = "";
	public String deviceManufacturer = "";
	public String deviceOsVersion = "";
	public String deviceID = "";
	public String apkVersion = "";
	public String screenWidth = "";
	public String screenHeight = "";
	public String screenDpi = "";
	public String crashTime = "";
	public String resVersion = "";
	public String mobiletID = "";
	
	public CrashLog(String logInfo, String operStep) {
		
		// OS and device type are fixed values; they are not read from the device.
		deviceOS = "Android";
		deviceType = "Phone";
		deviceModel = Constants.DEVICE_MODEL;
		deviceManufacturer = Constants.DEVICE_MANUFACTURER;
		deviceOsVersion = Constants.DEVICE_OS_VERSION;
		
		// The container info from the resource service supplies the device id, container version
		// and screen metrics. A null service or info fails here with NullPointerException, before
		// the caller's text is stored.
		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
		ContainerInfo cinfo = resMgr.getContainerInfo();
		
		deviceID = cinfo.getDeviceId();
		apkVersion = cinfo.getContainerVersion();
		// Screen width, height and dpi are stored as decimal text, so a width of 1080 becomes
		// "1080".
		screenWidth = String.valueOf(cinfo.getScreenX());
		screenHeight = String.valueOf(cinfo.getScreenY());
		screenDpi = String.valueOf(cinfo.getDpi());
		
		// Local time down to milliseconds, using the JVM default time zone and locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		crashTime = dateFormat.format(new Date()); 
		
		//用户操作步骤
		this.logInfo = logInfo;
		this.operStep = operStep;
	}

	/**
	 * The constructor never sets resVersion or mobiletID, so they print empty unless a caller
	 * assigns them.
	 */
	@Override
	public String toString() {
		return "CrashLog [logInfo=" + logInfo + ", operStep=" + operStep
				+ ", deviceOS=" + deviceOS + ", deviceType=" + deviceType
				+ ", deviceModel=" + deviceModel + ", deviceManufacturer="
				+ deviceManufacturer + ", deviceOsVersion=" + deviceOsVersion
				+ ", deviceID=" + deviceID + ", apkVersion=" + apkVersion
				+ ", screenWidth=" + screenWidth + ", screenHeight="
				+ screenHeight + ", screenDpi=" + screenDpi + ", crashTime="
				+ crashTime + ", resVersion=" + resVersion + ", mobiletID="
				+ mobiletID + "]";
	}
	
}
