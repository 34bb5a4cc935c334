/*
 * Exposes device and app services to Cordova JavaScript. execute routes each action name to a
 * handler that looks up a service from the SmartMobile service locator, does its work, and replies
 * through the callback with a ClientResult JSON whose code is 0 on success and -1 on failure. The
 * handlers report the server time, post an error log built from app and container details, return
 * device and version info, and register or unregister a shake listener. The listener is the only
 * state kept between calls, so stopWatchShake only has an effect after startWatchShake has stored
 * one.
 */
package com.bellelor.kfcmos3.cordova.plugin;

import android.content.res.AssetFileDescriptor;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.ClientResult;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.service.IAppManager;
import com.hp.smartmobile.service.IDeviceMotionService;
import com.hp.smartmobile.service.IMediaService;
import com.hp.smartmobile.service.IResourceManager;
import com.bellelor.kfcmos3.AppProps;
import com.bellelor.kfcmos3.MainActivity;
import com.bellelor.kfcmos3.service.ILogService;
import com.bellelor.kfcmos3.service.IOtherService;
import com.bellelor.kfcmos3.vo.LogObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sys extends CordovaPlugin {

	/**
	 * Action names. The first four are matched ignoring case; the two shake names are matched only
	 * exactly.
	 */
	public final static String COMMAND_LOCALE = "locale";
	public final static String COMMAND_SYNCTIME = "syncTime";
	public final static String COMMAND_POSTLOG = "postLog";
	public final static String COMMAND_GETINFO = "getInfo";
	public final static String COMMAND_START_WATCH_SHAKE = "startWatchShake";
	public final static String COMMAND_STOP_WATCH_SHAKE = "stopWatchShake";

	
	/**
	 * Listener for shake event 
	 */
	private IDeviceMotionService.OnShakeListener mShakeListener;

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		if (COMMAND_LOCALE.equalsIgnoreCase(action)) {
			return doLocale(args, callbackContext);
		}
		if (COMMAND_SYNCTIME.equalsIgnoreCase(action)) {
			return doSyncTime(args, callbackContext);
		}
		if (COMMAND_POSTLOG.equalsIgnoreCase(action)) {
			return doPostLog(args, callbackContext);
		}
		if (COMMAND_GETINFO.equalsIgnoreCase(action)) {
			return doGetInfo(args, callbackContext);
		}

		// Unlike the actions above, the shake actions are compared case-sensitively, so
		// "startwatchshake" falls through to the base class.
		if (COMMAND_START_WATCH_SHAKE.equals(action)) {
			return doStartWatchShake(args, callbackContext);
		}

		if (COMMAND_STOP_WATCH_SHAKE.equals(action)) {
			return doStopWatchShake(args, callbackContext);
		}

		// Actions matching none of the names are left to CordovaPlugin's default handling.
		return super.execute(action, args, callbackContext);
	}

	private boolean doStopWatchShake(JSONArray args, CallbackContext callbackContext) {
		IDeviceMotionService dmSvr = (IDeviceMotionService) SmartMobile
				.singleton().getServiceLocator()
				.lookupService("DEVICE_MOTION_SERVICE");
		
		// The stored listener is unregistered but kept in the field, so a later stop passes the
		// same listener again. OK with code 0 is sent whether or not a listener existed.
		if (mShakeListener != null) {
			dmSvr.stopWatchShake(mShakeListener);
		}

		ClientResult result = ClientResult.generateClientResult(
				cordova.getActivity(), 0, null);
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result
				.toJSONObject()));
		return true;

		

	}

	private boolean doStartWatchShake(JSONArray args, CallbackContext callbackContext) {
		IDeviceMotionService dmSvr = (IDeviceMotionService) SmartMobile
				.singleton().getServiceLocator()
				.lookupService("DEVICE_MOTION_SERVICE");
		

		// Unregisters any earlier listener before replacing it, so repeated start calls leave at
		// most one listener from this plugin registered with the service.
		if (mShakeListener!=null) {
			dmSvr.stopWatchShake(mShakeListener);
		}

		mShakeListener = new IDeviceMotionService.OnShakeListener() {
			@Override
			public void onShake(final float da) {
				// play sound
				IMediaService mediaSvr = (IMediaService) SmartMobile.singleton()
						.getServiceLocator()
						.lookupService("MEDIA_SERVICE");
				if (mediaSvr != null) {
					try {
						
						// The cast requires the host activity to be MainActivity; any other
						// activity type makes it throw.
						MainActivity act = (MainActivity) cordova.getActivity();
						AssetFileDescriptor mp3fd = act.getAssets().openFd("mp3/shake_sound.mp3");

						mediaSvr.play(mp3fd, new IMediaService.MediaPlayListener() {

							@Override
							public void onStartSuccess() {

							}

							@Override
							public void onStartFail(int errorCode) {

							}

							@Override
							public void onCompletion() {

							}

							@Override
							public void onError(String error) {

							}
						});
						// Runs only after play has been called without an IOException. If the
						// asset cannot be opened, the trace is printed and the activity is not
						// told about the shake.
						act.onShake(da);
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				
			}

			@Override
			public void onFail(
					IDeviceMotionService.DeviceMotionServiceException exception) {

			}
		};

		// The reply is sent as soon as the listener is registered. Shake events are not reported
		// through this callback.
		dmSvr.startWatchShake(mShakeListener);

		ClientResult result = ClientResult.generateClientResult(
				cordova.getActivity(), 0, null);
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result
				.toJSONObject()));
		return true;

	}

	private boolean doLocale(final JSONArray args,
			final CallbackContext callbackContext) {
		return true;
	}

	private boolean doSyncTime(final JSONArray args,
			final CallbackContext callbackContext) {
		// Any exception, including a missing service, ends in the catch and is reported as code -1
		// with its message.
		try {
			IOtherService otherService = (IOtherService) SmartMobile
					.singleton().getServiceLocator()
					.lookupService("OTHER_SERVICE");
			long time = otherService.currentTimeMillis();
			// Produces a 19-character string in the pattern yyyy-MM-dd HH:mm:ss, using the
			// device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
			String strTime = sdf.format(new Date(time));
			
			ClientResult result = ClientResult.generateClientResult(
					cordova.getActivity(), 0, strTime);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result
					.toJSONObject()));
		} catch (Exception e) {
			
			String error = e.getMessage();
			

			ClientResult result = ClientResult.generateClientResult(
					cordova.getActivity(), -1, error);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result
					.toJSONObject()));
		}
		return true;

	}

	private boolean doPostLog(final JSONArray args,
			final CallbackContext callbackContext) {

		// Reads the first argument as an object, an empty one when it is missing or not an
		// object. Absent error fields become "" through optString.
		JSONObject object = args.optJSONObject(0);
		if (object == null) {
			object = new JSONObject();
		}

		String logString = null;

		String errCode = object.optString("errCode");
		String errName = object.optString("errName");
		String errMsg = object.optString("errMsg");
		String errStack = object.optString("errStack");
		ILogService logService = (ILogService) SmartMobile.singleton()
				.getServiceLocator()
				.lookupService("LOG_SERVICE");
		String id = AppProps.singleton().getMobiletId();
		IAppManager appMgr = (IAppManager) SmartMobile.singleton()
				.getServiceLocator()
				.lookupService("APP_SERVICE");
		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton()
				.getServiceLocator()
				.lookupService("RESOURCE_SERVICE");

		// Only RemoteException from postLog is caught below. A failure in the lookups or in
		// reading app and container data escapes this method.
		ContainerInfo cinfo = resMgr.getContainerInfo();

		App app = appMgr.getApp(id);

		// The first LogObject field is passed as an empty string. The app id and resource version
		// come from the App record for the configured id; the device id and container version come
		// from the container info.
		LogObject logObject = LogObject.newPostLog("", app.getId(),
				cinfo.getDeviceId(), app.getVersion(),
				cinfo.getContainerVersion(), errCode, errName, errMsg, errStack);
		Gson gson = new Gson();
		// Gson serializes the object's fields into the JSON body that is posted to the configured
		// server URL.
		logString = gson.toJson(logObject);
		try {
			logService.postLog(AppProps.singleton().getServerUrl(), logString);
			ClientResult result = ClientResult.generateClientResult(
					cordova.getActivity(), 0, null);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result
					.toJSONObject()));
		} catch (RemoteException e) {
			String error = e.getMessage();
			ClientResult result = ClientResult.generateClientResult(
					cordova.getActivity(), -1, error);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result
					.toJSONObject()));
		}
		return true;
	}

	private boolean doGetInfo(final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		// The values are collected into a map that becomes the payload of the ClientResult.
		// versionFlag is always the literal "P".
		HashMap<String, Object> r = new HashMap<String, Object>();

		String id = AppProps.singleton().getMobiletId();
		IAppManager appMgr = (IAppManager) SmartMobile.singleton()
				.getServiceLocator()
				.lookupService("APP_SERVICE");

		App app = appMgr.getApp(id);
		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton()
				.getServiceLocator()
				.lookupService("RESOURCE_SERVICE");
		ContainerInfo cinfo = resMgr.getContainerInfo();

		r.put("deviceId", cinfo.getDeviceId());
		r.put("mobilet", app.getId());
		r.put("versionFlag", "P");
		r.put("macAddress", cinfo.getMacAddress());
		r.put("apkVersion", cinfo.getContainerVersion());
		r.put("resourceVersion", app.getVersion());
		r.put("downloadUrl", AppProps.singleton().getDistributeUrl());
		ClientResult result = ClientResult.generateClientResult(
				cordova.getActivity(), 0, r);
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result
				.toJSONObject()));
		return true;
	}

}
