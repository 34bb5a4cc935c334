/*
 * A dialog for picking an hour and minute, changed by plus/minus buttons or by vertical flings on
 * the hour and minute areas, within optional HH:mm bounds. Each step method changes hourOfDay or
 * minute, calls fixUpMinute to pull the time back inside the bounds and to wrap the minute, and
 * then redraws both zero-padded labels. A fling starts a background thread that posts step
 * messages to a Handler bound to the constructing thread's looper, so the steps themselves run on
 * that thread. The thread stops when actionLock is cleared or when a newer fling changes roll. The
 * set button reports the time to OnTimeSetListener and dismisses the dialog.
 */
package com.bellelor.mos.atmobile.uiwidget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.hp.mit.atmobile.kfc.R;

import org.apache.log4j.Logger;

public class TimePickerDialog extends Dialog {
	/**
	 * 小时的步长
	 */
	private int hourStep = 1;
	/**
	 * 分钟的步长
	 */
	private int minuteStep = 1;
	private View hourLayout;
	private View minuteLayout;
	private TextView hourTxt;
	private TextView minuteTxt;
	/**
	 * HOUR and MINUTE select the column for fly; the four PLUS/MINUS values are the message codes
	 * that MyHandler dispatches.
	 */
	private final static int HOUR = 1;
	private final static int MINUTE = 2;
	private final static String TAG = "TimePickerDialog";
	private final static int HOUR_PLUS = 3;
	private final static int HOUR_MINUS = 4;
	private final static int MINUTE_PLUS = 5;
	private final static int MINUTE_MINUS = 6;
	private Button hourPlusBtn;
	private Button hourMinusBtn;
	private Button timeSetBtn;
	private Button cancelBtn;
	private Button minutePlusBtn;
	private Button minuteMinusBtn;
	private View dialogBtnLayout;
	private GestureDetector hourGestureDetector;
	private GestureDetector minuteGestureDetector;
	private OnTimeSetListener onTimeSetListener;
	/**
	 * 最大时间 格式必须是 HH:mm
	 */
	private String maxTime;
	/**
	 * 最小时间 格式必须是 HH:mm
	 */
	private String minTime;
	/**
	 * 小时刻度值
	 */
	private int hourOfDay;
	/**
	 * 分钟刻度值
	 */
	private int minute;
	/**
	 * 滑动线程运行标志
	 */
	private boolean actionLock;
	/**
	 * The number of the latest fling: the roll thread of an older one stops at its next step.
	 */
	private volatile int roll;
	private Handler handler;

