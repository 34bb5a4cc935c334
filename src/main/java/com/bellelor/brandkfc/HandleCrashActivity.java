/*
 * Shows a crash-feedback screen and posts the newest crash log to the server, together with the
 * user's text and device details. onCreate posts DelayedStartRunnable, which fills the shared
 * fields feedbackInput and crashLogFile, or closes the screen when no log exists. The report is
 * built only in onDestroy, and only if no earlier post has set sent. submitCrashReport reads the
 * log, adds device, app and screen data, serializes the report with Gson and hands it to sendLog.
 * SendLogRunnable then posts it on a worker thread and, on an ok reply, sets sent and deletes the
 * log file.
 */
package com.bellelor.brandkfc;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.bellelor.kfcmos3.AppProps;
import com.bellelor.kfcmos3.utils.RawHttpPostTask;
import com.bellelor.kfcmos3.vo.CrashLog;
import com.google.gson.Gson;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.service.AppService;
import com.hp.smartmobile.service.ResourceService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class HandleCrashActivity extends Activity {

	HandleCrashActivity self;

	private EditText feedbackInput;
	/**
	 * The newest crash- file found by DelayedStartRunnable. It is null until that runs, or when no
	 * such file exists; readFile then returns null and nothing is sent.
	 */
	private File crashLogFile;
	/**
	 * Set by SendLogRunnable after an ok reply; onDestroy skips submitCrashReport while it is
	 * true.
	 */
	private boolean sent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		self = this;
		setContentView(R.layout.handle_crash);
		sent = false;
		// Posted to the main looper rather than run here, so the view lookups happen after
		// onCreate has returned.
		scheduleDelayedStart();
	}

	private void scheduleDelayedStart() {
		Handler handlerReload = new Handler();
		handlerReload.postDelayed(new DelayedStartRunnable(this),
				1L);
	}

	/**
	 * Returns the text {"isContinueSplash":false}; it is null only if building the JSONObject
	 * throws.
	 */
	public String buildContinueJson() {
		String pnoStr = null;
		try {
			JSONObject params = new JSONObject();
			params.put("isContinueSplash", false);
			pnoStr = params.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pnoStr;
	}

	/**
	 * Builds the report on the calling thread and passes it to sendLog; an exception anywhere in
	 * it is printed and the report is not sent.
	 */
	private void submitCrashReport() {
		try {
			String feedback = feedbackInput.getText().toString();
			String crashLog = readFile(crashLogFile);
			// A missing, unreadable or empty log leaves nothing to report, so the screen just
			// closes.
			if ((crashLog != null) && (!crashLog.equals(""))) {
				CrashLog report = new CrashLog(crashLog, feedback);
				report.deviceOS = "Android";
				report.deviceType = "Phone";
				
				report.deviceModel = Build.MODEL;
				report.deviceManufacturer = Build.MANUFACTURER;
				
				ResourceService rs = (ResourceService) SmartMobile.singleton().getServiceLocator()
						.lookupService("RESOURCE_SERVICE");
				ContainerInfo ci = rs.getContainerInfo();
				report.deviceID = ci.getDeviceId();	
				
				try {
					// The versionName of this package; if the lookup throws, the field is sent as
					// an empty string.
					report.apkVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;	
				} catch (Exception e) {
					e.printStackTrace();
					report.apkVersion = "";
				}
				
				report.deviceOsVersion = Build.VERSION.RELEASE;
				
				// Screen size in pixels and density in dpi, sent as strings, for example "1080",
				// "1920" and "480".
				Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();  
		        DisplayMetrics dm = new DisplayMetrics();  
		        display.getMetrics(dm); 
		        report.screenWidth = String.valueOf(dm.widthPixels);
		        report.screenHeight = String.valueOf(dm.heightPixels);
		        report.screenDpi = String.valueOf(dm.densityDpi);
		        
		        report.mobiletID = AppProps.singleton().getMobiletId();
						
				// resVersion stays unset when the app service, the app or Info.txt is
				// missing. Unparsable Info.txt or a missing "version" key throws, and the outer
				// catch then drops the report without sending.
				AppService as = (AppService) SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE");
				if(as != null)
				{
					App app = as.getApp(AppProps.singleton().getMobiletId());
					if(app != null)
					{
						String m = this.readFileFromPath(app.getPath() + "/Info.txt");
						if(m != null)
						{
							JSONObject jo = new JSONObject(m);
							
							report.resVersion = jo.getString("version");
						}
					}
				}
				Gson gson = new Gson();
				String strReport = gson.toJson(report);
				sendLog(strReport, crashLogFile);
			} else {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (!sent) {
				submitCrashReport();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Returns the file's lines joined with no separators, so lines a and b come back as ab. An
	 * empty file gives an empty string. A null, missing or non-regular file, or a read error,
	 * gives null. The bytes are decoded with the default charset.
	 */
	public String readFile(File file) {
		String content = null;
		if ((file == null) || (!file.exists())) {
			return content;
		}
		if (file.isFile()) {
			FileInputStream is = null;
			InputStreamReader reader = null;
			BufferedReader br = null;
			StringBuffer sbf = new StringBuffer();
			try {
				is = new FileInputStream(file);
				reader = new InputStreamReader(is);
				br = new BufferedReader(reader);
				String line;
				while ((line = br.readLine()) != null) {
					sbf.append(line);
				}
				content = sbf.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return content;
	}
	
	/**
	 * Reads the same way as readFile, starting from a path; a null or empty path gives null.
	 */
	public String readFileFromPath(String f) {
		String content = null;
		
		if(TextUtils.isEmpty(f))
			return content;
		
		File file = new File(f);
		
		if (!file.exists()) {
			return content;
		}
		if (file.isFile()) {
			FileInputStream is = null;
			InputStreamReader reader = null;
			BufferedReader br = null;
			StringBuffer sbf = new StringBuffer();
			try {
				is = new FileInputStream(file);
				reader = new InputStreamReader(is);
				br = new BufferedReader(reader);
				String line;
				while ((line = br.readLine()) != null) {
					sbf.append(line);
				}
				content = sbf.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return content;
	}

	public void sendLog(String log, File tempLogFile) {
		Log.d("HandleCrashActivity","send log : " + log);
		// The post is network I/O, so it runs on a new thread; an empty report closes the screen
		// at once.
		if (!TextUtils.isEmpty(log))
			new Thread(new SendLogRunnable(this, log, tempLogFile)).start();
		else
			finish();
	}

	/**
	 * Binds the feedback form to the newest crash log of the logs folder (CrashHandler writes
	 * them); with none, there is nothing to report and the screen closes. Leaving the screen
	 * sends the report (onDestroy).
	 */
	static class DelayedStartRunnable implements Runnable {
		private final HandleCrashActivity act;

		DelayedStartRunnable(HandleCrashActivity act) {
			this.act = act;
		}

		@Override
		public void run() {
			act.feedbackInput = (EditText) act.findViewById(R.id.operation_step_edit);
			// listFiles returns null when the logs folder is missing or is not a directory, which
			// leaves crashLogFile null.
			File[] files = new File(SmartMobile.singleton().getLogsFolder()).listFiles();
			if (files != null) {
				for (File f : files) {
					// Keeps the crash- file with the latest lastModified. With crash-a at 100 and
					// crash-b at 200 the loop ends on crash-b; on a tie, the one listed first
					// stays.
					if (f.getName().startsWith("crash-")
							&& (act.crashLogFile == null || f.lastModified() > act.crashLogFile.lastModified())) {
						act.crashLogFile = f;
					}
				}
			}
			if (act.crashLogFile == null) {
				act.finish();
				return;
			}
			// The upload button only closes the screen; the send itself happens in onDestroy.
			act.findViewById(R.id.upload_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					act.finish();
				}
			});
		}
	}

	/** Posts the report to the server; its {"status":"ok"} marks it sent and deletes the crash log. */
	static class SendLogRunnable implements Runnable {
		private final HandleCrashActivity act;
		private final String log;
		private final File tempLog;

		SendLogRunnable(HandleCrashActivity act, String log, File tempLog) {
			this.act = act;
			this.log = log;
			this.tempLog = tempLog;
		}

		@Override
		public void run() {
			// The URL is the server URL, the virtual dir and the fixed path joined with no
			// separator added.
			RawHttpPostTask post = new RawHttpPostTask("postCrashLog", AppProps.singleton().getServerUrl()
					+ AppProps.singleton().getVirtualDir() + "/mas/mobile/postCrashLog");
			post.setData(log);
			// Blocks this worker thread until the post ends; reply may be null.
			String reply = post.execute(act);
			try {
				// Only a JSON reply whose status is ok counts. Any other reply leaves sent false
				// and keeps the log, and a reply that is not JSON is logged by the catch.
				if (reply != null && "ok".equals(new JSONObject(reply).optString("status"))) {
					act.sent = true;
					tempLog.delete();
				}
			} catch (Exception e) {
				Log.w("HandleCrashActivity", "send log: " + reply, e);
			}
			// finish is posted to the UI thread because this code runs on the worker thread.
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					act.finish();
				}
			});
		}
	}
}
