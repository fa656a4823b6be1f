/*
 * Draws a horizontal progress bar on a grey background: a blue fill for progress out of maximum,
 * and a thin orange marker at marker out of maximum. Callers set the public fields and then redraw
 * the view.
 */
package com.evrenia.cdcreater.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CDCreaterParamView extends View {

	// marker position
	public int marker = 73;
	// maximum value (denominator)
	public int maximum = 79;
	// progress value
	public int progress = 0;
	public Paint paint = new Paint();
	
	public CDCreaterParamView(Context context) {
		super(context);
	}
	
	public CDCreaterParamView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CDCreaterParamView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The grey layer covers the whole view, so any width not covered by the fill shows as the
		// unfilled track.
		paint.setColor( Color.argb( 0xff, 0xaa, 0xaa, 0xaa) );
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		
		paint.setColor( Color.argb( 0xff, 0x00, 0x7a, 0xff) );
		// Integer math and maximum must be nonzero; width 790, progress 40, maximum 79 fills 0 to 400.
		canvas.drawRect(0, 0, getWidth() * progress / maximum, getHeight(), paint);
		
		// The marker is a bar 5 pixels wide starting at width * marker / maximum; with width 790,
		// marker 73 and maximum 79 it spans 730 to 735.
		paint.setColor( Color.argb( 0xff, 0xff, 0x70, 0x5c) );
		canvas.drawRect(getWidth() * marker / maximum, 0,
				getWidth() * marker / maximum + 5, getHeight(), paint);
	}
}
