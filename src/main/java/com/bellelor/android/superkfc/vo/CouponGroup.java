/*
 * Parses the category id and the coupon list once, in the constructor, into a fixed id and a list
 * that the getter hands out directly.
 */
package com.bellelor.android.superkfc.vo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The coupons of one category: {categoryId, coupons:[...]}.
 */
public class CouponGroup {
	private final Long categoryId;
	private final List<Coupon> coupons = new ArrayList<Coupon>();

	public CouponGroup(JSONObject json) {
		categoryId = json.has("categoryId") ? Long.valueOf(json.optLong("categoryId")) : null;
		JSONArray list = json.optJSONArray("coupons");
		// A missing or non-array coupons field leaves the list empty; the element order is kept.
		for (int i = 0; list != null && i < list.length(); i++) {
			coupons.add(new Coupon(list.optJSONObject(i)));
		}
	}

	public Long getCategoryId() {
		return categoryId;
	}

	public List<Coupon> getCoupons() {
		return coupons;
	}
}
