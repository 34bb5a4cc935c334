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
		// Only a back press removes this activity from the stack. onDestroy only clears active.
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		active = false;
	}
}
