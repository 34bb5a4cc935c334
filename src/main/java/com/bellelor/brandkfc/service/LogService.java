/*
 * Queues user, log, usage-profile and event payloads in a persistent LogStore and uploads them
 * later. Each public post method builds a LogEntry whose URL is the server, the context path and a
 * fixed endpoint, saves it, then sends message 1 to the handler on the service's own
 * HandlerThread. uploadPendingLogs walks the stored entries and deletes each one only after the
 * server confirms it. The store and handler are created in onCreate, so the post methods must not
 * run before it.
 */
package com.bellelor.brandkfc.service;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.hp.smartmobile.CommonUtils;
import com.bellelor.brandkfc.AppConfig;

import cj.LogStore;
import ck.LogStoreContext;
import cn.HttpRequest;
import cn.NetworkUtils;
import co.LogEntry;

public class LogService extends Service{
	private LogBinderBase binder;
	private LogHandler logHandler;
	private LogStore logStore;
	private static final String TAG_NAME=LogService.class.getSimpleName();
	
	public LogService() {
		binder=new LogBinder(this);
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		LogStoreContext storeContext=new LogStoreContext(this);
		logStore =new LogStore(storeContext);
		HandlerThread handlerThread=new HandlerThread(TAG_NAME);
		handlerThread.start();
		logHandler =new LogHandler(this,handlerThread.getLooper());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quitting the looper drops any messages still queued, but saved entries remain in the
		// store for a later upload.
		logHandler.getLooper().quit();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	public void logUser(String server,String user) {
		LogEntry i=new co.LogEntry();
		// With server "S" and context path "/c" the entry goes to "S/c/mas/mobile/logUser"; the
		// other three methods differ only in the last path segment.
		i.setUrl(server+AppConfig.getInstance().getContextPath()+"/mas/mobile/logUser");
		i.setBody(user);
		i.setTimestamp((new Date()).getTime());
		LogEntry o=(LogEntry)logStore.save(i);
		Message message = logHandler.obtainMessage();
		message.what=1;
		logHandler.sendMessage(message);
	}
	
	public void postLog(String server,String log) {
		LogEntry i=new co.LogEntry();
		i.setUrl(server+AppConfig.getInstance().getContextPath()+"/mas/mobile/postLog");
		i.setBody(log);
		i.setTimestamp((new Date()).getTime());
		logStore.save(i);
		Message message = logHandler.obtainMessage();
		message.what=1;
		logHandler.sendMessage(message);
	}
	
	public void postUsageProfile(String server,String profile) {
		LogEntry i=new co.LogEntry();
		i.setUrl(server+AppConfig.getInstance().getContextPath()+"/mas/mobile/postUsageProfile");
		i.setBody(profile);
		i.setTimestamp((new Date()).getTime());
		logStore.save(i);
		Message message = logHandler.obtainMessage();
		message.what=1;
		logHandler.sendMessage(message);
	}
	
	public void logEvent(String server,String logEvent) {
		LogEntry i=new co.LogEntry();
		i.setUrl(server+AppConfig.getInstance().getContextPath()+"/mas/mobile/logEvent");
		i.setBody(logEvent);
		i.setTimestamp((new Date()).getTime());
		logStore.save(i);
		Message message = logHandler.obtainMessage();
		message.what=1;
		logHandler.sendMessage(message);
	}
	
	final void uploadPendingLogs() {
		try{
			int network=NetworkUtils.getNetworkType(this);
			// When the network type is -1 nothing is sent and every entry stays stored for another
			// pass.
			if(network==-1)
				return;
			ArrayList<LogEntry> logs = logStore.loadAll();
			if(logs==null)
				return;
			for(LogEntry log : logs) {
				String content="log "+log.getId();
				HttpRequest request=new HttpRequest(content, log.getUrl());
				request.setBody(log.getBody());
				String data = request.post(this, "application/json", CommonUtils.getPath(log.getUrl()), log.getBody());
				if(!TextUtils.isEmpty(data)){
					JSONTokener jsonTokener=new JSONTokener(data);
					final JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
					// Only a JSON object with status "ok" removes the entry; an empty reply or any
					// other status keeps it for retry. A reply that is not an object or lacks
					// status throws, which ends this pass, so the remaining entries wait as well.
					if (jsonObject.getString("status").equals("ok")) {
						logStore.delete(log);
					} 
				}
			}
		} catch(Exception e) {
			logger().warn(e.toString(), e);
		}
	}
	
	private static Logger logger() {
		return Logger.getLogger(TAG_NAME);
	}
}
