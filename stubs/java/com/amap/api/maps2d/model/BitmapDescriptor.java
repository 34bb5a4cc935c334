// Stand-in for the AMap 2D map SDK (not served): a marker icon, as the drawable it comes from.
package com.amap.api.maps2d.model;

public class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
