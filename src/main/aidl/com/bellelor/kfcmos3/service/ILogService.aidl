package com.bellelor.kfcmos3.service;

interface ILogService {
	void logUser(String serverUrl, String logJason);
	void postLog(String serverUrl, String logJason);
	void postUsageProfile(String serverUrl, String logJason);
	void postEvent(String serverUrl, String logJson);
}
