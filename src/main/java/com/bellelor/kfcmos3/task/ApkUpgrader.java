/*
 * Downloads an application package in the background from the container URL in a server meta
 * response, into the resource manager's APK directory. The URL's ending decides the saved file
 * name. A wrapper listener aborts the transfer if this task has been cancelled while a status 2
 * update arrives. It then forwards every status to the listener set through setDownloadListener,
 * which the caller must set before execute.
 */
package com.bellelor.kfcmos3.task;

import android.os.AsyncTask;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.Download;
import com.hp.smartmobile.service.IDownloadManager;
import com.hp.smartmobile.service.IResourceManager;
import com.bellelor.kfcmos3.AppProps;
import com.bellelor.kfcmos3.vo.MobiletMetaResponse;

import java.util.Locale;

public class ApkUpgrader extends AsyncTask<MobiletMetaResponse, Void, Void> {

	/**
	 * Optional outside listener. When it is null, statuses are still checked for cancellation but
	 * go nowhere else.
	 */
	private IDownloadManager.DownloadListener downloadListener;
	
	public ApkUpgrader() {
		
	}
	
	private void downloadApk(String urlOfApk) {
		final IDownloadManager downloadMgr = (IDownloadManager) SmartMobile.singleton().getServiceLocator().lookupService("DOWNLOAD_SERVICE");
		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
		
		String lowerUrl = urlOfApk.toLowerCase(Locale.ENGLISH);		
		if (lowerUrl.endsWith("apk")) {
			// keep the file name from the url
			String[] paths = urlOfApk.split("\\/");
			String containerName = paths[paths.length-1];
			downloadMgr.download(urlOfApk, resMgr.getServiceInfo().getApkDirPath(), new IDownloadManager.DownloadListener() {
	
				@Override
				public void onDownloadStatusUpdated(Download download) {
					// isCancelled here is this task's own flag, so cancelling the ApkUpgrader
					// stops the download at its next status 2 update.
					if (download.getStatus() == 2 && isCancelled()) {
						downloadMgr.abort(download.getUuid());
					}
					
					if (downloadListener != null) {
						downloadListener.onDownloadStatusUpdated(download);
					}
				}}, containerName, true, null, IDownloadManager.HTTP_METHOD_GET) ;
		} else {
			// A URL without the "apk" ending, such as a servlet path, is saved under the
			// configured mobilet id plus ".apk".
			String containerName = AppProps.singleton().getMobiletId() + ".apk";
			downloadMgr.download(urlOfApk, resMgr.getServiceInfo().getApkDirPath(), new IDownloadManager.DownloadListener() {
				
				@Override
				public void onDownloadStatusUpdated(Download download) {
					if (download.getStatus() == 2 && isCancelled()) {
						downloadMgr.abort(download.getUuid());
					}
					
					if (downloadListener != null) {
						downloadListener.onDownloadStatusUpdated(download);
					}
				}}, containerName, true, null, IDownloadManager.HTTP_METHOD_GET);
		}
		
	}

	@Override
	protected Void doInBackground(MobiletMetaResponse... params) {
		// Needs at least one argument with non-null data; its apkContainerUrl is passed through
		// unchecked.
		String url = params[0].data.apkContainerUrl;
		downloadApk(url);
		
		return null;
	}
	
	public void setDownloadListener(IDownloadManager.DownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}
}
