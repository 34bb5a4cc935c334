/*
 * Process-wide location helper over the AMap location SDK. getLastLocation prefers the fix this
 * object last stored, then the last known GPS fix, then the network fix. startLocation registers
 * one listener per provider; the first fix to arrive is stored, ends the request and is passed on.
 * The request state and its proxy are guarded by the object's lock.
 */
package manager;

import android.content.Context;
import android.location.LocationManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

/**
 * The device's location through the AMap location SDK: the last known fix, and one fresh fix
 * (from the GPS or the network provider, whichever comes first) for a listener.
 */
public class AMapLocator {

	/**
	 * Order matters: GPS is asked first for a last known fix.
	 */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private static AMapLocator instance;

	private LocationManagerProxy proxy;
	private AMapLocationListener[] requests;
	private AMapLocation location;

	public static synchronized AMapLocator getInstance() {
		if (instance == null) {
			instance = new AMapLocator();
		}
		return instance;
	}

	/** {"0", latitude, longitude} of the newest fix known, or {"1", null, null} without one. */
	public String[] getLastLocation(Context context, String option, int mode) {
		// The stored fix wins even if it is older; the providers are asked only when none is
		// stored yet.
		AMapLocation fix = getLocation();
		for (int i = 0; fix == null && i < PROVIDERS.length; i++) {
			fix = LocationManagerProxy.getInstance(context).getLastKnownLocation(PROVIDERS[i]);
		}
		if (fix == null) {
			return new String[] { "1", null, null };
		}
		// Stored so the next call returns this fix without asking the providers again.
		location = fix;
		return new String[] { "0", String.valueOf(fix.getLatitude()), String.valueOf(fix.getLongitude()) };
	}

	/** The newest fix this locator received, or null. */
	public synchronized AMapLocation getLocation() {
		return location;
	}

	/** The next fix goes to the listener (on the main thread), once; a new request replaces one still waiting. */
	public synchronized void startLocation(Context context, final AMapLocationListener listener) {
		stopLocation();
		proxy = LocationManagerProxy.getInstance(context);
		// Captured so a callback can tell whether its request is still the current one.
		final LocationManagerProxy requested = proxy;
		requests = new AMapLocationListener[PROVIDERS.length];
		for (int i = 0; i < PROVIDERS.length; i++) {
			requests[i] = new AMapLocationListener() {
				public void onLocationChanged(AMapLocation fix) {
					synchronized (AMapLocator.this) {
						// After the first fix, stopLocation sets proxy to null, so a fix from the
						// other provider that arrives later is dropped.
						if (proxy != requested) {
							return;
						}
						location = fix;
						stopLocation();
					}
					// Called outside the lock, so the listener never runs while holding the
					// locator's monitor.
					listener.onLocationChanged(fix);
				}
			};
			try {
				// The arguments are the minimum interval of 2000 ms and the minimum distance of 10
				// m between updates.
				proxy.requestLocationData(PROVIDERS[i], 2000, 10, requests[i]);
			} catch (Exception e) {
				// this provider is not on the device
			}
		}
	}

	public synchronized void stopLocation() {
		// A null proxy means no request is active, so repeated calls do nothing.
		if (proxy != null) {
			for (AMapLocationListener l : requests) {
				proxy.removeUpdates(l);
			}
			proxy = null;
			requests = null;
		}
	}
}
