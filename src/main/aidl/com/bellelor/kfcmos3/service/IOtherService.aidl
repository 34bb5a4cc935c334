package com.bellelor.kfcmos3.service;

interface IOtherService {
	void syncTime(String serverUrl);
	long currentTimeMillis();
}
