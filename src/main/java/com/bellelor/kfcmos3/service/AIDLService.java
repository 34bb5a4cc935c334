package com.bellelor.kfcmos3.service;

import android.os.IBinder;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.service.SmartMobileService;

/**
 * Abstract class of SmartMobileService supports AIDL Service
 */
public abstract class AIDLService extends SmartMobileService {

	/**
	 * asBinder is final, so a subclass can implement an AIDL interface without handing out a
	 * binder.
	 */
	public AIDLService(IContextable context) {
		super(context);
	}

	/**
	 * This local service has no binder of its own; always returns null.
	 */
	public final IBinder asBinder() {
		return null;
	}
}
