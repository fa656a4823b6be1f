/*
 * Draws a mask colour over the whole view except a central box spanning 2/16–14/16 of the width
 * and 3/16–13/16 of the height, then outlines that box with a 2-pixel stroke. For a 1080x1920
 * canvas the box is (135,360)–(945,1560). DetectThread crops frames with the same fractions, so
 * the box marks the area that is decoded.
 */
package com.evrenia.ioqr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import jp.wellavio.cdreco.R;

///QRリーダのViewFinder画像を描画
public class QRFinderView extends View {
	private final Paint paint;
	private final Rect frameRect;
	private final int mMaskColor;
	private final int mBoxColor;

	public QRFinderView(Context context) {
		super(context);
		Resources resources = getResources();
		mMaskColor = resources.getColor(R.color.viewfinder_mask);
		mBoxColor = resources.getColor(R.color.viewfinder_box);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		frameRect = new Rect();
	}
	
	@Override
	public void onDraw(Canvas cvs) {
		int width = cvs.getWidth();
		int height = cvs.getHeight();
		frameRect.left = width*2/16;
		frameRect.right = width*14/16;
		frameRect.top = height*3/16;
		frameRect.bottom = height*13/16;
		paint.setColor(mMaskColor);
		paint.setStyle(Paint.Style.FILL);
		
		// Four mask rectangles (above, left, right, below) surround the box; the +1 offsets leave
		// its right and bottom edge pixels unmasked.
		cvs.drawRect(0, 0, width, frameRect.top, paint);
		cvs.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom + 1, paint);
		cvs.drawRect(frameRect.right+1, frameRect.top, width, frameRect.bottom + 1, paint);
		cvs.drawRect(0, frameRect.bottom + 1, width, height, paint);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2.0f);
		paint.setColor(mBoxColor);
		cvs.drawRect(frameRect, paint);
	}
}
