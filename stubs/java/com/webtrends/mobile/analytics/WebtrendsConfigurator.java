// Stand-in for the Webtrends analytics SDK (not served): reads the collector settings from the app's wt_dc_* strings.
package com.webtrends.mobile.analytics;

import android.content.Context;

public class WebtrendsConfigurator {

	/**
	 * Reads wt_dc_dcsid and wt_dc_enabled from the string resources of the app's
	 * package. A missing string leaves that setting unset; collecting stays on unless
	 * wt_dc_enabled is "false".
	 */
	public static void ConfigureDC(Context context) {
		WebtrendsDataCollector dc = WebtrendsDataCollector.getInstance();
		dc.dcsid = readString(context, "wt_dc_dcsid");
		dc.enabled = !"false".equalsIgnoreCase(readString(context, "wt_dc_enabled"));
	}

	private static String readString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}
}
