// Stand-in for the Tencent Weibo SDK (not served): the post screen; it answers RESULT_OK only for a sign-in a test granted, else RESULT_CANCELED.
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.weibo.sdk.android.component.sso.AuthHelper;

public class ReAddActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean signedIn = AuthHelper.getGrantedToken() != null;
		Log.d("ReAddActivity", "post \"" + getIntent().getStringExtra("content") + "\" signedIn=" + signedIn);
		setResult(signedIn ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
