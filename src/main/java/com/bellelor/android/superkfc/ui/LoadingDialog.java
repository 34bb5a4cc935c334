/*
 * Wraps a ProgressDialog that open shows at once; close dismisses it only while it still shows, so
 * closing twice is harmless.
 */
package com.bellelor.android.superkfc.ui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A busy dialog with a title and a message.
 */
public class LoadingDialog {
	private final ProgressDialog dialog;

	private LoadingDialog(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	public static LoadingDialog open(Activity activity, boolean cancelable, String title, String message) {
		// The true argument makes the progress indeterminate.
		return new LoadingDialog(ProgressDialog.show(activity, title, message, true, cancelable));
	}

	public void close() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
