/*
 * Sizes a view by taking, on each axis, the larger of the subclass's wanted content size and its
 * minimum, then fitting that to the parent's measure spec with resolveSize.
 */
package com.valvotia.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view measured from the size its content wants (measureMaximum*) and the least it may take
 * (measureMinimum*), within what its parent allows.
 */
public abstract class AbstractView extends View {

    public AbstractView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected int measureMinimumWidth() {
        return getSuggestedMinimumWidth();
    }

    protected int measureMinimumHeight() {
        return getSuggestedMinimumHeight();
    }

    protected abstract int measureMaximumWidth();

    protected abstract int measureMaximumHeight();

    protected int getHorizontalPadding() {
        return getPaddingLeft() + getPaddingRight();
    }

    protected int getVerticalPadding() {
        return getPaddingTop() + getPaddingBottom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize uses the spec size under EXACTLY, the smaller of the two under AT_MOST and
        // the wanted size under UNSPECIFIED. For example, a minimum of 48, a wanted 120 and
        // AT_MOST 100 give 100.
        setMeasuredDimension(
                resolveSize(Math.max(measureMinimumWidth(), measureMaximumWidth()), widthMeasureSpec),
                resolveSize(Math.max(measureMinimumHeight(), measureMaximumHeight()), heightMeasureSpec));
    }
}
