/*
 * Infers soft keyboard visibility from this layout's own bottom edge. The first layout records
 * that edge as the full height and reports INIT. Later layouts raise the stored maximum whenever
 * the view grows, and any bottom below the maximum reports SHOW. After a SHOW, a return to the
 * maximum reports HIDE. A listener set after the first layout misses the INIT call.
 */
package com.bellelor.mos.atmobile.uiwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class KeyboardBasedFrameLayout extends FrameLayout {

	public static interface OnKeyboardStateChangeListener {
		/** 软键盘状态:未知 */
		public static final int KEYBOARD_STATE_INIT = 1;
		/** 软键盘状态:隐藏 */
		public static final int KEYBOARD_STATE_HIDE = 2;
		/** 软键盘状态:显示 */
		public static final int KEYBOARD_STATE_SHOW = 3;
		public void onKeyBoardStateChange(KeyboardBasedFrameLayout layout,
				int state);
	}

	/**
	 * Largest bottom seen so far. It serves as the height while no keyboard is showing.
	 */
	private int mHeight;
	/**
	 * True from a SHOW until the next HIDE, so HIDE fires at most once per shrink.
	 */
	private boolean mHasKeyboard;
	private boolean mHasInit;
	private OnKeyboardStateChangeListener mOnKeyboardStateChangeListener;

	public KeyboardBasedFrameLayout(Context context) {
		super(context);
	}

	public KeyboardBasedFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public KeyboardBasedFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangeListener(
			OnKeyboardStateChangeListener onKeyboardStateChangeListener) {
		mOnKeyboardStateChangeListener = onKeyboardStateChangeListener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!mHasInit) {
			mHasInit = true;
			// The first bottom seen becomes the baseline; both checks below are false on this pass
			// because mHeight equals bottom.
			mHeight = bottom;
			if (mOnKeyboardStateChangeListener != null) {
				mOnKeyboardStateChangeListener.onKeyBoardStateChange(this,
						OnKeyboardStateChangeListener.KEYBOARD_STATE_INIT);
			}
		} else {
			// The stored value only grows. For example, with 1200 stored and bottom 700, it stays
			// 1200.
			this.mHeight = mHeight < bottom ? bottom : mHeight;
		}
		// mHasKeyboard is not tested here, so SHOW repeats on every layout while the view stays
		// shorter. Two layouts at 700 against 1200 give two SHOW calls.
		if (mHasInit && mHeight > bottom) {
			mHasKeyboard = true;
			if (mOnKeyboardStateChangeListener != null) {
				mOnKeyboardStateChangeListener
						.onKeyBoardStateChange(
								this,
								OnKeyboardStateChangeListener.KEYBOARD_STATE_SHOW);
			}
		}
		// Only an exact return to the maximum counts as hidden. A bottom of 900 against 1200
		// reports SHOW again, not HIDE.
		if (mHasInit && mHasKeyboard && mHeight == bottom) {
			mHasKeyboard = false;
			if (mOnKeyboardStateChangeListener != null) {
				mOnKeyboardStateChangeListener
						.onKeyBoardStateChange(
								this,
								OnKeyboardStateChangeListener.KEYBOARD_STATE_HIDE);
			}
		}
	}
}