	/**
	 * @param hourOfDay
	 *            0~23 小于零或大于23将抛出IllegalArgumentException
	 * @param minute
	 *            0~59 小于零或大于59将抛出IllegalArgumentException
	 * @throws IllegalArgumentException
	 */
	public TimePickerDialog(Context context, int hourStep, int minuteStep,
			int hourOfDay, int minute) {
		super(context);
		if (hourStep > 23 || hourStep < 0) {
			throw new IllegalArgumentException(
					"hourStep must smaller than 24 and bigger than 0");
		}
		if (minuteStep > 59 || minuteStep < 0) {
			throw new IllegalArgumentException(
					"minuteStep must smaller than 60 and bigger than 0");
		}
		if (hourOfDay > 23 || hourOfDay < 0) {
			throw new IllegalArgumentException(
					"hourOfDay is not hour number");
		}
		if (minute > 59 || minute < 0) {
			throw new IllegalArgumentException(
					"minute is not minute number");
		}
		// MyHandler takes Looper.myLooper(), so the dialog must be built on a thread with a
		// looper. Fling steps are handled on that thread.
		handler = new MyHandler();
		// A step of 0 passes the checks above and becomes 1 here, so steps are always at least 1
		// and the minute loops below move.
		if (hourStep == 0) {
			this.hourStep = 1;
		} else {
			this.hourStep = hourStep;
		}
		if (minuteStep == 0) {
			this.minuteStep = 1;
		} else {
			this.minuteStep = minuteStep;
		}
		this.hourOfDay = hourOfDay;
		this.minute = minute;
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_picker);
		hourPlusBtn = (Button) findViewById(R.id.hour_plus_btn);
		hourMinusBtn = (Button) findViewById(R.id.hour_minus_btn);
		minutePlusBtn = (Button) findViewById(R.id.minute_plus_btn);
		minuteMinusBtn = (Button) findViewById(R.id.minute_minus_btn);
		timeSetBtn = (Button) findViewById(R.id.time_set_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		hourTxt = (TextView) findViewById(R.id.hour_txt);
		minuteTxt = (TextView) findViewById(R.id.minute_txt);
		hourLayout = findViewById(R.id.hour_layout);
		minuteLayout = findViewById(R.id.minute_layout);
		dialogBtnLayout = findViewById(R.id.dialog_btn_layout);
		// Each column gets its own detector whose listener holds its view, so onFling knows which
		// column to roll.
		hourGestureDetector = new GestureDetector(context,
				new GestureDetectorListener(hourLayout));
		minuteGestureDetector = new GestureDetector(context,
				new GestureDetectorListener(minuteLayout));
		View.OnTouchListener onTouchListener = new TouchListener();
		hourLayout.setOnTouchListener(onTouchListener);
		minuteLayout.setOnTouchListener(onTouchListener);
		View.OnClickListener onClickListener = new ClickListener();
		hourPlusBtn.setOnClickListener(onClickListener);
		hourMinusBtn.setOnClickListener(onClickListener);
		minutePlusBtn.setOnClickListener(onClickListener);
		minuteMinusBtn.setOnClickListener(onClickListener);
		timeSetBtn.setOnClickListener(onClickListener);
		cancelBtn.setOnClickListener(onClickListener);
		// Shows the initial values, which are not clamped because no bounds exist yet.
		performHour();
		performMinute();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clearing the lock stops a running roll at its next step.
		actionLock = false;
	}

	private void performHour() {
		// Values 0 to 9 divide to 0 and get a leading zero, so 7 shows as "07".
		if (hourOfDay / 10 == 0) {
			hourTxt.setText("0" + hourOfDay);
		} else {
			hourTxt.setText("" + hourOfDay);
		}
	}

	private void performMinute() {
		if (minute / 10 == 0) {
			minuteTxt.setText("0" + minute);
		} else {
			minuteTxt.setText("" + minute);
		}
	}

	/**
	 * @param maxTime
	 *            HH:mm
	 * @throws IllegalArgumentException
	 */
	public void setMaxTime(String maxTime) {
		// The new value is stored first so that getMaxTime parses it; every rejection below
		// restores the old value before throwing.
		String oldMaxTime = this.maxTime;
		this.maxTime = maxTime;
		// Max must be strictly later than min, so max "12:30" with min "12:30" throws, and the max
		// set before stays.
		int[] maxTimeArr = getMaxTime();
		int[] minTimeArr = getMinTime();
		// Null covers a missing colon, a part count other than two, and a non-numeric part, for
		// example "1230" or "12:30:00".
		if (maxTimeArr == null) {
			this.maxTime = oldMaxTime;
			throw new IllegalArgumentException("maxTime must be HH:mm");
		}
		if (minTimeArr != null) {
			if (maxTimeArr[0] < minTimeArr[0]) {
				this.maxTime = oldMaxTime;
				throw new IllegalArgumentException(
						"given hour smaller than min hour");
			} else if (maxTimeArr[0] == minTimeArr[0]) {
				if (maxTimeArr[1] <= minTimeArr[1]) {
					this.maxTime = oldMaxTime;
					throw new IllegalArgumentException(
							"given time smaller than min time");
				}
			}
		}
		// A time after the new max moves back within it.
		if (hourOfDay > maxTimeArr[0]) {
			hourOfDay = maxTimeArr[0];
		}
		// Only the hour was clamped above. With max 18:15, step 5 and time 20:40, the hour becomes
		// 18 and fixUpMinute steps the minute 40, 35, … 15.
		fixUpMinute();
		performHour();
		performMinute();
	}

