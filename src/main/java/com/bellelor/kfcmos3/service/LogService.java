/*
 * Android service that queues log records in a local database and uploads them. Each binder call
 * builds a LocalLog whose destination is the server URL, then the AppProps virtual directory, then
 * an endpoint path. It inserts the record on the caller's thread and posts a commit message to a
 * handler on a background thread. A commit sends every stored record in turn and deletes only
 * those the server answers with status ok; the rest wait for the commit triggered by the next
 * insert.
 */
package com.bellelor.kfcmos3.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bellelor.kfcmos3.AppProps;
import com.bellelor.kfcmos3.dao.LocalLogDao;
import com.bellelor.kfcmos3.persist.LogDatabase;
import com.bellelor.kfcmos3.utils.NetworkUtils;
import com.bellelor.kfcmos3.utils.RawHttpPostTask;
import com.bellelor.kfcmos3.vo.LocalLog;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * log service, store the log error in a local queue and upload to log server.
 * if the post failed for some reasons, it will be upload at the next queue round.
 */
public class LogService extends Service {
	private static final String TAG = LogService.class.getSimpleName();
	/**
	 * This is the only message code the handler acts on; it ignores any other code.
	 */
	private static final int MSG_COMMIT_ALL_LOGS = 1;
	/**
	 * Each path is appended after serverUrl and the virtual directory: with serverUrl S and
	 * directory V the destination is S + V + /mas/mobile/logUser.
	 */
	private static final String URL_PATH_LOGUSER = "/mas/mobile/logUser";
	private static final String URL_PATH_POSTLOG = "/mas/mobile/postLog";
	private static final String URL_PATH_POSTUSAGEPROFILE = "/mas/mobile/postUsageProfile";
	private static final String URL_PATH_POSTEVENT = "/mas/mobile/logEvent";
	
	private LocalLogDao localLogDao;
	private LogHandler logHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		LogDatabase logDatabase = new LogDatabase(this);
		localLogDao = new LocalLogDao(logDatabase);
		// A single HandlerThread means commits run one after another, never overlapping and never
		// on the caller's thread.
		HandlerThread handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		logHandler = new LogHandler(handlerThread.getLooper());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quitting the looper ends the thread without handling queued commit messages, but their
		// records stay in the database.
		logHandler.getLooper().quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Binder stub that forwards each call unchanged to the matching public method of the service.
	 */
	private ILogService.Stub mBinder = new ILogService.Stub() {
		
		@Override
		public void logUser(String serverUrl, String logJason) throws RemoteException {
			LogService.this.logUser(serverUrl, logJason);
		}
		
		@Override
		public void postLog(String serverUrl, String logJason) throws RemoteException {
			LogService.this.postLog(serverUrl, logJason);
		}
		
		@Override
		public void postUsageProfile(String serverUrl, String logJason) throws RemoteException {
			LogService.this.postUsageProfile(serverUrl, logJason);
		}
		
		@Override
		public void postEvent(String serverUrl, String logJson) throws RemoteException {
			LogService.this.postEvent(serverUrl,logJson);
		}
		
	};
	
	public void logUser(String serverUrl, String logJason) {
		LocalLog localLog = new LocalLog();
		localLog.setLogDest(serverUrl + AppProps.singleton().getVirtualDir() + URL_PATH_LOGUSER);
		localLog.setLogString(logJason);
		localLog.setLogTime(new Date().getTime());
		// The record is stored before the commit is queued, so the commit sees it. Each call
		// queues its own commit, so later runs send only what earlier runs left behind.
		localLog = this.localLogDao.insert(localLog);
		
		Message message = logHandler.obtainMessage();
		message.what = MSG_COMMIT_ALL_LOGS;
		logHandler.sendMessage(message);
	}

	public void postLog(String serverUrl, String logJason) {
		LocalLog localLog = new LocalLog();
		localLog.setLogDest(serverUrl + AppProps.singleton().getVirtualDir() + URL_PATH_POSTLOG);
		localLog.setLogString(logJason);
		localLog.setLogTime(new Date().getTime());
		localLog = this.localLogDao.insert(localLog);
		
		Message message = logHandler.obtainMessage();
		message.what = MSG_COMMIT_ALL_LOGS;
		logHandler.sendMessage(message);
	}
	
	public void postUsageProfile(String serverUrl, String logJason) {
		LocalLog localLog = new LocalLog();
		localLog.setLogDest(serverUrl + AppProps.singleton().getVirtualDir() + URL_PATH_POSTUSAGEPROFILE);
		localLog.setLogString(logJason);
		localLog.setLogTime(new Date().getTime());
		localLog = this.localLogDao.insert(localLog);
		
		Message message = logHandler.obtainMessage();
		message.what = MSG_COMMIT_ALL_LOGS;
		logHandler.sendMessage(message);
	}
	
	public void postEvent(String serverUrl, String logJson) {
		LocalLog localLog = new LocalLog();
		localLog.setLogDest(serverUrl + AppProps.singleton().getVirtualDir() + URL_PATH_POSTEVENT);
		localLog.setLogString(logJson);
		localLog.setLogTime(new Date().getTime());
		
		localLog = this.localLogDao.insert(localLog);
		
		Message message = logHandler.obtainMessage();
		message.what = MSG_COMMIT_ALL_LOGS;
		logHandler.sendMessage(message);
	}
		
	private void commitAllLocalLogs() {
		try {
			int networkType = NetworkUtils.getNetworkType(this);
			// -1 means no network available
			if (networkType != -1) {
				// With no network the run sends nothing, and every record stays queued.
				ArrayList<LocalLog> localLogs = localLogDao.findAll();
				if (localLogs != null) {
					for (LocalLog localLog : localLogs) {
						// The task name carries the record id, and the post goes to the
						// destination stored with the record.
						RawHttpPostTask httpPostTask = new RawHttpPostTask("log " + localLog.getId(),
								localLog.getLogDest());
						
						httpPostTask.setData(localLog.getLogString());
						// execute returns the reply body on the handler thread; an empty or null
						// reply keeps the record.
						String responseString = httpPostTask.execute(this);
						
						if (!TextUtils.isEmpty(responseString)) {
							JSONTokener tokener = new JSONTokener(responseString);
							// A reply that is not a JSON object keeps this log, and the run goes
							// on with the next one.
							Object responseJson = tokener.nextValue();
							if (responseJson instanceof JSONObject
									&& "ok".equals(((JSONObject) responseJson).optString("status"))) {
								// Only a JSON object whose status is exactly ok deletes the
								// record, so {"status":"OK"} keeps it.
								localLogDao.delete(localLog);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception, such as malformed JSON, ends the rest of this run. Records not yet
			// confirmed are sent again on the next commit.
			getLogger().warn(e.toString(), e);
		}
	}
	
	private static Logger getLogger() {
		return Logger.getLogger(TAG);
	}
	
	private class LogHandler extends Handler {
		public LogHandler(Looper looper){
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_COMMIT_ALL_LOGS: {
				commitAllLocalLogs();
				break;
			}
			}
		}
	};
}
