/*
 * ScrollView that also watches for pinch gestures. Each touch event this view handles goes first
 * to a ScaleGestureDetector and then to normal scrolling, and each scale step is passed as a
 * factor to an optional ZoomListener.
 */
package com.evrenia.explanation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

public class CustomScroll extends ScrollView{

    private ScaleGestureDetector mScaleDetector;

    /**
     * Public and optional; while it is null, pinches are still detected but ignored.
     */
    public ZoomListener listener;

    public CustomScroll(Context context) {
        super(context);
        mScaleDetector=new ScaleGestureDetector(context,new simpleOnScaleGestureListener());
    }

    public CustomScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector=new ScaleGestureDetector(context,new simpleOnScaleGestureListener());
    }

    public CustomScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScaleDetector=new ScaleGestureDetector(context,new simpleOnScaleGestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector's return value is ignored, so scrolling always receives the same event and
        // decides what is returned.
        mScaleDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    public interface ZoomListener
    {
        boolean onScale(float factor);
    }

    public class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            if(listener != null)
            {
                // The listener's result goes back to the detector: true makes the next factor
                // relative to this event, while false lets the change keep accumulating.
                return listener.onScale(detector.getScaleFactor());
            }
            else
            {
                return true;
            }
        }
    }


}
