/*
 * Declares the push service: sending broadcast messages, fetching the current unhandled PushEvent,
 * marking one handled, and starting and stopping the service.
 */
package com.hp.smartmobile.service;

import com.hp.smartmobile.push.PushEvent;

public interface IPushService {
	
	/**
	 * 发送一条以消息中心为载体的广播消息<br>
	 * notice:多为导航路径（跳转到哪个页面请求者自己确定，消息中心不关心指令结果）
	 */
	public void sendPushMessage (String type, String alert, String data, String company);
	
	/**
	 * 获取当前未处理的推送消息
	 * @return 
	 */
	public PushEvent getCurrentPush ();
	
	/**
	 * 清除当前消息<br>
	 * 修改消息为已处理
	 */
	public void clearPushMessage (PushEvent msg);
	
	public void start ();
	
	public void stop ();
}
