/*
 * Lays out header views, lyric lines and footer views in one vertical column inside a scroll view.
 * The lines are rebuilt whenever the Valvotia's lyrics observable reports new lyrics or the shown
 * scripts change. Each line index gets one LyricsLineView per shown script that the lyrics have,
 * and only the first of these reports becoming active, which scrolls it to the middle. Styling is
 * kept as a TextStyle and a layout gravity per script, plus a shared height and padding. Each
 * setter stores its value and calls applyStyles, which pushes everything to every current line
 * view.
 */
package com.valvotia.android.sdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the lyrics of a Valvotia line by line, each line in the scripts chosen by showScripts,
 * between header and footer views, and keeps the line being sung in the middle. Each script has
 * its own line style: the setLine* methods style the original script, the setLine*All methods
 * every script.
 */
public class LyricsScrollView extends ScrollView {
    private final LinearLayout headers;
    private final LinearLayout lines;
    private final LinearLayout footers;
    /**
     * The constructor puts an entry here for every Script, so a lookup by a line's script never
     * returns null.
     */
    private final Map<Lyrics.Script, TextStyle> styles = new EnumMap<>(Lyrics.Script.class);
    private final Map<Lyrics.Script, Integer> layoutGravities = new EnumMap<>(Lyrics.Script.class);
    /**
     * Until showScripts is called, only the original script is shown.
     */
    private List<Lyrics.Script> shownScripts = Collections.singletonList(Lyrics.Script.ORIGINAL);
    private int lineLayoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Left, top, right and bottom; -1 leaves that side of each line view as it is.
     */
    private final int[] linePadding = {-1, -1, -1, -1};
    private Valvotia valvotia;
    private Lyrics lyrics;
    /**
     * The view that last reported becoming active; rebuildLines clears it because its view is
     * removed.
     */
    private LyricsLineView activeLine;

    private final Valvotia.Observer<Lyrics> lyricsObserver = new Valvotia.Observer<Lyrics>() {
        @Override
        public void onChanged(Lyrics value) {
            lyrics = value;
            rebuildLines();
        }
    };

    /**
     * Attached only to the first view of each line index, so each active line causes one scroll.
     */
    private final LyricsLineView.OnActiveListener activeListener = new LyricsLineView.OnActiveListener() {
        @Override
        public void onActive(LyricsLineView view) {
            activeLine = view;
            scrollToActiveLine(true);
        }
    };

    /** Edits the original script's line style; apply() shows the changes. */
    public final class AttributeEditor {
        /**
         * Takes the original script's style object when the editor is created. The setters change
         * it, and the layout gravity map, at once, but line views show the changes only after
         * apply().
         */
        private final TextStyle style = styles.get(Lyrics.Script.ORIGINAL);

        public AttributeEditor setLineGravity(int gravity) {
            style.setGravity(gravity);
            return this;
        }

        public AttributeEditor setLineLayoutGravity(int gravity) {
            layoutGravities.put(Lyrics.Script.ORIGINAL, gravity);
            return this;
        }

        public AttributeEditor setLineTextColor(int color) {
            style.setTextColor(color);
            return this;
        }

        public AttributeEditor setLineAnimationColor(int color) {
            style.setAnimationColor(color);
            return this;
        }

        public void apply() {
            applyStyles();
        }
    }

    public LyricsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The order of these calls puts headers above the lines and the lines above the footers.
        headers = vertical(content);
        lines = vertical(content);
        footers = vertical(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (Lyrics.Script script : Lyrics.Script.values()) {
            TextStyle style = new TextStyle();
            // Every script starts at size 15, given in scaled pixels as in setLineTextSize(float),
            // with START layout gravity.
            style.setTextSize(15, metrics());
            styles.put(script, style);
            layoutGravities.put(script, Gravity.START);
        }
    }

