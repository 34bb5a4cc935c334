/*
 * A singleton facade that looks up the log service by name on every call and forwards the server
 * URL and JSON to it. Because of the fresh lookup, it always reaches the service registered at
 * that moment. A RemoteException from the service propagates to the caller.
 */
package com.bellelor.kfcmos3;

import android.content.Context;
import android.os.RemoteException;

import com.hp.smartmobile.SmartMobile;
import com.bellelor.kfcmos3.service.ILogService;

/**
 * Hands user logs and usage profiles to LOG_SERVICE, which stores them, sends them on its own
 * thread and keeps them for a retry while the server can't be reached.
 */
public class AsynLogUser {

	private static AsynLogUser instance;

	public static synchronized AsynLogUser getInstance(Context context) {
		if (instance == null) {
			instance = new AsynLogUser();
		}
		return instance;
	}

	public void logUser(String serverUrl, String json) throws RemoteException {
		getLogService().logUser(serverUrl, json);
	}

	public void postUsageProfile(String serverUrl, String json) throws RemoteException {
		getLogService().postUsageProfile(serverUrl, json);
	}

	private ILogService getLogService() {
		return (ILogService) SmartMobile.singleton().getServiceLocator().lookupService("LOG_SERVICE");
	}
}
