/*
 * Dialog that lets a user pick an hour and a minute with plus/minus buttons or by flinging the
 * hour or minute area, keeping the time within optional "HH:mm" bounds. Button clicks call
 * plusHour, minusHour, plusMinute or minusMinute directly. A fling starts a background thread that
 * posts the same actions as messages to MyHandler, which runs them on the thread that built the
 * dialog. Each step ends with fixUpMinute, which pulls the time back inside the bounds, and then
 * redraws both fields. The shared actionLock flag and the roll counter decide when a running spin
 * stops.
 */
package com.bellelor.kfcmos3.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.hp.mit.atmobile.kfc.R;

import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

public class TimePickerDialog extends Dialog {
	private static final String	TAG		 = "TimePickerDialog";

	private Handler				handler;
	/**
	 * Values for the which argument of fly.
	 */
	private static final int	HOUR	   = 1;
	private static final int	MINUTE	  = 2;
	private View				hourLayout;
	private View				minuteLayout;
	private TextView			hourTxt;
	private TextView			minuteTxt;
	private Button				hourPlusBtn;
	private Button				hourMinusBtn;
	private Button				minutePlusBtn;
	private Button				minuteMinusBtn;
	private Button				timeSetBtn;
	private Button				cancelBtn;
	private int					hourOfDay;
	private int					minute;
	private View				dialogBtnLayout;
	private GestureDetector		hourGestureDetector;
	private GestureDetector		minuteGestureDetector;
	/**
	 * Set by onFling and cleared by onDown, the set and cancel buttons and back; a spin thread
	 * posts steps only while it stays true.
	 */
	private boolean				actionLock;
	/** The number of the latest fling: the spin thread of an older one stops at its next step. */
	private volatile int		roll;

	/**
	 * Message codes that the spin thread posts and MyHandler maps to the four step methods.
	 */
	private static final int	HOUR_PLUS  = 3;
	private static final int	HOUR_MINUS = 4;
	private static final int	MINUTE_PLUS  = 5;
	private static final int	MINUTE_MINUS  = 6;

	/**
	 * Bounds as "HH:mm" strings, parsed again on each use by getMaxTime and getMinTime; null means
	 * no bound on that side.
	 */
	private String				maxTime;
	private String				minTime;

	/**
	 * Amount added or removed per step; the constructor turns a step of 0 into 1.
	 */
	private int					hourStep   = 1;
	private int					minuteStep = 1;

	private OnTimeSetListener	onTimeSetListener;

	/**
	 * 
	 * 时间选择设定控件
	 * 
	 * @param context
	 * @param hourStep
	 * @param minuteStep
	 * @param hourOfDay
	 * @param minute
	 */
	public TimePickerDialog(Context context, int hourStep, int minuteStep, int hourOfDay, int minute) {
		super(context);
		if (hourStep > 23 || hourStep < 0) {
			throw new IllegalArgumentException("hourStep must smaller than 24 and bigger than 0");
		}
		if (minuteStep > 59 || minuteStep < 0) {
			throw new IllegalArgumentException("minuteStep must smaller than 60 and bigger than 0");
		}
		if (hourOfDay > 23 || hourOfDay < 0) {
			throw new IllegalArgumentException("hourOfDay is not hour number");
		}

		if (minute > 59 || minute < 0) {
			throw new IllegalArgumentException("minute is not minute number");
		}

		// Bound to the looper of the constructing thread, so steps posted by spin threads run
		// there rather than on the spin thread.
		handler = new MyHandler(this);

		// A step of 0 would leave the value unchanged on every press, so it is replaced by 1.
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

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.time_picker);
		// initialize objects start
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

		// Each area gets its own detector whose listener keeps the area, so onFling knows which
		// field to spin.
		hourGestureDetector = new GestureDetector(context, new GestureDetectorListener(hourLayout));
		minuteGestureDetector = new GestureDetector(context, new GestureDetectorListener(
				minuteLayout));
		View.OnTouchListener onTouchListener = new TouchListener();
		hourLayout.setOnTouchListener(onTouchListener);
		minuteLayout.setOnTouchListener(onTouchListener);

