/*
 * Renders GuidedSeekBarAction rows as a seek bar and passes every other action to the base
 * stylist. The view type picks the layout. Both view-holder factories build this file's
 * ViewHolder, which finds the SeekBar by id. Binding wires the bar to the action in both
 * directions: the action's max and current are set on the bar, and each progress change is written
 * back into the action. Left and right D-pad keys jump the bar to its ends, and the focus
 * callbacks move focus onto the bar.
 */
package com.evrenia.setting.tv;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import jp.wellavio.cdreco.R;

public class GuidedSeekBarActionsStylist extends GuidedActionsStylist {
    public static final int VIEW_TYPE_SEEK_BAR = 2;

    @Override
    public int getItemViewType(GuidedAction action) {
        // Only actions of the seek bar type get the seek bar view type. Everything else keeps the
        // base type, and with it the base layout.
        if (action instanceof GuidedSeekBarAction) {
            return VIEW_TYPE_SEEK_BAR;
        }
        return super.getItemViewType(action);
    }


    @Override
    public int onProvideItemLayoutId(int viewType) {
        if (viewType == VIEW_TYPE_SEEK_BAR) {
            return R.layout.lb_guidedactions_seekbar_item;
        }
        return super.onProvideItemLayoutId(viewType);
    }

    @Override
    public void onAnimateItemFocused(GuidedActionsStylist.ViewHolder vh, boolean focused) {
        // When the row gains focus, focus goes to the seek bar itself, and its focusable
        // flag follows the row.
        GuidedSeekBarActionsStylist.ViewHolder seekvh = (GuidedSeekBarActionsStylist.ViewHolder) vh;
        // The cast holds because both onCreateViewHolder overloads in this class create this
        // class's ViewHolder.
        if (seekvh.mSeekBar != null) {
            if (focused) {
                seekvh.mSeekBar.requestFocus();
            }
            seekvh.mSeekBar.setFocusable(focused);
        }
    }

    @Override
    public void onAnimateItemPressed(GuidedActionsStylist.ViewHolder vh, boolean pressed) {
        // press() has an empty body, so the pressed and press-cancelled animations change nothing
        // on screen.
        GuidedSeekBarActionsStylist.ViewHolder datevh = (GuidedSeekBarActionsStylist.ViewHolder) vh;
        datevh.press(pressed);
    }

    @Override
    public void onAnimateItemPressedCancelled(GuidedActionsStylist.ViewHolder vh) {
        GuidedSeekBarActionsStylist.ViewHolder datevh = (GuidedSeekBarActionsStylist.ViewHolder) vh;
        datevh.press(false);
    }
    
    /**
     * Uses the base stylist's default item layout. The holder's mSeekBar is null when that layout
     * has no seekBar view, and then binding leaves the row alone.
     */
    public GuidedActionsStylist.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(onProvideItemLayoutId(), parent, false);
        return new GuidedSeekBarActionsStylist.ViewHolder(v, false);
    }

    @Override
    public GuidedActionsStylist.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The default view type goes through the one-argument overload. Any other type, such as
        // VIEW_TYPE_SEEK_BAR, inflates the layout chosen for that type.
        if (viewType == GuidedActionsStylist.VIEW_TYPE_DEFAULT) {
            return onCreateViewHolder(parent);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(
                onProvideItemLayoutId(viewType), parent, false);
        return new GuidedSeekBarActionsStylist.ViewHolder(v, false);
    }

    @Override
    public void onBindViewHolder(GuidedActionsStylist.ViewHolder vh, GuidedAction action) {
        // The base binding runs first, so title, description and other standard views are filled
        // before the seek bar is set up.
        super.onBindViewHolder(vh, action);
        onBindViewHolder((GuidedSeekBarActionsStylist.ViewHolder) vh, action);
    }

    private void onBindViewHolder(final GuidedSeekBarActionsStylist.ViewHolder vh, GuidedAction action) {
        if (vh.mSeekBar != null) {
            if (action instanceof GuidedSeekBarAction) {
                final GuidedSeekBarAction seekAction = (GuidedSeekBarAction) action;
                // The bar's progress is the action's current value, set before the values below
                // so that a recycled holder writes into this action only.
                vh.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        seekAction.setCurrent(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Only the action's max is applied to the bar. mMin is not passed to it.
                vh.mSeekBar.setMax(seekAction.mMax);
                // Progress is set after the max because the bar limits progress to its max.
                // Example: with an old max of 100, a new max of 200 and current 150, reversing the
                // order would leave progress at 100. If the progress changes, the listener above
                // also copies it back into the action.
                vh.mSeekBar.setProgress(seekAction.mCurrent);
            }

            // 左右キーの処理を独自で設定する
            vh.mSeekBar.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // 左キーで0にする
                        vh.mSeekBar.setProgress(0);
                        return true;
                    }
                    else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // 右キーで最大値にする
                        vh.mSeekBar.setProgress(vh.mSeekBar.getMax());
                        return true;
                    }
                    return false;
                }
            });
            // The holder's setFocusable also requests focus for the bar, so binding a row pulls
            // focus onto its seek bar.
            vh.mSeekBar.setVisibility(View.VISIBLE);
            vh.setActivated(true);
            vh.setFocusable(true);
        }
    }

    /**
     * SeekBarを保持する独自のViewHolder
     */
    public static class ViewHolder extends GuidedActionsStylist.ViewHolder {
        SeekBar mSeekBar;

        public ViewHolder(View v) {
            this(v, false);
        }

        public ViewHolder(View v, boolean descriptionIsEditable) {
            super(v, descriptionIsEditable);
            // The layout must contain a view with id seekBar of type SeekBar, or the cast fails.
            // If no such view exists, mSeekBar is null, and each helper below does nothing.
            mSeekBar = (SeekBar) v.findViewById(R.id.seekBar);
        }

        void setActivated(boolean activated) {
            if (mSeekBar != null) {
                mSeekBar.setActivated(activated);
            }
        }

        /**
         * Focus is requested before the flag is set, even when focusable is false.
         */
        void setFocusable(boolean focusable) {
            if (mSeekBar != null) {
                mSeekBar.requestFocus();
                mSeekBar.setFocusable(focusable);
            }
        }

        void press(boolean pressed) {
        }
    }
}
