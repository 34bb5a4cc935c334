/*
 * As a Runnable, copies the bytes at url into downloadPath/fileName. It then records url against
 * imagePath in the StorageService cache and posts IMAGE_DOWNLOADED with the page position to the
 * activity's handler, which shows the picture. On any I/O failure the partial file is deleted, and
 * nothing is cached or posted.
 */
package com.bellelor.mos.atmobile.uiwidget;

import com.hp.smartmobile.service.StorageService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Downloads a remote picture of ImageShowActivity into the download folder, records it in the
 * storage cache and tells the activity's handler.
 */
public class ImageDownloadTask implements Runnable {

	private ImageShowActivity activity;
	private String url;
	private String downloadPath;
	private String fileName;
	private StorageService scs;
	private String imagePath;
	private int position;

	public ImageDownloadTask(ImageShowActivity activity, String url, String downloadPath,
			String fileName, StorageService scs, String imagePath, int position) {
		this.activity = activity;
		this.url = url;
		this.downloadPath = downloadPath;
		this.fileName = fileName;
		this.scs = scs;
		this.imagePath = imagePath;
		this.position = position;
	}

	@Override
	public void run() {
		File file = new File(downloadPath, fileName);
		try {
			// Creates any missing folders. Its boolean result is ignored; a failure shows up when
			// the file stream opens.
			new File(downloadPath).mkdirs();
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				// read returns -1 at the end of the stream, which ends the copy.
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				// Both streams are closed even when the copy throws.
				out.close();
				in.close();
			}
		} catch (IOException e) {
			Logger.getLogger("ImageDownloadTask").warn(url + ": " + e);
			// Removes the partial file so that a failed download leaves no truncated image behind.
			file.delete();
			return;
		}
		// Reached only after a complete copy.
		scs.putCachedFile(url, imagePath);
		activity.handler.obtainMessage(ImageShowHandler.IMAGE_DOWNLOADED, position, 0, imagePath)
				.sendToTarget();
	}
}
