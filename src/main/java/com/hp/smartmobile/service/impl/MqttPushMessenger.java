/*
 * Turns incoming push payload strings into user notifications. dispatch parses the JSON with Gson
 * into a PushMessage and branches on its type. Text and rich-text messages are shown from their
 * own content after a pull request. Pull-type messages are fetched by HTTP GET from the pull URL
 * and shown only when the response's return code is 0. Each shown message raises a system
 * notification whose tap fires a broadcast, and also sends an ordered broadcast to the app's own
 * package. The HTTP client and Gson instance are created on first use and reused; clear releases
 * the client.
 */
package com.hp.smartmobile.service.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.hp.smartmobile.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.Utils;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.domain.PullResponse;
import com.hp.smartmobile.domain.PushMessage;
import com.hp.smartmobile.net.HttpClientProxy;
import com.hp.smartmobile.service.IResourceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;

public class MqttPushMessenger implements PushMessenger {
	
	private final static String TAG = "MqttPushMessenger";
	private Context context;
	/**
	 * True only while dispatch runs; executePushMessage checks it, so a stop() from another thread
	 * before that check makes the message be dropped.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	private HttpClientProxy httpClient;
	/**
	 * Read chunk size for pull responses, 10 KiB.
	 */
	private static final int BUFFER_SIZE = 1024*10;
	/**
	 * Null until setPullUrl is called; subclasses may supply the URL by overriding getPullUrl
	 * instead.
	 */
	private String pullUrl;
	/**
	 * Created on the first parsePushMessage call and reused for parsing pull responses in
	 * handlePushMessage.
	 */
	private Gson gson;
	
	
	public MqttPushMessenger(Context context){
		this.context = context;
	}
	
	@Override
	public void dispatch(String message) {
		running.set(true);
		getLogger().debug(message);
		executePushMessage(message);
		running.set(false);
	}

	@Override
	public boolean isRunning() {
		return running.get();
	}

	@Override
	public void stop() {
		running.set(false);
	}
	
	private void executePushMessage(String message){
		if(running.get()){
			PushMessage msg = this.parsePushMessage(message);
			handlePushMessage(msg);
		}
	}
	
	/**
	 * A null msg, which is what a parse failure produces, is ignored, as is any type matching none
	 * of the three branches; types are compared case-insensitively.
	 */
	protected void handlePushMessage(PushMessage msg){
		if(msg!=null){
			String type = msg.getMessageType();
			String alertMsg;
			if(type.equalsIgnoreCase(PushMessage.TYPE_TEXT)){
				alertMsg = msg.getContent();
				pullMessage(msg.getMessageId());
				sendMessage(context.getString(R.string.smart_mobile_push_title),
						alertMsg,alertMsg,getAppId()
						);
			}else if(type.equalsIgnoreCase(PushMessage.TYPE_PULL_MESSAGE)){
				// The server's answer is itself JSON wrapping a PushMessage, so it is parsed a
				// second time below.
				String responseStr = pullMessage(msg.getMessageId());
				if(responseStr!=null){
					PullResponse pullResponse;
					try{
						// Malformed JSON yields null here and is logged below rather than thrown.
						pullResponse = gson.fromJson(responseStr, PullResponse.class);
					}catch(Exception e){
						pullResponse = null;
					}
					if(pullResponse!=null){
						int retCode = pullResponse.getRetCode();
						// A nonzero return code shows nothing and logs nothing.
						if(retCode==0){
							PushMessage push = pullResponse.getData();
							alertMsg = push.getContent();
							sendMessage(context.getString(R.string.smart_mobile_push_title),
									alertMsg,alertMsg,getAppId()
									);
						}
					}else{
						getLogger().error("Parse pull message error:"+responseStr);
					}
				}else{
					getLogger().error("can't pull message.");
				}
			}else if(type.equalsIgnoreCase(PushMessage.TYPE_RICH_TEXT)){
				// For rich text, the notification shows fixed title and note strings; the message
				// content travels only as the data extra.
				pullMessage(msg.getMessageId());
				sendMessage(context.getString(R.string.smart_mobile_rich_push_title),
						context.getString(R.string.smart_mobile_rich_push_note),
						msg.getContent(),getAppId()
						);
			}
		}
	}
	
