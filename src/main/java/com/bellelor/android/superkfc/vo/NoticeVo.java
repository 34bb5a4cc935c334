/*
 * Wraps a store's JSON and reads each field on demand. getItems builds a fresh StoreItem list on
 * every call, in JSON order, and the list is empty when items is missing.
 */
package com.bellelor.android.superkfc.vo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A store (or a home feed entry): {storeId, name, address, latitude, longitude, distance (m),
 * items:[{name, iconUrl}]}.
 */
public class NoticeVo {
	private final JSONObject json;

	public NoticeVo(JSONObject json) {
		this.json = json;
	}

	public String getStoreId() {
		return json.optString("storeId", null);
	}

	public String getName() {
		return json.optString("name", null);
	}

	public String getAddress() {
		return json.optString("address", null);
	}

	public double getLatitude() {
		// optDouble gives NaN when latitude is absent or not a number, so test with Double.isNaN
		// before using it; the same holds for longitude.
		return json.optDouble("latitude");
	}

	public double getLongitude() {
		return json.optDouble("longitude");
	}

	/** Metres from the place the stores were looked up for, or null. */
	public Double getDistance() {
		// has() turns an absent distance into null instead of NaN.
		return json.has("distance") ? Double.valueOf(json.optDouble("distance")) : null;
	}

	public List<StoreItem> getItems() {
		List<StoreItem> items = new ArrayList<StoreItem>();
		JSONArray list = json.optJSONArray("items");
		for (int i = 0; list != null && i < list.length(); i++) {
			items.add(new StoreItem(list.optJSONObject(i)));
		}
		return items;
	}

	public JSONObject toJson() {
		return json;
	}
}
