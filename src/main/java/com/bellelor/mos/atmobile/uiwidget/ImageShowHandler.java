/*
 * Applies finished downloads on the handler's looper. It decodes the file named in msg.obj and
 * puts the bitmap, together with a save-on-long-press listener, on the ZoomImageView tagged with
 * msg.arg1.
 */
package com.bellelor.mos.atmobile.uiwidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

/**
 * Shows a downloaded picture on its page (message from ImageDownloadTask: arg1 = position,
 * obj = file), unless the viewer has closed.
 */
public class ImageShowHandler extends Handler {

	public static final int IMAGE_DOWNLOADED = 1;

	private ImageShowActivity activity;

	public ImageShowHandler(ImageShowActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// The isAlive check keeps views from being touched after the activity has closed; other
		// message codes are ignored.
		if (!activity.isAlive || msg.what != IMAGE_DOWNLOADED) {
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeFile((String) msg.obj);
		// the page's view is tagged with its position
		ZoomImageView view = (ZoomImageView) activity.viewPager.findViewWithTag(msg.arg1);
		// A file that fails to decode, or a page that is no longer in the pager, is skipped
		// without notice.
		if (bitmap != null && view != null) {
			view.setImageBitmap(bitmap);
			view.setOnLongClickListener(new ImageLongClickListener(activity, bitmap));
		}
	}
}
