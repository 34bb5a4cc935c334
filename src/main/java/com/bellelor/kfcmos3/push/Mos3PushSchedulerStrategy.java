/*
 * Supplies the push scheduler with its delays, all in milliseconds: a first start placed inside
 * the 9 to 22 hour window, a reconnect after one to four hours, and a 15-second connection alive
 * time. Each start and reconnect delay adds a random offset from getNextRandomDelay.
 */
package com.bellelor.kfcmos3.push;

import com.hp.smartmobile.service.impl.PushSchedulerStrategy;

import java.util.Calendar;
import java.util.Random;

public class Mos3PushSchedulerStrategy extends PushSchedulerStrategy {

    private static final int START_HOUR = 9;
    private static final int END_HOUR = 22;
    private Random random;

    /**
     * The result runs from one hour up to, but not reaching, four hours.
     */
    @Override
    public long onCalculateReconnectDelay() {
        // one hour
        return 1000 * 60 * 60 + getNextRandomDelay();
    }

    @Override
    public long onCalculateStartDelay() {
        Calendar cal = Calendar.getInstance();
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        long startDelay = 0;
        if (hours < START_HOUR) {
            // before start hour
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // Before 9 the target is 10:00 today. cal.set keeps the current seconds, so at
            // 07:30:15 the base delay is 2h30m before the random offset is added.
            cal.set(year, month, day, START_HOUR + 1, 0);
            startDelay = cal.getTimeInMillis() - System.currentTimeMillis() + getNextRandomDelay();
        } else if (hours >= END_HOUR) {
            // after end hour
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // From 22 on, the target is 9:00 the next day, and Calendar carries day + 1 into the
            // next month when needed. At 23:00 the base delay is 10 hours.
            cal.set(year, month, day + 1, START_HOUR, 0);
            startDelay = cal.getTimeInMillis() - System.currentTimeMillis() + getNextRandomDelay();
        } else {
            // between start & end hour
            startDelay = getNextRandomDelay();
        }

        return startDelay;
    }

    @Override
    public long onCalculateConnentionAliveTime() {
        return 15 * 1000;
    }

    private long getNextRandomDelay() {
        if (random == null) {
            random = new Random();
        }
        float temp = random.nextFloat();
        int threeHour = 3 * 60 * 60;
        // nextFloat is in [0, 1), so the offset is 0 to just under 10,800,000 ms, which is three
        // hours.
        return (long) (1000 * temp * threeHour);
    }
}
