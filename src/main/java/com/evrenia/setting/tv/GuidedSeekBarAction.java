/*
 * A Leanback guided action that holds an integer value with a lower and an upper bound, which
 * default to 0 and 100. The value is written to and read back from a Bundle under the key the
 * framework supplies. The builders collect current, min and max and copy them into a new action,
 * and reject a min above max. The current value itself is not checked against that range.
 */
package com.evrenia.setting.tv;

import android.content.Context;
import android.os.Bundle;

import androidx.leanback.widget.GuidedAction;

public class GuidedSeekBarAction extends GuidedAction {

    int mCurrent;

    int mMin=0;

    int mMax=100;

    public int getCurrent() {
        return mCurrent;
    }

    public void setCurrent(int current) {
        mCurrent = current;
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, String key) {
        outState.putInt(key, getCurrent());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, String key) {
        // If the key is absent, the current value is passed as the fallback, so the action keeps
        // what it already holds.
        setCurrent(savedInstanceState.getInt(key, getCurrent()));
    }

    public static abstract class BuilderBase<B extends BuilderBase> extends GuidedAction.BuilderBase<B> {
        private int mCurrent;

        private int mMin=0;

        private int mMax=100;


        public BuilderBase(Context context) {
            super(context);
        }

        public B current(int value) {
            mCurrent = value;
            return (B) this;
        }

        public B min(int value) {
            mMin = value;
            return (B) this;
        }

        public B max(int value) {
            mMax = value;
            return (B) this;
        }

        /**
         * The base values and the current value are copied before the range is checked. For
         * example, min(50).max(10) throws here, and the caller never receives the action.
         */
        protected final void applyDatePickerValues(GuidedSeekBarAction action) {
            super.applyValues(action);
            action.mCurrent = mCurrent;

            if (mMin>mMax) {
                throw new IllegalArgumentException("Min cannot be larger than Max");
            }
            action.mMin = mMin;
            action.mMax = mMax;
        }

    }

    public static final class Builder extends BuilderBase<Builder> {

        public Builder(Context context) {
            super(context);
        }

        public GuidedSeekBarAction build() {
            GuidedSeekBarAction action = new GuidedSeekBarAction();
            applyDatePickerValues(action);
            return action;
        }

    }
}
