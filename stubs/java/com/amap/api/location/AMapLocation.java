// Stand-in for the AMap location SDK (not served): an Android location fix with its city and address from Android's Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.List;

public class AMapLocation extends Location {
	private String city = "";
	private String address = "";

	/** Copies the fix and, where a Geocoder is present, looks up its city and address (else both stay ""). */
	public AMapLocation(Context context, Location fix) {
		super(fix);
		// City and address come from Android's Geocoder here, not from the AMap service, and stay
		// empty without one.
		if (!Geocoder.isPresent()) {
			return;
		}
		try {
			List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
			if (found != null && !found.isEmpty()) {
				Address a = found.get(0);
				city = a.getLocality() != null ? a.getLocality() : "";
				address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : "";
			}
		} catch (Exception e) {
			// no geocoding service: city and address stay empty
		}
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}
}
