/*
 * Keeps services in a name-keyed map that preserves registration order, and starts them all on a
 * background thread. Each service gets this locator as its initialization listener, so the locator
 * receives their status, ready and failure callbacks and forwards them to the one listener passed
 * to loadServices. Once every registered service has reported ready, that listener gets
 * onReady(null) and is dropped.
 */
package com.hp.smartmobile.service;

import com.hp.smartmobile.IServiceLocator;
import com.hp.smartmobile.domain.Status;
import com.hp.smartmobile.service.SmartMobileService.OnStatusChangeListener;

import java.util.LinkedHashMap;
import java.util.Set;

public class DefaultServiceLocator implements IServiceLocator, OnStatusChangeListener {

	private LinkedHashMap<String, SmartMobileService> mServices;
	private OnStatusChangeListener mLoadServicesListener;
	/**
	 * Counts onReady calls since the last loadServices; compared with the map size to tell when
	 * startup is complete.
	 */
	private int mReadyServiceCount;

	public DefaultServiceLocator(){
		mServices = new LinkedHashMap<String, SmartMobileService>();
	}

	/**
	 * <p>Get the service by name.</p>
	 * @return the service
	 */
	@Override
	public synchronized SmartMobileService lookupService(String serviceName) {
		return mServices.get(serviceName);
	}

	/**
	 * <p>Register the service to Service Locator so lookup serice can return it.</p>
	 * @param serviceName
	 * @param service
	 */
	@Override
	public synchronized void registerService(String serviceName, SmartMobileService service) {
		mServices.put(serviceName, service);
	}
	
	/**
	 * <p>Un-Register the serice from Service Locator so the app cannot get the service with lookup service.</p>
	 * @param serviceName
	 */
	@Override
	public synchronized void unRegisterService(String serviceName) {
		mServices.remove(serviceName);
	}

	/**
	 * <p>Load all services.</p>
	 */
	@Override
	public synchronized void loadServices(OnStatusChangeListener listener) {
		mLoadServicesListener = listener;
		// Reset so a repeated load counts from zero again.
		mReadyServiceCount = 0;
		Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
            	Set<String> serviceSet = mServices.keySet();
            	// Services are created in registration order, each after a status message naming
            	// it; onCreate runs on this new thread, not the caller's.
            	for (String key: serviceSet) {
        			SmartMobileService service = mServices.get(key);
        			service.setInitializationListener(DefaultServiceLocator.this);
        			Status status = new Status();
        			status.setMessage("Create "+key+" service.");
        			onStatusChange(status);
        			service.onCreate();
        		}
            }
            
        });
        t.setName("ServiceLocator_loadServices");
        t.start();
	}
	
	/**
	 * <p>Destroy the services.</p>
	 */
	@Override
	public synchronized void destroyServices(){
		for (SmartMobileService service: mServices.values()) {
			service.onDestroy();
		}
	}

	@Override
	public synchronized void onStatusChange(Status status) {
		if(mLoadServicesListener != null){
			mLoadServicesListener.onStatusChange(status);
		}
	}

	@Override
	public synchronized void onReady(SmartMobileService service) {
		Set<String> serviceSet = mServices.keySet();
    	for (String key: serviceSet) {
			SmartMobileService svr = mServices.get(key);
			if(svr==service){
				Status status = new Status();
    			status.setMessage(key+" is ready.");
    			onStatusChange(status);
    			break;
			}
		}
    	mReadyServiceCount++;
    	int ssize = mServices.size();
		// Example: with three services the third onReady makes the count 3, equal to the size, so
		// the listener fires. The count rises on every call, even for a service not in the map,
		// and with no services registered no onReady arrives here at all.
		if(mReadyServiceCount == ssize && mLoadServicesListener != null){
			OnStatusChangeListener lis = mLoadServicesListener;
			// Cleared before the call so later status and ready callbacks are no longer forwarded
			// and completion is reported only once.
			mLoadServicesListener = null;
			lis.onReady(null);
		}
		
	}

	@Override
	public synchronized void onFail(Exception exception) {
		// Failures are forwarded but neither clear the listener nor stop the remaining services
		// from loading.
		if(mLoadServicesListener != null){
			mLoadServicesListener.onFail(exception);
		}
	}
}
