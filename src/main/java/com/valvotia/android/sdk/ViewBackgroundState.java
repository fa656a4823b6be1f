/*
 * Holds one set of padding and background settings and applies it to views. loadFromAttributes
 * fills the padding from a TypedArray. It settles left and right at once, unless relative start or
 * end values must wait for a view's layout direction. In that case the view-taking getters finish
 * the job lazily through resolvePadding. Every background setter goes through updateBackground,
 * which records the kind and drawable and empties the per-view drawable cache. applyToView then
 * sets the resolved padding and gives each view its own drawable built from the shared one's
 * constant state.
 */
package com.valvotia.android.sdk;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;

import java.util.WeakHashMap;

final class ViewBackgroundState {

    private static final int BACKGROUND_NONE      = 0;
    private static final int BACKGROUND_PLAIN     = 1;
    private static final int BACKGROUND_RESOURCE  = 2;
    private static final int BACKGROUND_DRAWABLE  = 3;

    /**
     * Once resolved, paddingStart and paddingEnd hold the physical left and right sides.
     * setRelativePadding and resolvePadding swap start and end in RTL before storing them here,
     * and getPaddingLeft returns paddingStart directly.
     */
    private int paddingStart;
    private int paddingTop;
    private int paddingEnd;
    private int paddingBottom;
    /**
     * False only while relativeStart or relativeEnd still wait for a view's layout direction.
     * Those two fields use Integer.MIN_VALUE to mean the attribute was not given.
     */
    private boolean resolved;
    private int relativeStart;
    private int relativeEnd;
    private Drawable background;
    private int backgroundType;
    private int backgroundResId;

    /**
     * Keyed weakly by view, so entries go away with collected views. It is cleared whenever the
     * background instance changes, so a stale copy is never reapplied.
     */
    private WeakHashMap<View,Drawable> viewDrawables = new WeakHashMap<View, Drawable>();

    ViewBackgroundState() {
        resolved = false;
        backgroundType = 0;
        backgroundResId = 0;

        ValueAnimator.getFrameDelay();
    }

    /**
     * Compares by reference, so passing the current instance again returns false and leaves the
     * type and cache untouched. Leaving the RESOURCE kind resets backgroundResId. Entering it
     * keeps the id that setBackgroundResource stored just before the call.
     */
    private boolean updateBackground(Drawable background, int newType) {
        boolean changed = (this.background != background);
        if (changed) {
            switch (newType) {
                case BACKGROUND_NONE:
                    if (this.backgroundType == BACKGROUND_RESOURCE) {
                        this.backgroundResId = 0;
                    }
                    break;
                case BACKGROUND_PLAIN:
                    if (this.backgroundType == BACKGROUND_RESOURCE) {
                        this.backgroundResId = 0;
                    }
                    break;
                case BACKGROUND_RESOURCE:
                    break;
                case BACKGROUND_DRAWABLE:
                    if (this.backgroundType == BACKGROUND_RESOURCE) {
                        this.backgroundResId = 0;
                    }
                    break;
            }
            this.backgroundType = newType;
            this.background = background;
            viewDrawables.clear();
        }
        return changed;
    }

    /**
     * Marks padding resolved even when the values are unchanged. Any pending relative start or end
     * from attributes is therefore dropped, and later getters use these values as given.
     */
    private boolean updatePadding(int start, int top, int end, int bottom) {
        boolean changed = !(this.paddingStart == start
                && this.paddingTop == top
                && this.paddingEnd == end
                && this.paddingBottom == bottom);
        if (changed) {
            this.paddingStart = start;
            this.paddingTop = top;
            this.paddingEnd = end;
            this.paddingBottom = bottom;
        }
        resolved = true;
        return changed;
    }

    /**
     * Runs its body at most once per unresolved load. Example in RTL with relativeStart 8 and
     * relativeEnd 16: left becomes 16 and right becomes 8. A MIN_VALUE side keeps the physical
     * value loaded from paddingLeft or paddingRight.
     */
    private void resolvePadding(View view) {
        if (!resolved) {
            if (RtlUtils.isLayoutRtl(view)) {
                this.paddingStart = (this.relativeEnd != Integer.MIN_VALUE) ? this.relativeEnd : this.paddingStart;
                this.paddingEnd = (this.relativeStart != Integer.MIN_VALUE) ? this.relativeStart : this.paddingEnd;
            } else {
                this.paddingStart = (this.relativeStart != Integer.MIN_VALUE) ? this.relativeStart : this.paddingStart;
                this.paddingEnd = (this.relativeEnd != Integer.MIN_VALUE) ? this.relativeEnd : this.paddingEnd;
            }
            resolved = true;
        }
    }

