/*
 * Registers each activity with the shared ActivityStack when it is created, and removes it on back
 * press or destruction. It also keeps currentActivity and the active flag for subclasses.
 */
package com.smart.sdk.android.ui;

import android.app.Activity;
import android.os.Bundle;

import activitystack.ActivityStack;

public class BaseActivity extends Activity {
	public boolean active = false;
	public BaseActivity currentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		currentActivity = this;
		active = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
		active = false;
	}
}
