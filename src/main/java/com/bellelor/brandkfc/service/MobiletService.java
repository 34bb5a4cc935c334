/*
 * Downloads mobilet diff archives, unpacks them into a target directory and reports progress by
 * broadcast, and fetches mobilet metadata by POST. downloadDiff hands a DownloadTag to the
 * Downloader, which calls back onTaskProgress and onTaskStatus with that same tag. Download
 * progress fills 0 to 90 percent and unpacking the zip completes it to 100. The Downloader exists
 * only between onCreate and onDestroy.
 */
package com.bellelor.brandkfc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import com.hp.smartmobile.CommonUtils;

import cn.DownloadListener;
import cn.Downloader;
import cn.HttpRequest;

public class MobiletService extends Service implements DownloadListener{
	private MobiletBinderBase binder;
	private Downloader downloader;
	
	public MobiletService() {
		binder=new MobiletBinder(this);
	}
	
	@Override
	public void onCreate(){
		downloader=new Downloader(this);
		downloader.addListener(this);
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		downloader.removeListener(this);
		downloader=null;
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	public String fetchMobiletMeta(String server,String version) {
		HttpRequest request = new HttpRequest("mobiletMeta "+version, server+"/mas/mobile/mobiletMeta");
		request.setBody(version);
		return request.post(this, "application/json", "/mas/mobile/mobiletMeta", "");
	}
	
	public String unsupportedOperation(String server,String version) {
		throw new UnsupportedOperationException();
	}
	
	public int downloadDiff(String server,String mobile,String baseDir) {
		DownloadTag tag=new DownloadTag();
		tag.request=mobile;
		tag.baseDir=baseDir;
		tag.lastPercent=0;
		String url=server+"/mas/mobile/downloadMobiletDiff";
		// Every download writes to this one fixed path in the app's own cache and is then unzipped
		// into baseDir.
		String path=new File(getCacheDir(), "testmobile.zip").getPath();
		return downloader.download(url, path, 1, mobile, tag);
	}
	
	private void broadcastProgress(String request,int progress,int status,String message) {
		// Every update uses this one action with request, percent, status and error extras, so
		// receivers tell jobs apart by the request extra.
		Intent intent=new Intent("com.bellelor.mos.atmobile.intent.action.MOBLITET_UPGRADE_PROGRESS_UPDATED");
		intent.putExtra("MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_REQUEST", request);
		intent.putExtra("MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_PERCENT", progress);
		intent.putExtra("MOBLITET_UPGRADE_STATUS_CHANGED_EXTRA_STATUS", status);
		intent.putExtra("MOBLITET_UPGRADE_STATUS_CHANGED_EXTRA_ERROR", message);
		sendBroadcast(intent);
	}
	
	@Override
	public void onTaskStatus(String url, String file, int state, Object object) {
		DownloadTag tag=(DownloadTag)object;
		switch(state) {
		case 2:
		case 5:{
				broadcastProgress(tag.request, 0, 2, "internal error");
			}
			break;
		case 3:{
				// After the 90 percent notice the zip is unpacked and then deleted; only a
				// successful unzip sends 100 with status 1, while a missing file or an IOException
				// leaves listeners at 90.
				broadcastProgress(tag.request, 90, 0, null);
				File f=new File(file);
				if(f.exists() && f.isFile())
					try {
						CommonUtils.unzip(file, tag.baseDir);
						FileUtils.deleteQuietly(f);
						
						broadcastProgress(tag.request, 100, 1, null);
					} catch(IOException e) {
						logger().warn(e.toString(), e);
					}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onTaskProgress(String url, String file, int state,
			long currentSize, long totalSize, Object object) {
		DownloadTag tag=(DownloadTag)object;
		if(state==1) {
			int progress=(int)((currentSize*100)/totalSize);
			// Broadcasts only when progress has risen by more than 10 points, scaled to nine
			// tenths: from lastPercent 0, progress 11 sends 9, and the next update needs more than
			// 21.
			if(progress-tag.lastPercent>10) {
				tag.lastPercent=progress;
				broadcastProgress(tag.request, 9*progress/10, 0, null);
			}
		}
	}
	
	private static Logger logger() {
		return Logger.getLogger("MobiletService");
	}
}
