/*
 * Wraps one coupon's JSON; the expiry is null when absent, and the value never returns null.
 */
package com.bellelor.android.superkfc.vo;

import org.json.JSONObject;

/**
 * The coupon shown on the "me" page: {expireTime (ms), value}.
 */
public class CouponVo {
	private final JSONObject json;

	public CouponVo(JSONObject json) {
		this.json = json;
	}

	public Long getExpireTime() {
		return json.has("expireTime") ? Long.valueOf(json.optLong("expireTime")) : null;
	}

	public String getValue() {
		return json.optString("value", "");
	}
}
