/*
 * Keeps a clock offset against a server. syncTime queues an HTTP POST to the server's sync path on
 * a dedicated handler thread, reads the server's current timestamp from the JSON reply, and stores
 * server time minus local time. currentTimeMillis adds that offset to local time. The offset is
 * static, so all instances share it, and a failed sync keeps the last value.
 */
package com.bellelor.kfcmos3.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bellelor.kfcmos3.utils.JSONUtil;
import com.bellelor.kfcmos3.utils.RawHttpPostTask;

import java.util.Map;

import org.apache.log4j.Logger;

public class OtherService extends Service {

	private static final String TAG = OtherService.class.getSimpleName();
	
	private Handler otherHandler;
	/**
	 * Starts at 0, meaning plain local time. Example: with server 1,700,000,000,500 and local
	 * 1,700,000,000,000, the offset becomes 500, and later reads return local time plus 500.
	 */
	private static long timeMillisOffset = 0L ; 
	
	private static final String URL_PATH_SYNCTS = "/mas/mobile/syncTS";
	
	private IOtherService.Stub mBinder = new IOtherService.Stub() {
		
		@Override
		public void syncTime(String serverUrl) throws RemoteException {
			OtherService.this.syncTime(serverUrl);
		}
		
		@Override
		public long currentTimeMillis() throws RemoteException {
			return OtherService.this.currentTimeMillis();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		
		HandlerThread handlerThread = new HandlerThread(TAG);
		handlerThread.start() ;
		// Sync requests run one at a time, off the binder caller's thread.
		otherHandler = new Handler(handlerThread.getLooper()) ;
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quitting the looper ends the handler thread and discards syncs that are still queued.
		otherHandler.getLooper().quit() ;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public void syncTime(final String serverUrl){
		
		otherHandler.post(new Runnable() {
			
			@Override
			public void run() {
				long serverTime = 0L; 
				//fire http request.
				RawHttpPostTask httpPostTask = new RawHttpPostTask(
						"syncTime", serverUrl + URL_PATH_SYNCTS);
				// The blocking request runs on the handler thread, not on the caller's.
				String response = httpPostTask.execute(OtherService.this);
				if (!TextUtils.isEmpty(response)) {
					Map<String, Object> mapResp = JSONUtil.toHashMap(response);
					if (mapResp != null) {
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) mapResp.get("responseData");
						
						try{
							// If responseData or currentTs is missing or not numeric, the code
							// throws inside the try and logs the error, and serverTime stays 0.
							serverTime = Long.parseLong(map.get("currentTs").toString()) ; 
						}catch(Exception e){
							getLogger().warn(e.toString(), e);
						}
					}
				}
				// A serverTime of 0 means the sync failed, so the previous offset is kept.
				if(serverTime!=0L){
					timeMillisOffset =  serverTime-System.currentTimeMillis()   ;
				}
			}
		}) ; 
	}
	
	public long currentTimeMillis(){ 
		return System.currentTimeMillis()+timeMillisOffset ; 
	}
	
	private static Logger getLogger() {
		return Logger.getLogger(TAG);
	}
}
