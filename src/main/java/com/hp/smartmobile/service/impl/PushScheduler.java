/*
 * Delays and time-limits push connections with AlarmManager broadcasts. schedule turns start,
 * stop, disconnect and reconnect actions into either an immediate MSG_START or MSG_STOP on the
 * service handler or an RTC_WAKEUP alarm whose delay comes from PushSchedulerStrategy. The running
 * flag marks a pending start or reconnect alarm and stopping marks a pending stop alarm; clear
 * cancels what they mark and unregisters the receiver. When a start alarm fires, AlarmReceiver
 * holds a partial wake lock until the start listener answers, and on success arms a stop alarm
 * after the strategy's alive time, whose firing disconnects and schedules a reconnect, giving a
 * connect, hold, disconnect, wait cycle.
 */
package com.hp.smartmobile.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.os.PowerManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushScheduler {
	/**
	 * True from arming a start or reconnect alarm until it fires or is cleared; while true,
	 * further start or reconnect schedules are ignored.
	 */
	private AtomicBoolean running;
	/**
	 * True while a stop alarm is armed; arming a start or reconnect alarm cancels it first.
	 */
	private AtomicBoolean stopping;
	private PushSchedulerStrategy strategy;
	private WeakReference<MqttPushService> mRefPushSvr;
	/**
	 * Set only by the start path and handed to startPush when the alarm fires, then set to null.
	 */
	private MqttPushService.PushPrefers startPrefers;
	private PendingIntent startPendingIntent, stopPendingIntent, reconnectPendingIntent;
	private BroadcastReceiver alarmReceiver;
	
	/**
	 * Each suffix is prefixed with the package name; the receiver matches incoming actions with
	 * endsWith.
	 */
	private static final String wakeLockTag = ".MqttPushService.PushScheduler.lock";
	private static final String wakeStartAction = ".MqttPushService.PushScheduler.startWake";
	private static final String wakeStopAction = ".MqttPushService.PushScheduler.stopWake";
	private static final String wakeReconnectAction = ".MqttPushService.PushScheduler.reconnectWake";
	/**
	 * Wake lock that ensures that the service's CPU stays on while doing
	 * asynchronous operations
	 */
	private PowerManager.WakeLock wakelock; 	
	
	public PushScheduler(MqttPushService pushService){
		this.running = new AtomicBoolean(false);
		this.stopping = new AtomicBoolean(false);
		this.mRefPushSvr = new WeakReference<MqttPushService>(pushService);
	}
	/**
	 * cancel the pending start, reconnect and stop alarms, and unregister their receiver
	 */
	public void clear() {
		MqttPushService pushService = this.mRefPushSvr.get();
		if(pushService!=null) {
			// Alarms are cancelled only when their flag says one is armed; both flags end false
			// either way.
			if(this.running.get() && alarmReceiver!=null) {
				AlarmManager alarmManager = (AlarmManager)pushService.getSystemService(Context.ALARM_SERVICE);		
				alarmManager.cancel(this.startPendingIntent);
				alarmManager.cancel(this.reconnectPendingIntent);
			}
			this.running.set(false);
			
			if(this.stopping.get() && alarmReceiver!=null) {
				AlarmManager alarmManager = (AlarmManager)pushService.getSystemService(Context.ALARM_SERVICE);	
				alarmManager.cancel(this.stopPendingIntent);
			}
			this.stopping.set(false);		
			// The next schedule registers the receiver again.
			if(alarmReceiver!=null) {
				pushService.unregisterReceiver(alarmReceiver);
				alarmReceiver = null;
			}
		}
	}
	
	public void schedule(String action, MqttPushService.PushPrefers prefers) {
		final MqttPushService pushService = this.mRefPushSvr.get();
		if(pushService!=null) {
			// The receiver and the three PendingIntents are made on the first schedule, and again on
			// the first one after clear(). They share request code 0 but differ by action, so they
			// stay distinct.
			if (this.alarmReceiver==null) {
				String startAct = pushService.getPackageName()+wakeStartAction;
				startPendingIntent = PendingIntent.getBroadcast(pushService, 0, new Intent(startAct), PendingIntent.FLAG_UPDATE_CURRENT);					
				String reconnect = pushService.getPackageName()+wakeReconnectAction;
				String stopAct = pushService.getPackageName()+wakeStopAction;
				reconnectPendingIntent = PendingIntent.getBroadcast(pushService, 0, new Intent(reconnect), PendingIntent.FLAG_UPDATE_CURRENT);					
				stopPendingIntent = PendingIntent.getBroadcast(pushService, 0, new Intent(stopAct), PendingIntent.FLAG_UPDATE_CURRENT);					
				this.alarmReceiver = new AlarmReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(reconnect);
				filter.addAction(startAct);
				filter.addAction(stopAct);
				pushService.registerReceiver(alarmReceiver, filter);
			}
			// Example: start delay 5000 and nothing pending sets running, cancels any stop alarm
			// and arms the start alarm at now+5000 with these prefers; a delay of 0 sends
			// MSG_START at once with no listener. Unknown actions are ignored.
			if(action.equals("com.hp.smartmobile.service.impl.MqttPushService.ACT_START")) {
				long nextAlarmInMilliseconds = this.getStartDelay();
				if(nextAlarmInMilliseconds>0) {
					if(!this.running.get()) {
						this.running.set(true);
						MqttPushService.getLogger().debug("Schedule start push after "+nextAlarmInMilliseconds+"ms");
						nextAlarmInMilliseconds = nextAlarmInMilliseconds+System.currentTimeMillis();
						AlarmManager alarmManager = (AlarmManager)pushService.getSystemService(Context.ALARM_SERVICE);	
						if(this.stopping.get()) {
							alarmManager.cancel(this.stopPendingIntent);
							this.stopping.set(false);
						}
						alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, startPendingIntent);
						this.startPrefers = prefers;
					}
				} else {
					startPush(pushService, prefers, null);
				}			
			} else if(action.equals("com.hp.smartmobile.service.impl.MqttPushService.ACT_STOP")) {
				MqttPushService.getLogger().debug("Schedule stop push");	
				// With a start or reconnect alarm pending, stop only cancels it and sends no
				// MSG_STOP; otherwise a pending stop alarm is cancelled and the stop is sent at
				// once.
				if(this.running.get()) {
					/**
					 * cancel the start push alarm 
					 */
					clear();
				} else {
					if(this.stopping.get()) {
						/**
						 * cancel the stop push alarm to execute stop ASAP
						 */
						clear();
					}
					stopPush(pushService);
				}	
			} else if(action.equals("com.hp.smartmobile.service.impl.MqttPushService.ACT_DISCONNECT")) {
				MqttPushService.getLogger().debug("Schedule disconnect push");
				if(this.running.get()) {
					/**
					 * cancel the start push alarm 
					 */
					clear();
				} else {
					if(this.stopping.get()) {
						/**
						 * cancel the stop push alarm to execute stop ASAP
						 */
						clear();
					}
					stopPush(pushService);
				}			
			} else if(action.equals("com.hp.smartmobile.service.impl.MqttPushService.ACT_RECONNECT")) {
				MqttPushService.getLogger().debug("Schedule reconnect push");	
				// Like start, but uses the reconnect delay and reconnectPendingIntent and does not
				// record prefers.
				long nextAlarmInMilliseconds = this.getReconnectDelay();
				if(nextAlarmInMilliseconds>0) {
					if(!this.running.get()) {
						/**
						 * enable schedule 
						 */
						this.running.set(true);	
						MqttPushService.getLogger().debug("Schedule start push after "+nextAlarmInMilliseconds+"ms");		
						nextAlarmInMilliseconds = nextAlarmInMilliseconds+System.currentTimeMillis();
						AlarmManager alarmManager = (AlarmManager)pushService.getSystemService(Context.ALARM_SERVICE);	
						if(this.stopping.get()) {
							alarmManager.cancel(this.stopPendingIntent);
							this.stopping.set(false);
						}
						alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, reconnectPendingIntent);
					}
				} else {
					startPush(pushService, prefers, null);
				}						
			}		
		}
	}
	
	class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final MqttPushService pushSvr = mRefPushSvr.get();
			if(pushSvr==null) {
				MqttPushService.getLogger().warn("push service is dead, ignore restart it");
				return;
			}
			String act = intent.getAction();
			// Start and reconnect alarms are handled the same; an alarm arriving after running was
			// cleared does nothing.
			if (act.endsWith(wakeStartAction) || act.endsWith(wakeReconnectAction)) {			
				if(running.get()) {
					// Created once and reused; acquired with no timeout and released in whichever
					// listener branch runs.
					if (wakelock == null) {
						PowerManager	pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName()+wakeLockTag);
					}
					MqttPushService.getLogger().debug("acquire wake lock " + wakeLockTag);
					wakelock.acquire();				
					// Reset before starting so the next schedule can arm a new alarm.
					running.set(false);
					final MqttPushService.PushPrefers nextPrefers = startPrefers;		
					startPrefers = null;
					startPush(pushSvr, nextPrefers, new MqttPushService.PushStartListener() {
						@Override
						public boolean onFailure(Throwable exception) {
							if(wakelock!=null && wakelock.isHeld()) {
								MqttPushService.getLogger().debug("failure:release wake lock "+wakeLockTag);
								wakelock.release();	
							}
							return false;
						}

						@Override
						public void onSuccess() {
							MqttPushService.getLogger().debug("acquire wake lock " + wakeLockTag);
							if(wakelock!=null && wakelock.isHeld()) {
								MqttPushService.getLogger().debug("success:release wake lock "+wakeLockTag);
								wakelock.release();	
							}	
							/**
							 * like schedule stop
							 */
							MqttPushService.getLogger().debug("Schedule disconnect push after alive time");									
							// Example: the default strategy returns 10000, so a stop alarm fires
							// 10 seconds after success; 0 arms no stop alarm and the connection
							// stays up.
							long nextAlarmInMilliseconds = strategy.onCalculateConnentionAliveTime();
							if(nextAlarmInMilliseconds>0) {
								stopping.set(true);
								MqttPushService.getLogger().debug("Schedule diconnect push after "+nextAlarmInMilliseconds+"ms");
								nextAlarmInMilliseconds += System.currentTimeMillis();
								AlarmManager alarmManager = (AlarmManager)mRefPushSvr.get().getSystemService(Context.ALARM_SERVICE);						
								alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, stopPendingIntent);
							}								
						}						
					});
				}
			} else if (act.endsWith(wakeStopAction)) {			
				MqttPushService.getLogger().debug("disconnect push in scheduler");				
				stopping.set(false);
				// MSG_STOP is queued before the reconnect's MSG_START (sent at once when the
				// reconnect delay is 0), so the handler runs them in that order; the null prefers
				// make the start reuse curPrefers.
				stopPush(pushSvr);
				/**
				 * like schedule reconnect
				 */
				schedule("com.hp.smartmobile.service.impl.MqttPushService.ACT_RECONNECT", null);
			}
		}
	}		

	protected void startPush(MqttPushService pushService, MqttPushService.PushPrefers prefers, MqttPushService.PushStartListener pushStartListener) {
		// The listener is stored before the message is sent so the MSG_START branches can report
		// to it; callers pass null when they want no report.
		pushService.setPushStartListener(pushStartListener);
		// start the push service
		Message msg = pushService.serviceHandler.obtainMessage(MqttPushService.MSG_START, prefers);  
		pushService.serviceHandler.sendMessage(msg); 
	 }	

	protected void stopPush(MqttPushService pushService) {
		Message msg = pushService.serviceHandler.obtainMessage(MqttPushService.MSG_STOP);  
		pushService.serviceHandler.sendMessage(msg); 	
	}
	
	/**
	 * Both messages go to the same handler queue, so the stop runs before the start, which carries
	 * no preferences and so reuses curPrefers.
	 */
	protected void restartPush(MqttPushService pushService) {
		// close push service
		Message msg = pushService.serviceHandler.obtainMessage(MqttPushService.MSG_STOP);  
		pushService.serviceHandler.sendMessage(msg); 	
		// start the push service
		msg = pushService.serviceHandler.obtainMessage(MqttPushService.MSG_START);  
		pushService.serviceHandler.sendMessage(msg); 	
	}
	
	protected long getStartDelay() {
		// With no strategy the delay is 0, so schedule starts or reconnects at once.
		return this.getStrategy()!=null?this.getStrategy().onCalculateStartDelay():0;
	}
	protected long getReconnectDelay() {
		return this.getStrategy()!=null?this.getStrategy().onCalculateReconnectDelay():0;
	}
	
	public PushSchedulerStrategy getStrategy() {
		return strategy;
	}
	
	public void setStrategy(PushSchedulerStrategy strategy) {
		this.strategy = strategy;
	}
}
