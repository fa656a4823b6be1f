/*
 * Grows or shrinks a view's height linearly: each frame sets the layout height to startHeight +
 * addHeight × interpolatedTime and requests layout, so start 100 with add 200 gives 200 at
 * mid-time. willChangeBounds returns true because the view's bounds change.
 */
package com.evrenia.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
	View view;
	final int addHeight;
	int startHeight;

	public ResizeAnimation(View view, int addHeight, int org_Height) {
		this.view = view;
		this.addHeight = addHeight;
		this.startHeight = org_Height;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

		int newHeight = (int) (startHeight + addHeight * interpolatedTime);
		view.getLayoutParams().height = newHeight;
		view.requestLayout();
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
