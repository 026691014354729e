package com.MiroRia.Autres;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms its image with a two-finger pinch, about the pinch's focus, between its
 * normal size (1x) and MAX_SCALE. Back at 1x it shows the image as its scale type lays it out.
 */
public class TouchImageViewZoom extends ImageView {

	private static final float MAX_SCALE = 4f;
	private float scale = 1f;
	private ScaleType normalScaleType;
	private final ScaleGestureDetector scaleDetector;

	public TouchImageViewZoom(Context context) {
		this(context, null);
	}

	public TouchImageViewZoom(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchImageViewZoom(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A pinch belongs to this view, not to a pager that would take it for a swipe.
		if (event.getPointerCount() > 1)
			getParent().requestDisallowInterceptTouchEvent(true);
		scaleDetector.onTouchEvent(event);
		return true;
	}

	private void zoom(float factor, float focusX, float focusY) {
		float next = Math.max(1f, Math.min(scale * factor, MAX_SCALE));
		if (next == 1f) {
			if (normalScaleType != null)
				setScaleType(normalScaleType);
		} else {
			Matrix matrix = new Matrix(getImageMatrix());
			if (getScaleType() != ScaleType.MATRIX) {
				normalScaleType = getScaleType();
				setScaleType(ScaleType.MATRIX);
			}
			matrix.postScale(next / scale, next / scale, focusX, focusY);
			setImageMatrix(matrix);
		}
		scale = next;
	}
}
