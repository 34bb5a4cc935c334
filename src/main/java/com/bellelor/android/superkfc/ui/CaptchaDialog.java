/*
 * Builds and shows the whole dialog in one static call: the image above a text field, in a
 * vertical layout. The returned object only keeps the dialog so the caller can dismiss it later.
 * Pressing OK trims the typed text and passes it, with the form id and the activity that opened
 * the dialog, to the shared AuthApi instance.
 */
package com.bellelor.android.superkfc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import manager.AuthApi;

/**
 * The captcha the server asked for with a code request: its image and an input. OK sends the
 * code request again with the typed captcha and the form id (AuthApi.submitCaptcha).
 */
public class CaptchaDialog {
	private final AlertDialog dialog;

	private CaptchaDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public static CaptchaDialog show(final Activity activity, boolean cancelable, Bitmap image, final String formId) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView imageView = new ImageView(activity);
		imageView.setImageBitmap(image);
		layout.addView(imageView);
		final EditText input = new EditText(activity);
		layout.addView(input);
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("请输入图形验证码").setView(layout)
				.setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// The field is read when OK is pressed, not when the dialog is built, so
						// the call gets what the user typed.
						AuthApi.getInstance().submitCaptcha(activity, formId, input.getText().toString().trim());
					}
				}).show();
		return new CaptchaDialog(dialog);
	}

	public void dismiss() {
		// The isShowing check makes dismiss harmless when called twice or after the dialog has
		// already closed.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
