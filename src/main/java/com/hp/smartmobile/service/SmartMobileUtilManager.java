/*
 * Gives the web app access to the device photo album. getAlbumPath names and creates the public
 * pictures folder, and addToAlbum has the media scanner index a file saved there. The service
 * needs no setup, so it reports itself ready to its initialization listener as soon as it is
 * created.
 */
package com.hp.smartmobile.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.hp.smartmobile.IContextable;

import java.io.File;

/**
 * Device helpers of the web app (SMARTMOBILEUTIL_MANAGER): the photo album.
 */
public class SmartMobileUtilManager extends SmartMobileService {

	public SmartMobileUtilManager(IContextable context) {
		super(context);
	}

	@Override
	protected void onCreate() {
		// Readiness is signalled at once; without a listener nothing is reported.
		OnStatusChangeListener listener = getInitializtionListener();
		if (listener != null) {
			listener.onReady(this);
		}
	}

	/** The album's folder: the device's public pictures folder. */
	public String getAlbumPath() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Creates the folder when it is missing; the result is ignored because an existing folder
		// also gives false.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Tells the media scanner of a picture put into the album, so the gallery shows it. */
	public void addToAlbum(String path, Context context) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}
}
