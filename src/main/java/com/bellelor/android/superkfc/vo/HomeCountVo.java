/*
 * Wraps the counts JSON; absent counts read as 0, and getCoupon wraps the coupon object anew on
 * each call or returns null when it is missing.
 */
package com.bellelor.android.superkfc.vo;

import org.json.JSONObject;

/**
 * {orderCount, badgeCount, coupon}.
 */
public class HomeCountVo {
	private final JSONObject json;

	public HomeCountVo(JSONObject json) {
		this.json = json;
	}

	public int getOrderCount() {
		return json.optInt("orderCount");
	}

	public int getBadgeCount() {
		return json.optInt("badgeCount");
	}

	public CouponVo getCoupon() {
		JSONObject c = json.optJSONObject("coupon");
		return c == null ? null : new CouponVo(c);
	}
}
