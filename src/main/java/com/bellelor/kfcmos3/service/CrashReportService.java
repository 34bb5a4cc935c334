/*
 * Framework service that uploads stored crash reports as soon as it is created. onCreate tells the
 * initialization listener, if there is one, that the upload is starting (status code 0). It then
 * starts the submit through AsynSubmitCrash, and only after that reports the service ready.
 * onDestroy cancels the submitter's work before the base teardown.
 */
package com.bellelor.kfcmos3.service;

import android.content.Context;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.domain.Status;
import com.hp.smartmobile.service.SmartMobileService;
import com.bellelor.kfcmos3.AsynSubmitCrash;

/**
 * service to start a crash submit
 */
public class CrashReportService extends SmartMobileService {
	private AsynSubmitCrash crashSubmitter;

	public CrashReportService(IContextable context) {
		super(context);
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
		
		OnStatusChangeListener listener = getInitializtionListener();
		if (listener != null) {
			Status status = new Status();
			status.setMessage("Start upload crash report");
			status.setStatusCode(0);
			listener.onStatusChange(status);
		}
		
		Context context = (Context) getContext().getRawContext();
		crashSubmitter = new AsynSubmitCrash(context);
		crashSubmitter.submitCrashsNow();
		if (listener != null) {
			listener.onReady(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		// crashSubmitter is set only in onCreate, so this assumes onCreate ran.
		crashSubmitter.cancelAll();
		super.onDestroy();
	}
}
