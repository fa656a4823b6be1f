/*
 * Renders one line of synchronized lyrics, picked by index and script from a Lyrics object, as
 * wrapped text that a highlight colour sweeps across as playback advances. setLyrics, setIndex and
 * setScript resolve the current text and its active time range; onMeasure then builds a
 * StaticLayout and one LineLayout per wrapped line. Position events from the bound Valvotia
 * instance update each LineLayout's highlight width, and onDraw paints every line in the text
 * colour, the animation colour, or both split by a clip. The lyrics observer is registered only
 * while the view is attached to a window, and the position observer only while it is both attached
 * and shown. Style values live in a TextStyle and are mirrored into the shared TextPaint.
 */
package com.valvotia.android.sdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;

import com.valvotia.android.sdk.playback.PositionEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A view that displays a single line of lyrics.
 */
public final class LyricsLineView extends AbstractView {

    /**
     * Auto-size modes compared against the styling's type; only UNIFORM makes buildLayout search
     * the preset sizes, and NONE keeps the paint's current size.
     */
    public static final int AUTO_SIZE_TEXT_TYPE_NONE = 0;
    public static final int AUTO_SIZE_TEXT_TYPE_UNIFORM = 1;

    /**
     * Marks "no line selected": updateCurrentText treats any negative index as empty text, and
     * getText returns null for it.
     */
    public static final int NO_INDEX = -1;

    /**
     * Callback that is invoked when the view becomes active
     */
    public interface OnActiveListener {
        /**
         * Called when the line becomes active.
         *
         * @param view The view whose line became active.
         */
        void onActive(LyricsLineView view);
    }

    /**
     * Each observer is created once per view, so later unregister calls pass the same instance
     * that was registered.
     */
    private final Valvotia.Observer<Lyrics> lyricsObserver = new LyricsObserver(this);
    private final Valvotia.Observer<PositionEvent> positionObserver = new PositionObserver(this);

    /**
     * Rebuilt by buildLayout on every measure pass; onPositionChanged updates these entries in
     * place and onDraw paints them in order.
     */
    private final ArrayList<LineLayout> lines = new ArrayList<>();

    private Valvotia valvotia;
    private OnActiveListener activeListener;

    /**
     * Whether the last position event fell inside timeRange; comparing it with the new result
     * finds the inactive-to-active edge that fires the listener.
     */
    private boolean active;

    /**
     * Together with visibleInTree, gates which observers updateSubscriptions keeps registered.
     */
    private boolean attachedInTree;

    /**
     * lyrics, index and script together choose currentText and timeRange; each setter for them
     * recomputes both and relayouts.
     */
    private Lyrics lyrics;
    private int index = NO_INDEX;
    private Lyrics.Script script = Lyrics.Script.ORIGINAL;
    private LyricsData currentText = LyricsData.EMPTY;
    private TimeRange timeRange = TimeRange.EMPTY;
    /**
     * When true, a line's active range runs until the next line starts instead of ending at its
     * own timing.
     */
    private boolean moderateTransition = true;

    /**
     * Filled in by onMeasure and returned from the measureMaximum and measureMinimum overrides.
     */
    private int measuredWidth;
    private int measuredHeight;

    /**
     * Vertical translation applied before drawing, chosen in onMeasure from vertical gravity and
     * padding.
     */
    private int textOffsetY;

    private TextStyle styling = new TextStyle();

    /**
     * Shared by measuring, layout, LineLayout width measurements and drawing; onDraw changes its
     * colour for each line it paints.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float textSkewX = 0.0f;
    /**
     * Created lazily and reused by findAutoSizeTextSize so trial sizes never touch the size of
     * textPaint.
     */
    private TextPaint scratchPaint = null;

    /**
     * Colours resolved for the current drawable state; updateColors invalidates only when either
     * one changes.
     */
    private int currentTextColor;
    private int currentAnimationColor;

    private boolean visibleInTree;

    /**
     * Accumulates the union of the changed lines' dirty rectangles during onPositionChanged.
     */
    private final Rect bounds = new Rect();

    public LyricsLineView(Context context) {
        this(context, null);
    }

    public LyricsLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LyricsLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The constructor loads style attributes into a fresh TextStyle, applies it, and only then
        // sets any text given in XML.
        super(context, attrs, defStyleAttr);

        // Maps style keys to the styleable indices of this view
        SparseIntArray attributes = new SparseIntArray();
        attributes.put(131072, R.styleable.LyricsLineView_android_gravity);
        attributes.put(131073, R.styleable.LyricsLineView_android_typeface);
        attributes.put(131074, R.styleable.LyricsLineView_android_textStyle);
        attributes.put(131075, R.styleable.LyricsLineView_android_textSize);
        attributes.put(131076, R.styleable.LyricsLineView_android_textColor);
        attributes.put(131077, R.styleable.LyricsLineView_android_textScaleX);
        attributes.put(131078, R.styleable.LyricsLineView_android_shadowColor);
        attributes.put(131079, R.styleable.LyricsLineView_android_shadowDx);
        attributes.put(131080, R.styleable.LyricsLineView_android_shadowDy);
        attributes.put(131081, R.styleable.LyricsLineView_android_shadowRadius);
        attributes.put(131082, R.styleable.LyricsLineView_android_includeFontPadding);
        attributes.put(131083, R.styleable.LyricsLineView_android_lineSpacingExtra);
        attributes.put(131084, R.styleable.LyricsLineView_android_lineSpacingMultiplier);
        attributes.put(131085, R.styleable.LyricsLineView_valvotia_fontFamily);
        attributes.put(131086, R.styleable.LyricsLineView_valvotia_elegantTextHeight);
        attributes.put(131087, R.styleable.LyricsLineView_valvotia_letterSpacing);
        attributes.put(131088, R.styleable.LyricsLineView_valvotia_fontFeatureSettings);
        attributes.put(131089, R.styleable.LyricsLineView_valvotia_breakStrategy);
        attributes.put(131090, R.styleable.LyricsLineView_valvotia_autoSizeTextType);
        attributes.put(131091, R.styleable.LyricsLineView_valvotia_autoSizeStepGranularity);
        attributes.put(131093, R.styleable.LyricsLineView_valvotia_autoSizeMinTextSize);
        attributes.put(131094, R.styleable.LyricsLineView_valvotia_autoSizeMaxTextSize);
        attributes.put(131092, R.styleable.LyricsLineView_valvotia_autoSizePresetSizes);
        attributes.put(131095, R.styleable.LyricsLineView_valvotia_textColorAnimation);

