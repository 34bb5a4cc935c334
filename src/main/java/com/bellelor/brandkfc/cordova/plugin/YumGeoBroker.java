/*
 * Supplies the web page's geolocation calls. getLocation asks AMapLocator for a fix, with a new
 * AMapLocationCallback that posts the fix to a main-looper Handler. That handler answers the
 * stored getLocation context with coordinates only, or with a failure object. addWatch and
 * clearWatch go to the GPS or network listener of the standard geolocation plugin, which report
 * back through win and fail. The location manager and listeners are created in execute and dropped
 * by onDestroy and onReset.
 */
package com.bellelor.brandkfc.cordova.plugin;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import manager.AMapLocator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.geolocation.CordovaLocationListener;
import org.apache.cordova.geolocation.GPSListener;
import org.apache.cordova.geolocation.GeoBroker;
import org.apache.cordova.geolocation.NetworkListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YumGeoBroker extends GeoBroker{

	private LocationManager locationManager;
	private NetworkListener networkListener;
	private GPSListener gpsListener;
	
	/**
	 * Bound to the main looper, so AMap results are always answered on the main thread, whatever
	 * thread AMap calls back on.
	 */
	Handler aMapLocationHandler = new AMapLocationHandler(this);
	
	/**
	 * Only one context is held. A second getLocation replaces it, and the handler answers
	 * whichever context is stored when the message is handled. It is not cleared after the answer.
	 */
	CallbackContext locationCallbackContext;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)throws JSONException {
		// The location manager and both listeners are created on the first call of any action, and
		// again after onDestroy or onReset dropped the listeners, so they exist before any watch is
		// added or cleared.
		if (this.locationManager == null || this.gpsListener == null) {
			this.locationManager = (LocationManager) this.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
			this.networkListener = new NetworkListener(this.locationManager, this);
			this.gpsListener = new GPSListener(this.locationManager, this);
		}
		// Get location
		if (action.equals("getLocation")) {
			Log.i("applog", "bbbbbbbb");
			this.locationCallbackContext = callbackContext;
			this.aMapLocation();
		} else if (action.equals("addWatch")) {
			// args[0] is the watch id and args[1] picks the GPS listener when true, the network
			// listener when false. A missing argument throws JSONException out of execute.
			this.addWatch(args.getString(0), callbackContext,args.getBoolean(1));
		} else if (action.equals("clearWatch")) {
			this.clearWatch(args.getString(0));
		} else {
			// Unsupported action
			return false;
		}
		return true;
	}

	/**
	 * Both listeners are cleared because the id may have been added to either one.
	 */
	private void clearWatch(String watchId) {
		this.gpsListener.clearWatch(watchId);
		this.networkListener.clearWatch(watchId);
	}

	private void getCurrentLocation(CallbackContext callbackContext,boolean enableHightAccuracy, int timeout) {
		if (enableHightAccuracy) {
			this.gpsListener.addCallback(callbackContext, timeout);
		} else {
			this.networkListener.addCallback(callbackContext, timeout);
		}
	}

	private void addWatch(String timerId, CallbackContext callbackContext,boolean enableHighAccuracy) {
		if (enableHighAccuracy) {
			this.gpsListener.addWatch(timerId, callbackContext);
		} else {
			this.networkListener.addWatch(timerId, callbackContext);
		}
	}
	
	/**
	 * Called when the activity is to be shut down.
	 * Stop listener.
	 */
	@Override
	public void onDestroy() {
		if (this.networkListener != null) {
			this.networkListener.destroy();
			this.networkListener = null;
		}
		if (this.gpsListener != null) {
			this.gpsListener.destroy();
			this.gpsListener = null;
		}
		
		// AMap is stopped as well, so a pending getLocation request ends here too.
		AMapLocator.getInstance().stopLocation();
	}

	/**
	 * Called when the view navigates.
	 * Stop the listeners.
	 */
	@Override
	public void onReset() {
		this.onDestroy();
		
		AMapLocator.getInstance().stopLocation();
	}
	
	public JSONObject failLocationJSON(){
		JSONObject r = new JSONObject();
		try {
			r.put("code", "");
			r.put("message", "fail");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Converts a location into the JSON object passed to the success callback.
	 * altitude is null when the location has none; heading is null unless
	 * both bearing and speed are known.
	 * @param location
	 * @return
	 */
	@Override
	public JSONObject returnLocationJSON(Location location) {
		JSONObject r = new JSONObject();
		Float heading = null;
		try {
			r.put("latitude", location.getLatitude());
			r.put("longitude", location.getLongitude());
			// A null here removes the key in Android's JSONObject, so a fix without altitude has
			// no altitude field rather than a null one.
			r.put("altitude", (location.hasAltitude() ? location.getAltitude() : null));
			r.put("accuracy", location.getAccuracy());
			// Heading needs both flags: a bearing of 90 with no speed gives null, and the key is
			// then left out.
			heading = (location.hasBearing() ? (location.hasSpeed() ? location.getBearing() : null) : null);
			r.put("heading", heading);
			r.put("velocity", location.getSpeed());
			r.put("timestamp", location.getTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * An AMap fix carries only coordinates here, so accuracy and velocity are fixed at 0.0. The
	 * timestamp is the device clock when the object is built, not the time of the fix.
	 */
	public JSONObject returnLocationJSON(double latitude,double longitude){
		JSONObject r = new JSONObject();
		try {
			r.put("latitude", latitude);
			r.put("longitude", longitude);
			// Putting null removes the mapping, so altitude and heading never appear in this
			// object.
			r.put("altitude", null);
			r.put("accuracy", 0.0);
			r.put("heading", null);
			r.put("velocity", 0.0);
			r.put("timestamp", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return r;
	}

	/**
	 * Location success callback
	 * @param loc
	 */
	@Override
	public void win(Location loc, CallbackContext callbackContext, boolean keepCallback) {
		PluginResult result = new PluginResult(PluginResult.Status.OK,this.returnLocationJSON(loc));
		result.setKeepCallback(keepCallback);
		callbackContext.sendPluginResult(result);
	}

	/**
	 * Location error callback
	 * @param code
	 * @param msg
	 */
	@Override
	public void fail(int code, String msg, CallbackContext callbackContext, boolean keepCallback){
		JSONObject obj = new JSONObject();
		String backup = null;
		try {
			obj.put("code", code);
			obj.put("message", msg);
		} catch (JSONException e) {
			obj = null;
			// Used only when building the JSON object failed; the error is then sent as a
			// hand-built string holding the same code and message.
			backup = "{'code':"+code+",'message':'"+msg.replaceAll("'", "\'")+"'}";
		}

		PluginResult result;
		if(obj != null) {
			result = new PluginResult(PluginResult.Status.ERROR, obj);
		} else {
			result = new PluginResult(PluginResult.Status.ERROR, backup);
		}
		
		result.setKeepCallback(keepCallback);
		callbackContext.sendPluginResult(result);
	}

	/**
	 * Global listeners
	 */
	@Override
	public boolean isGlobalListener(CordovaLocationListener listener) {
		// After onDestroy both listeners are null, so nothing counts as global until execute
		// creates them again.
		if (gpsListener != null && networkListener != null) {
			return gpsListener.equals(listener) || networkListener.equals(listener);
		}
		return false;
	}
	
	
	
	/**
	 * Starts an AMap location request for the current activity.
	 */
	public void aMapLocation(){
		// Each call builds a new callback holding this broker, so the result reaches this
		// instance's handler.
		AMapLocator.getInstance().startLocation(this.cordova.getActivity(), new AMapLocationCallback(this));
	}
	
	

	/** The AMap fix, handed to the main thread. */
	static class AMapLocationCallback implements AMapLocationListener {
		private final YumGeoBroker broker;

		AMapLocationCallback(YumGeoBroker broker) {
			this.broker = broker;
		}

		@Override
		public void onLocationChanged(AMapLocation location) {
			// Only a null location counts as failure (what 0). Any non-null AMapLocation is sent
			// as what 1, with the object attached.
			broker.aMapLocationHandler.obtainMessage(location != null ? 1 : 0, location).sendToTarget();
		}
	}

	/** Answers getLocation: the fix's coordinates, or the failure. */
	static class AMapLocationHandler extends Handler {
		private final YumGeoBroker broker;

		AMapLocationHandler(YumGeoBroker broker) {
			super(Looper.getMainLooper());
			this.broker = broker;
		}

		@Override
		public void handleMessage(Message msg) {
			// No getLocation has arrived yet, so there is no one to answer and the message is
			// dropped.
			if (broker.locationCallbackContext == null) {
				return;
			}
			if (msg.what == 1) {
				AMapLocation fix = (AMapLocation) msg.obj;
				// No keepCallback is set, so Cordova treats this as the final answer for that
				// call.
				broker.locationCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
						broker.returnLocationJSON(fix.getLatitude(), fix.getLongitude())));
			} else {
				broker.locationCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
						broker.failLocationJSON()));
			}
		}
	}
}
