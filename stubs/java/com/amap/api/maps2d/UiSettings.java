// Stand-in for the AMap 2D map SDK (not served): the map's on-screen controls; the stand-in draws none.
package com.amap.api.maps2d;

public class UiSettings {
	/**
	 * Ignored here; the SDK shows or hides zoom buttons.
	 */
	public void setZoomControlsEnabled(boolean enabled) {
	}
}