    int getPaddingTop() {
        return this.paddingTop;
    }

    int getPaddingStart(View v) {
        resolvePadding(v);
        return this.paddingStart;
    }

    /**
     * Each lookup treats -1 from defaultRefs, or an absent value, as not given. Unset sides fall
     * back to 0, except the all-sides padding, which stays -1.
     */
    void loadFromAttributes(Context context, TypedArray ta, SparseIntArray defaultRefs) {
        final Resources res = context.getResources();

        int left = -1;
        int top = -1;
        int right = -1;
        int bottom = -1;

        // defaultRefs maps attribute keys (65536 and up) to indices in the TypedArray
        final int paddingResId = defaultRefs.get(65536, -1);
        int padding = -1;
        if (paddingResId >= 0 && ta.hasValue(paddingResId)) {
            padding = ta.getDimensionPixelSize(paddingResId, -1);
        }

        int start = 0, end = 0;

        final int paddingLeftResId = defaultRefs.get(65537, -1);
        boolean startSetFlag = false;
        if (paddingLeftResId >= 0 && ta.hasValue(paddingLeftResId)) {
            start = ta.getDimensionPixelSize(paddingLeftResId, 0);
            startSetFlag = true;
        }

        final int paddingTopResId = defaultRefs.get(65538, -1);
        int pTop = 0;
        if (paddingTopResId >= 0 && ta.hasValue(paddingTopResId)) {
            pTop = ta.getDimensionPixelSize(paddingTopResId, 0);
        }

        final int paddingRightResId = defaultRefs.get(65539, -1);
        boolean endSetFlag = false;
        if (paddingRightResId >= 0 && ta.hasValue(paddingRightResId)) {
            end = ta.getDimensionPixelSize(paddingRightResId, 0);
            endSetFlag = true;
        }

        final int paddingBottomResId = defaultRefs.get(65540, -1);
        int pBottom = 0;
        if (paddingBottomResId >= 0 && ta.hasValue(paddingBottomResId)) {
            pBottom = ta.getDimensionPixelSize(paddingBottomResId, 0);
        }

        final int paddingStartResId = defaultRefs.get(65541, -1);
        int relStart = 0;
        boolean relStartSetFlag = false;
        if (paddingStartResId >= 0 && ta.hasValue(paddingStartResId)) {
            relStart = ta.getDimensionPixelSize(paddingStartResId, 0);
            relStartSetFlag = true;
        }

        final int paddingEndResId = defaultRefs.get(65542, -1);
        int relEnd = 0;
        boolean relEndSetFlag = false;
        if (paddingEndResId >= 0 && ta.hasValue(paddingEndResId)) {
            relEnd = ta.getDimensionPixelSize(paddingEndResId, 0);
            relEndSetFlag = true;
        }

        // Any non-negative all-sides padding wins over every other padding attribute and needs no
        // direction resolution.
        if (padding >= 0) {
            this.resolved = true;
            left = right = top = bottom = padding;
        } else {
            if (RtlUtils.isRtl(context)) {
                // Apply end padding only if left is not yet defined and end is defined
                if (!startSetFlag && relEndSetFlag) {
                    left = relEnd;
                } else {
                    left = start;
                }
                // Apply start padding only if right is not yet defined and start is defined
                if (!endSetFlag && relStartSetFlag) {
                    right = relStart;
                } else {
                    right = end;
                }
                this.resolved = true;
            } else {
                left = start;
                right = end;
                this.resolved = (!relStartSetFlag && !relEndSetFlag);
            }
            top = pTop;
            bottom = pBottom;
        }

        this.paddingStart = left;
        this.paddingTop = top;
        this.paddingEnd = right;
        this.paddingBottom = bottom;

        if (!this.resolved) {
            this.relativeStart = relStartSetFlag ? relStart : Integer.MIN_VALUE;
            this.relativeEnd = relEndSetFlag ? relEnd : Integer.MIN_VALUE;
        }

        final int backgroundResId = defaultRefs.get(65545, -1);
        int background = -1;
        // Background stays -1 when the attribute is missing, so nothing is set. A reference
        // resolving to a string-typed value with a non-zero id is loaded as a resource. A color
        // value is applied as a plain color; its resourceId is 0 when written inline.
        final TypedValue value = new TypedValue();
        if (backgroundResId >= 0 && ta.hasValue(backgroundResId)) {
            ta.getValue(backgroundResId, value);
            background = value.resourceId;
        }
        if (background >= 0) {
            // If from resource
            if (value.type == TypedValue.TYPE_STRING && background != 0) {
                setBackgroundResource(background, context);
            } else if (TypedValue.TYPE_FIRST_COLOR_INT <= value.type
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                setBackgroundColor(ta.getColor(backgroundResId, 0));
            }
        }

    }

