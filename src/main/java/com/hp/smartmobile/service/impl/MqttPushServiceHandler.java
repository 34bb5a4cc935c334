/*
 * Runs the push service's commands on this handler's looper thread: start, stop, retry, register
 * and dispatch messages each read or change the shared fields of an MqttPushService (curPrefers,
 * mqttClient, retryListener, pushStartListener, state). A start either builds a new
 * MqttAndroidClient from the current or the new preferences and calls connectPushServer, or
 * reports a failure to the pending start listener. Registration reports back later through the UI
 * handler, which calls the retry and start listeners and then sets them to null so a later result
 * cannot reach them again.
 */
package com.hp.smartmobile.service.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

class MqttPushServiceHandler extends Handler {		
		/**
		 * Held weakly so queued messages do not keep the service reachable; every use calls get()
		 * and skips the work when it returns null.
		 */
		WeakReference<MqttPushService> pushService;
		
		MqttPushServiceHandler(Looper looper, MqttPushService pushService) {
			super(looper);
			this.pushService = new WeakReference<MqttPushService>(pushService);
		}		
	
		@Override
		public void handleMessage(final Message msg) {  
			final MqttPushService pushSvr = pushService.get();
			if(pushSvr != null) {
				MqttPushService.PushPrefers curPrefers = pushSvr.curPrefers;
				int cmd = msg.what;
				boolean needReConnect;
				switch ( cmd ) {
				case MqttPushService.MSG_START:
					// A null obj means start again with the current preferences; restartPush sends
					// MSG_START without an object, and a reconnect alarm passes null prefers.
					MqttPushService.PushPrefers prefers = (MqttPushService.PushPrefers)msg.obj;
					if(prefers==null) {
						if (pushSvr.curPrefers.isON) {
							pushSvr.mqttClient = new MqttAndroidClient(pushSvr, curPrefers.serverURI, curPrefers.clientId);
							// The retry listener answers a failed registration by scheduling the
							// restarter after RETRY_INTERVAL; its onSuccess does nothing.
							pushSvr.retryListener = new MqttPushService.PushRetryListener(){
								@Override
								public boolean onFailure(Throwable exception) {
									final MqttPushService pushSvr = pushService.get();
									if(pushSvr!=null) {
										/**
										 * important:schedule a restart push connection after 1 minute
										 */
										pushSvr.restarter.schedule(MqttPushService.RETRY_INTERVAL);
									}
									return true;
								}
								@Override
								public void onSuccess() {
								}									
							};
							pushSvr.connectPushServer();
						} else {
							if(pushSvr.pushStartListener!=null) {
								pushSvr.pushStartListener.onFailure(new RuntimeException("Push is closed."));
								pushSvr.pushStartListener = null;
							}
						}
					} else {
						// The change runs only when the new preferences turn push on: off to on
						// connects, on to on reconnects only if clientId or serverURI changed, and
						// any new preferences with push off only log a warning and leave the
						// service as it was.
						if(!curPrefers.isON && prefers.isON) {
							pushSvr.curPrefers = prefers;
							pushSvr.mqttClient = new MqttAndroidClient(pushSvr, prefers.serverURI, prefers.clientId);
							pushSvr.retryListener = new MqttPushService.PushRetryListener(){
								@Override
								public boolean onFailure(Throwable exception) {
									final MqttPushService pushSvr = pushService.get();
									if(pushSvr!=null) {
										/**
										 * important:schedule a restart push connection after 1 minute
										 */
										pushSvr.restarter.schedule(MqttPushService.RETRY_INTERVAL);
									}
									return true;
								}
								@Override
								public void onSuccess() {
								}									
							};
							pushSvr.connectPushServer();
						} else if(curPrefers.isON && prefers.isON) {
							needReConnect = false;
							/**
							 * use a new prefers to reconnect if prefers is different with current
							 */
							if(!prefers.clientId.equals(curPrefers.clientId)) {
								needReConnect = true;
							}
							if(!prefers.serverURI.equals(curPrefers.serverURI)) {
								needReConnect = true;
							}
							
							// Stored before the reconnect test, so the new preferences are kept
							// even when no reconnect happens.
							pushSvr.curPrefers = prefers;
							/**
							 * Warning: force reconnect will disconnect current push/old prefers connect
							 */
							if(needReConnect) {
								// The old connection is cleared before mqttClient is replaced, so
								// the old client is not left connected.
								pushSvr.clearConnection();
								pushSvr.mqttClient = new MqttAndroidClient(pushSvr, prefers.serverURI, prefers.clientId);
								pushSvr.retryListener = new MqttPushService.PushRetryListener(){
									@Override
									public boolean onFailure(Throwable exception) {
										final MqttPushService pushSvr = pushService.get();
										if(pushSvr!=null) {
											/**
											 * important:schedule a restart push connection after 1 minute
											 */
											pushSvr.restarter.schedule(MqttPushService.RETRY_INTERVAL);
										}
										return true;
									}
									@Override
									public void onSuccess() {
									}									
								};
								pushSvr.connectPushServer();
							} else {
								if(pushSvr.pushStartListener!=null) {
									pushSvr.pushStartListener.onFailure(new RuntimeException("Push is connected."));
									pushSvr.pushStartListener = null;
								}
							}
						} else {
							MqttPushService.getLogger().warn("New push prefers will turn off push, Please use stop call directly.");
						}
					}
					
					break;
				case MqttPushService.MSG_STOP:
					/**
					 * close the push connection
					 */
					pushSvr.state=MqttPushService.ST_STOP;
					/**
					 * unregister push connection
					 */
					pushSvr.clearConnection();
					pushSvr.mqttClient = null;
					break;
				case MqttPushService.MSG_RETRY:
					/**
					 * reconnect after 30 second if push still enable
					 */
					if (curPrefers.isON) {
						try {
							// Blocks this looper thread for NETWORK_CONNECT_DELAY, so other queued
							// messages wait; an interrupt is ignored and the connect still runs.
							Thread.sleep(MqttPushService.NETWORK_CONNECT_DELAY);
						} catch (InterruptedException e) {
						}	
						pushSvr.connectPushServer();
					}
					break;
				case MqttPushService.MSG_REGISTER:
					/**
					 * register push failure will close push connection
					 */
					if(pushSvr.getPushRegister()!=null) {
						// Only state is set inside the callback; listener calls are posted to
						// uiHandler and run there.
						pushSvr.getPushRegister().registerPushConnected(new PushRegister.PushRegisterCallback(){
							@Override
							public void onSuccess() {
								/**
								 * register push sucessfully turn on push connection
								 */
								pushSvr.state=MqttPushService.ST_CONNECTED;
								// Order matters: retryListener is nulled after onSuccess so a
								// later failure cannot schedule a restart through an old listener.
								pushSvr.uiHandler.post(new Runnable(){
									@Override
									public void run() {
										if(pushSvr.retryListener!=null) {
											pushSvr.retryListener.onSuccess();
											/**
											 * important:reset retry listener at success branch
											 */
											pushSvr.retryListener = null;
										}
										
										if(pushSvr.pushStartListener!=null) {
											pushSvr.pushStartListener.onSuccess();
											pushSvr.pushStartListener = null;
										}
									}
								});								
							}
							@Override
							public void onFailure(final Throwable exception) {
								/**
								 * register push failure turn down all connection
								 */
								pushSvr.state=MqttPushService.ST_STOP;
								// Runs disconnect, then the retry listener (which schedules a
								// restart after RETRY_INTERVAL), then the start listener, each
								// with the same exception.
								pushSvr.uiHandler.post(new Runnable(){
									@Override
									public void run() {
										/**
										 * disconnect the mqtt connection
										 */
										try {
											// A stop meanwhile has already disconnected and dropped the client.
											if (pushSvr.mqttClient != null) {
												pushSvr.mqttClient.disconnect();
											}
										} catch (MqttException e) {
											MqttPushService.getLogger().warn("Disconnet mqtt connection fail", e);
										}								

										if(pushSvr.retryListener!=null) {
											pushSvr.retryListener.onFailure(exception);
											/**
											 * important:reset retry listener at failure branch
											 */
											pushSvr.retryListener = null;
										}
										
										if(pushSvr.pushStartListener!=null) {
											pushSvr.pushStartListener.onFailure(exception);
											pushSvr.pushStartListener = null;
										}											
									}
								});
							}
						});
					} 
					break;
				case MqttPushService.MSG_DISPATCH:
					// obj must be a String here; with no messenger set the message is dropped.
					final String msgContent = (String)msg.obj;
					if(pushSvr.getPushMessenger()!=null) {
						pushSvr.getPushMessenger().dispatch(msgContent);
					}
					break;
				default:
					break;
				}
			}
            super.handleMessage(msg);
		}
	}
