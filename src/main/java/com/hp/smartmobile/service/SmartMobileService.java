package com.hp.smartmobile.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.domain.Status;

import java.lang.ref.WeakReference;

/**
 * <p>The service layer of SmartMobile.</p>
 */
public abstract class SmartMobileService {
	
	private final static String TAG = "SmartMobileService";

	private IContextable mContext;
	private OnStatusChangeListener mListener;
	private ServiceHandler mHandler;
	
	public SmartMobileService(IContextable context) {
		mContext = context;
		// The handler is bound to the main looper, so handleMessage always runs on the main
		// thread, whatever thread sends.
		mHandler = new ServiceHandler(this);
	}
	

	/**
	 * 
	 * <p>Overrider this onExternalActivityResult to handle the result from external Activity agent. </p>
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	protected void onExternalActivityResult (int requestCode, int resultCode, Intent data) {};
	
	/**
	 * <p>Call when init the service.
	 * maybe init some network async task inner this method call.</p>
	 */
	protected void onCreate() {}

	/**
	 * <p>Call when destroy the service.
	 * maybe cancel the async task while this method call.</p>
	 */
	protected void onDestroy() {}
	
	/**
	 * <p>Set the ReadyListener.</p>
	 * @param listener
	 */
	public void setInitializationListener(OnStatusChangeListener listener){
		this.mListener = listener;
	}
	
	/**
	 * <p>Get the ReadyListener.</p>
	 * @return
	 */
	public OnStatusChangeListener getInitializtionListener(){
		return mListener;
	}
	
	/**
	 * <p>Get the current Context.</p>
	 * @return
	 */
	public IContextable getContext() {
		return mContext;
	}
	
	/**
	 * The message is queued for the main thread. Handler.sendMessage returns false if it could not
	 * be queued.
	 */
	public boolean sendMessage (Message message) {
		return this.mHandler.sendMessage(message);
	}
	
	/**
	 * The default ignores messages; subclasses override it.
	 */
	protected void handleMessage (Message message) {
		
	}
	
	/**
	 * It is static and holds only a weak reference, so queued messages do not keep the service
	 * alive. Once the service is collected, messages are dropped.
	 */
	private static class ServiceHandler extends Handler {
		private WeakReference<SmartMobileService> mRefService;
		
		public ServiceHandler(SmartMobileService service) {
			super(Looper.getMainLooper());
			mRefService = new WeakReference<SmartMobileService>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SmartMobileService service = mRefService.get();
			if (service != null) {
				service.handleMessage(msg);
			}
		}
	}
	
	
	/**
	 * DefaultServiceLocator counts every onReady call toward its all-ready total, so each service
	 * should report ready once.
	 */
	public interface OnStatusChangeListener {
		public void onStatusChange(Status status);
		
		public void onReady(SmartMobileService service);
		
		public void onFail(Exception status);
		
	}
}
