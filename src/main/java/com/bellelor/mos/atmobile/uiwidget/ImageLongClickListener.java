/*
 * Long-press handler that ImageShowHandler attaches to each page. It inserts that page's bitmap
 * into the media store under a title built from the current time, and shows a toast that says
 * whether the insert returned a URI.
 */
package com.bellelor.mos.atmobile.uiwidget;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.hp.mit.atmobile.kfc.R;

/**
 * A long press on a picture saves it to the gallery.
 */
public class ImageLongClickListener implements View.OnLongClickListener {

	private ImageShowActivity activity;
	private Bitmap bitmap;

	public ImageLongClickListener(ImageShowActivity activity, Bitmap bitmap) {
		this.activity = activity;
		this.bitmap = bitmap;
	}

	@Override
	public boolean onLongClick(View v) {
		String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
				"image" + System.currentTimeMillis(), null);
		Toast.makeText(activity, uri != null ? R.string.imageshow_saved : R.string.imageshow_save_failed,
				Toast.LENGTH_SHORT).show();
		// Returning true consumes the long press.
		return true;
	}
}
