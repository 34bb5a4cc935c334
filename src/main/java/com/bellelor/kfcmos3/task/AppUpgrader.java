/*
 * Decides at splash time whether the app's resources or its installed package need upgrading, then
 * carries that out. doInBackground posts a meta request to the server and turns the reply's
 * errorCode into a mode. In resource mode it starts a resource upgrade through YumAppManager.
 * onPostExecute then reports the mode to the OnUpgradeListener, or asks the user about a package
 * upgrade. On confirmation it starts an ApkUpgrader, whose statuses drive the shared progress bar
 * and finally the system installer. mobiletMetaResponse, promptMessage and resourceUpgradeError
 * are written in the background and read on the UI thread.
 */
package com.bellelor.kfcmos3.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.AppMeta;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.domain.Download;
import com.hp.smartmobile.service.IAppManager;
import com.hp.smartmobile.service.IDownloadManager;
import com.hp.smartmobile.service.IResourceManager;
import com.sina.weibo.sdk.utils.LogUtil;
import com.bellelor.kfcmos3.AppProps;
import com.bellelor.kfcmos3.service.YumAppManager;
import com.bellelor.kfcmos3.utils.RawHttpPostTask;
import com.bellelor.kfcmos3.vo.MobiletMetaRequest;
import com.bellelor.kfcmos3.vo.MobiletMetaResponse;

import java.io.File;

import org.apache.log4j.Logger;

