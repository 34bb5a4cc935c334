// Stand-in for the Tencent Weibo SDK (not served): the web sign-in screen; it shows no page and answers with the sign-in a test granted, else RESULT_CANCELED.
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

public class Authorize extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeiboToken token = AuthHelper.getGrantedToken();
		if (token == null) {
			setResult(RESULT_CANCELED);
		} else {
			String name = AuthHelper.getGrantedName();
			Intent data = new Intent();
			data.putExtra("NAME", name);
			data.putExtra("NICK", name);
			data.putExtra("ACCESS_TOKEN", token.accessToken);
			data.putExtra("OPEN_ID", token.openID);
			data.putExtra("OPEN_KEY", token.omasKey);
			data.putExtra("EXPIRES_IN", String.valueOf(token.expiresIn));
			data.putExtra("REFRESH_TOKEN", token.refreshToken);
			data.putExtra("CLIENT_ID", getIntent().getStringExtra("APP_KEY"));
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