        // The paint's density is set before any style is applied or text is measured.
        textPaint.density = getResources().getDisplayMetrics().density;

        // Attributes come from the XML set and the default style attribute; no default style
        // resource is passed.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LyricsLineView, defStyleAttr, 0);

        TextStyle style = new TextStyle();
        style.loadFromAttributes(context, typedArray, attributes);
        // Styling is applied before setText below, so the first text set from XML is handled with
        // the loaded style.
        style.applyToView(this);

        CharSequence text = typedArray.hasValue(R.styleable.LyricsLineView_android_text)
                ? typedArray.getText(R.styleable.LyricsLineView_android_text)
                : null;

        // Without an android:text attribute the view starts with no lyrics and NO_INDEX.
        if (text != null) {
            setText(text);
        }

        // Recycled only after the last read; a TypedArray must not be read after recycle.
        typedArray.recycle();
    }

    /**
     * Creates a layout with the current configuration for the currently set lyrics for the current script
     *
     * @param requestedWidth  The width of the text area
     * @param requestedHeight The height of the text area
     * @return The created layout
     */
    private Layout buildLayout(final int requestedWidth, final int requestedHeight) {
        // In uniform auto-size mode the size found for this width and height is written into
        // textPaint itself, so it also holds for later drawing.
        if (styling.getAutoSizeTextType() == AUTO_SIZE_TEXT_TYPE_UNIFORM) {
            final float size = findAutoSizeTextSize(requestedWidth, requestedHeight);
            textPaint.setTextSize(size);
        }
        // Wraps the whole current text at the requested width; the per-line offsets below come
        // from this layout.
        final Layout layout = createStaticLayout(currentText, textPaint, requestedWidth);

        final int lines = layout.getLineCount();

        final Valvotia pl = valvotia;
        // Without a bound instance, stepMillis is -1 and animateAs is 1, so no lines are seeded
        // with a highlight and, through updateHighlight, mode 1 means no animation.
        final int stepMillis = pl != null ? pl.getSettings().getStepMillis() : -1;
        final int animateAs = pl != null ? pl.getSettings().getAnimateAs(script).value : 1;

        // Old line entries are discarded, so any highlight state they held is lost until the next
        // position event.
        this.lines.clear();
        this.lines.ensureCapacity(lines);
        for (int i = 0; i < lines; i++) {
            // Each wrapped line keeps its own slice of the lyrics data, so its timings can be
            // looked up per line.
            final LyricsData text = currentText.subLine(layout.getLineStart(i), layout.getLineEnd(i));
            final LineLayout line = new LineLayout(textPaint, text,
                    layout.getLineLeft(i), layout.getLineTop(i), layout.getLineRight(i), layout.getLineBottom(i), layout.getLineBaseline(i));
            // With a positive step value each new line is seeded through updateHighlight, using
            // that value as the position and the current active flag.
            if (stepMillis > 0) {
                line.updateHighlight(stepMillis, active, animateAs);
            }
            this.lines.add(line);
        }
        return layout;
    }

    private Layout createStaticLayout(final CharSequence text, final TextPaint textPaint, int requestedWidth) {
        // From API 23 the builder is used so break strategy and hyphenation can be set; note it
        // takes line spacing as (extra, multiplier) while the older constructor takes (multiplier,
        // extra).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, requestedWidth)
                    .setAlignment(getLayoutAlignment())
                    .setLineSpacing(styling.getLineSpacingExtra(), styling.getLineSpacingMultiplier())
                    .setIncludePad(styling.getIncludeFontPadding())
                    .setBreakStrategy(styling.getBreakStrategy())
                    .setHyphenationFrequency(StaticLayout.HYPHENATION_FREQUENCY_NONE);
            // Justification mode only exists from API 26, so it is set only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setJustificationMode(Layout.JUSTIFICATION_MODE_NONE);
            }
            return builder.build();
        }
        return new StaticLayout(text, textPaint, requestedWidth,
                getLayoutAlignment(),
                styling.getLineSpacingMultiplier(), styling.getLineSpacingExtra(),
                styling.getIncludeFontPadding());
    }

    /**
     * Brings both observer registrations in line with the attached and visible flags; it is called
     * whenever either flag or the bound instance changes.
     */
    private void updateSubscriptions() {
        Logger.debug("%02d update subscriptions: isAttachedInTree=%s, isVisibleInTree=%s",
                Logger.arguments(index, attachedInTree, visibleInTree));

        final Valvotia pl = this.valvotia;
        // With no bound instance there is nothing to register; setValvotia calls this again once
        // one is set.
        if (pl == null) {
            return;
        }

        final Valvotia.Observable<Lyrics> lyricsObservable = pl.getLyricsObservable();

        // Lyrics changes are followed whenever attached, even while hidden, so the text is current
        // when the view is shown again.
        if (attachedInTree) {
            lyricsObservable.registerObserver(lyricsObserver);
        } else {
            lyricsObservable.unregisterObserver(lyricsObserver);
        }

        // Position events drive redraws, so they are received only while the view is both attached
        // and shown.
        if (attachedInTree && visibleInTree) {
            pl.getSettings().getPositionObservable().registerObserver(positionObserver);
        } else {
            pl.getSettings().getPositionObservable().unregisterObserver(positionObserver);
        }
    }

    /**
     * Both observers hold the view weakly, so a registration left on the Valvotia instance does
     * not keep the view alive. Events arriving after collection are dropped.
     */
    private static final class LyricsObserver implements Valvotia.Observer<Lyrics> {
        final WeakReference<LyricsLineView> viewRef;

        LyricsObserver(LyricsLineView view) {
            viewRef = new WeakReference<>(view);
        }

        /**
         * Forwards to the view only if it has not been collected.
         */
        public void setLyricsFromObserver(Lyrics lyrics) {
            final LyricsLineView view = viewRef.get();
            if (view != null) {
                view.setLyrics(lyrics);
            }
        }

        @Override
        public void onChanged(Lyrics lyrics) {
            setLyricsFromObserver(lyrics);
        }
    }

    private static final class PositionObserver implements Valvotia.Observer<PositionEvent> {
        private final WeakReference<LyricsLineView> viewRef;

        PositionObserver(LyricsLineView view) {
            viewRef = new WeakReference<>(view);
        }

        public void onPositionEvent(PositionEvent event) {
            // Null events are dropped before the view is looked up.
            if (event != null) {
                final LyricsLineView view = viewRef.get();
                if (view != null) {
                    view.onPositionChanged(event);
                }
            }
        }

        @Override
        public void onChanged(PositionEvent event) {
            onPositionEvent(event);
        }
    }

    /**
     * Decides from the playback position whether this line is active, updates each wrapped line's
     * highlight, and requests a redraw when any highlight width changed.
     */
    private void onPositionChanged(PositionEvent event) {
        int position = event.position;

        // For events with a negative delay and a real position, the smoothed draw delay from
        // onDraw (0 to 50 ms) is added, nudging the highlight ahead to cover drawing latency.
        if (event.delay < 0L && position > -1) {
            position += smoothedDelay;
        }

        final boolean wasActive = this.active;
        // The range is half-open: with timeRange 5000 to 9000, position 8999 is active and 9000 is
        // not.
        final boolean isActive = position >= timeRange.start && position < timeRange.end;

        // Lines are also updated on the event that makes the view inactive, so their highlight is
        // reset by updateHighlight with active false.
        if (wasActive || isActive) {
            final int top = getHeight(), left = getWidth(), bottom = getPaddingLeft(), right = getPaddingTop();
            // The rectangle starts inverted, right and bottom edges on the left and top padding,
            // so the first min and max with a line's dirty rectangle take that rectangle's edges.
            this.bounds.set(left - getPaddingRight(), top - getPaddingBottom(), bottom, right);

            boolean dirty = false;

            // The animation mode for this script is taken from the event's values, not from the
            // settings read in buildLayout.
            final int animateAs = event.values.get(script).value;

            for (int j = 0, len = lines.size(); j < len; j++) {
                final LineLayout line = lines.get(j);
                // updateHighlight sets changed and dirtyRect for each line; only changed lines
                // widen the accumulated bounds.
                line.updateHighlight(position, isActive, animateAs);
                dirty |= line.changed;
                if (line.changed) {
                    this.bounds.left = Math.min(this.bounds.left, line.dirtyRect.left);
                    this.bounds.right = Math.max(this.bounds.right, line.dirtyRect.right);
                    this.bounds.top = Math.min(this.bounds.top, line.dirtyRect.top);
                    this.bounds.bottom = Math.max(this.bounds.bottom, line.dirtyRect.bottom);
                }
            }
            // Refresh even the newly inactive line
            if (dirty) {
                // The flag and start time let onDraw measure how long this redraw took to arrive,
                // which feeds smoothedDelay.
                animating = true;
                frameStartTime = SystemClock.elapsedRealtime();
                invalidate();
            }
        }

        // The listener fires once per inactive-to-active edge, not on every event while active.
        if (!wasActive && isActive && activeListener != null) {
            activeListener.onActive(this);
        }

        // Stored last so the comparison above used the previous value.
        active = isActive;
    }

    /**
     * Skips repeated calls with the same value so observers are not registered or unregistered
     * again.
     */
    private void setAttached(boolean attachedInTree) {
        if (this.attachedInTree == attachedInTree) {
            return;
        }
        this.attachedInTree = attachedInTree;
        updateSubscriptions();
    }

    /**
     * Picks the largest preset size, by array index, whose layout is a single line no taller than
     * the requested height; with no presets the current paint size is kept, and with one it is
     * used untested.
     */
    private float findAutoSizeTextSize(int requestedWidth, int requestedHeight) {
        int[] availableSizes = styling.getAutoSizeTextAvailableSizes();
        final int count = availableSizes.length;

        // The search covers indices 1 to count - 1; index 0 is never tried and is the result when
        // nothing else fits.
        int left = 1;
        int right = count - 1;
        int mid = 0;
        if (count == 0) {
            // undefined...
            return getTextSize();
        } else if (count == 1) {
            // just one
            return availableSizes[0];
        }

        // The scratch paint is reset then copied from textPaint, so trials use the current
        // typeface, spacing and other settings.
        if (this.scratchPaint == null) {
            this.scratchPaint = new TextPaint();
        } else {
            this.scratchPaint.reset();
        }
        final TextPaint paint = this.scratchPaint;
        paint.set(textPaint);

        // Binary search for the largest preset size that fits on a single line
        while (left <= right) {
            // Example with sizes {10, 20, 30}: mid 1 (20) fits, so left becomes 2; mid 2 (30)
            // fails, so mid and right become 1, the loop ends, and 20 is returned.
            mid = (left + right) / 2;
            paint.setTextSize(availableSizes[mid]);
            final Layout layout = createStaticLayout(currentText, paint, requestedWidth);
            if (layout.getLineCount() == 1 && layout.getHeight() <= requestedHeight) {
                // On a fit, mid is set to the old left; the loop can only end on this branch when
                // left equaled right, so mid is then the index just tested.
                final int next = mid + 1;
                mid = left;
                left = next;
            } else {
                // On a miss mid steps back one, so when the loop ends it names the last index
                // below the failed one.
                mid = mid - 1;
                right = mid;
            }
        }
        return (float) availableSizes[mid];
    }

    /**
     * Enables the view only when the current script has a track that is not synced and the index
     * is either unset or at least the track's version.
     */
    private void updateEnabled() {
        final Lyrics lyrics = this.lyrics;
        if (lyrics != null) {
            final Lyrics.LyricsTrack track = lyrics.getTrack(script);
            final boolean enabled = track != null && !track.synced
                    && (index <= NO_INDEX || index >= track.version);

            setEnabled(enabled);
        } else {
            // Without lyrics the view is always disabled.
            setEnabled(false);
        }
    }

    /**
     * Same de-duplication as setAttached, for the shown state.
     */
    private void setVisibleInTree(boolean visibleInTree) {
        if (this.visibleInTree == visibleInTree) {
            return;
        }
        this.visibleInTree = visibleInTree;
        updateSubscriptions();
    }

    /**
     * Resolves currentText and timeRange from lyrics, script and index; any missing piece or
     * out-of-range index yields empty text with its range.
     */
    private void updateCurrentText() {
        TimeRange range;
        final Lyrics lyrics = this.lyrics;
        Lyrics.LyricsTrack track;
        LyricsData text;
        if (lyrics == null || (track = lyrics.getTrack(script)) == null || index < 0 || index >= track.lines.length) {
            this.currentText = text = LyricsData.EMPTY;
            range = TimeRange.fromLine(text);
        } else {
            this.currentText = text = track.lines[index];
            // Example: this line starts at 5000 ms and the next at 9000 ms, so the range is 5000
            // to 9000 and the line stays active through any gap before the next one.
            if (moderateTransition && index < track.lines.length - 1) {
                LyricsData end = track.lines[index + 1];
                LyricsData.Timing startTiming = text.getTiming(), endTiming = end.getTiming();
                // A line without timing contributes 0 ms to either end of the range.
                range = TimeRange.of(startTiming != null ? startTiming.startMillis : 0, endTiming != null ? endTiming.startMillis : 0);
            } else {
                // The last line, or any line when moderation is off, uses its own timing only.
                range = TimeRange.fromLine(text);
            }
        }
        this.timeRange = range;
    }

    /**
     * Resolves both colour lists for the current drawable state, with 0 where a list has no match,
     * and redraws only if either resolved colour changed.
     */
    private void updateColors() {
        boolean invalidate = false;

        final int[] state = getDrawableState();
        int color = styling.getTextColors().getColorForState(state, 0);
        if (color != currentTextColor) {
            currentTextColor = color;
            invalidate = true;
        }
        color = styling.getAnimationColors().getColorForState(state, 0);
        if (color != currentAnimationColor) {
            currentAnimationColor = color;
            invalidate = true;
        }

        if (invalidate) {
            invalidate();
        }
    }

    /**
     * Maps the view's resolved text alignment to a Layout alignment; below API 17 only gravity is
     * consulted.
     */
    private Alignment getLayoutAlignment() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getLayoutAlignmentFromGravity();
        }
        switch (getTextAlignment()) {
            case View.TEXT_ALIGNMENT_GRAVITY:
                return getLayoutAlignmentFromGravity();
            case View.TEXT_ALIGNMENT_TEXT_START:
                return Alignment.ALIGN_NORMAL;
            case View.TEXT_ALIGNMENT_TEXT_END:
                return Alignment.ALIGN_OPPOSITE;
            case View.TEXT_ALIGNMENT_CENTER:
                return Alignment.ALIGN_CENTER;
            case View.TEXT_ALIGNMENT_VIEW_START:
                // View-relative alignment flips under right-to-left layout direction, since
                // ALIGN_NORMAL follows the text direction.
                return getLayoutDirection() == LAYOUT_DIRECTION_RTL
                        ? Alignment.ALIGN_OPPOSITE : Alignment.ALIGN_NORMAL;
            case View.TEXT_ALIGNMENT_VIEW_END:
                return getLayoutDirection() == LAYOUT_DIRECTION_RTL
                        ? Alignment.ALIGN_NORMAL : Alignment.ALIGN_OPPOSITE;
            case View.TEXT_ALIGNMENT_INHERIT:
                // This should never happen as we have already resolved the text alignment
                // but better safe than sorry so we just fall through
            default:
                return Alignment.ALIGN_NORMAL;
        }
    }

    private Alignment getLayoutAlignmentFromGravity() {
        // Only the horizontal bits, including START and END, take part in this choice.
        switch (styling.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                return Alignment.ALIGN_NORMAL;
            case Gravity.RIGHT:
                return Alignment.ALIGN_OPPOSITE;
            case Gravity.START:
                return Alignment.ALIGN_NORMAL;
            case Gravity.END:
                return Alignment.ALIGN_OPPOSITE;
            case Gravity.CENTER_HORIZONTAL:
                return Alignment.ALIGN_CENTER;
            case Gravity.NO_GRAVITY: // fallthrough
            default:
                return Alignment.ALIGN_NORMAL;
        }
    }

    /**
     * Applies a typeface, fake bold and skew to the paint, and relayouts only if at least one of
     * them actually changed.
     */
    void applyTypefaceStyle(Typeface typeface, boolean fakeBold, float skew) {
        boolean invalidate = false;
        if (textPaint.getTypeface() != typeface) {
            textPaint.setTypeface(typeface);
            invalidate = true;
        }
        if (textPaint.isFakeBoldText() != fakeBold) {
            textPaint.setFakeBoldText(fakeBold);
            invalidate = true;
        }
        // The skew is tracked in a field and compared with the new value before the paint is
        // touched.
        if (textSkewX != skew) {
            textSkewX = skew;
            textPaint.setTextSkewX(skew);
            invalidate = true;
        }
        if (invalidate) {
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Colours are re-resolved only if at least one list varies by state.
        if (styling.getTextColors().isStateful() || styling.getAnimationColors().isStateful()) {
            updateColors();
        }
    }

    /**
     * Returns the text color used to paint the text before highlight is applied.
     *
     * @return The currently used text color.
     */
    public int getCurrentTextColor() {
        return currentTextColor;
    }

    /**
     * Returns the text color used to paint the highlighted text.
     *
     * @return The currently used animation text color.
     */
    public int getCurrentAnimationColor() {
        return currentAnimationColor;
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return LyricsLineView.class.getName();
    }

    /**
     * @return The colors used to paint the highlighted text.
     */
    public ColorStateList getAnimationColors() {
        return styling.getAnimationColors();
    }

    /**
     * @return The currently enabled auto-size setting.
     */
    public int getAutoSizeMaxTextSize() {
        return styling.getAutoSizeMaxTextSize();
    }

    /**
     * @return The currently enabled auto-size setting.
     */
    public int getAutoSizeMinTextSize() {
        return styling.getAutoSizeMinTextSize();
    }

    /**
     * @return The currently enabled auto-size setting.
     */
    public int getAutoSizeStepGranularity() {
        return styling.getAutoSizeStepGranularity();
    }

    /***
     * @return The currently enabled auto-size setting.
     */
    public int[] getAutoSizeTextAvailableSizes() {
        return styling.getAutoSizeTextAvailableSizes();
    }

    /**
     * @return The currently enabled auto-size setting.
     */
    public int getAutoSizeTextType() {
        return styling.getAutoSizeTextType();
    }

    /**
     * @return The currently enabled break-strategy setting.
     */
    public int getBreakStrategy() {
        return styling.getBreakStrategy();
    }

    /**
     * Returns null below API 21, where the paint has no font feature settings.
     */
    public String getFontFeatureSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return textPaint.getFontFeatureSettings();
        }
        return null;
    }

    public String getFontVariationSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return textPaint.getFontVariationSettings();
        }
        return null;
    }

    public int getGravity() {
        return styling.getGravity();
    }

    public boolean getIncludeFontPadding() {
        return styling.getIncludeFontPadding();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Below API 21 the styled value is returned, since the paint cannot hold letter spacing there.
     */
    public float getLetterSpacing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return textPaint.getLetterSpacing();
        }
        return styling.getLetterSpacing();
    }

    public float getLineSpacingExtra() {
        return styling.getLineSpacingExtra();
    }

    public float getLineSpacingMultiplier() {
        return styling.getLineSpacingMultiplier();
    }

    Lyrics getLyrics() {
        return lyrics;
    }

    public boolean getModerateTransition() {
        return moderateTransition;
    }

    /**
     * @return The set on-active listener, or {@code null} if not set.
     */
    public OnActiveListener getOnActiveListener() {
        return activeListener;
    }

    /**
     * @return The instance that is bound to this view.
     */
    public Valvotia getValvotia() {
        return valvotia;
    }

    public Lyrics.Script getScript() {
        return script;
    }

    public int getShadowColor() {
        return styling.getShadowColor();
    }

    public float getShadowDx() {
        return styling.getShadowDx();
    }

    public float getShadowDy() {
        return styling.getShadowDy();
    }

    public float getShadowRadius() {
        return styling.getShadowRadius();
    }

    /**
     * Returns the raw line for the current script and index, or null under the same conditions
     * that make updateCurrentText fall back to empty text.
     */
    CharSequence getText() {
        final Lyrics lyrics = this.lyrics;
        if (lyrics == null) {
            return null;
        }
        Lyrics.LyricsTrack track = lyrics.getTrack(script);
        if (track == null) {
            return null;
        }
        if (index < 0 || index >= track.lines.length) {
            return null;
        }
        return track.lines[index];
    }

    public float getTextScaleX() {
        return textPaint.getTextScaleX();
    }

    public float getTextSize() {
        return textPaint.getTextSize();
    }

    /**
     * Get the colors used to paint the text.
     *
     * @return The text colors.
     */
    public ColorStateList getTextColors() {
        return styling.getTextColors();
    }

    TimeRange getTimeRange() {
        return timeRange;
    }

    /**
     * @see TextPaint#getTypeface()
     * @see #setTypeface(Typeface)
     */
    public Typeface getTypeface() {
        return textPaint.getTypeface();
    }

    /**
     * <p>Whether the elegant height metrics flag is set. This setting selects font
     * variants that have not been compacted to fit Latin-based vertical
     * metrics, and also increases top and bottom bounds to provide more space.</p>
     */
    public boolean isElegantTextHeight() {
        // Always false below API 21, where the paint has no such flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && textPaint.isElegantTextHeight();
    }

    @Override
    protected int measureMaximumHeight() {
        return measuredHeight;
    }

    @Override
    protected int measureMaximumWidth() {
        return measuredWidth;
    }

    @Override
    protected int measureMinimumHeight() {
        // Never reports a minimum below what the base class computes.
        return Math.max(measuredHeight, super.measureMinimumHeight());
    }

    @Override
    protected int measureMinimumWidth() {
        return Math.max(measuredWidth, super.measureMinimumWidth());
    }

    /**
     * Public hook for re-checking whether the view is shown, using the same path as visibility
     * changes.
     */
    public void onAttachedToParent() {
        setVisibleInTree(isShown());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching enables the lyrics subscription, and the position subscription once the view
        // is also shown.
        setAttached(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 the shown state is re-read here on attach.
            setVisibleInTree(isShown());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching drops both subscriptions through updateSubscriptions.
        setAttached(false);
    }

    /**
     * animating and frameStartTime are set by onPositionChanged and consumed by the next onDraw.
     */
    private boolean animating = false;
    private long frameStartTime = 0L;
    /**
     * Running estimate of redraw latency in milliseconds, kept between 0 and 50.
     */
    private int smoothedDelay = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Measures the time from the invalidate in onPositionChanged to this draw and averages it
        // with the previous estimate: smoothed 10 and delay 30 give 20, and a delay of 200 gives
        // 50 after clamping.
        if (animating) {
            final long now = SystemClock.elapsedRealtime();
            animating = false;
            frameCount++;

            final int delay = (int) (now - frameStartTime);
            smoothedDelay = RtlUtils.clamp((smoothedDelay + delay) / 2, 0, 50);

            // frameCount counts such draws and is reset along with the window start once more than
            // a second has passed.
            if (now - fpsWindowStart > 1000L) {
                fpsWindowStart = now;
                frameCount = 0;
            }
        }

        canvas.save();

        final int left = getPaddingLeft();

        // Drawing is clipped to the padded content area, then shifted by the left padding and the
        // vertically aligned offset.
        canvas.clipRect(left, getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(left, textOffsetY);
        for (int i = 0, size = lines.size(); i < size; ++i) {
            final LineLayout line = lines.get(i);
            // Zero or negative highlight width paints the line fully in the text colour; a width
            // at or past fullWidth paints it fully in the animation colour.
            if (line.highlightWidth <= 0.0f) {
                // Not highlighted
                textPaint.setColor(currentTextColor);
            } else if (0.0f < line.highlightWidth && line.highlightWidth < line.fullWidth) {
                // Transitioning
                textPaint.setColor(currentAnimationColor);
                canvas.save();
                // The same text is drawn twice with complementary clips: the animation colour left
                // of the highlight edge and the text colour right of it.
                canvas.clipRect(line.left, line.top, line.left + line.highlightWidth, line.bottom);
                canvas.drawText(line.text, 0, line.text.length(), line.left, line.baseline, textPaint);
                canvas.restore();
                textPaint.setColor(currentTextColor);
                canvas.save();
                canvas.clipRect(line.left + line.highlightWidth, line.top, line.right, line.bottom);
                canvas.drawText(line.text, 0, line.text.length(), line.left, line.baseline, textPaint);
                canvas.restore();
                continue;
            } else {
                // Fully highlighted
                textPaint.setColor(currentAnimationColor);
            }
            // Single-colour lines are drawn once here with the colour chosen above.
            canvas.drawText(line.text, 0, line.text.length(), line.left, line.baseline, textPaint);
        }

        canvas.restore();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        // Re-subscribes only if the view still has a window token after a temporary detach.
        setAttached(getWindowToken() != null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth;
        int mode, layoutWidth, layoutHeight;
        int availableWidth, availableHeight;

        mode = MeasureSpec.getMode(widthMeasureSpec);
        layoutWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            // For an exact width the text wraps inside it minus padding, clamped at zero.
            availableWidth = Math.max(0, layoutWidth - getHorizontalPadding());
        } else {
            // Otherwise the width is what the text needs unwrapped plus padding, at least the
            // suggested minimum and, under AT_MOST, at most the parent's limit.
            desiredWidth = Math.max((int)Math.ceil(Layout.getDesiredWidth(currentText, textPaint)) + getHorizontalPadding(),
                    getSuggestedMinimumWidth());
            if (mode == MeasureSpec.AT_MOST)
                desiredWidth = Math.min(layoutWidth, desiredWidth);
            availableWidth = Math.max(0, desiredWidth - getHorizontalPadding());
        }

        mode = MeasureSpec.getMode(heightMeasureSpec);
        layoutHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            availableHeight = Math.max(0, layoutHeight - getVerticalPadding());
        } else {
            // Unspecified height allows any height; this bounds only the auto-size search, since
            // the layout's own height is used below.
            availableHeight = mode == MeasureSpec.AT_MOST ? layoutHeight : Integer.MAX_VALUE;
            availableHeight = Math.max(0, availableHeight - getVerticalPadding());
        }

        final Layout layout = buildLayout(availableWidth, availableHeight);
        // Width follows the built layout's width plus padding, even when the parent fixed the
        // width.
        measuredWidth = layout.getWidth() + getHorizontalPadding();

        int paddingTop = getPaddingTop(), paddingBottom = getPaddingBottom();
        int paddingLayoutHeight = layout.getHeight();

        // mode now holds the height mode: an exact height is kept, otherwise the laid-out height
        // plus vertical padding is used.
        measuredHeight = mode == MeasureSpec.EXACTLY ? layoutHeight : paddingLayoutHeight + paddingTop + paddingBottom;

        final int vGravity = styling.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        switch (vGravity) {
            case Gravity.TOP:
                textOffsetY = paddingTop;
                break;
            case Gravity.CENTER_VERTICAL:
            default:
                // Example: height 100, padding 10 top and 10 bottom, layout height 40 gives an
                // offset of 10 + (100 - 10 - 10 - 40) / 2 = 30; any vertical gravity other than
                // top or bottom is treated as centred.
                textOffsetY = paddingTop + (measuredHeight - paddingTop - paddingBottom - paddingLayoutHeight) / 2;
                break;
            case Gravity.BOTTOM:
                // With the same numbers, bottom gravity gives 100 - 40 - 10 = 50.
                textOffsetY = measuredHeight - paddingLayoutHeight - paddingBottom;
                break;
        }

        // The measured fields above are all set before the base class measures.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int frameCount;
    private long fpsWindowStart = 0L;

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        // A temporary detach drops subscriptions as a real detach would.
        setAttached(false);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown covers the visibility of this view and all of its ancestors, so a change
        // anywhere up the tree is seen here.
        setVisibleInTree(isShown());
    }

    /**
     * Sets the color to use for the text animation.
     *
     * @param color The color to use for the text animation.
     */
    public void setAnimationColor(int color) {
        // Colours are re-resolved only when the styling reports an actual change.
        if (styling.setAnimationColor(color)) {
            updateColors();
        }
    }

    /**
     * Sets the color to use for the text animation.
     *
     * @param color The color state list to use for the text animation.
     */
    public void setAnimationColor(ColorStateList color) {
        if (styling.setAnimationColor(color)) {
            updateColors();
        }
    }

    public void setAutoSizeTextTypeUniformWithConfiguration(
            int autoSizeMinTextSize,
            int autoSizeMaxTextSize,
            int autoSizeStepGranularity,
            int unit
    ) throws IllegalArgumentException {
        // The styling validates and stores the configuration, so an invalid one can throw from
        // here; a relayout follows only if something changed.
        if (styling.setAutoSizeTextTypeUniformWithConfiguration(
                autoSizeMinTextSize, autoSizeMaxTextSize, autoSizeStepGranularity, unit, getResources().getDisplayMetrics())) {
            requestLayout();
            invalidate();
        }
    }

    public void setAutoSizeTextTypeUniformWithPresetSizes(
            int[] presetSizes,
            int unit
    ) {
        if (styling.setAutoSizeTextTypeUniformWithPresetSizes(
                presetSizes, unit, getResources().getDisplayMetrics())) {
            // Invalidates and request layout to draw and measure text for auto-size uniform.
            requestLayout();
            invalidate();
        }
    }

    public void setAutoSizeTextTypeWithDefaults(int autoSizeTextType) {
        if (styling.setAutoSizeTextTypeWithDefaults(
                autoSizeTextType, getResources().getDisplayMetrics())) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * @see #getBreakStrategy()
     * @see Layout#BREAK_STRATEGY_SIMPLE
     * @see Layout#BREAK_STRATEGY_HIGH_QUALITY
     * @see Layout#BREAK_STRATEGY_BALANCED
     */
    public void setBreakStrategy(int breakStrategy) {
        if (styling.setBreakStrategy(breakStrategy)) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * <p>Sets whether the elegant height metrics flag should be set. When this
     * flag is set, fonts will use a vertical layout that looks better for Latin
     * scripts, but if font sizes are restricted, the glyphs will take up more
     * vertical height.</p>
     * @param elegant set the true to set whether the elegant height metrics flag should be set or not
     */
    public void setElegantTextHeight(boolean elegant) {
        // The styling keeps the value on every API level; the paint is updated only from API 21
        // and only if its flag differs.
        if (styling.setElegantTextHeight(elegant) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elegant = styling.isElegantTextHeight();
            if (elegant != textPaint.isElegantTextHeight()) {
                textPaint.setElegantTextHeight(elegant);
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Sets the font feature settings used to paint the text.
     *
     * @param fontFeatureSettings The font feature settings, or {@code null} to clear them.
     */
    public void setFontFeatureSettings(String fontFeatureSettings) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Setting equal feature settings again causes no relayout; Objects.equals also treats two
        // nulls as equal.
        if (Objects.equals(fontFeatureSettings, textPaint.getFontFeatureSettings())) {
            return;
        }
        textPaint.setFontFeatureSettings(fontFeatureSettings);
        requestLayout();
        invalidate();
    }
    /**
     * Sets the variation settings as a comma separated list of tag-value pairs representing Variation
     * Settings as defined in CSS. This corresponds to the 'font-variation-settings' CSS property.
     *
     * If set, the variation settings override the default variation settings in the font. When the
     * variation settings is set to an empty string or null, any custom variation settings will be
     * cleared.
     *
     * The format of the string is an axis name in quotes followed by the desired variation value
     * (floating point), for instance "'ital' .8". Spaces are optional. An example of a complete
     * variation setting string would be "'ital' .8, 'wdth' 200". Note that the axis names are
     * specific to each font, so applying a variation setting string to a font family will apply the
     * settings to all fonts in the family.
     *
     * @param fontVariationSettings The fontVariationSettings string.
     * @return True if the variation settings was correctly applied to the Paint, false otherwise.
     */
    public boolean setFontVariationSettings(String fontVariationSettings) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        final String existingSettings = textPaint.getFontVariationSettings();
        // A reference match covers two nulls; identical settings count as applied without touching
        // the paint.
        if (fontVariationSettings == existingSettings ||
                (fontVariationSettings != null && fontVariationSettings.equals(existingSettings))) {
            // The settings are the same, no need to update.
            return true;
        }
        // The settings have changed. Replace existing settings and then request layout.
        final boolean effective = textPaint.setFontVariationSettings(fontVariationSettings);
        // Relayout happens only when the paint accepts the new settings, and that result is
        // returned to the caller.
        if (effective) {
            requestLayout();
            invalidate();
        }
        return effective;
    }

    public void setGravity(int gravity) {
        if (styling.setGravity(gravity)) {
            requestLayout();
            invalidate();
        }
    }

    public void setIncludeFontPadding(boolean includeFontPadding) {
        if (styling.setIncludeFontPadding(includeFontPadding)) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Changing the line recomputes enabled state, text and time range, then relayouts because the
     * wrapped lines depend on the text.
     */
    public void setIndex(int index) {
        Logger.info("%d -> %d", Logger.arguments(this.index, index));
        this.index = index;
        updateEnabled();
        updateCurrentText();
        requestLayout();
        invalidate();
    }

    public void setLetterSpacing(float letterSpacing) {
        if (styling.setLetterSpacing(letterSpacing) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            letterSpacing = styling.getLetterSpacing();
            if (letterSpacing != textPaint.getLetterSpacing()) {
                textPaint.setLetterSpacing(letterSpacing);
                requestLayout();
                invalidate();
            }
        }
    }

    public void setLineSpacing(float add, float mult) {
        if (styling.setLineSpacing(add, mult)) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Also called from the lyrics observer; the same recompute-and-relayout sequence as setIndex
     * follows.
     */
    void setLyrics(Lyrics lyrics) {
        this.lyrics = lyrics;
        updateEnabled();
        updateCurrentText();
        requestLayout();
        invalidate();
    }

    /**
     * Stored only; the time range is recomputed on the next setIndex, setScript or setLyrics.
     */
    public void setModerateTransition(boolean moderateTransition) {
        this.moderateTransition = moderateTransition;
    }

    /**
     * The set callback is invoked on the view when some text on this view becomes active.
     *
     * @param listener A callback which is invoked when the view text becomes active.
     */
    public void setOnActiveListener(OnActiveListener listener) {
        activeListener = listener;
    }

    /**
     * Switching instances first unregisters both observers from the old one, then registers with
     * the new one according to the current flags.
     */
    public void setValvotia(Valvotia valvotia) {
        final Valvotia prev = this.valvotia;
        if (valvotia != prev) {
            if (prev != null) {
                prev.getLyricsObservable().unregisterObserver(lyricsObserver);
                prev.getSettings().getPositionObservable().unregisterObserver(positionObserver);
            }
            this.valvotia = valvotia;
            updateSubscriptions();
        }
    }

    /**
     * Takes a size already in pixels and relayouts only if it differs from the paint's size.
     */
    void setRawTextSize(float textSize) {
        if (textSize != textPaint.getTextSize()) {
            textPaint.setTextSize(textSize);

            requestLayout();
            invalidate();
        }
    }

    public void setScript(Lyrics.Script script) {
        this.script = script;
        updateEnabled();
        updateCurrentText();
        requestLayout();
        invalidate();
    }

    /**
     * A shadow changes only drawing, not layout, so only a redraw is requested.
     */
    public void setShadowLayer(float radius, float dx, float dy, int shadowColor) {
        if (styling.setShadowLayer(radius, dx, dy, shadowColor)) {
            textPaint.setShadowLayer(radius, dx, dy, shadowColor);
            invalidate();
        }
    }

    /**
     * Plain text is wrapped as a one-line song of type TEXT and shown at index 0; null clears the
     * lyrics and selects NO_INDEX.
     */
    void setText(CharSequence text) {
        int index;
        Lyrics lyrics;
        if (text != null) {
            LyricsData line = new LyricsData(Lyrics.Type.TEXT.value, text.toString(), Collections.emptyList());
            lyrics = Lyrics.fromSong(new Song.Builder().addLine(line).build());
            index = 0;
        } else {
            lyrics = null;
            index = NO_INDEX;
        }
        // Lyrics are set before the index, so setIndex resolves the line against the new lyrics.
        setLyrics(lyrics);
        setIndex(index);
    }

    /**
     * Sets the text color used to paint the text before highlight is applied (inactive/transitioning)
     *
     * @param color The color to use for the text color.
     */
    public void setTextColor(int color) {
        if (styling.setTextColor(color)) {
            updateColors();
        }
    }

    /**
     * Sets the text color used to paint the text before highlight is applied (inactive/transitioning)
     *
     * @param color The color state list to use for the text color.
     */
    public void setTextColor(ColorStateList color) {
        if (styling.setTextColor(color)) {
            updateColors();
        }
    }

    public void setTextScaleX(float textScaleX) {
        if (styling.setTextScaleX(textScaleX)) {
            // The styling's stored value, not the argument, is compared with the paint before
            // applying.
            textScaleX = styling.getTextScaleX();
            if (textScaleX != textPaint.getTextScaleX()) {
                textPaint.setTextScaleX(textScaleX);
                requestLayout();
                invalidate();
            }
        }
    }
    public void setTextSize(float size) {
        // The styling converts the size to pixels, and setRawTextSize applies it only if it
        // changed.
        if (styling.setTextSize(size, getResources().getDisplayMetrics())) {
            setRawTextSize(styling.getTextSize());
        }
    }

    public void setTextSize(int unit, float size) {
        if (styling.setTextSize(unit, size, getResources().getDisplayMetrics())) {
            setRawTextSize(styling.getTextSize());
        }
    }

    /**
     * @param typeface The Typeface to set to paint the text
     * @see TextPaint#setTypeface(Typeface)
     * @see #getTypeface()
     */
    public void setTypeface(Typeface typeface) {
        if (styling.setTypeface(typeface)) {
            // The styling works out fake bold and skew for the typeface, and applyTypefaceStyle
            // pushes all three to the paint.
            applyTypefaceStyle(styling.getTypeface(), styling.isFakeBoldText(), styling.getTextSkewX());
        }
    }

    public void setTypeface(Typeface typeface, int fontStyle) {
        if (styling.setTypeface(typeface, fontStyle)) {
            applyTypefaceStyle(styling.getTypeface(), styling.isFakeBoldText(), styling.getTextSkewX());
        }
    }

    /**
     * Geometry and highlight state for one wrapped line: its text slice, its position in the
     * layout, its full width and how much of that width is currently highlighted.
     */
    private static final class LineLayout {

        final Paint paint;
        final LyricsData text;
        final TimeRange range;
        final int type;
        final boolean untimed;

        final float fullWidth;
        float highlightWidth;

        /**
         * Starts true so a new line counts as changed until its first highlight update.
         */
        boolean changed = true;
        final Rect dirtyRect = new Rect();

        final float left, right, baseline;
        final int top, bottom;

        LineLayout(Paint paint, LyricsData text, float left, int top, float right, int bottom, int baseline) {
            this.paint = paint;
            this.text = text;
            this.range = TimeRange.fromLine(text);
            this.type = text.getKind();
            // A line whose timing range ends at or before 0 ms is treated as having no timing and
            // never animates.
            this.untimed = range.end <= 0;

            // Measured with the shared paint at construction, so it reflects the text size in
            // effect when the layout was built.
            this.fullWidth = paint.measureText(text, 0, text.length());

            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.baseline = baseline;

            this.highlightWidth = 0.0f;

            // Only the horizontal edges of the dirty rectangle change later; its vertical span is
            // always this line's band.
            this.dirtyRect.top = top;
            this.dirtyRect.bottom = bottom;
        }

        /**
         * Recomputes the highlight width for a playback position, then records whether it changed
         * and which horizontal strip needs repainting.
         */
        void updateHighlight(int position, boolean active, int animateAs) {
            final float prevHighlight = highlightWidth;

            // Kind and animation mode must both be 1 to 3; mode 1 on either side means no
            // animation, so an inactive, untimed or out-of-range line shows no highlight.
            if (untimed || !active || type <= 0 || 3 < type ||
                    animateAs <= 0 || 3 < animateAs ||
                    type == 1 ||
                    animateAs == 1) {
                // Not animated
                highlightWidth = 0.0f;
            } else if (type == 2 || animateAs == 2) {
                // Whole line highlighted at once
                highlightWidth = fullWidth;
            } else if (position < range.start) {
                // Before start
                highlightWidth = 0.0f;
            } else if (position < range.end) {
                // During the line
                final List<LyricsData.Timing> timings = text.getTimings();
                // With an empty timing list no search result can satisfy either branch below, so
                // such a line gets no highlight.
                final int N = timings.size();

                final int timingIndex = RtlUtils.binarySearch(timings, position);
                // A negative result is decoded as an insertion point -(i + 1); the highlight then
                // reaches the start of timing i, for example -3 selects timing 2.
                if (-N <= timingIndex && timingIndex <= -1) {
                    // Not yet, or just passed, or the line may not have timing.
                    final LyricsData.Timing timing = timings.get(-timingIndex - 1);
                    highlightWidth = paint.measureText(text, 0, timing.start);
                } else if (timingIndex >= 0 && timingIndex <= N - 1) {
                    // Playing; interpolate within the current timing
                    final LyricsData.Timing timing = timings.get(timingIndex);
                    // The width up to the current timing's first character is fully highlighted,
                    // and the timing's own text is added in proportion to elapsed time.
                    highlightWidth = paint.measureText(text, 0, timing.start);
                    float postfixWidth = paint.measureText(text, timing.start, timing.end);
                    // Example: a timing from 1000 ms to 1400 ms whose text is 40 px wide, at
                    // position 1100 ms, adds 0.25 * 40 = 10 px; at or past the end, or with a
                    // zero-length timing, the full 40 px is added.
                    final float half = timing.endMillis - position > 0 && timing.startMillis != timing.endMillis
                            ? ((float) (position - timing.startMillis)) / (timing.endMillis - timing.startMillis)
                            * postfixWidth
                            : postfixWidth;
                    highlightWidth += half;
                } else {
                    highlightWidth = 0.0f;
                }
            } else {
                // After end
                highlightWidth = fullWidth;
            }
            // Any non-zero change marks the line as changed.
            final float delta = highlightWidth - prevHighlight;
            changed = Math.abs(delta) > 0.0f;
            if (delta > 0.0f) {
                // The dirty strip runs from the old edge to the new one, widened to whole pixels:
                // left 5, old 10.4 and new 20.2 give 15 to 26.
                dirtyRect.left = (int) Math.floor(left + prevHighlight);
                dirtyRect.right = (int) Math.ceil(left + highlightWidth);
            } else if (delta < 0.0f) {
                dirtyRect.left = (int) Math.floor(left + highlightWidth);
                dirtyRect.right = (int) Math.ceil(left + prevHighlight);
            } else {
                // With no change the dirty rectangle keeps its previous horizontal edges.
                return;
            }
        }
    }

}
