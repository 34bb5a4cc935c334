/*
 * Builds and shows, in one call, an alert whose only content is a text field. Its next button
 * trims the text and passes it to the listener. The returned object lets the caller dismiss the
 * dialog later.
 */
package com.bellelor.android.superkfc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * A popup asking for a text; "下一步" hands it to the listener.
 */
public class CaptchaPopup {
	private final AlertDialog dialog;

	private CaptchaPopup(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public static CaptchaPopup show(Activity activity, boolean cancelable, final CaptchaListener listener) {
		final EditText input = new EditText(activity);
		AlertDialog dialog = new AlertDialog.Builder(activity).setView(input).setCancelable(cancelable)
				.setPositiveButton("下一步", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						listener.onNext(input.getText().toString().trim());
					}
				}).show();
		return new CaptchaPopup(dialog);
	}

	public void dismiss() {
		// Checks isShowing first, so a repeated dismiss does nothing.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
