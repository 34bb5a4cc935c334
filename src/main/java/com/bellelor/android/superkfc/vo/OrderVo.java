/*
 * Wraps an order's JSON; isPending is true only for the exact status text pending, so a missing
 * status counts as not pending.
 */
package com.bellelor.android.superkfc.vo;

import org.json.JSONObject;

/**
 * An order of the user: {orderId, status ("pending" until it is done), ...}.
 */
public class OrderVo {
	private final JSONObject json;

	public OrderVo(JSONObject json) {
		this.json = json;
	}

	public boolean isPending() {
		return "pending".equals(json.optString("status"));
	}

	public JSONObject toJson() {
		return json;
	}
}
