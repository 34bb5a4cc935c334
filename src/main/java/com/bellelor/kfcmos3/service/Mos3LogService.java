/*
 * Framework-side log service that reaches LogService through an Android service binding. onCreate
 * binds with BIND_AUTO_CREATE. When the connection arrives, the interface goes to the instance
 * registered as LOG_SERVICE through bindRemoteService, which stores it and only then reports that
 * instance ready to its initialization listener. Until then, and again after a disconnect, each of
 * the four log calls does nothing and the record is lost.
 */
package com.bellelor.kfcmos3.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.SmartMobile;

public class Mos3LogService extends AIDLService implements ILogService {

	/**
	 * Set only by bindRemoteService and cleared on disconnect; while it is null, log calls are
	 * dropped.
	 */
	private ILogService mService;

	public Mos3LogService(IContextable context) {
		super(context);
	}

	@Override
	protected void onCreate() {
		Context app = (Context) getContext().getRawContext();
		Intent intent = new Intent(app, LogService.class);
		app.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void logUser(String serverUrl, String logJason) throws RemoteException {
		if (mService != null) {
			mService.logUser(serverUrl, logJason);
		}
	}

	@Override
	public void postLog(String serverUrl, String logJason) throws RemoteException {
		if (mService != null) {
			mService.postLog(serverUrl, logJason);
		}
	}

	@Override
	public void postUsageProfile(String serverUrl, String logJason) throws RemoteException {
		if (mService != null) {
			mService.postUsageProfile(serverUrl, logJason);
		}
	}

	@Override
	public void postEvent(String serverUrl, String logJson) throws RemoteException {
		if (mService != null) {
			mService.postEvent(serverUrl, logJson);
		}
	}

	public void bindRemoteService(ILogService service) {
		this.mService = service;

		OnStatusChangeListener lis = this.getInitializtionListener();
		if (lis != null) {
			lis.onReady(Mos3LogService.this);
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			String csvrName = name.getClassName();
			String psvrName = name.getPackageName();
			Context app = (Context) getContext().getRawContext();
			String pkgName = app.getPackageName();
			String cname = LogService.class.getName();
			// LOG_SERVICE is unregistered only when LogService in this app's package disconnects;
			// any other component just clears the interface.
			if (csvrName.equals(cname) && psvrName.equals(pkgName)) {
				SmartMobile.singleton().getServiceLocator().unRegisterService("LOG_SERVICE");
				mService = null;
			} else {
				mService = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// get the remote service stub and bind it to the local log service
			String csvrName = name.getClassName();
			String psvrName = name.getPackageName();
			Context app = (Context) getContext().getRawContext();
			String pkgName = app.getPackageName();
			String cname = LogService.class.getName();
			// The same component check guards the handoff, and the lookup expects LOG_SERVICE to
			// be a Mos3LogService, otherwise the cast throws.
			if (csvrName.equals(cname) && psvrName.equals(pkgName)) {
				ILogService aSvr = ILogService.Stub.asInterface(service);
				Mos3LogService svr = (Mos3LogService) SmartMobile.singleton().getServiceLocator()
						.lookupService("LOG_SERVICE");
				svr.bindRemoteService(aSvr);
			}
		}
	};
}
