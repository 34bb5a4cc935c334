/*
 * Adds five actions to NativeUIWidget and passes every other action to it. The time picker runs a
 * dialog on the UI thread and answers through a kept callback. The search list and the barcode
 * scanner are launched for a result under the same request code, and onActivityResult answers them
 * through their stored contexts. Splash start and stop run on the UI thread and are answered as
 * soon as they are queued.
 */
package com.bellelor.brandkfc.cordova.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.cordova.plugin.NativeUIWidget;
import com.hp.smartmobile.domain.ClientResult;
import com.hp.smartmobile.service.UiService;
import com.bellelor.brandkfc.MipcaActivityCapture;
import com.bellelor.mos.atmobile.uiwidget.SearchListActivity;
import com.bellelor.mos.atmobile.uiwidget.TimePickerDialog;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UIWidget Plugin
 */
public class YumUIWidget extends NativeUIWidget {
	
	public static final String COMMAND_KEY_SHOW_TIMEPICKER = "showTimePicker";
	public static final String COMMAND_KEY_SEARCH_LIST = "openSearchList";
	public static final String COMMAND_READBARCODE = "readBarcode";
	public static final String COMMAND_KEY_STARTSPLASH = "startSplash";
	public static final String COMMAND_KEY_STOPSPLASH = "stopSplash";
	
	/** Log tag. */
	private static final String TAG = YumUIWidget.class.getSimpleName();

	/** Log4j logger. */
	static Logger getLogger() {
		// Looks up the logger on each call instead of caching it.
		return Logger.getLogger(TAG);
	}
	
	/**
	 * Pending context for the search list, set by doOpenSearchList and cleared after
	 * onActivityResult answers it.
	 */
	private CallbackContext mCallbackContext;
	
	/**
	 * Shared by the search list and the barcode scanner. onActivityResult tells them apart only by
	 * which pending context is set.
	 */
	private static final int REQ_CODE_SEARCHLIST = 1001;
	
