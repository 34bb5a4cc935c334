/*
 * Extends the SmartMobile app manager to upgrade mobilets by POST to a URL the caller supplies,
 * and to load server settings. upgradeApp stores the URL, which getDownloadUrl returns, and
 * getPostData builds the request body. On creation, resetConfig takes the mobilet named in
 * AppProps and applies its config.js to both AppProps and the SmartMobile settings. In debug mode
 * the settings are copied from AppProps instead. config.js is a script, so the text before its
 * first "=" is cut off and the rest is parsed as a JSON object.
 */
package com.bellelor.kfcmos3.service;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.config.SmartMobileSettings;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.AppMeta;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.service.IAppManager;
import com.hp.smartmobile.service.IDownloadManager;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.impl.SmartMobileAppManager;
import com.bellelor.kfcmos3.AppProps;
import com.bellelor.kfcmos3.vo.MobiletDownloadDiffRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class YumAppManager extends SmartMobileAppManager {
	private static final String TAG = "YumAppManager";
	public static final String CONFIG_KEY_PROTOCOL = "protocol";
	public static final String CONFIG_KEY_SERVER = "server";
	public static final String CONFIG_KEY_PORT = "port";
	public static final String CONFIG_KEY_VIRTUAL_DIR = "virtualDirectory";
	public static final String CONFIG_KEY_FETCH_MESSAGE_URL = "fetchMessageUrl";

	public static final String CONFIG_KEY_PUSH_SERVER = "pushServer";
	public static final String CONFIG_KEY_PUSH_PORT = "pushPort";

	public static final String YUM_CONFIG_NAME = "config.js";

	/**
	 * Set by upgradeApp and read through getDownloadUrl; every upgrade shares it, so the last URL
	 * stored is the one used.
	 */
	private String mDownloadUrl;

	public YumAppManager(IContextable context, SmartMobileSettings settings) {
		super(context, settings);
	}

	@Override
	protected String getDownloadUrl(App app, AppMeta appMeta) {
		return mDownloadUrl;
	}

	/**
	 * Synchronized so that storing one caller's URL and starting its upgrade are not interleaved
	 * with another caller's.
	 */
	public synchronized void upgradeApp(String appId, String url, IAppManager.UpgradeListener listener) {
		mDownloadUrl = url;
		AppMeta appMeta = new AppMeta();
		appMeta.setAppId(appId);
		this.upgradeApp(appMeta, listener, IDownloadManager.HTTP_METHOD_POST);
	}

	/**
	 * Builds the JSON body of the mobilet diff download request.
	 */
	@Override
	protected String getPostData(App app, AppMeta appMeta) {
		MobiletDownloadDiffRequest mddr = new MobiletDownloadDiffRequest();
		
		// The platform comes from the resource manager's container info, which requires
		// "RESOURCE_SERVICE" to be registered.
		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
		ContainerInfo containerInfo = resMgr.getContainerInfo();
		
		// The device type is fixed, and language, local version and mobilet id come from the
		// installed app.
		mddr.deviceType = "Phone";
		mddr.language = app.getLang();
		mddr.localVer = app.getVersion();
		mddr.mobilet = app.getId();
		mddr.platform = containerInfo.getOs();

		Gson gson = new Gson();
		return gson.toJson(mddr);
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// If the mobilet is not installed, getApp's result is passed as is; a null app makes
		// resetConfig do nothing outside debug mode.
		App mobilet = this.getApp(AppProps.singleton().getMobiletId());
		resetConfig(mobilet);
	}

	public void resetConfig(App mobilet) {
		if (!SmartMobile.singleton().getSmartMobileSettings().isDebugMode()) {
			if (mobilet != null) {
				// For example, a mobilet path "/data/m" gives "/data/m/config.js" on Android.
				String configPath = mobilet.getPath() + File.separator + YUM_CONFIG_NAME;

				// Read and parse failures are only logged, so the settings keep their earlier
				// values.
				try {
					this.setConfigFromFile(configPath);
				} catch (FileNotFoundException e) {
					getLogger().warn(e.toString(), e);
				} catch (IOException e) {
					getLogger().warn(e.toString(), e);
				} catch (JSONException e) {
					getLogger().warn(e.toString(), e);
				}
			}
		} else {
			SmartMobileSettings settings = SmartMobile.singleton().getSmartMobileSettings();
			settings.setServerProtocol(AppProps.singleton().getServerProtocol());
			settings.setServerHost(AppProps.singleton().getServerAddress());
			// The stored port must be a decimal integer, or parseInt throws.
			settings.setServerPort(Integer.parseInt(AppProps.singleton().getServerPort()));
		}
	}

	private void setConfigFromFile(String configPath) throws FileNotFoundException, IOException, JSONException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(configPath));

			boolean fline = true;
			StringBuilder configStr = new StringBuilder();

			String line = null;
			// Lines before the first one with "=" are dropped, and later lines are joined without
			// newlines. For example, "var cfg = {" followed by "\"port\":\"8080\"}" gives "
			// {\"port\":\"8080\"}".
			while ((line = br.readLine()) != null) {
				// the first line holds an assignment; keep only what follows "="
				if (fline) {
					int start = line.indexOf("=");

					if (start > -1) {
						configStr.append(line.substring(start + 1));
						fline = false;
					}
				} else {
					configStr.append(line);
				}
			}

			// If no line contains "=", the string is empty and JSONObject throws JSONException.
			JSONObject configs = new JSONObject(configStr.toString());

			// The empty defaults make a missing key skip its update below.
			String protocal = configs.optString(CONFIG_KEY_PROTOCOL, "");
			String server = configs.optString(CONFIG_KEY_SERVER, "");
			String port = configs.optString(CONFIG_KEY_PORT, "");
			String virtualDirectory = configs.optString(CONFIG_KEY_VIRTUAL_DIR, "");

			String pushServer = configs.optString(CONFIG_KEY_PUSH_SERVER, "");
			String pushPort = configs.optString(CONFIG_KEY_PUSH_PORT, "");

			String fetchMessageUrl = configs.optString(CONFIG_KEY_FETCH_MESSAGE_URL, "");

			SmartMobileSettings settings = SmartMobile.singleton().getSmartMobileSettings();

			// Protocol, host and port go to both AppProps and the settings. The virtual directory
			// and fetch URL go only to AppProps, and the push host and port only to the settings.
			if (!TextUtils.isEmpty(protocal)) {
				AppProps.singleton().setServerProtocol(protocal);
				settings.setServerProtocol(protocal);
			}

			if (!TextUtils.isEmpty(server)) {
				AppProps.singleton().setServerAddress(server);
				settings.setServerHost(server);
			}

			if (!TextUtils.isEmpty(port)) {
				AppProps.singleton().setServerPort(port);
				// A non-numeric port throws NumberFormatException, which resetConfig does not
				// catch, so it reaches the caller.
				settings.setServerPort(Integer.parseInt(port));
			}

			if (!TextUtils.isEmpty(virtualDirectory)) {
				AppProps.singleton().setVirtualDir(virtualDirectory);
			}

			if (!TextUtils.isEmpty(pushServer)) {
				settings.setPushHost(pushServer);
			}

			if (!TextUtils.isEmpty(pushPort)) {
				settings.setPushPort(Integer.parseInt(pushPort));
			}

			if (!TextUtils.isEmpty(fetchMessageUrl)) {
				AppProps.singleton().setFetchMessageUrl(fetchMessageUrl);
			}
		} finally {
			// Closing in finally releases the reader even when parsing throws; a failure to close
			// is only logged.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					getLogger().warn(e.toString(), e);
				}
			}
		}
	}

	private static Logger getLogger() {
		return Logger.getLogger(TAG);
	}
}
