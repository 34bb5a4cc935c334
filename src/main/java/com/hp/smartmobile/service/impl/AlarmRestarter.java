/*
 * Keeps an MQTT push service reconnecting when the network drops. schedule() registers a
 * connectivity receiver and an app-specific alarm receiver. If a network is up, it sets an
 * RTC_WAKEUP alarm; otherwise it waits for connectivity to return. Either receiver then calls the
 * service's retry, and on failure calls schedule again, so the cycle repeats until a retry
 * succeeds. The running and isAlarm flags are shared by schedule and both receivers: running
 * blocks double scheduling, and isAlarm tells the connectivity receiver whether an alarm is
 * already pending. The alarm delay is a running average of measured intervals, capped at three
 * minutes and persisted through the storage service.
 */
package com.hp.smartmobile.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.IStorageManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 操作Alarm
 * 在网络发生通断的情况下保持push service的连通性
 * 
 * 调用schedule时注册网络状态广播接收器和AlarmReceiver
 * 有网络时设置Alarm，Alarm触发后尝试重新连接，失败则重新schedule
 * 无网络时不设Alarm，网络恢复后尝试重新连接
 */
class AlarmRestarter {
	/**
	 * Appended to the package name to build an action string unique to this app for the alarm
	 * broadcast.
	 */
	private static final String wakeAction = ".MqttPushService.AlarmRestarter.wake";
	private static final String wakeLockTag = ".MqttPushService.AlarmRestarter.lock";
	/**
	 * Held weakly so the restarter does not keep the service alive; the receivers check for null
	 * before using it.
	 */
	private WeakReference<MqttPushService> pushService;
	private BroadcastReceiver alarmReceiver;
	private ConnectivityReceiver connectivityReciver;
	/**
	 * Zero means no measurement yet, in which case the caller's interval is used instead.
	 */
	private long avgDelay = 0;
	private PendingIntent pendingIntent;
	private AtomicBoolean running = new AtomicBoolean(false);
	private AtomicBoolean isAlarm = new AtomicBoolean(false);
	/**
	 * Set when schedule arms, so the alarm receiver can measure how long the wait really took.
	 */
	private long scheduleStartTime;
	private PowerManager.WakeLock wakelock;

	public AlarmRestarter(MqttPushService restarterService) {
		super();
		pushService = new WeakReference<MqttPushService>(restarterService);
		restoreAvgDelay();
	}

	public long getAvgRetryDelay(long retryInterval) {
		// Example: with avgDelay 0 and retryInterval 30000 this returns 30000; after a first 45000
		// ms measurement it returns 45000.
		return avgDelay != 0 ? avgDelay : retryInterval;
	}

	public boolean isRunning() {
		return running.get();
	}

