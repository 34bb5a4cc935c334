/*
 * Registration step with no network work: registerPushConnected reports success immediately, and
 * stop and clear only reset the flag and close a client if one is set.
 */
package com.hp.smartmobile.service.impl;

import android.content.Context;

import com.hp.smartmobile.net.HttpClientProxy;

import java.util.concurrent.atomic.AtomicBoolean;

public class MqttPushRegister implements PushRegister {

	private Context context;
	private AtomicBoolean running = new AtomicBoolean(false);
	private HttpClientProxy httpClient;
	
	public MqttPushRegister(Context context){
		this.context = context;
	}
	
	@Override
	public boolean isRunning() {
		return running.get();
	}

	@Override
	public void stop() {
		this.running.set(false);
	}

	@Override
	public void registerPushConnected(PushRegisterCallback pushRegisterCallback) {
        // onSuccess is called at once on the caller's thread, without any connection attempt.
        pushRegisterCallback.onSuccess();
	}

	@Override
	public void clear() {
		if(httpClient!=null){
			httpClient.close();
		}
	}

}
