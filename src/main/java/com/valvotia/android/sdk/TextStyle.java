/*
 * Stores every drawing property of a lyrics line, sizes in pixels. loadFromAttributes fills it
 * from a styled attribute set, and applyToView pushes all of it onto a LyricsLineView. A typeface
 * with a style is resolved as it is set, and a style the font lacks is faked through the bold and
 * skew fields that the getters expose. Auto-size settings end in one sorted array of pixel sizes,
 * built from either a min/max/step range or a preset list.
 */
package com.valvotia.android.sdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;

import java.util.Arrays;
import java.util.Objects;

/**
 * How a line of lyrics is drawn. Each setter tells whether the value changed; sizes are kept in
 * pixels. The style keys of loadFromAttributes (131072 to 131095) name the attributes of a
 * LyricsLineView.
 */
final class TextStyle {
    /**
     * Defaults in scaled pixels; they are turned into pixels with the display metrics whenever
     * used.
     */
    private static final int DEFAULT_TEXT_SIZE_SP = 15;
    private static final int DEFAULT_AUTO_SIZE_MIN_SP = 12;
    private static final int DEFAULT_AUTO_SIZE_MAX_SP = 112;

    private int gravity = Gravity.TOP | Gravity.START;
    /**
     * The typeface as passed in; resolvedTypeface is the one actually drawn after the style is
     * applied.
     */
    private Typeface typeface;
    private int fontStyle = Typeface.NORMAL;
    private Typeface resolvedTypeface;
    private boolean fakeBold;
    private float textSkewX;
    /**
     * A value of -1 means unset, and applyToView skips the size while it is not positive.
     */
    private float textSize = -1;
    private ColorStateList textColors = ColorStateList.valueOf(Color.BLACK);
    private ColorStateList animationColors = ColorStateList.valueOf(Color.BLUE);
    private float textScaleX = 1.0f;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int shadowColor;
    private boolean includeFontPadding = true;
    private float lineSpacingExtra;
    private float lineSpacingMultiplier = 1.0f;
    private float letterSpacing;
    private boolean elegantTextHeight;
    private int breakStrategy;
    private String fontFeatureSettings;
    private int autoSizeTextType = LyricsLineView.AUTO_SIZE_TEXT_TYPE_NONE;
    /**
     * A value of -1 marks each of these three as unset.
     */
    private int autoSizeStepGranularity = -1;
    private int autoSizeMinTextSize = -1;
    private int autoSizeMaxTextSize = -1;
    private int[] autoSizeTextAvailableSizes = new int[0];

