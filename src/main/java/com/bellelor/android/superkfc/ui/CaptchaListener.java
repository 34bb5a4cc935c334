/*
 * Callback for the trimmed text that the popup's next button hands on.
 */
package com.bellelor.android.superkfc.ui;

/**
 * Receives the text typed into a CaptchaPopup.
 */
public interface CaptchaListener {
	public void onNext(String captcha);
}
