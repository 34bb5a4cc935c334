// Stand-in for the Tencent Weibo SDK (not served): a sign-in token.
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {
	public String accessToken;
	public String omasKey;
	public String openID;
	public long expiresIn;
	public String refreshToken;
	public String omasToken;
}