    /**
     * keys maps each style key to its index in the TypedArray. Only attributes with a value are
     * read, and each one falls back to the current field. The text size is first reset to 15 sp,
     * so a style without a size still gets that default.
     */
    void loadFromAttributes(Context context, TypedArray a, SparseIntArray keys) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String family = null;
        int typefaceIndex = -1;
        int style = -1;
        int presetSizes = 0;
        setTextSize(DEFAULT_TEXT_SIZE_SP, metrics);
        for (int i = 0; i < keys.size(); i++) {
            int index = keys.valueAt(i);
            if (!a.hasValue(index)) {
                continue;
            }
            switch (keys.keyAt(i)) {
                case 131072: gravity = a.getInt(index, gravity); break;
                case 131073: typefaceIndex = a.getInt(index, -1); break;
                case 131074: style = a.getInt(index, -1); break;
                // getDimensionPixelSize returns whole pixels, so a fractional size is rounded.
                case 131075: textSize = a.getDimensionPixelSize(index, (int) textSize); break;
                case 131076: textColors = a.getColorStateList(index); break;
                case 131077: textScaleX = a.getFloat(index, textScaleX); break;
                case 131078: shadowColor = a.getColor(index, shadowColor); break;
                case 131079: shadowDx = a.getFloat(index, shadowDx); break;
                case 131080: shadowDy = a.getFloat(index, shadowDy); break;
                case 131081: shadowRadius = a.getFloat(index, shadowRadius); break;
                case 131082: includeFontPadding = a.getBoolean(index, includeFontPadding); break;
                case 131083: lineSpacingExtra = a.getDimensionPixelSize(index, (int) lineSpacingExtra); break;
                case 131084: lineSpacingMultiplier = a.getFloat(index, lineSpacingMultiplier); break;
                case 131085: family = a.getString(index); break;
                case 131086: elegantTextHeight = a.getBoolean(index, elegantTextHeight); break;
                case 131087: letterSpacing = a.getFloat(index, letterSpacing); break;
                case 131088: fontFeatureSettings = a.getString(index); break;
                case 131089: breakStrategy = a.getInt(index, breakStrategy); break;
                case 131090: autoSizeTextType = a.getInt(index, autoSizeTextType); break;
                case 131091: autoSizeStepGranularity = a.getDimensionPixelSize(index, -1); break;
                case 131092: presetSizes = a.getResourceId(index, 0); break;
                case 131093: autoSizeMinTextSize = a.getDimensionPixelSize(index, -1); break;
                case 131094: autoSizeMaxTextSize = a.getDimensionPixelSize(index, -1); break;
                case 131095: animationColors = a.getColorStateList(index); break;
                default: break;
            }
        }
        // A font family name wins over the typeface index, and a missing style becomes NORMAL.
        Typeface base = family != null ? Typeface.create(family, Typeface.NORMAL) : byIndex(typefaceIndex);
        setTypeface(base, style < 0 ? Typeface.NORMAL : style);
        // Auto-size is set up only for the uniform type. The values read above are already pixels,
        // so the unit passed is pixels, and an unset min, max or step falls back to 12 sp, 112 sp
        // and 1 px.
        if (autoSizeTextType == LyricsLineView.AUTO_SIZE_TEXT_TYPE_UNIFORM) {
            if (presetSizes != 0) {
                // Preset sizes from the resource array are taken as pixel values.
                setAutoSizeTextTypeUniformWithPresetSizes(context.getResources().getIntArray(presetSizes),
                        TypedValue.COMPLEX_UNIT_PX, metrics);
            } else {
                setAutoSizeTextTypeUniformWithConfiguration(
                        autoSizeMinTextSize > 0 ? autoSizeMinTextSize : px(DEFAULT_AUTO_SIZE_MIN_SP, metrics),
                        autoSizeMaxTextSize > 0 ? autoSizeMaxTextSize : px(DEFAULT_AUTO_SIZE_MAX_SP, metrics),
                        autoSizeStepGranularity > 0 ? autoSizeStepGranularity : 1,
                        TypedValue.COMPLEX_UNIT_PX, metrics);
            }
        }
    }

    /**
     * Maps 1, 2 and 3 to the three system families. Any other index gives null, which setTypeface
     * treats as the default typeface.
     */
    private static Typeface byIndex(int index) {
        switch (index) {
            case 1: return Typeface.SANS_SERIF;
            case 2: return Typeface.SERIF;
            case 3: return Typeface.MONOSPACE;
            default: return null;
        }
    }

    /**
     * Truncates toward zero. For example, 12 sp at a scale of 2.0 gives 24.
     */
    private static int px(float sp, DisplayMetrics metrics) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

    /** Gives the view every property of this style. */
    void applyToView(LyricsLineView view) {
        if (textSize > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        view.setTextColor(textColors);
        view.setAnimationColor(animationColors);
        view.setGravity(gravity);
        view.setTypeface(typeface, fontStyle);
        view.setTextScaleX(textScaleX);
        view.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        view.setIncludeFontPadding(includeFontPadding);
        view.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
        view.setLetterSpacing(letterSpacing);
        view.setElegantTextHeight(elegantTextHeight);
        view.setBreakStrategy(breakStrategy);
        view.setFontFeatureSettings(fontFeatureSettings);
        if (autoSizeTextType == LyricsLineView.AUTO_SIZE_TEXT_TYPE_UNIFORM) {
            // Hands over the already sorted pixel sizes. With any other type, auto-sizing is
            // switched off.
            view.setAutoSizeTextTypeUniformWithPresetSizes(autoSizeTextAvailableSizes, TypedValue.COMPLEX_UNIT_PX);
        } else {
            view.setAutoSizeTextTypeWithDefaults(LyricsLineView.AUTO_SIZE_TEXT_TYPE_NONE);
        }
    }

    int getGravity() { return gravity; }
    /**
     * Returns the resolved typeface, not the one given to setTypeface.
     */
    Typeface getTypeface() { return resolvedTypeface; }
    boolean isFakeBoldText() { return fakeBold; }
    float getTextSkewX() { return textSkewX; }
    float getTextSize() { return textSize; }
    ColorStateList getTextColors() { return textColors; }
    ColorStateList getAnimationColors() { return animationColors; }
    float getTextScaleX() { return textScaleX; }
    float getShadowRadius() { return shadowRadius; }
    float getShadowDx() { return shadowDx; }
    float getShadowDy() { return shadowDy; }
    int getShadowColor() { return shadowColor; }
    boolean getIncludeFontPadding() { return includeFontPadding; }
    float getLineSpacingExtra() { return lineSpacingExtra; }
    float getLineSpacingMultiplier() { return lineSpacingMultiplier; }
    float getLetterSpacing() { return letterSpacing; }
    boolean isElegantTextHeight() { return elegantTextHeight; }
    int getBreakStrategy() { return breakStrategy; }
    int getAutoSizeTextType() { return autoSizeTextType; }
    int getAutoSizeStepGranularity() { return autoSizeStepGranularity; }
    int getAutoSizeMinTextSize() { return autoSizeMinTextSize; }
    int getAutoSizeMaxTextSize() { return autoSizeMaxTextSize; }
    int[] getAutoSizeTextAvailableSizes() { return autoSizeTextAvailableSizes; }

    /**
     * Fills in START when no horizontal gravity is given and TOP when no vertical one is. For
     * example, BOTTOM alone is stored as BOTTOM | START.
     */
    boolean setGravity(int gravity) {
        if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.START;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.TOP;
        }
        boolean changed = this.gravity != gravity;
        this.gravity = gravity;
        return changed;
    }

    boolean setTypeface(Typeface typeface) {
        // Keeps the current style, so a new typeface is styled as before.
        return setTypeface(typeface, fontStyle);
    }

    /** As TextView.setTypeface: a style the typeface lacks is faked by bold and skew. */
    boolean setTypeface(Typeface typeface, int style) {
        // With a positive style, a null typeface takes the platform default for that style, and a
        // real one gets a styled variant. With style 0 or less, the typeface is kept unchanged.
        Typeface resolved = style > 0
                ? (typeface == null ? Typeface.defaultFromStyle(style) : Typeface.create(typeface, style))
                : typeface;
        // need holds the requested style bits the resolved font does not have. For example, asking
        // for BOLD_ITALIC (3) from a font whose style is BOLD (1) gives need 2, so italic is faked
        // with a -0.25 skew and bold is not faked.
        int need = style > 0 ? style & ~(resolved != null ? resolved.getStyle() : 0) : 0;
        boolean bold = (need & Typeface.BOLD) != 0;
        float skew = (need & Typeface.ITALIC) != 0 ? -0.25f : 0.0f;
        // The typeface is compared by reference, so an equal but distinct Typeface still counts as
        // a change.
        boolean changed = resolved != resolvedTypeface || bold != fakeBold || skew != textSkewX;
        this.typeface = typeface;
        // A negative style is stored as 0 so later setTypeface(Typeface) calls pass a valid style.
        this.fontStyle = Math.max(style, 0);
        this.resolvedTypeface = resolved;
        this.fakeBold = bold;
        this.textSkewX = skew;
        return changed;
    }

    /** The size in scaled pixels. */
    boolean setTextSize(float size, DisplayMetrics metrics) {
        return setTextSize(TypedValue.COMPLEX_UNIT_SP, size, metrics);
    }

    /**
     * Converts to pixels before comparing, so the same size given in another unit counts as
     * unchanged.
     */
    boolean setTextSize(int unit, float size, DisplayMetrics metrics) {
        float px = TypedValue.applyDimension(unit, size, metrics);
        boolean changed = px != textSize;
        textSize = px;
        return changed;
    }

    boolean setTextColor(int color) {
        return setTextColor(ColorStateList.valueOf(color));
    }

    boolean setTextColor(ColorStateList colors) {
        // Null is ignored: the old colors stay and false is returned.
        if (colors == null || colors.equals(textColors)) {
            return false;
        }
        textColors = colors;
        return true;
    }

    boolean setAnimationColor(int color) {
        return setAnimationColor(ColorStateList.valueOf(color));
    }

    boolean setAnimationColor(ColorStateList colors) {
        if (colors == null || colors.equals(animationColors)) {
            return false;
        }
        animationColors = colors;
        return true;
    }

    boolean setTextScaleX(float textScaleX) {
        boolean changed = this.textScaleX != textScaleX;
        this.textScaleX = textScaleX;
        return changed;
    }

    boolean setShadowLayer(float radius, float dx, float dy, int color) {
        boolean changed = shadowRadius != radius || shadowDx != dx || shadowDy != dy || shadowColor != color;
        shadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;
        shadowColor = color;
        return changed;
    }

    boolean setIncludeFontPadding(boolean includeFontPadding) {
        boolean changed = this.includeFontPadding != includeFontPadding;
        this.includeFontPadding = includeFontPadding;
        return changed;
    }

    boolean setLineSpacing(float add, float mult) {
        boolean changed = lineSpacingExtra != add || lineSpacingMultiplier != mult;
        lineSpacingExtra = add;
        lineSpacingMultiplier = mult;
        return changed;
    }

    boolean setLetterSpacing(float letterSpacing) {
        boolean changed = this.letterSpacing != letterSpacing;
        this.letterSpacing = letterSpacing;
        return changed;
    }

    boolean setElegantTextHeight(boolean elegant) {
        boolean changed = elegantTextHeight != elegant;
        elegantTextHeight = elegant;
        return changed;
    }

    boolean setBreakStrategy(int breakStrategy) {
        boolean changed = this.breakStrategy != breakStrategy;
        this.breakStrategy = breakStrategy;
        return changed;
    }

    boolean setFontFeatureSettings(String settings) {
        boolean changed = !Objects.equals(fontFeatureSettings, settings);
        fontFeatureSettings = settings;
        return changed;
    }

    /** Sizes from min to max by step, in the given unit. */
    boolean setAutoSizeTextTypeUniformWithConfiguration(int min, int max, int step, int unit, DisplayMetrics metrics) {
        // Each value is rounded to pixels, and the step is at least 1 px. A minimum of 0 px or
        // less, or a maximum below the minimum, throws. For example, 12..20 px by 3 gives (20 -
        // 12) / 3 + 1 = 3 sizes: 12, 15 and 18, so the maximum is missed when the step does not
        // divide the range.
        int minPx = Math.round(TypedValue.applyDimension(unit, min, metrics));
        int maxPx = Math.round(TypedValue.applyDimension(unit, max, metrics));
        int stepPx = Math.max(1, Math.round(TypedValue.applyDimension(unit, step, metrics)));
        if (minPx <= 0 || maxPx < minPx) {
            throw new IllegalArgumentException("auto size range " + min + ".." + max);
        }
        int[] sizes = new int[(maxPx - minPx) / stepPx + 1];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = minPx + i * stepPx;
        }
        // These three are written even when the result reports no change, because the return value
        // compares only the type and the sizes.
        autoSizeStepGranularity = stepPx;
        autoSizeMinTextSize = minPx;
        autoSizeMaxTextSize = maxPx;
        return setAutoSizes(LyricsLineView.AUTO_SIZE_TEXT_TYPE_UNIFORM, sizes);
    }

    /**
     * Sizes are converted, rounded and sorted, and duplicates are kept. An empty array leaves min,
     * max and step as they were, yet still selects the uniform type with no sizes.
     */
    boolean setAutoSizeTextTypeUniformWithPresetSizes(int[] presetSizes, int unit, DisplayMetrics metrics) {
        int[] sizes = new int[presetSizes.length];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = Math.round(TypedValue.applyDimension(unit, presetSizes[i], metrics));
        }
        Arrays.sort(sizes);
        if (sizes.length > 0) {
            autoSizeMinTextSize = sizes[0];
            autoSizeMaxTextSize = sizes[sizes.length - 1];
            autoSizeStepGranularity = -1;
        }
        return setAutoSizes(LyricsLineView.AUTO_SIZE_TEXT_TYPE_UNIFORM, sizes);
    }

    /**
     * The uniform type gets 12..112 sp by 1 sp. Any other type clears auto-sizing and marks min,
     * max and step unset.
     */
    boolean setAutoSizeTextTypeWithDefaults(int type, DisplayMetrics metrics) {
        if (type == LyricsLineView.AUTO_SIZE_TEXT_TYPE_UNIFORM) {
            return setAutoSizeTextTypeUniformWithConfiguration(DEFAULT_AUTO_SIZE_MIN_SP, DEFAULT_AUTO_SIZE_MAX_SP, 1,
                    TypedValue.COMPLEX_UNIT_SP, metrics);
        }
        autoSizeStepGranularity = -1;
        autoSizeMinTextSize = -1;
        autoSizeMaxTextSize = -1;
        return setAutoSizes(LyricsLineView.AUTO_SIZE_TEXT_TYPE_NONE, new int[0]);
    }

    /**
     * Compares the sizes by content, so a new array holding the same values reports no change.
     */
    private boolean setAutoSizes(int type, int[] sizes) {
        boolean changed = autoSizeTextType != type || !Arrays.equals(autoSizeTextAvailableSizes, sizes);
        autoSizeTextType = type;
        autoSizeTextAvailableSizes = sizes;
        return changed;
    }
}