		// initialize objects end

		View.OnClickListener onClickListener = new ClickListener();
		hourPlusBtn.setOnClickListener(onClickListener);
		hourMinusBtn.setOnClickListener(onClickListener);
		minutePlusBtn.setOnClickListener(onClickListener);
		minuteMinusBtn.setOnClickListener(onClickListener);
		timeSetBtn.setOnClickListener(onClickListener);
		cancelBtn.setOnClickListener(onClickListener);

		// Show the initial values, zero-padded.
		performHour();
		performMinute();
	}

	
	/**
	 * Clearing the lock also stops any spin thread at its next step.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		actionLock = false;
	}

	/**
	 * 
	 * 显示小时
	 * 
	 */
	private void performHour() {
		// Only 0 to 9 give 0 when divided by 10, so 7 shows as "07" and 12 as "12".
		if (hourOfDay / 10 == 0) {
			hourTxt.setText("0" + hourOfDay);
		} else {
			hourTxt.setText(hourOfDay + "");
		}
	}

	private void performMinute() {
		if (minute / 10 == 0) {
			minuteTxt.setText("0" + minute);
		} else {
			minuteTxt.setText(minute + "");
		}
	}

	/**
	 * Sets the upper bound and moves the current time down inside it. It throws when the string
	 * does not parse, or when a min is already set and the new max is not strictly later; e.g.
	 * with min 08:00, a max of 08:00 is rejected and 08:01 accepted.
	 */
	public void setMaxTime(String maxTime) {
		this.maxTime = maxTime;
		int[] maxT = getMaxTime();
		int[] minT = getMinTime();
		if (maxT == null) {
			throw new IllegalArgumentException("maxTime must be HH:mm");
		}
		if (minT != null) {
			if (maxT[0] < minT[0]) {
				throw new IllegalArgumentException("given hour smaller than min hour");
			} else if (maxT[0] == minT[0] && maxT[1] <= minT[1]) {
				throw new IllegalArgumentException("given time smaller than min time");
			}
		}
		// A time after the new max moves back within it.
		if (hourOfDay > maxT[0]) {
			hourOfDay = maxT[0];
		}
		// Once the hour sits at the max hour, this lowers the minute if it is past the max minute.
		fixUpMinute();
		performHour();
		performMinute();
	}

	/**
	 * Mirror of setMaxTime for the lower bound: it rejects a string that does not parse or is not
	 * strictly before an existing max, then moves the current time up inside it.
	 */
	public void setMinTime(String minTime) {
		this.minTime = minTime;
		int[] maxT = getMaxTime();
		int[] minT = getMinTime();
		if (minT == null) {
			throw new IllegalArgumentException("minTime must be HH:mm");
		}
		if (maxT != null) {
			if (maxT[0] < minT[0]) {
				throw new IllegalArgumentException("given hour bigger than max hour");
			} else if (maxT[0] == minT[0] && maxT[1] <= minT[1]) {
				throw new IllegalArgumentException("given time bigger than max time");
			}
		}
		// A time before the new min moves up to it.
		if (hourOfDay < minT[0]) {
			hourOfDay = minT[0];
		}
		fixUpMinute();
		performHour();
		performMinute();
	}

	/**
	 * Adds hourStep unless the hour is already at the top (the max hour, or 23 without a max),
	 * clamping to that top; e.g. 20 with step 3 and max 22:00 gives 22.
	 */
	private void plusHour() {
		int[] maxT = getMaxTime();
		int[] minT = getMinTime();
		if (maxT != null) {
			if (hourOfDay < maxT[0]) {
				hourOfDay = hourOfDay + hourStep;
				// to big fix up to max
				if (hourOfDay > maxT[0]) {
					hourOfDay = maxT[0];
				}
			}
		} else {
			if (hourOfDay < 23) {
				hourOfDay = hourOfDay + hourStep;
				if (hourOfDay > 23) {
					hourOfDay = 23;
				}
			}
		}

		fixUpMinute();
		performHour();
		performMinute();
	}

	/**
	 * Mirror of plusHour toward the min hour, or 0 without a min; e.g. 2 with step 5 and no min
	 * gives 0.
	 */
	private void minusHour() {
		int[] maxT = getMaxTime();
		int[] minT = getMinTime();
		if (minT != null) {
			if (hourOfDay > minT[0]) {
				hourOfDay = hourOfDay - hourStep;
				if (hourOfDay < minT[0]) {
					hourOfDay = minT[0];
				}
			}
		} else {
			if (hourOfDay > 0) {
				hourOfDay = hourOfDay - hourStep;
				if (hourOfDay < 0) {
					hourOfDay = 0;
				}
			}
		}

		fixUpMinute();
		performHour();
		performMinute();
	}

	/**
	 * Adds minuteStep without changing the hour. A result past the max minute at the max hour, or
	 * past 59, wraps back by getMaxMinuteStepLoop; e.g. step 15 and minute 45 give 60, which
	 * becomes 0. With max 08:30 at 08:20, 35 exceeds 30 and becomes -25, which fixUpMinute raises
	 * by 15 twice to 5, giving 08:05.
	 */
	private void plusMinute() {
		int[] maxT = getMaxTime();
		if (maxT != null) {
			if (hourOfDay < maxT[0] || minute < maxT[1]) {
				//     08:00                 08:59
				minute = minute + minuteStep;
				if (hourOfDay >= maxT[0] && (minute > maxT[1])) {
					minute = minute - getMaxMinuteStepLoop();
				} else if (minute > 59) {
					minute = minute - getMaxMinuteStepLoop();
				}
			}
		} else {
			if (minute < 59) {
				minute = minute + minuteStep;
				if (minute > 59) {
					minute = minute - getMaxMinuteStepLoop();
				}
			}
		}

		fixUpMinute();
		performHour();
		performMinute();
	}

	/**
	 * Mirror of plusMinute: subtracts minuteStep and wraps forward by getMaxMinuteStepLoop when
	 * the minute drops below the min minute at the min hour, or below 0. E.g. with step 10, no min
	 * and minute 5, the result -5 becomes 55.
	 */
	private void minusMinute() {
		int[] minT = getMinTime();
		if (minT != null) {
			if (hourOfDay > minT[0] || minute > minT[1]) {
				//      22:30              22:00
				minute = minute - minuteStep;
				if (hourOfDay <= minT[0] && (minute < minT[1])) {
					minute = minute + getMaxMinuteStepLoop();
				} else if (minute < 0) {
					minute = minute + getMaxMinuteStepLoop();
				}
			}
		} else {
			if (minute > 0) {
				minute = minute - minuteStep;
				if (minute < 0) {
					minute = minute + getMaxMinuteStepLoop();
				}
			}
		}
		fixUpMinute();
		performHour();
		performMinute();
	}

	/**
	 * Brings the minute back into range after a step. Only the first matching case runs: past the
	 * max minute at the max hour, before the min minute at the min hour, above 59, or below 0.
	 * Each loop moves the minute by minuteStep toward range. When it runs past the end it is
	 * moving toward, it carries hourStep into the hour and wraps by getMaxMinuteStepLoop. The
	 * bound loops end as soon as the hour no longer equals the bound hour.
	 */
	private void fixUpMinute() {
		int[] max = getMaxTime();
		int[] min = getMinTime();
		if (max != null && hourOfDay == max[0] && minute > max[1]) {
			while (hourOfDay == max[0] && minute > max[1]) {
				minute = minute - minuteStep;
				if (minute < 0) {
					hourOfDay = hourOfDay - hourStep;
					minute = minute + getMaxMinuteStepLoop();
				}
			}
		} else if (min != null && hourOfDay == min[0] && minute < min[1]) {
			while (hourOfDay == min[0] && minute < min[1]) {
				minute = minute + minuteStep;
				if (minute > 59) {
					hourOfDay = hourOfDay + hourStep;
					minute = minute - getMaxMinuteStepLoop();
				}
			}
		} else if (minute > 59) {
			while (minute > 59) {
				minute = minute - minuteStep;
				if (minute < 0) {
					hourOfDay = hourOfDay - hourStep;
					minute = minute + getMaxMinuteStepLoop();
				}
			}
		} else if (minute < 0) {
			while (minute < 0) {
				minute = minute + minuteStep;
				if (minute > 59) {
					hourOfDay = hourOfDay + hourStep;
					minute = minute - getMaxMinuteStepLoop();
				}
			}
		}
	}

	/**
	 * 
	 * 得到最大的时间
	 * 
	 * @return [0]小时 [1]分钟
	 */
	private int[] getMaxTime() {
		// Returns null when maxTime is null, has no colon, does not split into exactly two parts,
		// or either part is not an integer (logged). The parts are not range-checked, so "25:70"
		// gives {25, 70}.
		if (maxTime != null && maxTime.indexOf(":") != -1) {
			String[] arr = maxTime.split(":");
			if (arr.length == 2) {
				int[] time = new int[2];
				try {
					time[0] = Integer.parseInt(arr[0]);
					time[1] = Integer.parseInt(arr[1]);
					return time;
				} catch (NumberFormatException e) {
					getLogger().warn(e.toString(), e);
				}
			}
		}
		return null;
	}

	/**
	 * 得到最小的时间
	 * 
	 * @return [0]小时 [1]分钟
	 */
	private int[] getMinTime() {
		// Same parsing as getMaxTime, applied to minTime.
		if (minTime != null && minTime.indexOf(":") != -1) {
			String[] arr = minTime.split(":");
			if (arr.length == 2) {
				int[] time = new int[2];
				try {
					time[0] = Integer.parseInt(arr[0]);
					time[1] = Integer.parseInt(arr[1]);
					return time;
				} catch (NumberFormatException e) {
					getLogger().warn(e.toString(), e);
				}
			}
		}
		return null;
	}

	private int getMaxMinuteStepLoop() {
		// The largest multiple of minuteStep not above 60, so wrapping keeps the minute on the
		// step grid: step 15 gives 60 and step 7 gives 56, so 63 wraps to 7.
		int loop = 60 / minuteStep;
		return loop * minuteStep;
	}

	/**
	 * 快速的进行时间的切换
	 * 
	 * @param startSpeed 开始的时候的速度
	 * @param loop 多少次
	 * @param which 要进行的动作 1:小时 2:分钟
	 * @param isUp 向上还是向下
	 */
	private void fly(final long startSpeed, final int loop, final int which, final boolean isUp) {
		// Taking a new number makes any older spin thread see a mismatch and stop.
		final int thisRoll = ++roll;
		new Thread(new Runnable() {
			public void run() {
				try {
					for (int i = 0; i < loop; i++) {
						// A cleared lock or a newer fling ends this spin.
						if (!actionLock || thisRoll != roll) {
							break;
						}
						Message msg = Message.obtain();
						if (HOUR == which) {
							if (isUp) {
								msg.what = HOUR_PLUS;
							} else {
								msg.what = HOUR_MINUS;
							}
						} else if (MINUTE == which) {
							if (isUp) {
								msg.what = MINUTE_PLUS;
							} else {
								msg.what = MINUTE_MINUS;
							}
						}
						// The step itself runs on the handler's thread, not on this one.
						handler.sendMessage(msg);

						try {
							// Each pause is 30 ms longer than the last, so the spin slows down:
							// with startSpeed 30 and loop 10, the pauses are 30, 60 and so on up
							// to 300 ms.
							long sleepTime = startSpeed + i * 30;
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							getLogger().warn(e.toString(), e);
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

	class TouchListener implements View.OnTouchListener {

		/**
		 * Returning true for the two areas keeps the rest of each gesture coming here, so the
		 * detector sees the whole fling.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			if (v == hourLayout) {
				result = true;
				hourGestureDetector.onTouchEvent(event);
			} else if (v == minuteLayout) {
				result = true;
				minuteGestureDetector.onTouchEvent(event);
			}
			return result;
		}

	}

	/**
	 * @description 手势
	 * 
	 */
	class GestureDetectorListener implements GestureDetector.OnGestureListener {

		private View	view;

		public GestureDetectorListener(View view) {
			this.view = view;
		}

		public boolean onDown(MotionEvent e) {
			// Touching an area stops a spin in progress.
			actionLock = false;
			return false;
		}

		public void onShowPress(MotionEvent e) {

		}

		public boolean onSingleTapUp(MotionEvent e) {

			return false;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			return false;
		}

		public void onLongPress(MotionEvent e) {

		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float y1 = e1.getY();
			float y2 = e2.getY();
			float y = y2 - y1;
			long time1 = e1.getEventTime();
			long time2 = e2.getEventTime();
			long time = time2 - time1;
			// The fling's duration sets both the number of steps and the first pause; e.g. a 300
			// ms fling gives loop 10 and startSpeed 30.
			int loop = (int) (time / 30);
			// Set before fly so the new thread's first check passes.
			actionLock = true;
			if (view == hourLayout) {
				// A downward swipe (y grows) steps down and an upward one steps up.
				if (y > 0) {
					fly(time / 10, loop, HOUR, false);
				} else {
					fly(time / 10, loop, HOUR, true);
				}

			} else if (view == minuteLayout) {
				if (y > 0) {
					fly(time / 10, loop, MINUTE, false);
				} else {
					fly(time / 10, loop, MINUTE, true);
				}
			}
			return false;
		}

	}

	class ClickListener implements View.OnClickListener {

		public void onClick(View view) {
			if (view == hourPlusBtn) {
				plusHour();
			} else if (view == hourMinusBtn) {
				minusHour();
			} else if (view == minutePlusBtn) {
				plusMinute();
			} else if (view == minuteMinusBtn) {
				minusMinute();
			} else if (view == timeSetBtn) {
				// Stops any spin before the time is reported and the dialog closes.
				actionLock = false;
				if (onTimeSetListener != null) {
					onTimeSetListener.onTimeSet(TimePickerDialog.this, hourOfDay, minute);
				}
				dismiss();
			} else if (view == cancelBtn) {
				actionLock = false;
				cancel();
			}
		}

	}

	/**
	 * Holds the dialog weakly so queued messages do not keep it reachable; a message whose dialog
	 * has been collected is dropped.
	 */
	static class MyHandler extends Handler {

		private WeakReference<TimePickerDialog>	mRefDlg;

		public MyHandler(TimePickerDialog dlg) {
			super(Looper.myLooper());
			mRefDlg = new WeakReference<TimePickerDialog>(dlg);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final TimePickerDialog mDlg = mRefDlg.get();
			if (mDlg != null) {
				switch (msg.what) {
					case HOUR_PLUS: {
						mDlg.plusHour();
						break;
					}
					case HOUR_MINUS: {
						mDlg.minusHour();
						break;
					}
					case MINUTE_PLUS: {
						mDlg.plusMinute();
						break;
					}
					case MINUTE_MINUS: {
						mDlg.minusMinute();
						break;
					}
					default:
						break;
					
				}
			}
		}
	}

	/**
	 * Receives the chosen hour and minute when the set button is pressed; cancel and back do not
	 * call it.
	 */
	public static interface OnTimeSetListener {
		public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute);
	}

	/**
	 * Looks up the log4j logger named by TAG on each call.
	 */
	private static Logger getLogger() {
		return Logger.getLogger(TAG);
	}

}