	/**
	 * Builds a JSON body with the message id and this device's id, URL-encodes it into the reqJSON
	 * query parameter, and returns the response body as a string, or null on a non-200 status, an
	 * encoding failure or an I/O error.
	 */
	private String pullMessage(String messageId){
		// The client is created once and kept until clear() closes it.
		if(httpClient==null){
			httpClient = Utils.getHttpClient(context);
		}
		// The device id comes from the container info held by the resource service.
		IResourceManager resourceManager = (IResourceManager)SmartMobile.
				singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
		ContainerInfo containerInfo = resourceManager.getContainerInfo();
		
		String dataStr = "{\"requestName\":null,\"head\":{},\"body\":{\"messageId\":\""+messageId+
				"\",\"deviceId\":\""+containerInfo.getDeviceId()+"\""+"}"+"}";
		
		HttpGet request = null;
		try {
			request = new HttpGet(getPullUrl()+"?reqJSON="+URLEncoder.encode(dataStr, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		InputStream sIn = null;
		BufferedInputStream in = null;
		ByteArrayOutputStream responseOutputStream = null;
		try {
			HttpResponse response = httpClient.execute(request);
			// Any status other than 200 aborts the request and falls through to return null.
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				sIn = response.getEntity().getContent();
				responseOutputStream = new ByteArrayOutputStream();
				in = new BufferedInputStream(sIn);
				
				byte[] temp = new byte[BUFFER_SIZE * 1];
				int len;
				// Reads until read returns -1 at end of stream; the whole body is buffered in
				// memory.
				while((len=in.read(temp))>0){
					responseOutputStream.write(temp, 0, len);
				}
				responseOutputStream.flush();
				
				// Bytes are decoded with the platform's default charset.
				String keyValue = new String(responseOutputStream.toByteArray());
				
				// Consuming the entity releases the underlying connection before returning.
				response.getEntity().consumeContent();
				
				return keyValue;
				
			}else{
				request.abort();
			}
		}catch (ClientProtocolException e1) {
			getLogger().error("Pull message error.",e1);
		} catch (IOException e1) {
			getLogger().error("Pull message error.",e1);
		}finally{
			if(in!=null){
				try{
					in.close();
				}catch(IOException e){
					//ignore
				}
			}
			if(responseOutputStream!=null){
				try{
					responseOutputStream.close();
				}catch(IOException e){
					//ignore
				}
			}
		}
		return null;
	}
	
	/**
	 * Default app id is empty; subclasses override to fill the PUSH_KEY_APP_ID extra.
	 */
	protected String getAppId() {
		return "";
	}

	protected String getPullUrl(){
		return pullUrl;
	}
	
	private PushMessage parsePushMessage(String message){
		if(gson==null){
			gson = new Gson();
		}
		PushMessage parsed;
		try{
			parsed = gson.fromJson(message, PushMessage.class);
		}catch(Exception e){
			parsed = null;
		}
		return parsed;
	}
	
	/**
	 * Shows a push notification and sends an ordered broadcast with the push data.
	 */
	public void sendMessage(String title, String alert, String data, String appId) {

		// Milliseconds truncated to int, used both as the notification id and as the PendingIntent
		// request code, so notifications raised in different milliseconds do not replace each
		// other.
		int id = (int) System.currentTimeMillis();
		String tag = context.getPackageName() + ".PUSH";
		
		// This intent is not sent now; it is wrapped in the notification and broadcast only when
		// the user taps it.
		Intent toSend = new Intent(context.getPackageName() + ".INTENT_ACTION_PUSH_NOTI");
		toSend.setPackage(context.getPackageName());
		toSend.putExtra("PUSH_KEY_ALERT", alert);
		toSend.putExtra("PUSH_KEY_MESSAGE", data);
		toSend.putExtra("PUSH_KEY_TAG", tag);
		toSend.putExtra("PUSH_KEY_NOTI_ID", id);
		toSend.putExtra("PUSH_KEY_APP_ID", appId);
		toSend.putExtra("PUSH_KEY_EVENT_TYPE", "push_notice");
		toSend.putExtra("PUSH_KEY_TITLE", title);
		showNotification(title, alert, id, tag, toSend);

		// Sent right away with the same extras, so package receivers learn of the push without a
		// tap.
		Intent toBroad = new Intent(context.getPackageName() + ".INTENT_ACTION_PUSH");
		toBroad.setPackage(context.getPackageName());
		toBroad.putExtra("PUSH_KEY_ALERT", alert);
		toBroad.putExtra("PUSH_KEY_MESSAGE", data);
		toBroad.putExtra("PUSH_KEY_TAG", tag);
		toBroad.putExtra("PUSH_KEY_NOTI_ID", id);
		toBroad.putExtra("PUSH_KEY_APP_ID", appId);
		toBroad.putExtra("PUSH_KEY_EVENT_TYPE", "push_notice");
		toBroad.putExtra("PUSH_KEY_TITLE", title);
		context.sendOrderedBroadcast(toBroad, null);
	}
	
	private void showNotification(String title, String content, int nid, String tag, Intent toSend) {
		NotificationManager notifMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		String appName = null;
		String pname = context.getPackageName();
		// Fallback icon kept if the package lookup fails; appName then stays null and the
		// notification has no title.
		int iconRes = android.R.drawable.stat_notify_more;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pname, 0);
			 appName = context.getString(packageInfo.applicationInfo.labelRes);
			iconRes = packageInfo.applicationInfo.icon;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        // FLAG_UPDATE_CURRENT refreshes the extras of any existing pending intent with the same
        // request code.
        PendingIntent pi = PendingIntent.getBroadcast(context, nid, toSend, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder =new NotificationCompat.Builder(context)
		.setSmallIcon(iconRes)
        .setContentTitle(appName)
        .setContentText(content)
        .setContentIntent(pi)
        .setDefaults(Notification.DEFAULT_VIBRATE)
        .setSound(Uri.parse("content://settings/system/notification_sound"));
        // Attaching the style to the builder makes the expanded notification show the full content
        // text.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.setBigContentTitle(appName);
        bigTextStyle.bigText(content);
        // The notification is keyed by both tag and id.
        notifMan.notify(tag, nid, builder.build());
    }
	
	@Override
	public void clear() {
		// Nulling the reference makes the next pullMessage create a fresh client.
		if(httpClient!=null){
			httpClient.close();
			httpClient = null;
		}
	}

	private static Logger getLogger(){
		return Logger.getLogger(TAG);
	}

	public void setPullUrl(String pullUrl) {
		this.pullUrl = pullUrl;
	}


    protected Context getContext() {
        return context;
    }
}
