package com.bellelor.kfcmos3.service;

interface IUsageProfileService {
	void trackPage(String pageId);
	void beginTrack(String userId, String appId, String deviceId, String appVer, String containerVer);
	String endTrack();
}
