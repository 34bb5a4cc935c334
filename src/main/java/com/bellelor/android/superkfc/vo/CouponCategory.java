/*
 * Wraps a category's JSON; getId always returns a Long, 0 when id is absent or not numeric, while
 * the text getters fall back to null.
 */
package com.bellelor.android.superkfc.vo;

import org.json.JSONObject;

/**
 * A coupon category: {id, name, imageUrl}.
 */
public class CouponCategory {
	private final JSONObject json;

	public CouponCategory(JSONObject json) {
		this.json = json;
	}

	public Long getId() {
		return Long.valueOf(json.optLong("id"));
	}

	public String getName() {
		return json.optString("name", null);
	}

	public String getImageUrl() {
		return json.optString("imageUrl", null);
	}
}
