package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom, drag and double-tap zoom. Unzoomed it keeps the scale type its caller
 * set and lets a parent pager take horizontal swipes; zoomed it keeps the gestures while the image
 * can still move that way. A new drawable resets the zoom.
 */
public class ZoomImageView extends ImageView {
	private static final float MAX_SCALE = 4f;

	private Matrix mMatrix = new Matrix();
	private float mScale = 1f;
	private ScaleType mFitType;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				__zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if(mScale > 1f)
					__reset();
				else
					__zoom(2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if(mScale <= 1f)
					return false;
				RectF before = __bounds();
				mMatrix.postTranslate(-dx, -dy);
				__apply();
				// At the image's edge a horizontal drag goes back to the pager.
				if(before.equals(__bounds()) && Math.abs(dx) > Math.abs(dy) && getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(false);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(getDrawable() == null)
			return super.onTouchEvent(event);
		// Held before the gestures run, so a drag at the image's edge can hand the event back.
		if(getParent() != null && (mScale > 1f || event.getPointerCount() > 1))
			getParent().requestDisallowInterceptTouchEvent(true);
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Called by the super constructor before the fields are set.
		if(mMatrix != null && mScale != 1f)
			__reset();
	}

	private void __zoom(float factor, float focusX, float focusY) {
		if(getDrawable() == null)
			return;
		if(mScale == 1f) {
			// Zooming starts from the image as the fitted scale type draws it.
			mFitType = getScaleType();
			mMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		float target = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
		if(target <= 1f) {
			__reset();
			return;
		}
		factor = target / mScale;
		mScale = target;
		mMatrix.postScale(factor, factor, focusX, focusY);
		__apply();
	}

	private RectF __bounds() {
		Drawable d = getDrawable();
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		return r;
	}

	/** Keeps the image centred when smaller than the view, and its edges outside the view otherwise. */
	private void __apply() {
		RectF r = __bounds();
		int w = getWidth(), h = getHeight();
		float dx = 0, dy = 0;
		if(r.width() <= w)
			dx = (w - r.width()) / 2 - r.left;
		else if(r.left > 0)
			dx = -r.left;
		else if(r.right < w)
			dx = w - r.right;
		if(r.height() <= h)
			dy = (h - r.height()) / 2 - r.top;
		else if(r.top > 0)
			dy = -r.top;
		else if(r.bottom < h)
			dy = h - r.bottom;
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	private void __reset() {
		mScale = 1f;
		mMatrix.reset();
		if(mFitType != null)
			setScaleType(mFitType);
	}
}