	/**
	 * @param minTime
	 *            HH:mm
	 * @throws IllegalArgumentException
	 */
	public void setMinTime(String minTime) {
		String oldMinTime = this.minTime;
		this.minTime = minTime;
		// Same rule as setMaxTime: min must be strictly earlier than max, or the min set before
		// stays.
		int[] maxTimeArr = getMaxTime();
		int[] minTimeArr = getMinTime();
		if (minTimeArr == null) {
			this.minTime = oldMinTime;
			throw new IllegalArgumentException("minTime must be HH:mm");
		}
		if (maxTimeArr != null) {
			if (maxTimeArr[0] < minTimeArr[0]) {
				this.minTime = oldMinTime;
				throw new IllegalArgumentException(
						"given hour bigger than max hour");
			} else if (maxTimeArr[0] == minTimeArr[0]) {
				if (maxTimeArr[1] <= minTimeArr[1]) {
					this.minTime = oldMinTime;
					throw new IllegalArgumentException(
							"given time bigger than max time");
				}
			}
		}
		// A time before the new min moves up to it.
		if (hourOfDay < minTimeArr[0]) {
			// Mirrors setMaxTime: only the hour is raised here, and fixUpMinute then moves the
			// minute up to the bound.
			hourOfDay = minTimeArr[0];
		}
		fixUpMinute();
		performHour();
		performMinute();
	}

	private void plusHour() {
		int[] maxTimeArr = getMaxTime();
		getMinTime();
		// At the max hour, or at 23 when no max is set, nothing changes. Otherwise the hour is
		// clamped after stepping: with step 4, 21 becomes 25 and then 23.
		if (maxTimeArr != null && hourOfDay >= maxTimeArr[0]) {

		} else if (maxTimeArr == null && hourOfDay >= 23) {

		} else {
			hourOfDay += hourStep;
			if (maxTimeArr != null && hourOfDay > maxTimeArr[0]) {
				hourOfDay = maxTimeArr[0];
			} else if (maxTimeArr == null && hourOfDay > 23) {
				hourOfDay = 23;
			}
		}
		fixUpMinute();
		performHour();
		performMinute();
	}

	private void minusHour() {
		getMaxTime();
		int[] minTimeArr = getMinTime();
		// At the min hour, or at 0 when no min is set, nothing changes. Otherwise the hour is
		// clamped after stepping down.
		if (minTimeArr != null && hourOfDay <= minTimeArr[0]) {

		} else if (minTimeArr == null && hourOfDay <= 0) {

		} else {
			hourOfDay -= hourStep;
			if (minTimeArr != null && hourOfDay < minTimeArr[0]) {
				hourOfDay = minTimeArr[0];
			} else if (minTimeArr == null && hourOfDay < 0) {
				hourOfDay = 0;
			}
		}
		fixUpMinute();
		performHour();
		performMinute();
	}

	private void plusMinute() {
		int[] maxTimeArr = getMaxTime();
		if (maxTimeArr != null && hourOfDay >= maxTimeArr[0]
				&& minute >= maxTimeArr[1]) {

		} else if (maxTimeArr == null && minute >= 59) {

		} else {
			// An overshoot wraps back by the loop length without carrying into the hour. With step
			// 15 and no max, 50 becomes 65 and then 5. With max 18:20, step 10 and time 18:15, the
			// minute becomes 25, then -35, and fixUpMinute steps it up to 5.
			minute += minuteStep;
			if (maxTimeArr != null && hourOfDay >= maxTimeArr[0]
					&& minute > maxTimeArr[1]) {
				minute -= getMaxMinuteStepLoop();
			} else if (maxTimeArr == null && minute > 59) {
				minute -= getMaxMinuteStepLoop();
			} else if (minute > 59) {
				minute -= getMaxMinuteStepLoop();
			}
		}
		fixUpMinute();
		performHour();
		performMinute();
	}

