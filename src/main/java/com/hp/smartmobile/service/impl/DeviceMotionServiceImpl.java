/*
 * Detects shakes from the accelerometer and reports them to registered listeners. startWatchShake
 * looks up the SensorManager and accelerometer on first use. It then wraps each listener in a
 * ShakeDetector registered with the sensor, and keeps a map from listener to detector so
 * stopWatchShake can unregister the right one. Setup failures and duplicate registrations are
 * reported asynchronously on the UI thread through the listener's onFail.
 */
package com.hp.smartmobile.service.impl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.service.IDeviceMotionService;
import com.hp.smartmobile.service.SmartMobileService;

import java.util.HashMap;
import java.util.Map;

public class DeviceMotionServiceImpl extends SmartMobileService implements IDeviceMotionService {

	private SensorManager sensorMgr;
	private Sensor accelerometer;
	/**
	 * Each caller listener maps to the single SensorEventListener registered for it; entries are
	 * added only after sensorMgr is set.
	 */
	private Map<OnShakeListener, SensorEventListener> shakeListeners = new HashMap<OnShakeListener, SensorEventListener>();

	public DeviceMotionServiceImpl(IContextable context) {
		super(context);
		
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
		// Signals readiness at once; no sensor is touched until a listener is registered.
		OnStatusChangeListener listener = this.getInitializtionListener();
		if (listener != null) {
			listener.onReady(this);
		}
	}

	@Override
	public void startWatchShake(final OnShakeListener listener) {
		final IContextable wrapContext = this.getContext();
		// The lookup is repeated on each call until it succeeds, because both fields are set only
		// together.
		if (sensorMgr == null) {
			SensorManager sMgr = (SensorManager) ((Context) wrapContext.getRawContext()).getSystemService(Context.SENSOR_SERVICE);
			if (sMgr != null) {
				Sensor accelerometerSensor = sMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if (accelerometerSensor != null) {
					sensorMgr = sMgr;
					accelerometer = accelerometerSensor;
				} else {
					wrapContext.runOnUIThread(new Runnable() {

						@Override
						public void run() {
							listener.onFail(new DeviceMotionServiceException(DeviceMotionServiceException.ERR_NO_SENSOR));

						}
					});
				}
			} else {
				wrapContext.runOnUIThread(new Runnable() {

					@Override
					public void run() {
						listener.onFail(new DeviceMotionServiceException(DeviceMotionServiceException.ERR_NO_SENSOR_MANAGER));

					}
				});
			}
		}
		if (sensorMgr != null) {
			// A listener already in the map is rejected rather than registered a second time.
			if (!shakeListeners.containsKey(listener)) {
				ShakeDetector shakeDetector = new ShakeDetector();
				shakeDetector.setOnShakeListener(listener);
                sensorMgr.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);
                shakeListeners.put(listener, shakeDetector);
			} else {
				wrapContext.runOnUIThread(new Runnable() {

					@Override
					public void run() {
						listener.onFail(new DeviceMotionServiceException(DeviceMotionServiceException.ERR_REGISTERED_LISTENER));

					}
				});
			}
		}
	}

	@Override
	public void stopWatchShake(OnShakeListener listener) {
	  // An unknown listener is ignored; sensorMgr is non-null here because map entries exist only
	  // after it was set.
	  if (shakeListeners.containsKey(listener)){
		  SensorEventListener sensorListener = shakeListeners.get(listener);
		  sensorMgr.unregisterListener(sensorListener);
		  shakeListeners.remove(listener);
	  }
	}

	public class ShakeDetector implements SensorEventListener {

		/*
		 * The gForce that is necessary to register as shake. Must be greater
		 * than 1G (one earth gravity unit).
		 */
		private static final float SHAKE_THRESHOLD_GRAVITY = 2.1F;

	    /*
		 * The minimum time between shakes.
		 */
		private static final int SHAKE_SLOP_TIME_MS = 500;

		/*
		 * Time without shakes after which the shake count is reset.
		 */
		private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

		private OnShakeListener mListener;
		private long mShakeTimestamp;
		private int mShakeCount;

		public void setOnShakeListener(OnShakeListener listener) {
			this.mListener = listener;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Ignore
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (mListener != null) {

				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				// Dividing by standard gravity expresses each axis in g units.
				float gX = x / SensorManager.GRAVITY_EARTH;
				float gY = y / SensorManager.GRAVITY_EARTH;
				float gZ = z / SensorManager.GRAVITY_EARTH;

				// gForce will be close to 1 when there is no movement.
				float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

				// Example: a device lying flat reads about (0, 0, 9.81), giving a gForce near 1.0,
				// well under the 2.1 threshold.
				if (gForce > SHAKE_THRESHOLD_GRAVITY) {
					// Example: after a shake accepted at 700 ms, one at 1000 ms is dropped and one
					// at 1300 ms is accepted.
					final long now = System.currentTimeMillis();
					// ignore shake events too close to each other (500ms)
					if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
						return;
					}

					// reset the shake count after 3 seconds of no shakes
					if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
						// Counting restarts when more than 3000 ms have passed since the last
						// accepted shake.
						mShakeCount = 0;
					}

					mShakeTimestamp = now;
					mShakeCount++;

					// Only the magnitude is passed to the listener; the count stays inside the
					// detector.
					mListener.onShake(gForce);
				}
			}
		}
	}

}
