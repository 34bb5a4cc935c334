/*
 * Bound Android service for mobilet metadata and updates. mobiletMeta posts the request to the
 * metadata endpoint and returns the reply text. downloadMobiletDiff starts a POST download into a
 * cache file through SimpleDownloadUtil and returns what downloadNow returns. This class,
 * registered as the download listener in onCreate, then receives progress and status callbacks
 * carrying the DownloadTag it passed along. These callbacks broadcast progress scaled to 0-90
 * while downloading, then 90, then 100 once the zip is checked and unpacked into destDir. Failures
 * broadcast 0 with a failed status.
 */
package com.bellelor.kfcmos3.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.hp.smartmobile.Utils;
import com.bellelor.kfcmos3.Constants;
import com.bellelor.kfcmos3.utils.RawHttpPostTask;
import com.bellelor.kfcmos3.utils.SimpleDownloadUtil;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class MobiletService extends Service implements SimpleDownloadUtil.DownloadListener {

	private static final String TAG = "MobiletService";

	private static final String URL_PATH_MOBILET_META = "/mas/mobile/mobiletMeta";
	private static final String URL_PATH_DOWNLOAD_MOBILET_DIFF = "/mas/mobile/downloadMobiletDiff";

	private SimpleDownloadUtil downloadUtil;

	@Override
	public void onCreate() {
		downloadUtil = new SimpleDownloadUtil(this);
		downloadUtil.addListener(this);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		this.downloadUtil.removeListener(this);
		this.downloadUtil = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private IMobiletService.Stub mBinder = new IMobiletService.Stub() {

		public String mobiletMeta(String serverUrl, String request) throws RemoteException {
			return MobiletService.this.mobiletMeta(serverUrl, request);
		}

		public int downloadMobiletDiff(String serverUrl, String request, String destDir)
				throws RemoteException {
			return MobiletService.this.downloadMobiletDiff(serverUrl, request, destDir);
		}

		public String downloadMobilet(String serverUrl, String request) throws RemoteException {
			return MobiletService.this.downloadMobilet(serverUrl, request);
		}

	};

	public String mobiletMeta(String serverUrl, String request) {
		RawHttpPostTask httpPostTask = new RawHttpPostTask("mobiletMeta" + " " + request, serverUrl
				+ URL_PATH_MOBILET_META);
		httpPostTask.setData(request);
		return httpPostTask.execute(this);
	}

	public String downloadMobilet(String serverUrl, String request) {
		throw new UnsupportedOperationException();
	}

	public int downloadMobiletDiff(String serverUrl, String request, String destDir) {
		// Each download has a file of its own, so downloads running at once do not share one.
		String file = new File(getCacheDir(), "testmobile-" + UUID.randomUUID() + ".zip").getPath();
		// The tag travels as the download context and comes back as ctx in both listener
		// callbacks. percent starts at 0 as the last reported value.
		DownloadTag tag = new DownloadTag();
		tag.request = request;
		tag.destDir = destDir;
		tag.percent = 0;
		return downloadUtil.downloadNow(serverUrl + URL_PATH_DOWNLOAD_MOBILET_DIFF, file, SimpleDownloadUtil.DOWNLOAD_METHOD_POST,
				request, tag);
	}

	/**
	 * Each broadcast carries the request that identifies the download, a 0-100 percent, a status
	 * constant, and an error text that is null except on failure.
	 */
	private void notifyMobiletDownloadProgress(String request, int percent, int status, String error) {
		Intent intent = new Intent("com.bellelor.mos.atmobile.intent.action.MOBLITET_UPGRADE_PROGRESS_UPDATED");
		intent.putExtra("MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_REQUEST", request);
		intent.putExtra("MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_PERCENT", percent);
		intent.putExtra("MOBLITET_UPGRADE_STATUS_CHANGED_EXTRA_STATUS", status);
		intent.putExtra("MOBLITET_UPGRADE_STATUS_CHANGED_EXTRA_ERROR", error);

		sendBroadcast(intent);
	}

	public void onStatusChange(String url, String file, int status, Object ctx) {
		DownloadTag downloadTag = (DownloadTag) ctx;
		switch (status) {
		// file downloaded: unzip it, then report completion
		case DOWNLOAD_STATUS_DOWNLOADED: {
			// 90 is sent before unpacking, matching the top of the download-phase scale.
			notifyMobiletDownloadProgress(downloadTag.request, 90, Constants.MOBLITET_UPGRADE_STATUS_UPGRADING,
					null);
			File downloadedFile = new File(file);
			// If no file is found at the path, the 90 broadcast is the last one for this request.
			if (downloadedFile.exists() && downloadedFile.isFile()) {
				try {
					// Every entry is checked before Utils.unzipFile runs, so a single entry that
					// resolves outside destDir stops the unpack before anything is extracted.
					checkZipEntries(file, downloadTag.destDir);
					Utils.unzipFile(file, downloadTag.destDir);
					FileUtils.deleteQuietly(downloadedFile);
					notifyMobiletDownloadProgress(downloadTag.request, 100, Constants.MOBLITET_UPGRADE_STATUS_COMPLETED,
							null);
				} catch (IOException e) {
					// After an IOException the zip is kept and the failure is broadcast.
					getLogger().warn(e.toString(), e);
					notifyMobiletDownloadProgress(downloadTag.request, 0, Constants.MOBLITET_UPGRADE_STATUS_FAILED, e.toString());
				}
			}
			break;
		}
		// download failed
		case DOWNLOAD_STATUS_FAILED:
		case DOWNLOAD_STATUS_ABORTED: {
			notifyMobiletDownloadProgress(downloadTag.request, 0, Constants.MOBLITET_UPGRADE_STATUS_FAILED, "internal error");
			break;
		}
		}
	}

	public void onProgressChanged(String url, String file, int status, long progress, long total, Object ctx) {
		DownloadTag downloadTag = (DownloadTag) ctx;
		if (status == DOWNLOAD_STATUS_DOWNLOADING) {
			// Raw percent of bytes received, so 450 of 1000 gives 45.
			int percent = (int) ((progress * 100) / total);
			// A broadcast goes out only after a rise of more than 10 points since the last one,
			// and the sent value is scaled to 0-90. Starting from 0, a percent of 10 sends
			// nothing, while 11 stores 11 and sends 9.
			if ((percent - downloadTag.percent) > 10) {
				downloadTag.percent = percent;
				notifyMobiletDownloadProgress(downloadTag.request, (percent * 9) / 10, Constants.MOBLITET_UPGRADE_STATUS_UPGRADING,
						null);
			}
		}
	}

	private static void checkZipEntries(String zipPath, String destDir) throws IOException {
		File base = new File(destDir).getCanonicalFile();
		String basePath = base.getPath();
		// Appending the separator stops a sibling such as /data/mx from passing as inside /data/m.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		ZipFile zip = new ZipFile(zipPath);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Canonical paths resolve .. and links, so entry ../x under /data/m becomes
				// /data/x and fails the prefix test. An entry that names the base itself is
				// allowed.
				File target = new File(base, entry.getName()).getCanonicalFile();
				if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}
			}
		} finally {
			zip.close();
		}
	}

	private static Logger getLogger() {
		return Logger.getLogger(TAG);
	}

	private static class DownloadTag {
		String request;
		String destDir;
		/**
		 * Last raw percent that produced a broadcast, kept before the 9/10 scaling.
		 */
		int percent;

		public String toString() {
			return "DownloadTag [" + request + "," + destDir + "," + percent + "]";
		}
	}

}