	private void minusMinute() {
		int[] minTimeArr = getMinTime();
		if (minTimeArr != null && hourOfDay <= minTimeArr[0]
				&& minute <= minTimeArr[1]) {

		} else if (minTimeArr == null && minute <= 0) {

		} else {
			// Underflow wraps forward by the loop length: with step 15 and no min, 5 becomes -10
			// and then 50.
			minute -= minuteStep;
			if (minTimeArr != null && hourOfDay <= minTimeArr[0]
					&& minute < minTimeArr[1]) {
				minute += getMaxMinuteStepLoop();
			} else if (minTimeArr == null && minute < 0) {
				minute += getMaxMinuteStepLoop();
			} else if (minute < 0) {
				minute += getMaxMinuteStepLoop();
			}
		}
		fixUpMinute();
		performHour();
		performMinute();
	}

	/**
	 * 校正时间
	 */
	private void fixUpMinute() {
		// Only one branch runs. Each loop moves the minute by minuteStep and borrows or carries
		// hourStep when it crosses 0 or 59. The bound loops end as soon as the hour changes: with
		// max 18:00, step 15 and time 18:10, the minute goes to -5, then the time becomes 17:55
		// and the loop stops.
		int[] maxTimeArr = getMaxTime();
		int[] minTimeArr = getMinTime();
		if (maxTimeArr != null && hourOfDay == maxTimeArr[0]
				&& minute > maxTimeArr[1]) {
			while (hourOfDay == maxTimeArr[0] && minute > maxTimeArr[1]) {
				minute -= minuteStep;
				if (minute < 0) {
					hourOfDay -= hourStep;
					minute += getMaxMinuteStepLoop();
				}
			}
		} else if (minTimeArr != null && hourOfDay == minTimeArr[0]
				&& minute < minTimeArr[1]) {
			while (hourOfDay == minTimeArr[0] && minute < minTimeArr[1]) {
				minute += minuteStep;
				if (minute > 59) {
					hourOfDay += hourStep;
					minute -= getMaxMinuteStepLoop();
				}
			}
		} else if (minute > 59) {
			while (minute > 59) {
				minute -= minuteStep;
				if (minute < 0) {
					hourOfDay -= hourStep;
					minute += getMaxMinuteStepLoop();
				}
			}
		} else if (minute < 0) {
			while (minute < 0) {
				minute += minuteStep;
				if (minute > 59) {
					hourOfDay += hourStep;
					minute -= getMaxMinuteStepLoop();
				}
			}
		}
	}

	/**
	 * @return HH mm
	 */
	private int[] getMaxTime() {
		// The string is parsed afresh on each call, so a new bound takes effect as soon as it is
		// stored.
		if (maxTime != null && maxTime.indexOf(":") != -1) {
			String[] split = maxTime.split(":");
			if (split.length == 2) {
				int[] values = new int[2];
				try {
					values[0] = Integer.parseInt(split[0]);
					values[1] = Integer.parseInt(split[1]);
					return values;
				} catch (NumberFormatException e) {
					getLogger().warn(e.toString(), e);
				}
			}
		}
		return null;
	}

	/**
	 * @return HH mm
	 */
	private int[] getMinTime() {
		if (minTime != null && minTime.indexOf(":") != -1) {
			String[] split = minTime.split(":");
			if (split.length == 2) {
				int[] values = new int[2];
				try {
					values[0] = Integer.parseInt(split[0]);
					values[1] = Integer.parseInt(split[1]);
					return values;
				} catch (NumberFormatException e) {
					getLogger().warn(e.toString(), e);
				}
			}
		}
		return null;
	}

	/**
	 * 不超过60的分钟步长最大倍数
	 */
	private int getMaxMinuteStepLoop() {
		// The wrap length used when the minute crosses 0 or 59. With step 7 it is 56, so 56 plus 7
		// gives 63, which wraps to 7.
		int div = 60 / minuteStep;
		return div * minuteStep;
	}

