/*
 * Collects one usage profile of visited pages at a time: startProfile replaces any current
 * profile, trackPage appends to it, and endProfile finishes it and returns its Gson JSON.
 */
package com.bellelor.brandkfc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.Gson;

import co.UsageProfile;

public class UsageProfileService extends Service {
	private UsageProfileBinderBase binder;
	private UsageProfile profile = null;

	public UsageProfileService() {
		binder = new UsageProfileBinder(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void trackPage(String pageName) {
		// Calling before startProfile or after endProfile finds no profile and throws.
		if (profile == null) {
			throw new IllegalArgumentException("Shoud be reset before trackPage");
		}
		profile.addPage(pageName);
	}

	public void startProfile(String vendor, String platform,
			String platformVersion, String deviceModel, String appVersion) {
		profile = UsageProfile.create(vendor, platform,
				platformVersion, deviceModel, appVersion);
	}

	public String endProfile() {
		String profileJson = null;
		if (profile != null) {
			profile.finish();
			// A profile with no tracked pages yields null, and the profile is cleared either way.
			if (!TextUtils.isEmpty(profile.getTrackedPages())) {
				profileJson = new Gson().toJson(profile);
			}
		}
		profile = null;
		return profileJson;
	}
}
