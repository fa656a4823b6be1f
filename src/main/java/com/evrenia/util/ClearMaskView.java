/*
 * A view that erases a circle at a fixed point with a CLEAR transfer-mode paint, so whatever lies
 * beneath shows through that circle.
 */
package com.evrenia.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

/**
 * 指定位置を円形に透過させるマスクビュー
 */
public class ClearMaskView extends View {
	private Paint mPorterDuffPaint = null;
	private int mXPosition = 0;
	private int mYPosition = 0;
	private int mRadius = 0;
	private int mPadding = 0;

	public ClearMaskView(Context context, int xPosition, int yPosition,
						 int radius, int padding) {
		super(context);
		init(xPosition, yPosition, radius, padding);
	}

	private void init(int xPosition, int yPosition, int radius, int padding) {
		mPorterDuffPaint = new Paint();
		mPorterDuffPaint.setColor(0);
		mPorterDuffPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mPorterDuffPaint.setAntiAlias(true);

		mXPosition = xPosition;
		mYPosition = yPosition;
		mRadius = radius;
		mPadding = padding;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// A radius of 0 means the radius is derived from the canvas: a width of 200 gives 98. The
		// result is stored so later draws reuse it, and padding is added when drawing.
		if (mRadius == 0) {
			mRadius = canvas.getWidth() / 2 - 2;
		}
		// The circle is cleared before the children are drawn, so child views appear over the
		// hole.
		canvas.drawCircle(mXPosition, mYPosition, mRadius + mPadding, mPorterDuffPaint);
		super.dispatchDraw(canvas);
	}
}
