package com.evrenia.explanation;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

/**
 * A text that a pinch makes larger or smaller, within limits; a related text follows its size.
 */
public class TextViewPinchable extends TextView {
	private static final float MIN_SP = 10f;
	private static final float MAX_SP = 40f;

	private final ScaleGestureDetector mDetector;
	private TextView mRelative;

	public TextViewPinchable(Context context) {
		this(context, null);
	}

	public TextViewPinchable(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				return onScaleAction(detector.getScaleFactor());
			}
		});
	}

	public void setRelativeTextView(TextView relative) {
		mRelative = relative;
	}

	/** Scales the text by the factor, within the limits; true when the factor was used. */
	public boolean onScaleAction(float scaleFactor) {
		float density = getResources().getDisplayMetrics().scaledDensity;
		float sp = Math.max(MIN_SP, Math.min(MAX_SP, getTextSize() / density * scaleFactor));
		setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		if (mRelative != null) {
			mRelative.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mDetector.onTouchEvent(event);
		return super.onTouchEvent(event) || mDetector.isInProgress();
	}
}
