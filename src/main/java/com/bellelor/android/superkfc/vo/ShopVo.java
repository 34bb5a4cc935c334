/*
 * Wraps the shop's JSON; name and link are read on each call and are null when absent.
 */
package com.bellelor.android.superkfc.vo;

import org.json.JSONObject;

/**
 * The online shop of the city: {name, link (the page option or URL it opens)}.
 */
public class ShopVo {
	private final JSONObject json;

	public ShopVo(JSONObject json) {
		this.json = json;
	}

	public String getName() {
		return json.optString("name", null);
	}

	public String getLink() {
		return json.optString("link", null);
	}
}
