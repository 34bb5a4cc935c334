/*
 * Sets up the process when the app starts: crash reporting, a holder for the application, and the
 * service container, whose URLs are copied from AppConfig into the startup options. Once the
 * container init call returns, it gathers device, app, screen and location facts into a JSON body,
 * uploads it and stamps a start-time key. onTerminate shuts the container down.
 */
package com.bellelor.brandkfc;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.hp.smartmobile.AppServices;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.service.AppService;
import com.hp.smartmobile.service.ResourceService;
import com.hp.smartmobile.service.StorageService;
import com.tencent.bugly.crashreport.CrashReport;

import container.ContainerConfig;
import device.DeviceInfo;

import org.json.JSONObject;

import startup.StartupOptions;

public class YUMApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false); // 第三个参数为SDK调试模式开关
		
		
		ApplicationHolder.getInstance().setApplication(this);
		ContainerConfig config = new ContainerConfig(this);
		StartupOptions option = new StartupOptions();
		option.setServerUrl(AppConfig.getInstance().getServerUrl());
		option.setResourceUrl(AppConfig.getInstance().getResourceUrl());
		option.setUpdateUrl(AppConfig.getInstance().getUpdateUrl());
		option.setPushUrl(AppConfig.getInstance().getPushUrl());
		option.setLogUrl(AppConfig.getInstance().getLogUrl());
		option.setStatisticsUrl(AppConfig.getInstance().getStatisticsUrl());
		option.setDebug(false);
		// The callback receives the same config and options that are passed to init.
		AppServices.getInstance().init(config, option,
				new ContainerInitCallback(config, option));
		// Called as soon as the init call returns.
		reportDeviceInfo();
	}
	
	    /**
     * This method is for release resources when Application finished. In some
     * cases, the method will not be called, when the process of it won't be
     * terminated by system.
     */
    @Override
    public void onTerminate() {
        AppServices.getInstance().destroy();
        super.onTerminate();
    }
	
    /**
     * 上传设备信息
     */
    void reportDeviceInfo(){
    	// Any failure in here is printed and skips the whole upload; a location lookup refused
    	// (SecurityException) only leaves the location unknown.
    	try{
 		   // Services are looked up through the AppServices service manager, not the SmartMobile
 		   // locator that the splash screen uses.
 		   AppService appService = (AppService) AppServices.getInstance().getServiceManager().getService("APP_SERVICE");
			App app = appService.getApp(AppConfig.getInstance().getAppId());
			 LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			 Location location = null;
			 if(locationManager != null){
				 try {
					 // GPS is tried first and the network fix is the fallback; with neither,
					 // latitude and longitude are sent as -1.
					 location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					 if(location == null){
						 location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					 }
				 } catch (SecurityException e) {
					 // no location permission: the location stays unknown
				 }
			 }
			ResourceService resourceService = (ResourceService) AppServices.getInstance().getServiceManager().getService("RESOURCE_SERVICE");
			ContainerInfo info = resourceService.getContainerInfo();
			// A missing app falls back to version "1.1", and any device type other than "phone" is
			// reported as Tablet. Example: a type of "pad" becomes "Tablet".
			DeviceInfo cInfo = DeviceInfo.create("", AppConfig.getInstance()
					.getAppId(), info.getDeviceId() ,
					app != null ? app.getVersion() : "1.1",info.getContainerVersion() , "Android",info.getDeviceType().equals("phone")?"Phone":"Tablet",BuildInfo.deviceName,this.getResources().getConfiguration().locale.toString(),BuildInfo.osVersion,info.getScreenX(),info.getScreenY(),info.getDpi(),location!=null?location.getLatitude():-1,location!=null?location.getLongitude():-1);
			cInfo.setDeviceId(info.getDeviceId());
			// The push registration ID fills the macAddress field that is sent below.
			cInfo.setMacAddress(cn.jpush.android.api.JPushInterface.getRegistrationID(this));
			JSONObject json = new JSONObject();
			// userId and deviceId both carry the container's device id; description, token, appId,
			// province and downloadUrl are fixed strings.
			json.put("userId", cInfo.getDeviceId());
			json.put("deviceType", "mobile");
			json.put("deviceOS", "android");
			json.put("osVer", cInfo.getOsVersion());
			json.put("deviceId", cInfo.getDeviceId());
			json.put("deviceName", cInfo.getDeviceName());
			json.put("language", cInfo.getLanguage());
			json.put("screenX", cInfo.getScreenX());
			json.put("screenY", cInfo.getScreenY());
			json.put("dpi", cInfo.getDpi());
			json.put("longitude", cInfo.getLongitude());
			json.put("latitude", cInfo.getLatitude());
			json.put("description", "description");
			json.put("token", "token");
			json.put("appId", "KFC_MOS");
			json.put("appVer", cInfo.getAppVersion());
			json.put("containerVer", cInfo.getContainerVersion());
			json.put("channel", cInfo.getChannel());
			json.put("province", "10");
			json.put("downloadUrl", "HWM");
			json.put("macAddress", cInfo.getMacAddress());
			
			Gson gson = new Gson();
			String deviceInfoUrl = AppConfig.getInstance().getDeviceInfoUrl();
			String body = json.toString();
			gson.toJson(cInfo);
			DeviceInfoUploader.getInstance(this).upload(deviceInfoUrl, body);
			StorageService storageService = (StorageService)AppServices.getInstance().getServiceManager().getService("STORAGE_SERVICE");
			// Written on every report that succeeds, so it holds the time of the latest start, not
			// the first.
			storageService.put("KEY_MAIN_FIRSTTIME", String.valueOf(System.currentTimeMillis()));	
    	}catch(Exception e){
    		e.printStackTrace();
    	}
 	   
    	
    }
}
