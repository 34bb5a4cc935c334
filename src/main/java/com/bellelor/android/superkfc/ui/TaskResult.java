/*
 * Pairs an error code with a Bundle and copies the code into that Bundle under errorCode, so code
 * that reads only the Bundle sees it too.
 */
package com.bellelor.android.superkfc.ui;

import android.os.Bundle;

/**
 * The result of a server call: getErrorCode() (0 = ok), getData() the data: "errorCode",
 * "errorMessage", "data" (the answer as JSON text), the answer's own text fields ("token",
 * "nextStep", "formId" ...) and "captchaImage" (a Bitmap) when the server asks for a captcha.
 */
public class TaskResult {
	private final int errorCode;
	private final Bundle data;

	public TaskResult(int errorCode, Bundle data) {
		this.errorCode = errorCode;
		this.data = data;
		// Writes into the caller's own Bundle, so a null Bundle throws here.
		data.putInt("errorCode", errorCode);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Bundle getData() {
		return data;
	}
}