	public void stop() {
		MqttPushService pushSvr = pushService.get();
		// The alarm receiver is registered only in schedule, so null here means no alarm was ever
		// set. Unlike clear, this leaves both receivers registered.
		if (alarmReceiver != null) {
			AlarmManager alarmManager = (AlarmManager) pushSvr.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
		running.set(false);
	}

	public void clear() {
		MqttPushService pushSvr = pushService.get();
		// Unregisters and nulls both receivers so the next schedule registers fresh ones and a
		// fresh PendingIntent.
		if (alarmReceiver != null) {
			AlarmManager alarmManager = (AlarmManager) pushSvr.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pushSvr.unregisterReceiver(alarmReceiver);
			alarmReceiver = null;

			if (wakelock != null && wakelock.isHeld()) {
				MqttPushService.getLogger().debug("release wake lock " + wakeLockTag);
				wakelock.release();
			}
		}

		if (connectivityReciver != null) {
			pushSvr.unregisterReceiver(connectivityReciver);
			connectivityReciver = null;
		}

		running.set(false);
	}

	/**
	 * 重新连接定时服务
	 */
	public void schedule(long intervalInMilliseconds) {
		// A call while already running is ignored; running is cleared by the receivers after they
		// hand off to retry, or by stop and clear.
		if (!running.get()) {
			running.set(true);
			scheduleStartTime = System.currentTimeMillis();
			MqttPushService pushSvr = pushService.get();

			if (connectivityReciver == null) {
				connectivityReciver = new ConnectivityReceiver();
				pushSvr.registerReceiver(connectivityReciver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}
			if (alarmReceiver == null) {
				// The PendingIntent and the receiver filter use the same action string, so the
				// alarm reaches this receiver; FLAG_UPDATE_CURRENT reuses the one intent across
				// repeated scheduling.
				String action = pushSvr.getPackageName() + wakeAction;
				pendingIntent = PendingIntent.getBroadcast(pushSvr, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
				alarmReceiver = new AlarmReceiver();
				pushSvr.registerReceiver(alarmReceiver, new IntentFilter(action));
			}
			ConnectivityManager conManager = (ConnectivityManager) pushSvr.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInf = conManager.getActiveNetworkInfo();
			boolean hasConnectivity = false;
			if (netInf != null && netInf.isConnected()) {
				hasConnectivity = true;
			}
			// 若无网络，则不设alarm
			if (hasConnectivity) {
				isAlarm.set(true);
				long nextAlarmInMilliseconds = 0;
				// Example: avgDelay 60000 sets the alarm one minute from now whatever
				// intervalInMilliseconds is.
				if (avgDelay != 0) {
					MqttPushService.getLogger().debug("Schedule retry after " + avgDelay + "ms");
					nextAlarmInMilliseconds = System.currentTimeMillis() + avgDelay;
				} else {
					MqttPushService.getLogger().debug("Schedule retry after " + intervalInMilliseconds + "ms");
					nextAlarmInMilliseconds = System.currentTimeMillis() + intervalInMilliseconds;
				}
				AlarmManager alarmManager = (AlarmManager) pushSvr.getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, pendingIntent);
			} else {
				// With no network no alarm is set; ConnectivityReceiver sees isAlarm false and
				// retries once the network returns.
				isAlarm.set(false);
			}
		}
	}

	/**
	 * 计算平均到下一次的间隔时间
	 * 若间隔时间超过3min就取3min
	 * @param dt
	 */
	protected void calculateAvgDelay(long dt) {
		long ddt = dt;
		// Example: a measured 200000 ms becomes 180000 ms.
		if (ddt > 3 * 60 * 1000) {
			ddt = 3 * 60 * 1000;
		}
		// Saved before avgDelay is updated, so the stored value is the previous average. Example:
		// avgDelay 60000 and ddt 60050 stores 60000, then avgDelay becomes 60025.
		saveAvgDelay(ddt);
		if (avgDelay == 0) {
			avgDelay = ddt;
		} else {
			avgDelay = (avgDelay + ddt) / 2;
		}
	}

	/**
	 * 恢复上一次计算好的avgDelay
	 */
	private void restoreAvgDelay() {
		String val = ((IStorageManager) SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE")).getProperty("MQTT_PUSH_RESTART_AVG_DELAY");
		if (val != null) {
			// Long.parseLong throws NumberFormatException if the stored text is not a number.
			avgDelay = Long.parseLong(val);
		}
	}

	/**
	 * 缓存当前的avgDelay
	 * 仅当本次间隔与avgDelay的误差在10ms到100ms之间时才缓存
	 * @param dt
	 */
	private void saveAvgDelay(long dt) {
		long change = Math.abs(avgDelay - dt);
		// Both bounds are exclusive: a difference of exactly 10 or 100 ms stores nothing.
		if (change < 100 && change > 10) {
			IStorageManager storageSvr = (IStorageManager) SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE");
			storageSvr.setProperty("MQTT_PUSH_RESTART_AVG_DELAY", Long.toString(avgDelay));
		}
	}

	private final class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean hasConnectivity = false;
			if (info != null && info.isConnected()) {
				hasConnectivity = true;
			}
			// 连通性恢复时，尝试连接PushService (no wakelock needed)
			if (hasConnectivity && running.get() && !isAlarm.get()) {
				// Reached only when scheduled but no alarm is pending, which is the no-network
				// case from schedule.
				MqttPushService.getLogger().debug("网络连通,尝试启动push service");
				MqttPushService pushSvr = pushService.get();
				if (pushSvr == null) {
					MqttPushService.getLogger().warn("push service is dead, ignore restart it");
					// Clearing running lets a later schedule call start over.
					running.set(false);
				} else {
					// 尝试立即进行连接
					pushSvr.retry(new MqttPushService.PushRetryListener() {

						@Override
						public void onSuccess() {
						}

						@Override
						public boolean onFailure(Throwable exception) {
							// 失败后重新注册Alarm
							schedule(avgDelay);
							return true;
						}
					});
					// running is cleared only after retry is started; schedule, including the call
					// in onFailure, acts only once running is false.
					running.set(false);
				}
			}
		}
	}

	class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			MqttPushService pushSvr = pushService.get();
			if (pushSvr == null) {
				MqttPushService.getLogger().warn("push service is dead, ignore restart it");
			} else if (running.get()) {
				long currentTime = System.currentTimeMillis();
				// Time since schedule armed this alarm; it feeds the average used for the next
				// alarm.
				long dt = currentTime - scheduleStartTime;
				calculateAvgDelay(dt);
				if (wakelock == null) {
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + wakeLockTag);
				}
				// Keeps the CPU awake during the retry; both listener outcomes release it.
				wakelock.acquire();
				MqttPushService.getLogger().debug("acquire wake lock " + wakeLockTag);
				// 尝试连接
				MqttPushService.getLogger().debug("Retry connect push server again");
				pushSvr.retry(new MqttPushService.PushRetryListener() {

					@Override
					public void onSuccess() {
						if (wakelock != null && wakelock.isHeld()) {
							MqttPushService.getLogger().debug("success:release wake lock " + wakeLockTag);
							wakelock.release();
						}
					}

					@Override
					public boolean onFailure(Throwable exception) {
						// Rescheduled before the wake lock is released, so the new alarm is set
						// while the device is still awake.
						schedule(avgDelay);
						if (wakelock != null && wakelock.isHeld()) {
							MqttPushService.getLogger().debug("failure:release wake lock " + wakeLockTag);
							wakelock.release();
						}
						return true;
					}
				});
				// Cleared after handing off to retry so that a schedule call from onFailure can
				// re-arm the alarm.
				running.set(false);
				isAlarm.set(false);
			}
		}
	}

}
