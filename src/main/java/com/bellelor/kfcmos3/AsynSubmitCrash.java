/*
 * Uploads crash log files from the framework's logs folder to the server with one HTTP POST per
 * file. Each file is deleted only after the server replies with status "ok". submitCrashsNow lists
 * the folder, skips the log file that the settings name as the active one, and passes every other
 * file to submitCrash. submitCrash reads the file, wraps its text in a CrashLog together with
 * device, screen, app and resource version details, serialises it with Gson and hands it to
 * sendCrashJson. One lazily created HTTP client serves every upload in a pass, and cancelAll,
 * which can be called from another thread, sets the flag that is checked before each file and each
 * send.
 */
package com.bellelor.kfcmos3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.Utils;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.net.HttpClientProxy;
import com.hp.smartmobile.service.impl.SmartMobileAppManager;
import com.bellelor.kfcmos3.vo.CrashLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AsynSubmitCrash {

	private Context context;
	/**
	 * Created at the start of each pass and set back to null at its end or by cancelAll;
	 * sendCrashJson uses it without a null check, so it only holds a client while a pass is
	 * running.
	 */
	private HttpClientProxy client;
	private static final String TAG = "AsynSubmitCrash";
	/**
	 * Nothing resets this to false, so once cancelAll has run this instance submits nothing more
	 * and a new instance is needed.
	 */
	private AtomicBoolean isCancelled = new AtomicBoolean(false);

	public AsynSubmitCrash(Context context) {
		this.context = context;
	}

	/**
	 * Runs on the calling thread and uploads the files one after another, so it can block for up
	 * to both request timeouts for each file.
	 */
	public void submitCrashsNow() {
		if (client == null) {
			client = Utils.getHttpClient(context);
		}
		String path = SmartMobile.singleton().getLogsFolder();
		File dir = new File(path);
		if (dir.exists() && dir.isDirectory()) {
			File[] crashLogFiles = dir.listFiles();
			if (crashLogFiles != null && crashLogFiles.length > 0) {
				// Because the cancel flag is read again before each file, a cancel during a pass
				// takes effect after the current file.
				for (int i = 0; i < crashLogFiles.length && !isCancelled.get(); ++i) {
					// the current log file is still being written, skip it
					if (!crashLogFiles[i].getName().equals(
							SmartMobile.singleton().getSmartMobileSettings()
									.getLogfileName())) {
						submitCrash(crashLogFiles[i]);
					}
				}
			}
		}
		// Closed after every pass, even when no file was found, unless cancelAll closed it.
		synchronized (this) {
			if (client != null) {
				client.close();
			}
			client = null;
		}
	}

	/**
	 * Any exception while gathering details, for example a missing "version" key in Info.txt,
	 * reaches the catch blocks at the end. That file is then not sent in this pass and stays on
	 * disk for the next one.
	 */
	private void submitCrash(File logFile) {
		if (isCancelled.get()) {
			return;
		}
		if (logFile == null || !logFile.exists() || !logFile.isFile()) {
			return;
		}
		getLogger().info("submit crash : " + logFile.getAbsolutePath());
		String content;
		try {
			// readLog returns null when the file cannot be read, and that null is passed on to
			// CrashLog unchanged.
			content = readLog(logFile);
			CrashLog crashLog = new CrashLog(content, "");

			crashLog.deviceOS = Constants.DEVICE_OS;
			crashLog.deviceType = Constants.DEVICE_TYPE;
			crashLog.deviceModel = Constants.DEVICE_MODEL;
			crashLog.deviceManufacturer = Constants.DEVICE_MANUFACTURER;

			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Uses the secure Android ID when the telephony device ID is null or empty;
			// getDeviceId is called a second time to supply the value when it is not empty.
			crashLog.deviceID = TextUtils.isEmpty(tm.getDeviceId()) ? Settings.Secure
					.getString(context.getContentResolver(),
							Settings.Secure.ANDROID_ID) : tm.getDeviceId();
			// A failed package lookup does not stop the report; apkVersion is set to an empty
			// string instead.
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				crashLog.apkVersion = pi.versionName;
			} catch (Exception e) {
				e.printStackTrace();
				crashLog.apkVersion = "";
			}
			crashLog.deviceOsVersion = Build.VERSION.RELEASE;
			// 获取屏幕像素、分辨率等
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			crashLog.screenWidth = String.valueOf(dm.widthPixels);
			crashLog.screenHeight = String.valueOf(dm.heightPixels);
			crashLog.screenDpi = String.valueOf(dm.densityDpi);

			crashLog.mobiletID = AppProps.singleton().getMobiletId();

			// resVersion is set only when the app service, the app for the current mobilet id and
			// its Info.txt all exist; otherwise it keeps whatever value CrashLog's constructor
			// gave it.
			SmartMobileAppManager smam = (SmartMobileAppManager) SmartMobile
					.singleton().getServiceLocator()
					.lookupService("APP_SERVICE");
			if(smam != null){
				App app = smam.getApp(AppProps.singleton().getMobiletId());
				if(app != null){
					String file = app.getPath() + "/Info.txt";
					String jstr = readFile(file);
					if(jstr != null){
						JSONObject json = new JSONObject(jstr);
						crashLog.resVersion = json.getString("version");
					}
				}
			}
			
			Gson gson = new Gson();
			String jsonStr = gson.toJson(crashLog);
			
			sendCrashJson(jsonStr, logFile);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Joins the lines with no separator, so a file holding the lines "a" and "b" gives "ab".
	 * Returns null for a missing file or an IOException.
	 */
	private String readLog(File f) {
		String ret = null;
		if (f == null || !f.exists() || !f.isFile()) {
			return ret;
		}
		StringBuffer sb = new StringBuffer();
		FileInputStream fin = null;
		InputStreamReader inReader = null;
		BufferedReader reader = null;
		String line = "";
		try {
			fin = new FileInputStream(f);
			inReader = new InputStreamReader(fin);
			reader = new BufferedReader(inReader);
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			ret = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inReader != null) {
				try {
					inReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Reads the same way as readLog but takes a path. It returns null for an empty path, a missing
	 * file or an IOException, and submitCrash treats null as having no resource version.
	 */
	private String readFile(String fileName) {
		String ret = null;
		if (TextUtils.isEmpty(fileName)) {
			return ret;
		}
		File f = new File(fileName);
		if (!f.exists() || !f.isFile()) {
			return ret;
		}
		StringBuffer sb = new StringBuffer();
		FileInputStream fin = null;
		InputStreamReader inReader = null;
		BufferedReader reader = null;
		String line = "";
		try {
			fin = new FileInputStream(f);
			inReader = new InputStreamReader(fin);
			reader = new BufferedReader(inReader);
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			ret = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inReader != null) {
				try {
					inReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	private void sendCrashJson(String jsonStr, File f) {
		if (isCancelled.get()) {
			return;
		}
		Log.d(TAG, "send log : " + jsonStr);
		if (TextUtils.isEmpty(jsonStr)) {
			return;
		}
		HttpPost post = new HttpPost(
				AppProps.singleton().getServerProtocol() + "://"
						+ AppProps.singleton().getServerAddress() + ":"
						+ AppProps.singleton().getServerPort()
						+ AppProps.singleton().getVirtualDir()
						+ "/mas/mobile/postCrashLog");
		try {

			try {
				StringEntity se = new StringEntity(jsonStr, "UTF-8");
				post.setEntity(se);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			HttpParams params = post.getParams();
			// Both timeouts are 10000 ms and are set on this request through the Apache client's
			// HttpParams keys.
			int connectionTimeout = 10000;
			params.setParameter("http.connection.timeout",
					Integer.valueOf(connectionTimeout));
			int socketTimeout = 10000;
			params.setParameter("http.socket.timeout",
					Integer.valueOf(socketTimeout));

			HttpResponse response = client.execute(post);
			// A status other than 200 is logged and the request aborted; the body is still read
			// below, and any exception this raises is caught and logged.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "send crash log error, server error");
				post.abort();
			} else {
				Log.d(TAG, "send crash log OK");
			}
			HttpEntity entity = response.getEntity();
			String respStr = EntityUtils.toString(entity, "UTF-8");
			entity.consumeContent();
			JSONTokener jt = new JSONTokener(respStr);
			// The reply must be a JSON object with a "status" string; a reply of any other shape
			// makes the cast or getString throw, and the file is kept. The file is deleted only
			// when status equals "ok".
			JSONObject json = (JSONObject) jt.nextValue();
			String status = json.getString("status");
			if (status.equals("ok")) {
				Log.d(TAG, "submit crash log success");
				if (f != null && f.exists()) {
					f.delete();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e(TAG, "send crash log error, ClientProtocolException:"
					+ e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "send crash log error, IOException:" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "send crash log error, Exception:" + e.getMessage());
		}

	}

	/**
	 * Looks up the logger on every call; Logger.getLogger returns the same instance for the same
	 * name.
	 */
	private static Logger getLogger() {
		return Logger.getLogger("AsynSubmitCrash");
	}

	/**
	 * Can be called from another thread; the flag is atomic so the loop in submitCrashsNow sees
	 * it, and the client is closed under the same lock as the pass's own close.
	 */
	public synchronized void cancelAll() {
		isCancelled.set(true);
		if (client != null) {
			client.close();
			client = null;
		}
	}

}
