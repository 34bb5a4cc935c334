/*
 * Runs scheduled OtherTask jobs one at a time, in posting order, on a private HandlerThread, and
 * reports the device clock shifted by a shared offset. schedule must follow onCreate, which
 * creates the handler.
 */
package com.bellelor.brandkfc.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import org.apache.log4j.Logger;

public class OtherService extends Service{
	private OtherBinderBase binder;
	private Handler handler;
	private static final String TAG_NAME=OtherService.class.getSimpleName();
	/**
	 * Static, so every instance and getTime share it; it is zero until something assigns it.
	 */
	static long timeOffset=0;
	
	public OtherService(){
		binder=new OtherBinder(this);
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		HandlerThread handlerThread=new HandlerThread(TAG_NAME);
		handlerThread.start();
		handler=new Handler(handlerThread.getLooper());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.getLooper().quit();
	}
	
	public void schedule(String clientTimeUpdate) {
		handler.post(new OtherTask(this,clientTimeUpdate));
	}
	
	public long getTime() {
		return System.currentTimeMillis()+timeOffset;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	static Logger logger() {
		return Logger.getLogger(TAG_NAME);
	}
}
