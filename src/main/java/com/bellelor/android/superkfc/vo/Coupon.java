/*
 * Reads each coupon field from the wrapped JSON object at call time, so later changes to that
 * object show through the getters.
 */
package com.bellelor.android.superkfc.vo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One coupon: {couponId, categoryId, note, title, url (image), endTime (ms), price, tppids (types
 * 11 eat in, 12 takeaway, 13 buffet)}.
 */
public class Coupon {
	private final JSONObject json;

	public Coupon(JSONObject json) {
		this.json = json;
	}

	public String getCouponId() {
		return json.optString("couponId", null);
	}

	public Long getCategoryId() {
		// has() decides between null and a number, so an absent categoryId is null rather than 0.
		return json.has("categoryId") ? Long.valueOf(json.optLong("categoryId")) : null;
	}

	public String getNote() {
		return json.optString("note", null);
	}

	public String getTitle() {
		return json.optString("title", null);
	}

	public String getUrl() {
		return json.optString("url", null);
	}

	public Long getEndTime() {
		return json.has("endTime") ? Long.valueOf(json.optLong("endTime")) : null;
	}

	public String getPrice() {
		// Unlike the other text getters, an absent price does not yield null.
		return json.optString("price", "");
	}

	public JSONArray getTppids() {
		return json.optJSONArray("tppids");
	}

	/**
	 * Hands back the wrapped object itself, the same one the getters read.
	 */
	public JSONObject toJson() {
		return json;
	}
}
