/*
 * Adds two commands to a Cordova native UI widget plugin and passes every other action to its
 * parent: a native time picker dialog, and a search list screen opened for a result. The time
 * picker answers its caller from the dialog's listeners, after first sending a kept NO_RESULT so
 * the callback stays open. The search list stores its caller in mCallbackContext, starts
 * SearchListActivity with the options as a JSON string, and answers in onActivityResult when the
 * matching request code comes back. Answers wrap a ClientResult built with code 0 for success or
 * -2 for cancel.
 */
package com.bellelor.kfcmos3.cordova.plugin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.smartmobile.cordova.plugin.NativeUIWidget;
import com.hp.smartmobile.domain.ClientResult;
import com.bellelor.kfcmos3.ui.TimePickerDialog;
import com.bellelor.mos.atmobile.uiwidget.SearchListActivity;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YumUIWidget extends NativeUIWidget {
	private static final String TAG = "YumUIWidget";
	public static final String COMMAND_KEY_SHOW_TIMEPICKER = "showTimePicker";
	/**
	 * Request code that onActivityResult checks to tell the search list's result apart from other
	 * activity results passed through this plugin.
	 */
	private final static int REQ_CODE_SEARCHLIST = 1001;
	/**
	 * Caller waiting on the search list; it is set after the activity starts and cleared once
	 * answered, so null means nothing is pending.
	 */
	private CallbackContext mCallbackContext;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.hp.smartmobile.cordova.plugin.NativeUIWidget#execute(java.lang.String
	 * , org.json.JSONArray,
	 * org.apache.cordova.CallbackContext) Dispatch each invoke to the right
	 * handler inside Java according to command
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// Action names are compared without case, so "SHOWTIMEPICKER" reaches the same handler.
		if (COMMAND_KEY_SHOW_TIMEPICKER.equalsIgnoreCase(action)) {
			return this.showTimePicker(args, callbackContext);
		} else if ("openSearchList".equalsIgnoreCase(action)) {
			return doOpenSearchList(args, callbackContext);
		}
		return super.execute(action, args, callbackContext);
	}

	private boolean doOpenSearchList(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Makes this plugin the receiver of the coming activity result; args[0] must be a JSON
		// object, or getJSONObject throws JSONException back out of execute.
		cordova.setActivityResultCallback(this);
		JSONObject options = args.getJSONObject(0);

		CordovaActivity ctx = (CordovaActivity) cordova.getActivity();
		Intent i = new Intent(cordova.getActivity(), SearchListActivity.class);
		// The whole options object travels as one string extra under the key option.
		i.putExtra("option", options.toString());
		ctx.startActivityForResult(this, i, REQ_CODE_SEARCHLIST);

		// Only one search list can be pending at a time. On a second call, registering the result
		// callback above answers the earlier caller with cancel (-2).
		mCallbackContext = callbackContext;
		return true;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		String result;
		if (REQ_CODE_SEARCHLIST == requestCode && mCallbackContext != null) {
			// Cleared first, so that a later result cannot answer the same call twice: clearing
			// the activity result callback below hands a still pending request back here.
			CallbackContext callbackContext = mCallbackContext;
			mCallbackContext = null;
			CordovaActivity ctx = (CordovaActivity) cordova.getActivity();
			ctx.setActivityResultCallback(null);
			// The activity returns its answer as a JSON string extra named result, which Gson
			// turns into a map for the ClientResult payload; result codes other than OK and
			// CANCELED send nothing, though the pending caller is still cleared.
			if (resultCode == Activity.RESULT_OK) {
				result = intent.getExtras().getString("result");
				Gson gson = new Gson();
				Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
				HashMap<String, Object> re = gson.fromJson(result, type);				
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ClientResult.generateClientResult(cordova.getActivity(), 0, re).toJSONObject()));
			} else if (resultCode == Activity.RESULT_CANCELED) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ClientResult.generateClientResult(cordova.getActivity(), -2, null).toJSONObject()));  
			}
		}
		// Passed on in every case, so the parent can handle results for its own requests.
		super.onActivityResult(requestCode, resultCode, intent);
    }

	private boolean showTimePicker(JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		final JSONObject jsonObject = args.getJSONObject(0);
		final Activity ctx = cordova.getActivity();
		// The dialog is built on the UI thread, as Android requires, while execute returns at
		// once.
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Missing hourOfDay, minute or step fall back to 0, 0 and 1; the initial hour and
				// minute also serve as the lowest time allowed unless starttime is later.
				int nowHour = 0;
				if (jsonObject.has("hourOfDay")) {
					nowHour = jsonObject.optInt("hourOfDay");
				}
				int nowMinute = 0;
				if (jsonObject.has("minute")) {
					nowMinute = jsonObject.optInt("minute");
				}
				int step = 1;
				if (jsonObject.has("step")) {
					step = jsonObject.optInt("step", 1);
				}
				final TimePickerDialog timePickerDialog = new TimePickerDialog(
						ctx, 1, step, nowHour, nowMinute);
				timePickerDialog
						.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePickerDialog timePicker,
									int hourOfDay, int minute) {
								// A failing put is only logged, so the caller may get an object
								// that lacks a field.
								JSONObject ret = new JSONObject();
								try {
									ret.put("hourOfDay", hourOfDay);
									ret.put("minute", minute);
								} catch (JSONException e) {
									getLogger().warn(e.toString(), e);
								}
								ClientResult result = ClientResult
										.generateClientResult(
												cordova.getActivity(),
												0,
												ret.toString());
								callbackContext
										.sendPluginResult(new PluginResult(
												PluginResult.Status.OK, result
														.toJSONObject()));
							}
						});
				String starttimeStr = "";
				if (jsonObject.has("starttime")) {
					starttimeStr = jsonObject.optString("starttime");
				}
				String endtimeStr = "";
				if (jsonObject.has("endtime")) {
					endtimeStr = jsonObject.optString("endtime");
				}

				// starttime is read as two space-separated parts with an H:mm time second; the
				// minimum becomes that time only when it is later than the initial time, otherwise
				// the initial time. Example: hourOfDay 10, minute 30 and starttime "d 11:15" give
				// the minimum "11:15", while "d 10:15" gives "10:30". Any other shape, or a number
				// that will not parse, also gives "10:30". Values are joined without padding, so 9
				// and 5 give "9:5".
				if (!TextUtils.isEmpty(starttimeStr)) { // chk starttime
					if (starttimeStr.indexOf(" ") == -1) {
						timePickerDialog.setMinTime(nowHour + ":"
								+ nowMinute);
					} else {
						String[] split = starttimeStr.split(" ");
						if (split != null && split.length == 2) {
							if (split[1].indexOf(":") == -1) {
								timePickerDialog.setMinTime(nowHour + ":"
										+ nowMinute);
							} else {
								String[] timeSplit = split[1].split(":");
								if (timeSplit != null && timeSplit.length == 2) {
									try {
										int startHour = Integer
												.parseInt(timeSplit[0]);
										int startMin = Integer
												.parseInt(timeSplit[1]);
										// && binds tighter than ||, so this reads: the same hour
										// with a later minute, or any later hour.
										if (startHour == nowHour
												&& startMin > nowMinute
												|| startHour > nowHour) {
											timePickerDialog
													.setMinTime(startHour
															+ ":" + startMin);
										} else {
											timePickerDialog
													.setMinTime(nowHour + ":"
															+ nowMinute);
										}
									} catch (Exception e) {
										timePickerDialog.setMinTime(nowHour
												+ ":" + nowMinute);
									}
								} else {
									timePickerDialog.setMinTime(nowHour + ":"
											+ nowMinute);
								}
							}
						} else {
							timePickerDialog.setMinTime(nowHour + ":"
									+ nowMinute);
						}
					}
				} else {
					timePickerDialog.setMinTime(nowHour + ":" + nowMinute);
				}

				// The maximum is set only when endtime splits on spaces into exactly two parts;
				// the text after the space is passed as is, unchecked.
				if (!TextUtils.isEmpty(endtimeStr)) { // chk endtime
					if (endtimeStr.indexOf(" ") != -1) {
						String[] split = endtimeStr.split(" ");
						if (split != null && split.length == 2) {
							timePickerDialog.setMaxTime(split[1]);
						}
					}
				}
				// Cancelling answers with ERROR and code -2, the same code a cancelled search list
				// gets.
				timePickerDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								ClientResult result = ClientResult
										.generateClientResult(
												cordova.getActivity(),
												-2,
												null);
								callbackContext.sendPluginResult(new PluginResult(
										PluginResult.Status.ERROR, result
												.toJSONObject()));
							}
						});
				timePickerDialog.show();
			}
		});

		// NO_RESULT with keep-callback holds the JavaScript callback open, so the later OK or
		// ERROR from the dialog can still reach it.
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
		return true;
	}

	private static Logger getLogger() {
		return Logger.getLogger(TAG);
	}
}
