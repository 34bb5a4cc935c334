/*
 * Holds one usage profile at a time for page tracking. beginTrack starts a fresh profile and
 * replaces any open one. trackPage records a page on it, and endTrack closes it, returns it as
 * JSON and clears it.
 */
package com.bellelor.kfcmos3.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bellelor.kfcmos3.vo.UsageProfile;

public class UsageProfileService extends Service {

	/**
	 * Null before beginTrack and after endTrack.
	 */
	private UsageProfile usageProfile = null;

	private IUsageProfileService.Stub mBinder = new IUsageProfileService.Stub() {

		@Override
		public void trackPage(String pageId) throws RemoteException {
			UsageProfileService.this.trackPage(pageId);
		}

		@Override
		public void beginTrack(String userId, String appId, String deviceId, String appVer, String containerVer)
				throws RemoteException {
			UsageProfileService.this.beginTrack(userId, appId, deviceId, appVer, containerVer);
		}

		@Override
		public String endTrack() throws RemoteException {
			return UsageProfileService.this.endTrack();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void trackPage(String pageId) {
		if (usageProfile == null) {
			// A trackPage call before beginTrack, or after endTrack, fails here.
			throw new IllegalArgumentException("Shoud be reset before trackPage");
		}

		usageProfile.newTrack(pageId);
		
	}

	public void beginTrack(String userId, String appId, String deviceId, String appVer, String containerVer) {
		usageProfile = UsageProfile.newUsageProfile(userId, appId, deviceId, appVer, containerVer);
	}

	public String endTrack() {
		String log = null;
		
		if (usageProfile != null) {
			usageProfile.end();
			
			// A profile with no exit page gives null; the profile is discarded in both cases.
			if (!TextUtils.isEmpty(usageProfile.getExitPageId())) {
				Gson gson = new Gson();
				log = gson.toJson(usageProfile);
			}
		}
		
		usageProfile = null;
		
		return log;
	}
}
