// Stand-in for a social site's sign-in service (Renren, Douban: their SDKs are not in the tree): never authorised.
package com.hp.smartmobile.service.impl;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.service.SocialService;

import org.json.JSONObject;

public class SiteSocialService extends SmartMobileService implements SocialService {
	private final String site;

	public SiteSocialService(IContextable context, String site) {
		super(context);
		this.site = site;
	}

	@Override
	protected void onCreate() {
		OnStatusChangeListener listener = getInitializtionListener();
		if (listener != null) {
			listener.onReady(this);
		}
	}

	@Override
	public void share(String content, String imagePath, CallbackListener listener) {
		listener.onFail(site + ": not authorised");
	}

	@Override
	public void share(String content, String imagePath, JSONObject options, CallbackListener listener) {
		listener.onFail(site + ": not authorised");
	}

	@Override
	public void follow(String id, CallbackListener listener) {
		listener.onFail(site + ": not authorised");
	}

	@Override
	public void bind(CallbackListener listener) {
		listener.onFail(site + ": not authorised");
	}

	@Override
	public void unbind(CallbackListener listener) {
		listener.onSuccess();
	}

	@Override
	public boolean isBound() {
		return false;
	}

	@Override
	public void onResp(String jsonString) {
	}
}
