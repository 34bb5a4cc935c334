/*
 * Custom view that draws the index labels in equal horizontal bands and maps the y of a touch to
 * one band. The list and the popup text view are supplied through setters and may be absent, so
 * each is checked for null before use.
 */
package com.bellelor.mos.atmobile.uiwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * The letters down the side of SearchListActivity: touching one shows it in the letter popup and
 * moves the list to the first row of that letter (through the list's SectionIndexer adapter).
 */
public class SideBar extends View {

	/**
	 * 27 bands. The character of each band is the section number that the adapter receives.
	 */
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

	private ListView mList;
	private TextView mDialogText;
	private final Paint paint = new Paint();

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTextView(TextView dialogText) {
		mDialogText = dialogText;
	}

	public void setListView(ListView list) {
		mList = list;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each label gets an equal slice of the height, and the text size is 80% of the smaller of
		// slice and width. For example, a height of 540 gives slices of 20 px and 16 px text on a
		// wide bar.
		float height = (float) getHeight() / LETTERS.length();
		paint.setTextSize(Math.min(height, getWidth()) * 0.8f);
		for (int i = 0; i < LETTERS.length(); i++) {
			// The baseline sits a fifth of a slice above the bottom of the slice, centred
			// horizontally.
			canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, height * (i + 1) - height * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Band index from the touch y: y 270 of 540 gives 13.5, truncated to 13, which is "N".
		// Touches far enough outside the view give indexes outside 0..26.
		int i = (int) (event.getY() / getHeight() * LETTERS.length());
		// Lifting, cancelling or leaving the bar hides the popup, and the event is still consumed.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL
				|| i < 0 || i >= LETTERS.length()) {
			if (mDialogText != null) {
				mDialogText.setVisibility(View.INVISIBLE);
			}
			return true;
		}
		if (mDialogText != null) {
			mDialogText.setText(LETTERS.substring(i, i + 1));
			mDialogText.setVisibility(View.VISIBLE);
		}
		if (mList != null && mList.getAdapter() instanceof SectionIndexer) {
			// A result of -1 means no row has that letter, and the list stays where it is.
			int position = ((SectionIndexer) mList.getAdapter()).getPositionForSection(LETTERS.charAt(i));
			if (position != -1) {
				mList.setSelection(position);
			}
		}
		return true;
	}
}
