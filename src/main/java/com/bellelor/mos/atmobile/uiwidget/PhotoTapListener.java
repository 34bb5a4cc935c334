/*
 * Plain callback object that ZoomImageView calls on a confirmed single tap. It ignores the tap
 * position and finishes the activity.
 */
package com.bellelor.mos.atmobile.uiwidget;

import android.view.View;

/**
 * A tap on a picture closes the image viewer.
 */
public class PhotoTapListener {

	private ImageShowActivity activity;

	public PhotoTapListener(ImageShowActivity activity) {
		this.activity = activity;
	}

	/** x and y are the tap's place in the view, 0..1. */
	public void onPhotoTap(View view, float x, float y) {
		activity.finish();
	}
}
