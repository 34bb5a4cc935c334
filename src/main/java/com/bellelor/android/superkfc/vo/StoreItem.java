/*
 * Wraps one service entry's JSON; name and icon URL are read on each call and are null when
 * absent.
 */
package com.bellelor.android.superkfc.vo;

import org.json.JSONObject;

/**
 * A service of a store: {name, iconUrl}.
 */
public class StoreItem {
	private final JSONObject json;

	public StoreItem(JSONObject json) {
		this.json = json;
	}

	public String getName() {
		return json.optString("name", null);
	}

	public String getIconUrl() {
		return json.optString("iconUrl", null);
	}
}
