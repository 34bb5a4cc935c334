/*
 * Forwards page-tracking calls to UsageProfileService, which runs as a bound Android service.
 * onCreate binds it. On connection, the AIDL interface is handed to the instance registered as
 * "USAGEPROFILE_SERVICE", which stores it and reports ready to its initialization listener. Calls
 * made while unbound are dropped, and endTrack then returns null. The remote side keeps one
 * profile and rejects trackPage before beginTrack, so callers must use the order beginTrack, then
 * trackPage, then endTrack.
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

public class Mos3UsageProfileService extends AIDLService implements IUsageProfileService {

	/**
	 * Null before the first connection and after a disconnect.
	 */
	private IUsageProfileService mService;
	
	public Mos3UsageProfileService(IContextable context) {
		super(context);
	}
	
	@Override
	protected void onCreate() {
		Context context = (Context) getContext().getRawContext();

		Intent intent = new Intent(context, UsageProfileService.class);

		// Asynchronous; the interface arrives through serviceConnection.
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			String csvrName = name.getClassName();
			String psvrName = name.getPackageName();

			Context context = (Context) getContext().getRawContext();
			String pkgName = context.getPackageName();

			String cname = UsageProfileService.class.getName();

			// Only this package's UsageProfileService disconnect removes the
			// "USAGEPROFILE_SERVICE" registration; the field is cleared either way.
			if (csvrName.equals(cname) && psvrName.equals(pkgName)) {
				SmartMobile.singleton().getServiceLocator().unRegisterService("USAGEPROFILE_SERVICE");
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

			String cname = UsageProfileService.class.getName();

			if (csvrName.equals(cname) && psvrName.equals(pkgName)) {
				IUsageProfileService aSvr = IUsageProfileService.Stub.asInterface(service);

				// The interface goes to the instance the locator holds under
				// "USAGEPROFILE_SERVICE".
				Mos3UsageProfileService svr = (Mos3UsageProfileService) SmartMobile.singleton().getServiceLocator()
						.lookupService("USAGEPROFILE_SERVICE");

				svr.bindRemoteService(aSvr);
			}
		}
	};
	@Override
	public void trackPage(String pageId) throws RemoteException {
		if(mService!=null){
			mService.trackPage(pageId);
		}
	}

	@Override
	public void beginTrack(String userId, String appId, String deviceId,
			String appVer, String containerVer) throws RemoteException {
		if(mService!=null){
			mService.beginTrack(userId, appId, deviceId, appVer, containerVer);
		}
	}

	@Override
	public String endTrack() throws RemoteException {
		// Null while unbound, the same result as a profile that has no exit page.
		return mService!=null?mService.endTrack():null;
	}
	
	/**
	 * Stores the interface before onReady, so the listener can start tracking right away.
	 */
	public void bindRemoteService(IUsageProfileService service) {
		this.mService = service;
		SmartMobileService.OnStatusChangeListener lis = this.getInitializtionListener();
		if (lis != null) {
			lis.onReady(this);
		}
	}
}