	/**
	 * Pending context for the barcode scanner, cleared after its answer.
	 */
	private CallbackContext barcodeCallbackContext;
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		if(COMMAND_KEY_SHOW_TIMEPICKER.equalsIgnoreCase(action)){
			return showTimePicker(args, callbackContext);
		}else if(COMMAND_KEY_SEARCH_LIST.equalsIgnoreCase(action)){
			return doOpenSearchList(args, callbackContext);
		}else if(COMMAND_READBARCODE.equalsIgnoreCase(action)){
			return readBarcode(args, callbackContext);
		}else if(COMMAND_KEY_STARTSPLASH.equalsIgnoreCase(action)){
			return startSplash(args, callbackContext);
		}else if(COMMAND_KEY_STOPSPLASH.equalsIgnoreCase(action)){
			return stopSplash(args, callbackContext);
		}else{
			return super.execute(action, args, callbackContext);
		}
	}
	
	private boolean startSplash(JSONArray args, final CallbackContext callbackContext){
		final UiService uiService = (UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
		final Activity activity = this.cordova.getActivity();
		// The splash is changed on the UI thread, while the answer below is sent before that
		// runnable has run.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				uiService.continueSplash(activity);
			}
		});
		callbackContext.sendPluginResult(new PluginResult(Status.OK, ClientResult.generateClientResult(0, null, "success").toJSONObject()));
		return true;
	}

	
	private boolean stopSplash(JSONArray args, final CallbackContext callbackContext){
		try{
			UiService uiService = (UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
			final Activity activity = this.cordova.getActivity();
			// The splash is stopped on the UI thread. Errors are only logged.
			this.cordova.getActivity().runOnUiThread(new StopSplashTask(this, uiService, activity));
			callbackContext.sendPluginResult(new PluginResult(Status.OK, ClientResult.generateClientResult(0, null, "success").toJSONObject()));
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * 开启选择搜索飞拖的页面
	 * @param args
	 * @param callbackContext
	 * @return
	 * @throws JSONException
	 */
	private boolean doOpenSearchList(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		// Registered before the launch so the activity's result is delivered to this plugin.
		this.cordova.setActivityResultCallback(this);
		
		// The first argument must be a JSON object. Otherwise getJSONObject throws, and the
		// exception leaves execute.
		final JSONObject options = args.getJSONObject(0);
		final CordovaActivity cordovaActivity = (CordovaActivity) this.cordova
				.getActivity();
		Intent intent = new Intent(this.cordova.getActivity(),SearchListActivity.class);
		intent.putExtra("option", options.toString());
		cordovaActivity.startActivityForResult(this, intent, REQ_CODE_SEARCHLIST);
		
		mCallbackContext = callbackContext;
		
		return true;
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The result callback is unregistered first. The pending context is dropped after the
		// answer; a cancel is answered with -2.
		if(REQ_CODE_SEARCHLIST == requestCode && mCallbackContext != null){
			((CordovaActivity) this.cordova
					.getActivity()).setActivityResultCallback(null);
			// Only OK and cancel send an answer. Any other result code sends nothing, yet the
			// context is still dropped below.
			if(resultCode == Activity.RESULT_OK){
				Bundle bundle = intent.getExtras();
				String result = bundle.getString("result");
				
				// The "result" extra is a JSON string, read into a HashMap using the type given by
				// ResultMapType.
				HashMap<String,Object> resultMap = new Gson().fromJson(result, new ResultMapType(this).getType());
				
				mCallbackContext.sendPluginResult(new PluginResult(
						Status.OK, ClientResult.generateClientResult(this.cordova.getActivity(), 0, resultMap).toJSONObject()));
			}else if(resultCode == Activity.RESULT_CANCELED){
				mCallbackContext.sendPluginResult(new PluginResult(
						Status.ERROR, ClientResult.generateClientResult(-2, null, "cancel").toJSONObject()));
			}
			mCallbackContext = null;
		}
		
		// Uses the search list's request code too, so this block runs only when a barcode context
		// is pending. If both contexts were set, both would get this result.
		if(REQ_CODE_SEARCHLIST == requestCode && barcodeCallbackContext != null){
			((CordovaActivity) this.cordova
					.getActivity()).setActivityResultCallback(null);
			if(resultCode == Activity.RESULT_OK){
				Bundle bundle = intent.getExtras();
				String result = bundle.getString("result");
				
				// The scanned text is passed on as the content string, unparsed.
				readBarcodeOK(barcodeCallbackContext, result);
				
			}else if(resultCode == Activity.RESULT_CANCELED){
				JSONObject resultObj = ClientResult.generateClientResult(-2, null, "cancel").toJSONObject();
				barcodeCallbackContext.sendPluginResult(new PluginResult(Status.ERROR, resultObj));
			}
			barcodeCallbackContext = null;
			
		}
		// The parent class also receives every result.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private boolean showTimePicker(final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		final JSONObject options = args.getJSONObject(0);
		final Activity activity = this.cordova.getActivity();

		activity.runOnUiThread(new TimePickerTask(this, options, activity, callbackContext));

		// NO_RESULT with keepCallback leaves the page's callback open, so the dialog can answer it
		// later.
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
		return true;
	};
	
	private boolean readBarcode(final JSONArray args, final CallbackContext callbackContext){
		try{
			this.cordova.setActivityResultCallback(this);
			
			final CordovaActivity cordovaActivity = (CordovaActivity) this.cordova
					.getActivity();
			Intent intent = new Intent(this.cordova.getActivity(),MipcaActivityCapture.class);
			// The scanner is launched under the search list's request code, so its result takes
			// the barcode branch of onActivityResult.
			cordovaActivity.startActivityForResult(this, intent, REQ_CODE_SEARCHLIST);

			barcodeCallbackContext = callbackContext;
			
		}catch (Exception e) {
			// Only a failure to launch is answered here. The scan's own answer comes from
			// onActivityResult.
			resultERROR(callbackContext);
			e.printStackTrace();
		}
		 
		return true;
	}
	
	private void readBarcodeOK(CallbackContext callbackContext, String barcode) {
		if (callbackContext != null) {
			JSONObject resultObj = new JSONObject();
			try {
				resultObj.put("content", barcode);
				resultObj.put("message", "");
				resultObj.put("result", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callbackContext
					.sendPluginResult(new PluginResult(Status.OK, resultObj));
		}
	}

	private void resultERROR(CallbackContext callbackContext) {
		if(callbackContext != null){
			JSONObject resultObj = new JSONObject();
			try {
				resultObj.put("content", new JSONObject());
				resultObj.put("message", "");
				resultObj.put("result", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callbackContext.sendPluginResult(new PluginResult(Status.ERROR, resultObj));
		}
	}

	/** The type of the search list's answer. */
	static class ResultMapType extends TypeToken<HashMap<String, Object>> {
		ResultMapType(YumUIWidget widget) {
		}
	}

	/**
	 * Runs uiService.stopSplash for the activity on the UI thread; the widget passed in is not
	 * kept.
	 */
	static class StopSplashTask implements Runnable {
		private final UiService uiService;
		private final Activity activity;

		StopSplashTask(YumUIWidget widget, UiService uiService, Activity activity) {
			this.uiService = uiService;
			this.activity = activity;
		}

		@Override
		public void run() {
			uiService.stopSplash(activity);
		}
	}

	/**
	 * The time picker of showTimePicker: options {hourOfDay, minute, step, starttime, endtime}
	 * ("<date> H:m"; the start is the minimum when later than the given time, which is the
	 * minimum otherwise). The set time answers {hourOfDay, minute}, a cancel -2.
	 */
	static class TimePickerTask implements Runnable {
		private final JSONObject options;
		private final Activity activity;
		private final CallbackContext callbackContext;

		TimePickerTask(YumUIWidget widget, JSONObject options, Activity activity, CallbackContext callbackContext) {
			this.options = options;
			this.activity = activity;
			this.callbackContext = callbackContext;
		}

		@Override
		public void run() {
			// optInt yields 0 for missing keys, so with no options the dialog starts at 0:0.
			int hour = options.optInt("hourOfDay");
			int minute = options.optInt("minute");
			// The step defaults to 1 when the option is absent.
			TimePickerDialog dialog = new TimePickerDialog(activity, 1, options.optInt("step", 1), hour, minute);
			dialog.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePickerDialog view, int hourOfDay, int minuteOfHour) {
					JSONObject time = new JSONObject();
					try {
						time.put("hourOfDay", hourOfDay);
						time.put("minute", minuteOfHour);
					} catch (JSONException e) {
						getLogger().warn(e.toString(), e);
					}
					// The time object is sent as its JSON text, so the page gets content as a
					// string and must parse it.
					callbackContext.sendPluginResult(new PluginResult(Status.OK,
							ClientResult.generateClientResult(0, time.toString(), "").toJSONObject()));
				}
			});
			// Minutes are not zero-padded, so hour 9 and minute 5 give "9:5".
			String minTime = hour + ":" + minute;
			String[] start = options.optString("starttime").split(" ");
			// starttime must split on spaces into exactly two parts with an H:m time, e.g. "<date>
			// 10:15". hour 9, minute 30 then gives minTime "10:15", while a start of 8:00 keeps
			// "9:30".
			String[] startTime = start.length == 2 ? start[1].split(":") : new String[0];
			if (startTime.length == 2) {
				try {
					int startHour = Integer.parseInt(startTime[0]);
					int startMinute = Integer.parseInt(startTime[1]);
					if (startHour > hour || startHour == hour && startMinute > minute) {
						minTime = startHour + ":" + startMinute;
					}
				} catch (NumberFormatException e) {
					getLogger().warn(e.toString(), e);
				}
			}
			dialog.setMinTime(minTime);
			String[] end = options.optString("endtime").split(" ");
			if (end.length == 2) {
				// The time part of endtime is passed on unchecked; without exactly two
				// space-separated parts no maximum is set.
				dialog.setMaxTime(end[1]);
			}
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					// Cancelling answers with -2, so the page can tell a cancel from a chosen
					// time.
					callbackContext.sendPluginResult(new PluginResult(Status.ERROR,
							ClientResult.generateClientResult(-2, null, "cancel").toJSONObject()));
				}
			});
			dialog.show();
		}
	}
}