    private static LinearLayout vertical(LinearLayout parent) {
        LinearLayout layout = new LinearLayout(parent.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        parent.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private DisplayMetrics metrics() {
        return getResources().getDisplayMetrics();
    }

    private TextStyle original() {
        return styles.get(Lyrics.Script.ORIGINAL);
    }

    public void addHeaderView(View view) {
        headers.addView(view);
    }

    public void removeAllHeaderViews() {
        headers.removeAllViews();
    }

    public void addFooterView(View view) {
        footers.addView(view);
    }

    public void removeAllFooterViews() {
        footers.removeAllViews();
    }

    public AttributeEditor editAttributes() {
        return new AttributeEditor();
    }

    /** The size in scaled pixels. */
    public void setLineTextSize(float size) {
        // Only the original script changes here; the other scripts keep their own sizes.
        original().setTextSize(size, metrics());
        applyStyles();
    }

    public void setLineTextSize(int unit, float size) {
        original().setTextSize(unit, size, metrics());
        applyStyles();
    }

    public float getLineTextSize() {
        return original().getTextSize();
    }

    public void setLineTextSizeAll(int unit, float size) {
        // The *All setters change every script's style, not only the original's.
        for (TextStyle style : styles.values()) {
            style.setTextSize(unit, size, metrics());
        }
        applyStyles();
    }

    public void setLineTypeface(Typeface typeface) {
        original().setTypeface(typeface);
        applyStyles();
    }

    public void setLineTypeface(Typeface typeface, int style) {
        original().setTypeface(typeface, style);
        applyStyles();
    }

    public void setLineShadowLayer(float radius, float dx, float dy, int color) {
        original().setShadowLayer(radius, dx, dy, color);
        applyStyles();
    }

    public void setLineAutoSizeTextTypeUniformWithConfiguration(int min, int max, int step, int unit) {
        setLineAutoSizeTextTypeUniformWithConfiguration(Lyrics.Script.ORIGINAL, min, max, step, unit);
    }

    /**
     * Styles only the given script; the overload without a script applies to the original.
     */
    public void setLineAutoSizeTextTypeUniformWithConfiguration(Lyrics.Script script, int min, int max, int step, int unit) {
        styles.get(script).setAutoSizeTextTypeUniformWithConfiguration(min, max, step, unit, metrics());
        applyStyles();
    }

    public void setLineAutoSizeTextTypeWithDefaults(int type) {
        original().setAutoSizeTextTypeWithDefaults(type, metrics());
        applyStyles();
    }

    public void setLineTextColorAll(ColorStateList colors) {
        for (TextStyle style : styles.values()) {
            style.setTextColor(colors);
        }
        applyStyles();
    }

    public ColorStateList getLineTextColors(Lyrics.Script script) {
        return styles.get(script).getTextColors();
    }

    public void setLineAnimationColorAll(ColorStateList colors) {
        for (TextStyle style : styles.values()) {
            style.setAnimationColor(colors);
        }
        applyStyles();
    }

    public ColorStateList getLineAnimationColors(Lyrics.Script script) {
        return styles.get(script).getAnimationColors();
    }

    public void setLineGravityAll(int gravity) {
        for (TextStyle style : styles.values()) {
            style.setGravity(gravity);
        }
        applyStyles();
    }

    public void setLineLayoutGravityAll(int gravity) {
        for (Lyrics.Script script : Lyrics.Script.values()) {
            layoutGravities.put(script, gravity);
        }
        applyStyles();
    }

    /** The height of every line, or a LayoutParams size. */
    public void setLineLayoutHeight(int height) {
        lineLayoutHeight = height;
        applyStyles();
    }

    /** The padding of every line; -1 keeps a side as it is. */
    public void setLinePadding(int left, int top, int right, int bottom) {
        linePadding[0] = left;
        linePadding[1] = top;
        linePadding[2] = right;
        linePadding[3] = bottom;
        applyStyles();
    }

    /** Shows each line in these scripts, in this order, where the lyrics have them. */
    public void showScripts(Lyrics.Script... scripts) {
        // Copies the array, so later edits to the caller's array do not change which scripts are
        // shown.
        shownScripts = Arrays.asList(scripts.clone());
        rebuildLines();
    }

    public Valvotia getValvotia() {
        return valvotia;
    }

    public void setValvotia(Valvotia valvotia) {
        // The same Valvotia returns early, so its observer is not registered a second time.
        if (this.valvotia == valvotia) {
            return;
        }
        if (this.valvotia != null) {
            this.valvotia.getLyricsObservable().unregisterObserver(lyricsObserver);
        }
        this.valvotia = valvotia;
        if (valvotia != null) {
            valvotia.getLyricsObservable().registerObserver(lyricsObserver);
        } else {
            // With no Valvotia there are no lyrics, so the old lines are removed at once.
            lyrics = null;
            rebuildLines();
        }
    }

    public Lyrics getLyrics() {
        return lyrics;
    }

    /** Brings the line being sung to the middle. */
    public void scrollToActiveLine(boolean smooth) {
        LyricsLineView line = activeLine;
        // Skips a line that is no longer a child of lines, as happens after a rebuild.
        if (line == null || line.getParent() != lines) {
            return;
        }
        // Centres the line's middle in the view. For example, lines top 200, line top 400, line
        // height 60 and view height 800 give 200+400+30−400 = 230. The max(0, y) below stops lines
        // near the top from asking for a negative scroll.
        int y = lines.getTop() + line.getTop() + line.getHeight() / 2 - getHeight() / 2;
        if (smooth) {
            smoothScrollTo(0, Math.max(0, y));
        } else {
            scrollTo(0, Math.max(0, y));
        }
    }

    private void rebuildLines() {
        lines.removeAllViews();
        activeLine = null;
        Lyrics current = lyrics;
        if (current == null) {
            return;
        }
        for (int i = 0; i < current.getNumberOfLines(); i++) {
            boolean first = true;
            for (Lyrics.Script script : shownScripts) {
                if (!current.hasScript(script)) {
                    continue;
                }
                LyricsLineView line = new LyricsLineView(getContext());
                line.setScript(script);
                line.setIndex(i);
                // Only the first shown script that the lyrics have gets the listener, so a skipped
                // script does not leave a line without one.
                if (first) {
                    line.setOnActiveListener(activeListener);
                    first = false;
                }
                line.setValvotia(valvotia);
                lines.addView(line);
            }
        }
        // Styles the new views before they are laid out.
        applyStyles();
    }

    private void applyStyles() {
        for (int i = 0; i < lines.getChildCount(); i++) {
            LyricsLineView line = (LyricsLineView) lines.getChildAt(i);
            styles.get(line.getScript()).applyToView(line);
            // Applied after the style, so any side set to 0 or more replaces the view's padding,
            // and a -1 side keeps it.
            line.setPadding(
                    linePadding[0] >= 0 ? linePadding[0] : line.getPaddingLeft(),
                    linePadding[1] >= 0 ? linePadding[1] : line.getPaddingTop(),
                    linePadding[2] >= 0 ? linePadding[2] : line.getPaddingRight(),
                    linePadding[3] >= 0 ? linePadding[3] : line.getPaddingBottom());
            // The width is always WRAP_CONTENT, so the script's layout gravity decides where the
            // line sits across the column.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, lineLayoutHeight);
            params.gravity = layoutGravities.get(line.getScript());
            line.setLayoutParams(params);
        }
    }
}