	/**
	 * @param which
	 *            {@link #HOUR} {@link #MINUTE}
	 */
	private void fly(final long time, final int count, final int which,
			final boolean up) {
		// Each fling gets a new number. Because roll is volatile, an older thread sees the newer
		// number and stops.
		final int thisRoll = ++roll;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					for (int i = 0; i < count; i++) {
						// Clearing actionLock on touch down, back, set or cancel ends the roll at
						// the next step, and so does a newer fling.
						if (actionLock && thisRoll == roll) {
							Message msg = Message.obtain();
							if (HOUR == which) {
								if(up) {
									msg.what = HOUR_PLUS;
								} else {
									msg.what = HOUR_MINUS;
								}
							} else if (MINUTE == which) {
								if(up) {
									msg.what = MINUTE_PLUS;
								} else {
									msg.what = MINUTE_MINUS;
								}
							}
							// The message is handled on the handler's looper thread, so hourOfDay
							// and minute are changed there and not on this background thread.
							handler.sendMessage(msg);
							try {
								// The delay grows by 30 ms per step, so the roll slows down. A
								// base of 30 ms gives waits of 30, 60, 90 ms and so on.
								Thread.sleep(time + i * 30);
							} catch (InterruptedException e) {
								getLogger().warn(e.toString(), e);
							}
						} else {
							return;
						}
					}
				} catch (Exception e) {
					getLogger().warn(e.toString(), e);
				}
			}
		}).start();
	}

	public void setOnTimeSetListener(OnTimeSetListener onTimeSetListener) {
		this.onTimeSetListener = onTimeSetListener;
	}

	public static interface OnTimeSetListener {
		public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute);
	}

	class TouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true for both columns keeps the move and up events coming to the detector
			// after the down.
			boolean result = true;
			if (v == hourLayout) {
				hourGestureDetector.onTouchEvent(event);
			} else if (v == minuteLayout) {
				minuteGestureDetector.onTouchEvent(event);
			} else {
				result = false;
			}
			return result;
		}
	}

	class GestureDetectorListener implements OnGestureListener {

		private View view;

		public GestureDetectorListener(View view) {
			this.view = view;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch clears the lock, stopping any running roll at its next step.
			actionLock = false;
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			float y1 = e1.getY();
			float y2 = e2.getY();
			float dy = (y2 - y1);
			long downTime = e1.getEventTime();
			long upTime = e2.getEventTime();
			long duration = upTime - downTime;
			// A 300 ms fling gives 10 steps with a 30 ms base delay, so longer flings roll further
			// and more slowly.
			int count = ((int) (duration / 30L));
			actionLock = true;
			if (view == hourLayout) {
				// Screen y grows downward, so a downward fling (dy > 0) rolls toward smaller
				// values.
				if (dy > 0) {
					fly(duration / 10L, count, HOUR, false);
				} else {
					fly(duration / 10L, count, HOUR, true);
				}
			} else if (view == minuteLayout) {
				if (dy > 0) {
					fly(duration / 10L, count, MINUTE, false);
				} else {
					fly(duration / 10L, count, MINUTE, true);
				}
			}
			return false;
		}
	}

	class MyHandler extends Handler {

		public MyHandler() {
			// The handler binds to the looper of the thread that created the dialog.
			super(Looper.myLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HOUR_PLUS:
				plusHour();
				break;
			case HOUR_MINUS:
				minusHour();
				break;
			case MINUTE_PLUS:
				plusMinute();
				break;
			case MINUTE_MINUS:
				minusMinute();
				break;
			}
		}
	}

	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == hourPlusBtn) {
				plusHour();
			} else if (v == hourMinusBtn) {
				minusHour();
			} else if (v == minutePlusBtn) {
				plusMinute();
			} else if (v == minuteMinusBtn) {
				minusMinute();
			} else if (v == timeSetBtn) {
				// The lock is cleared before reporting so that a running roll cannot change the
				// time after the listener has seen it.
				actionLock = false;
				if(onTimeSetListener != null) {
					onTimeSetListener.onTimeSet(TimePickerDialog.this, hourOfDay, minute);
				}
				dismiss();
			} else if (v == cancelBtn) {
				actionLock = false;
				// cancel() runs any Dialog cancel listener and then dismisses; the time-set
				// listener is not called.
				cancel();
			}
		}
	}

	private static Logger getLogger() {
		return Logger.getLogger(TAG);
	}

}
