/*
 * Spinner that also notifies its OnItemSelectedListener when the already-selected position is
 * selected again, which the base Spinner does not report. Both setSelection overloads check
 * whether pos equals the current selection before delegating. They call onItemSelected themselves
 * only in that case, so a real change is still reported once, by the base class.
 */
package com.evrenia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;


public class ResponsiveSpinner extends Spinner {
    public ResponsiveSpinner(Context context) { super(context); }
    public ResponsiveSpinner(Context context, AttributeSet attributeSet) { super(context, attributeSet); }
    public ResponsiveSpinner(Context context, AttributeSet attributeSet, int defStyle) { super(context, attributeSet, defStyle); }

    @Override
    public void setSelection(int pos, boolean animate) {
        boolean sameSelected = pos == getSelectedItemPosition();
        super.setSelection(pos, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), pos, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int pos) {
        boolean sameSelected = pos == getSelectedItemPosition();
        super.setSelection(pos);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), pos, getSelectedItemId());
        }
    }
}
