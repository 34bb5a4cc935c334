/*
 * Restarts the push service after a delay, keeping at most one pending restart by replacing the
 * Timer on each schedule call, while stop cancels it.
 */
package com.hp.smartmobile.service.impl;

import com.hp.smartmobile.service.IPushService;

import java.util.Timer;
import java.util.TimerTask;

public class TimerRestarter  implements PushConnectionRestarter{
	private Timer timer;
	private IPushService service;
	
	public TimerRestarter(IPushService pushService){
		service = pushService;
	}
	
	@Override
	public void schedule(long delayInMilliseconds) {
		if (timer == null) {
			timer = new Timer("reconnect");
		}else{
			timer.cancel();
			// A cancelled Timer cannot take new tasks
			timer = new Timer("reconnect");
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own background thread, not the caller's.
				service.start();
			}

		}, delayInMilliseconds);
		
	}

	@Override
	public void stop() {
		if (timer!=null){
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public boolean isRunning() {
		return false;
	}

}
