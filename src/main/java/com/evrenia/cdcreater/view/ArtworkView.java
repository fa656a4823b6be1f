/*
 * Shows artwork like a plain ImageView, except that any exception thrown while drawing is caught
 * and dropped.
 */
package com.evrenia.cdcreater.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ArtworkView extends ImageView {

	public ArtworkView(Context context) {
		super(context);
	}
	
	public ArtworkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ArtworkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Whatever the base class drew before the exception stays on the canvas, and the exception
		// does not reach the caller.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {}
	}
}
