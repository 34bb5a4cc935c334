/*
 * Proxies mobilet metadata and download calls to MobiletService, which runs as a bound Android
 * service. onCreate starts the bind. When the connection arrives, the AIDL interface is handed to
 * the instance registered as "MOBILET_SERVICE", which stores it and tells its initialization
 * listener it is ready. Before that, and after a disconnect, each call returns null or 0 and never
 * reaches the remote side.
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
import com.hp.smartmobile.service.SmartMobileService;

public class Mos3MobiletService extends AIDLService implements IMobiletService {

	/**
	 * Remote interface; it is null until bindRemoteService runs and is null again after
	 * onServiceDisconnected.
	 */
	private IMobiletService mService;

	public Mos3MobiletService(IContextable context) {
		super(context);
	}

	@Override
	protected void onCreate() {
		Context context = (Context) getContext().getRawContext();

		Intent intent = new Intent(context, MobiletService.class);

		// BIND_AUTO_CREATE starts MobiletService if it is not running; the interface arrives
		// later, asynchronously, through serviceConnection.
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			String csvrName = name.getClassName();
			String psvrName = name.getPackageName();

			Context context = (Context) getContext().getRawContext();
			String pkgName = context.getPackageName();

			String cname = MobiletService.class.getName();

			// Only a disconnect of this package's MobiletService removes the "MOBILET_SERVICE"
			// registration, while mService is cleared in both branches.
			if (csvrName.equals(cname) && psvrName.equals(pkgName)) {
				SmartMobile.singleton().getServiceLocator().unRegisterService("MOBILET_SERVICE");
				mService = null;
			} else {
				mService = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			String csvrName = name.getClassName();
			String psvrName = name.getPackageName();

			Context context = (Context) getContext().getRawContext();
			String pkgName = context.getPackageName();

			String cname = MobiletService.class.getName();

			if (csvrName.equals(cname) && psvrName.equals(pkgName)) {
				IMobiletService aSvr = IMobiletService.Stub.asInterface(service);

				// The interface goes to whatever instance the locator holds under
				// "MOBILET_SERVICE", so this service must be registered under that name before the
				// connection completes.
				Mos3MobiletService svr = (Mos3MobiletService) SmartMobile.singleton().getServiceLocator()
						.lookupService("MOBILET_SERVICE");

				svr.bindRemoteService(aSvr);
			}
		}
	};

	@Override
	public String mobiletMeta(String serverUrl, String request) throws RemoteException {
		return mService != null ? mService.mobiletMeta(serverUrl, request) : null;
	}

	@Override
	public String downloadMobilet(String serverUrl, String request) throws RemoteException {
		return mService != null ? mService.downloadMobilet(serverUrl, request) : null;
	}

	@Override
	public int downloadMobiletDiff(String serverUrl, String request, String destDirectory)
			throws RemoteException {
		// While unbound, 0 is returned.
		return mService != null ? mService.downloadMobiletDiff(serverUrl, request, destDirectory) : 0;
	}

	/**
	 * Stores the interface before calling onReady, so the listener can use the service at once.
	 */
	public void bindRemoteService(IMobiletService service) {
		this.mService = service;
		SmartMobileService.OnStatusChangeListener lis = this.getInitializtionListener();
		if (lis != null) {
			lis.onReady(this);
		}
	}
}