    /**
     * Copies padding and the background reference but not backgroundType, backgroundResId or the
     * cache. Both states then share one Drawable instance.
     */
    void copyFrom(ViewBackgroundState other) {
        this.paddingStart = other.paddingStart;
        this.paddingTop = other.paddingTop;
        this.paddingEnd = other.paddingEnd;
        this.paddingBottom = other.paddingBottom;
        this.relativeStart = other.relativeStart;
        this.relativeEnd = other.relativeEnd;
        this.resolved = other.resolved;
        this.background = other.background;
    }

    /**
     * When the drawable is reused, the same instance reaches updateBackground, so the call returns
     * false and the view cache is kept.
     */
    boolean setBackgroundColor(int color) {
        // Reuse the existing ColorDrawable when there is one.
        ColorDrawable newBackground;
        if (background instanceof ColorDrawable) {
            newBackground = (ColorDrawable) background;
            // mutate gives this drawable its own state, so setColor does not change other
            // drawables sharing the original constant state.
            newBackground.mutate();
            newBackground.setColor(color);
        } else {
            newBackground = new ColorDrawable(color);
        }
        return updateBackground(newBackground, BACKGROUND_PLAIN);
    }

    boolean setPadding(int left, int top, int right, int bottom) {
        return updatePadding(left, top, right, bottom);
    }

    /**
     * Stores physical sides from the target's direction. Example in RTL with start 4 and end 20:
     * left is stored as 20 and right as 4. Through updatePadding this also marks the padding
     * resolved.
     */
    boolean setRelativePadding(int start, int top, int end, int bottom, View target) {
        // treat this to set internal paddings as left and right
        if (RtlUtils.isLayoutRtl(target)) {
            return updatePadding(end, top, start, bottom);
        } else {
            return updatePadding(start, top, end, bottom);
        }
    }

    /**
     * Asking again for the current resource id reuses the existing drawable, so updateBackground
     * returns false. An id of 0 clears the background to null. API 21 and later load through the
     * Context so the theme applies; older levels go through Resources.
     */
    boolean setBackgroundResource(int resId, Context context) {
        final Drawable drawable;
        if (this.backgroundType == BACKGROUND_RESOURCE && this.backgroundResId == resId) {
            drawable = this.background;
        } else if (resId == 0) {
            drawable = null;
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                drawable = context.getDrawable(resId);
            } else {
                drawable = context.getResources().getDrawable(resId);
            }
        }
        this.backgroundResId = resId;
        return updateBackground(drawable, BACKGROUND_RESOURCE);
    }

    boolean setBackgroundDrawable(Drawable background) {
        return updateBackground(background, BACKGROUND_DRAWABLE);
    }

    int getPaddingBottom() {
        return this.paddingBottom;
    }

    int getPaddingEnd(View view) {
        resolvePadding(view);
        return this.paddingEnd;
    }

    int getPaddingLeft(View target) {
        resolvePadding(target);
        // The stored start/end pair already holds the physical left and right sides.
        return this.paddingStart;
    }

    Drawable getBackground() {
        return this.background;
    }

    int getPaddingRight(View target) {
        resolvePadding(target);
        return this.paddingEnd;
    }

    void applyToView(View view) {
        // The getters taking the view resolve any pending relative padding before the values are
        // applied.
        view.setPadding(getPaddingStart(view), getPaddingTop(), getPaddingEnd(view), getPaddingBottom());

        // Each view gets its own copy of the background drawable.
        Drawable drawable = viewDrawables.get(view);
        // The shared background is mutated once and cloned through its ConstantState. Each view
        // then reuses its cached copy until the background changes. Without a constant state, or
        // if newDrawable yields null, the view receives the shared instance instead.
        if (drawable == null && background != null) {
            Drawable.ConstantState state = background.mutate().getConstantState();
            if (state != null) {
                drawable = state.newDrawable();
            }
            if (drawable != null) {
                viewDrawables.put(view, drawable);
            }
        }
        if (drawable == null) {
            drawable = background;
        }

        // View.setBackground exists from API 16; earlier levels use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