public class AppUpgrader extends
		AsyncTask<AppUpgrader.OnUpgradeListener, Integer, Integer> {

	private static final String TAG = "AppUpgrader";

	/**
	 * Compared against the server errorCode parsed as an int. The negative results -1 to -4 are
	 * local failures set in checkUpgrade.
	 */
	private static final int kUpgradeModeNoNeed = 0;
	private static final int kUpgradeModeResource = 2023;
	private static final int kUpgradeModeRedirect = 2024;
	private static final int kUpgradeModeOptional = 2025;
	private static final int kUpgradeModeServerError = 2005;

	private App mobilet = null;
	/**
	 * Kept after doInBackground so a confirmed package upgrade can hand it to ApkUpgrader.
	 */
	private MobiletMetaResponse mobiletMetaResponse = null;

	private Activity splashAct = null;
	/**
	 * Filled from the server's errorMessage only for redirect or optional mode with an apk URL
	 * present.
	 */
	private String promptMessage = null;

	private ProgressBar pbDownloading;

	/**
	 * Taken from the first execute argument. When it is null, onPostExecute reports nothing.
	 */
	private OnUpgradeListener mOnUpgradeListener;

	/** Why the resource upgrade did not install; null once it has. */
	private String resourceUpgradeError;

	/**
	 * splashAct must contain pbDownloading and tvSplashHint, because the progress and hint code
	 * use them directly.
	 */
	public AppUpgrader(String mobiletId, Activity splashAct) {
		IAppManager appMgr = (IAppManager) SmartMobile.singleton()
				.getServiceLocator().lookupService("APP_SERVICE");
		mobilet = appMgr.getApp(mobiletId);

		this.splashAct = splashAct;
		this.pbDownloading = (ProgressBar) splashAct
				.findViewById(R.id.pbDownloading);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mOnUpgradeListener != null) {
			// Each local code has its own message. Any unlisted server code, for example "1234",
			// ends in the parse-failure message.
			if (result == -1) {
				mOnUpgradeListener.onUpgradeFail(splashAct
						.getString(R.string.upgrade_no_meta));
			} else if (result == -2) {
				mOnUpgradeListener.onUpgradeFail(splashAct
						.getString(R.string.upgrade_parse_errcode_fail));
			} else if (result == -3) {
				mOnUpgradeListener.onUpgradeFail(splashAct
						.getString(R.string.upgrade_no_resource_url));
			} else if (result == -4) {
				mOnUpgradeListener.onUpgradeFail(splashAct
						.getString(R.string.upgrade_no_apk_url));
			} else if (result == kUpgradeModeNoNeed) {
				mOnUpgradeListener.onNoUpgrade();
			} else if (result == kUpgradeModeResource && resourceUpgradeError == null) {
				mOnUpgradeListener.onUpgradeAppSuccess();
			} else if (result == kUpgradeModeResource) {
				mOnUpgradeListener.onUpgradeFail(resourceUpgradeError);
			} else if (result == kUpgradeModeOptional) {
				promptUpgradeApk(false, promptMessage);
			} else if (result == kUpgradeModeRedirect) {
				promptUpgradeApk(true, promptMessage);
			} else if (result == kUpgradeModeServerError) {
				mOnUpgradeListener.onUpgradeFail(splashAct
						.getString(R.string.upgrade_server_error));
			} else {
				mOnUpgradeListener.onUpgradeFail(splashAct
						.getString(R.string.upgrade_parse_errcode_fail));
			}
		}
	}

	/**
	 * The dialog cannot be dismissed, so the user must choose. forceUpgrade picks what happens on
	 * download failure and which cancel callback fires.
	 */
	private void promptUpgradeApk(final boolean forceUpgrade, String promptMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(splashAct);
		builder.setCancelable(false);
		builder.setMessage(promptMessage);
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						hint(splashAct.getString(R.string.downloading_container));
						final ApkUpgrader upgrader = new ApkUpgrader();
						upgrader.setDownloadListener(new IDownloadManager.DownloadListener() {

							@Override
							public void onDownloadStatusUpdated(Download download) {
								if (1 == download.getStatus()) {
									pbDownloading.setVisibility(View.VISIBLE);
								} else if (download.getStatus() == 2) {
									// If this AppUpgrader was cancelled, the ApkUpgrader is
									// cancelled too. Its own wrapper then aborts the download on
									// the next status 2 update.
									if (!isCancelled()) {
										publishProgress(download.getProgress());
									} else {
										upgrader.cancel(false);
									}
								} else if (3 == download.getStatus()) {
									String apkPath = download.getPath();
									
									// installApk also finishes the splash activity, so nothing
									// further runs there.
									installApk(apkPath);

								} else if (4 == download.getStatus()) {
									Toast.makeText(
											splashAct,
											splashAct
													.getString(R.string.upgrade_container_fail),
											Toast.LENGTH_SHORT).show();
									pbDownloading.setVisibility(View.GONE);
									
									// A forced upgrade has no fallback, so the activity closes. An
									// optional one reports container_download_failed to the
									// listener.
									if(forceUpgrade){
										splashAct.finish();
									}else{
										mOnUpgradeListener
										.onUpgradeFail(splashAct
												.getString(R.string.container_download_failed));
									}
								}
							}
						});
						// ApkUpgrader reads data.apkContainerUrl, which checkUpgrade already
						// confirmed is non-empty for both package modes.
						upgrader.execute(mobiletMetaResponse);
					}
				});
		builder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(forceUpgrade){
							mOnUpgradeListener.onUserCancelUpgradeApk();
						}else{
							mOnUpgradeListener.onUserCancelUpgradeOptionalApk();
						}
					}
				});
		builder.show();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		pbDownloading.setProgress(progress[0]);
	}

	@Override
	protected Integer doInBackground(OnUpgradeListener... listeners) {
		// The listener is stored before any work so that onPostExecute and the dialog callbacks
		// can reach it.
		this.mOnUpgradeListener = listeners[0];

		mobiletMetaResponse = checkMeta();
		return checkUpgrade();
	}

	/**
	 * Sends the mobilet id, resource version and container version. It returns the reply only when
	 * its status is "ok". An empty reply, another status or any exception yields null, which
	 * checkUpgrade maps to -1.
	 */
	protected MobiletMetaResponse checkMeta() {
		hint(splashAct.getString(R.string.check_meta));

		MobiletMetaRequest metaRequest = new MobiletMetaRequest();
		metaRequest.mobilet = mobilet.getId();
		metaRequest.resouceVersion = mobilet.getVersion();

		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton()
				.getServiceLocator()
				.lookupService("RESOURCE_SERVICE");
		ContainerInfo cinfo = resMgr.getContainerInfo();
		metaRequest.apkVersion = cinfo.getContainerVersion();

		Gson gson = new Gson();
		String requestString = gson.toJson(metaRequest);
		try {
			RawHttpPostTask httpPostTask = new RawHttpPostTask("mobiletMeta "
					+ requestString, AppProps.singleton().getServerUrl()
					+ AppProps.singleton().getVirtualDir()
					+ "/mas/mobile/mobiletMetaByServer");
			httpPostTask.setData(requestString);
			String response = httpPostTask.execute(this.splashAct);
			LogUtil.d(TAG, "response = " + response);
			if (!TextUtils.isEmpty(response)) {
				MobiletMetaResponse metaResponse = gson.fromJson(response,
						MobiletMetaResponse.class);

				if ("ok".equals(metaResponse.status)) {
					return metaResponse;
				}
			}
		} catch (Exception e) {
			getLogger().warn(e.toString(), e);
		}

		return null;
	}

	private int checkUpgrade() {
		// -2 stays when errorCode is missing or not numeric. For example "abc" gives -2, "0" gives
		// no upgrade, and "2005" passes the switch unchanged as a server error.
		int ret = -1;
		if (mobiletMetaResponse == null) {
			ret = -1;
		} else {
			ret = -2;
			if (!TextUtils.isEmpty(mobiletMetaResponse.errorCode)) {
				try {
					ret = Integer.parseInt(mobiletMetaResponse.errorCode);
				} catch (NumberFormatException e) {
					getLogger().warn("Parse error code fail!", e);
				}
			}

			switch (ret) {
			case kUpgradeModeResource:
				if (mobiletMetaResponse.data != null
						&& !TextUtils
								.isEmpty(mobiletMetaResponse.data.resouceContainerUrl)) {
					downloadApp(mobiletMetaResponse.data.resouceContainerUrl);
					ret = kUpgradeModeResource;
				} else {
					ret = -3;
					getLogger().warn("No resource container url");
				}
				break;
			case kUpgradeModeRedirect:
			case kUpgradeModeOptional:
				if (mobiletMetaResponse.data != null
						&& !TextUtils
								.isEmpty(mobiletMetaResponse.data.apkContainerUrl)) {
					// Nothing downloads yet in these modes, because the decision waits for the
					// user's answer to the dialog.
					promptMessage = mobiletMetaResponse.errorMessage;
				} else {
					ret = -4;
					getLogger().warn("No apk container url");
				}
				break;
			}
		}

		return ret;
	}

	/**
	 * Starts the resource upgrade while the error is preset to the generic failure message. The
	 * status callbacks then clear it or replace it with the manager's own error text.
	 */
	private void downloadApp(String url) {
		hint(splashAct.getString(R.string.upgrading_resource));
		final YumAppManager appMgr = (YumAppManager) SmartMobile.singleton()
				.getServiceLocator().lookupService("APP_SERVICE");
		AppMeta meta = new AppMeta();
		meta.setAppId(mobilet.getId());
		// Cleared when the upgrade reports it is installed; its statuses reach the UI thread
		// before onPostExecute does.
		resourceUpgradeError = splashAct.getString(R.string.upgrade_container_fail);
		appMgr.upgradeApp(AppProps.singleton().getMobiletId(), url,
				new IAppManager.UpgradeListener() {
					@Override
					public void onStatusChange(App mobiApp, int status,
							String err) {
						if (status == IAppManager.UpgradeListener.STATUS_UPGRADING) {
							pbDownloading.setVisibility(View.VISIBLE);
						} else if (status == IAppManager.UpgradeListener.STATUS_DONE) {
							resourceUpgradeError = null;
							// 拷贝预设配置文件
							appMgr.resetConfig(mobiApp);

							pbDownloading.setVisibility(View.GONE);
						} else if (IAppManager.UpgradeListener.STATUS_ERROR == status) {
							resourceUpgradeError = err;
							Toast.makeText(splashAct, err, Toast.LENGTH_SHORT)
									.show();
							pbDownloading.setVisibility(View.GONE);
						}
					}

					@Override
					public void onProgressUpdated(App mobiApp, int progress) {
						// Progress ticks double as the cancellation check: once this task is
						// cancelled, the app upgrade for that id is cancelled instead of reported.
						if (!isCancelled()) {
							publishProgress(progress);
						} else {
							appMgr.cancelAppUpgrade(mobiApp.getId());
						}
					}
				});
	}

	private void installApk(String apkPath) {

		// NEW_TASK lets the installer start outside the splash task. The package-archive MIME type
		// on a file URI routes to the system installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		splashAct.startActivity(intent);
		splashAct.finish();
	}

	/**
	 * Posts to the UI thread, so it can be called from doInBackground as checkMeta and downloadApp
	 * do.
	 */
	private void hint(final String content) {
		splashAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView tvHint = (TextView) splashAct
						.findViewById(R.id.tvSplashHint);
				tvHint.setVisibility(View.VISIBLE);
				tvHint.setText(content);
			}
		});
	}

	public App getMobilet() {
		return mobilet;
	}

	public MobiletMetaResponse getMobiletMetaResponse() {
		return mobiletMetaResponse;
	}

	public static interface OnUpgradeListener {
		public void onUpgradeFail(String message);

		public void onNoUpgrade();

		public void onUpgradeAppSuccess();

		public void onUpgradeApkSuccess();

		public void onUserCancelUpgradeApk();

		public void onUserCancelUpgradeOptionalApk();
	}

	/**
	 * Looked up by TAG on each call rather than cached in a field.
	 */
	private static Logger getLogger() {
		return Logger.getLogger(TAG);
	}

}
