/*
 * Vertical index bar that draws the shared letters array in equal slices of its height and maps
 * touch positions back to a slice. A touch entering a new slice highlights it, shows the letter in
 * the optional text view and tells the listener. Lifting the finger or leaving the bar clears the
 * highlight and hides the text view.
 */
package com.hp.smartmobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letters of SearchListAct's groups down the side (letters, set by the activity); touching one
 * shows it in the text view and tells the listener.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	/**
	 * Static, so every side bar shares it; it is read on each draw and touch, and a new array
	 * shows at the next draw.
	 */
	public static String[] letters = {};

	private OnTouchingLetterChangedListener listener;
	private TextView mTextDialog;
	/**
	 * Index of the highlighted letter; -1 means none.
	 */
	private int choose = -1;
	private final Paint paint = new Paint();

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (letters.length == 0) {
			return;
		}
		// Integer division: with a height of 520 and 26 letters, each slice is 20 px.
		int singleHeight = getHeight() / letters.length;
		paint.setTextSize(Math.min(singleHeight, getWidth()) * 0.7f);
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.RED : Color.DKGRAY);
			// The baseline sits a fifth of a slice above the slice's bottom, for example 16 for
			// the first of 20-px slices.
			canvas.drawText(letters[i], getWidth() / 2f, singleHeight * (i + 1) - singleHeight * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Scales the touch Y to an index: y 150 on a 300-px bar with 26 letters gives 13. Touches
		// well below the bar fall outside the range, and a small negative y truncates to 0.
		int c = letters.length == 0 ? -1 : (int) (event.getY() / getHeight() * letters.length);
		if (event.getAction() == MotionEvent.ACTION_UP || c < 0 || c >= letters.length) {
			choose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
		} else if (c != choose) {
			choose = c;
			if (listener != null) {
				listener.onTouchingLetterChanged(letters[c]);
			}
			if (mTextDialog != null) {
				mTextDialog.setText(letters[c]);
				mTextDialog.setVisibility(View.VISIBLE);
			}
		}
		invalidate();
		// Consumes every event so the bar keeps receiving the rest of the gesture.
		return true;
	}
}
