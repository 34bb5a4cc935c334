// Stand-in for the AMap location SDK (not served): real fixes from Android's LocationManager, handed on as AMapLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private final Context context;
	private final LocationManager manager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** The provider's last fix (LocationManager.GPS_PROVIDER or NETWORK_PROVIDER), or null. */
	public AMapLocation getLastKnownLocation(String provider) {
		Location fix = manager.getLastKnownLocation(provider);
		return fix == null ? null : new AMapLocation(context, fix);
	}

	/** Fixes from the provider go to the listener on the main thread until removeUpdates. */
	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		LocationListener l = new LocationListener() {
			public void onLocationChanged(Location fix) {
				listener.onLocationChanged(new AMapLocation(context, fix));
			}

			public void onStatusChanged(String p, int status, Bundle extras) {
			}

			public void onProviderEnabled(String p) {
			}

			public void onProviderDisabled(String p) {
			}
		};
		removeUpdates(listener);
		listeners.put(listener, l);
		manager.requestLocationUpdates(provider, minTime, minDistance, l, Looper.getMainLooper());
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener l = listeners.remove(listener);
		if (l != null) {
			manager.removeUpdates(l);
		}
	}

	public void destroy() {
		for (LocationListener l : listeners.values()) {
			manager.removeUpdates(l);
		}
		listeners.clear();
	}
}
