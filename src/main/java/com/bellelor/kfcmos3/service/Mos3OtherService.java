/*
 * Gives the SmartMobile service layer access to the server-adjusted clock kept by OtherService,
 * which runs as a bound Android service. onCreate binds OtherService. On connection, the AIDL
 * interface is handed to the instance registered as "OTHER_SERVICE", which stores it, asks the
 * remote side to sync with the server named in AppProps, and then reports ready to its
 * initialization listener. While unbound, syncTime does nothing and currentTimeMillis returns 0.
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
import com.bellelor.kfcmos3.AppProps;

public class Mos3OtherService extends AIDLService implements IOtherService {

	/**
	 * Null before the first connection and after a disconnect.
	 */
	private IOtherService mService;

	public Mos3OtherService(IContextable context) {
		super(context);
	}

	@Override
	protected void onCreate() {
		Context context = (Context) getContext().getRawContext();

		Intent intent = new Intent(context, OtherService.class);

		// The bind is asynchronous; its result arrives through serviceConnection.
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			String csvrName = name.getClassName();
			String psvrName = name.getPackageName();

			Context context = (Context) getContext().getRawContext();
			String pkgName = context.getPackageName();

			String cname = OtherService.class.getName();

			// Only a disconnect of this package's OtherService unregisters "OTHER_SERVICE";
			// mService is cleared in both branches.
			if (csvrName.equals(cname) && psvrName.equals(pkgName)) {
				SmartMobile.singleton().getServiceLocator().unRegisterService("OTHER_SERVICE");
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

			String cname = OtherService.class.getName();

			if (csvrName.equals(cname) && psvrName.equals(pkgName)) {
				IOtherService aSvr = IOtherService.Stub.asInterface(service);

				// The interface is passed to the instance the locator holds under "OTHER_SERVICE",
				// which must already be registered there.
				Mos3OtherService svr = (Mos3OtherService) SmartMobile.singleton().getServiceLocator()
						.lookupService("OTHER_SERVICE");

				svr.bindRemoteService(aSvr);
			}
		}
	};


	@Override
	public void syncTime(String serverUrl) throws RemoteException {
		if(mService!=null){
			mService.syncTime(serverUrl);
		}
	}

	@Override
	public long currentTimeMillis() throws RemoteException {
		// While unbound this returns 0 rather than local time, so callers get no clock until the
		// connection is made.
		return mService!=null?mService.currentTimeMillis():0;
	}

	/**
	 * The interface is stored before onReady fires, so listeners can use it at once. The server
	 * time is fetched once bound, so currentTimeMillis follows the server from then on.
	 */
	public void bindRemoteService(IOtherService service) {
		this.mService = service;
		try {
			// The server URL and the virtual directory are joined with no separator added, and
			// OtherService appends its own sync path to the result. A RemoteException is only
			// printed, and onReady still fires.
			service.syncTime(AppProps.singleton().getServerUrl() + AppProps.singleton().getVirtualDir());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		SmartMobileService.OnStatusChangeListener lis = this.getInitializtionListener();
		if (lis != null) {
			lis.onReady(this);
		}
	}
}
