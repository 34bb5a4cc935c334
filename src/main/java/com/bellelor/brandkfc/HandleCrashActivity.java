package com.bellelor.brandkfc;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import apps.AppProvider;

import report.CrashReport;

import com.google.gson.Gson;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.AppServices;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.service.ResourceService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Screen shown after a crash. The report is built and submitted from onDestroy, unless sent is
 * already true by then.
 */
public class HandleCrashActivity extends Activity {

	HandleCrashActivity self;

	private EditText feedbackInput;
	private File crashLogFile;
	/**
	 * While true, onDestroy skips building and sending the report. onCreate resets it to false.
	 */
	private boolean sent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		self = this;
		setContentView(R.layout.handle_crash);
		sent = false;
		scheduleDelayedStart();
	}

	/**
	 * The 1 ms post makes DelayedStartRunnable run on a later pass of the main looper, after
	 * onCreate has returned and the layout is set.
	 */
	private void scheduleDelayedStart() {
		Handler handlerReload = new Handler();
		handlerReload.postDelayed(new DelayedStartRunnable(this),
				1L);
	}

	/**
	 * Returns {"isContinueSplash":false} as text, or null if building the JSON throws.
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

	private void submitCrashReport() {
		try {
			String feedback = feedbackInput.getText().toString();
			String crashLog = readFile(crashLogFile);
			// A null or empty crash log means there is nothing to report, so the screen just
			// closes.
			if ((crashLog != null) && (!crashLog.equals(""))) {
				CrashReport report = new CrashReport(crashLog, feedback);
				report.platform = "Android";
				report.deviceType = "Phone";
				
				report.model = Build.MODEL;
				report.manufacturer = Build.MANUFACTURER;
				
				ResourceService rs = (ResourceService) AppServices.getInstance().getServices()
						.getService("RESOURCE_SERVICE");
				ContainerInfo ci = rs.getContainerInfo();
				report.deviceId = ci.getDeviceId();	
				
				// A missing version name leaves appVersion as "" instead of dropping the whole
				// report.
				try {
					report.appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;	
				} catch (Exception e) {
					e.printStackTrace();
					report.appVersion = "";
				}
				
				report.osVersion = Build.VERSION.RELEASE;
				
				Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();  
		        DisplayMetrics dm = new DisplayMetrics();  
		        display.getMetrics(dm); 
		        report.screenWidth = String.valueOf(dm.widthPixels);
		        report.screenHeight = String.valueOf(dm.heightPixels);
		        report.dpi = String.valueOf(dm.densityDpi);
		        
		        report.appId = AppConfig.getInstance().getAppId();
						
				// containerVersion stays unset when the app service, the app or Info.txt is
				// missing. Unparsable Info.txt or a missing "version" key throws, and the outer
				// catch then drops the report without sending.
				AppProvider as = (AppProvider) AppServices.getInstance().getServices().getService("APP_SERVICE");
				if(as != null)
				{
					App app = as.getApp(AppConfig.getInstance().getAppId());
					if(app != null)
					{
						String m = this.readFileFromPath(app.getPath() + "/Info.txt");
						if(m != null)
						{
							JSONObject jo = new JSONObject(m);
							
							String version = jo.getString("version");
							
							report.containerVersion = version;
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
	 * Joins all lines with the line breaks removed, using the platform default charset. Returns
	 * null for a null, missing or non-file argument, or when reading fails.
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
	 * Same reading rules as readFile, but takes a path. A null or empty path returns null.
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
		// Sending runs on its own thread, off the main thread. An empty log closes the screen at
		// once.
		if (!TextUtils.isEmpty(log))
			new Thread(new SendLogRunnable(this, log, tempLogFile)).start();
		else
			finish();
	}
}
