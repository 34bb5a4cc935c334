/*
 * Image view that keeps all its placement in one Matrix, together with a scale factor relative to
 * the fitted size. fit resets both, zoomTo scales the matrix around a point, and scrolling
 * translates it. Every touch feeds a pinch detector and a gesture detector, and each change of
 * content or size refits the picture.
 */
package com.bellelor.mos.atmobile.uiwidget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A picture page of ImageShowActivity: fitted to the view, zoomed by pinch or double tap
 * (1x to 3x), dragged while zoomed; a single tap goes to the PhotoTapListener.
 */
public class ZoomImageView extends ImageView {

	/**
	 * Upper limit of scale; the lower limit, 1, is the fitted size.
	 */
	private static final float MAX_SCALE = 3f;

	private final Matrix matrix = new Matrix();
	/**
	 * Zoom relative to the fitted size. zoomTo keeps it within 1..MAX_SCALE and fit resets it to
	 * 1.
	 */
	private float scale = 1f;
	private PhotoTapListener photoTapListener;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ZoomImageView(Context context) {
		super(context);
		// The MATRIX scale type makes the view draw through setImageMatrix, which all the
		// placement code relies on.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// The scale factor is the change since the last event, so it is multiplied
						// onto the current scale; for example, 2 × 1.1 gives 2.2.
						zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (photoTapListener != null) {
					photoTapListener.onPhotoTap(ZoomImageView.this, e.getX() / getWidth(), e.getY() / getHeight());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Works as a toggle: any zoom goes back to fit, and a fitted picture zooms to 2x
				// at the tap.
				zoomTo(scale > 1f ? 1f : 2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scale > 1f) {
					// dx and dy point the opposite way to the finger's movement, so they are
					// negated to move the picture with the finger.
					matrix.postTranslate(-dx, -dy);
					setImageMatrix(matrix);
				}
				// Scrolls at the fitted size are not consumed.
				return scale > 1f;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// onTouchEvent never calls super, so the view's own long-press detection never
				// runs. This line fires the OnLongClickListener instead.
				performLongClick();
			}
		});
	}

	public void setOnPhotoTapListener(PhotoTapListener listener) {
		photoTapListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Every new drawable starts fitted, with scale back at 1.
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Before the first layout the width is 0 and fit returns early; this call completes the
		// fit once the size is known.
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, and returning true keeps the rest of the gesture coming
		// to this view.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// while zoomed the drag moves the picture, not the pager
		getParent().requestDisallowInterceptTouchEvent(scale > 1f);
		return true;
	}

	/** The whole picture, centred in the view. */
	private void fit() {
		Drawable d = getDrawable();
		scale = 1f;
		// With no drawable, no layout yet, or no intrinsic size (a colour drawable reports -1),
		// the matrix is left as it was.
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		// CENTER scales evenly so the whole picture fits and is centred. For example, 2000×1000 in
		// a 1000×1000 view gives a factor of 0.5 and 250 px bands above and below.
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	private void zoomTo(float target, float x, float y) {
		// Clamps the target to 1..3. Reaching 1 refits instead of scaling, so the picture returns
		// exactly to its fitted, centred place.
		target = Math.max(1f, Math.min(target, MAX_SCALE));
		if (target == 1f) {
			fit();
			return;
		}
		// Scales by the ratio to the current zoom around (x, y), which keeps that point still;
		// going from 2 to 3 applies 1.5.
		matrix.postScale(target / scale, target / scale, x, y);
		scale = target;
		setImageMatrix(matrix);
	}
}
