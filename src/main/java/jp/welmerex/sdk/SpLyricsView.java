package jp.welmerex.sdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

import com.valvotia.android.sdk.Lyrics;
import com.valvotia.android.sdk.LyricsScrollView;
import com.valvotia.android.sdk.Valvotia;

/**
 * SpLyricsView is a lyrics display view for SP SDK. <br>
 * SpLyricsViewは、歌詞の表示を行うSP SDK用Viewクラスです。<br>
 */
public class SpLyricsView extends LyricsScrollView {

    /**
     * Lyrics mode indices read from the lyricsMode attribute. Any other value, including -1 when
     * the attribute is absent, falls through to WSY.
     */
    private static final int TXT = 1;
    private static final int LSY = 2;
    private static final int WSY = 3;

    /**
     * Typeface indices read from android:typeface. Any other value, including -1 when absent,
     * gives a null typeface.
     */
    private static final int SANS = 1;
    private static final int SERIF = 2;
    private static final int MONOSPACE = 3;

    /**
     * These three values are kept on the view so setValvotia can apply them again when a
     * Valvotia instance is attached later.
     */
    private Lyrics.Type mode = Lyrics.Type.WORD;
    private MediaController.MediaPlayerControl player = null;
    private int positionOffset = 0;

    public SpLyricsView(Context context) {
        this(context, null);
    }

    public SpLyricsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Default text size of 14sp converted to pixels and truncated. For example, a scaled
        // density of 2.0 gives 28 px.
        int manualTextSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpLyricsView);

        // Gravity is applied only when the attribute is present, so the base class default is kept
        // otherwise.
        if (a.hasValue(R.styleable.SpLyricsView_android_gravity)) {
            setGravity(a.getInt(R.styleable.SpLyricsView_android_gravity, Gravity.TOP | Gravity.START));
        }

        float shadowRadius = a.hasValue(R.styleable.SpLyricsView_android_shadowRadius) ?
                a.getFloat(R.styleable.SpLyricsView_android_shadowRadius, 0.0f) : 0.0f;
        float dx = a.hasValue(R.styleable.SpLyricsView_android_shadowDx) ?
                a.getFloat(R.styleable.SpLyricsView_android_shadowDx, 0.0f) : 0.0f;
        float dy = a.hasValue(R.styleable.SpLyricsView_android_shadowDy) ?
                a.getFloat(R.styleable.SpLyricsView_android_shadowDy, 0.0f) : 0.0f;
        int shadowColor = a.hasValue(R.styleable.SpLyricsView_android_shadowColor) ?
                a.getColor(R.styleable.SpLyricsView_android_shadowColor, Color.BLACK) : Color.BLACK;

        // Called even without shadow attributes, with radius 0, offset 0 and black.
        setShadowLayer(shadowRadius, dx, dy, shadowColor);

        int textSize = a.hasValue(R.styleable.SpLyricsView_android_textSize) ?
                a.getDimensionPixelSize(R.styleable.SpLyricsView_android_textSize, manualTextSize) : manualTextSize;

        // textSize is already in pixels here, so the PX unit is used to avoid scaling it a second
        // time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // -1 marks an absent attribute. An index of -1 yields a null typeface, and a style of -1
        // is passed on unchanged.
        int typefaceIndex = a.hasValue(R.styleable.SpLyricsView_android_typeface) ?
                a.getInt(R.styleable.SpLyricsView_android_typeface, -1) : -1;
        int style = a.hasValue(R.styleable.SpLyricsView_android_textStyle) ?
                a.getInt(R.styleable.SpLyricsView_android_textStyle, -1) : -1;

        setTypefaceByIndex(typefaceIndex, style);

        int baseTextColor = a.hasValue(R.styleable.SpLyricsView_baseTextColor) ?
                a.getColor(R.styleable.SpLyricsView_baseTextColor, 0xffe0e0e0) : 0xffe0e0e0;
        int overTextColor = a.hasValue(R.styleable.SpLyricsView_overTextColor) ?
                a.getColor(R.styleable.SpLyricsView_overTextColor, 0xff00ffff) : 0xff00ffff;

        setTextColorPair(baseTextColor, overTextColor);

        // -1 when absent, which setLyricsModeByIndex maps to WSY.
        int lyricsModeIndex = a.hasValue(R.styleable.SpLyricsView_lyricsMode) ?
                a.getInt(R.styleable.SpLyricsView_lyricsMode, -1) : -1;
        setLyricsModeByIndex(lyricsModeIndex);

        // getLayoutDimension also accepts wrap_content and match_parent, so those are valid values
        // here. WRAP_CONTENT is used when the attribute is absent.
        int lineHeight = a.hasValue(R.styleable.SpLyricsView_lineHeight) ?
                a.getLayoutDimension(R.styleable.SpLyricsView_lineHeight, ViewGroup.LayoutParams.WRAP_CONTENT)
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        setLineHeight(lineHeight);

        int padding = a.hasValue(R.styleable.SpLyricsView_linePadding) ?
                a.getDimensionPixelSize(R.styleable.SpLyricsView_linePadding, -1) : -1;
        int paddingLeft = a.hasValue(R.styleable.SpLyricsView_linePaddingLeft) ?
                a.getDimensionPixelSize(R.styleable.SpLyricsView_linePaddingLeft, -1) : -1;
        int paddingTop = a.hasValue(R.styleable.SpLyricsView_linePaddingTop) ?
                a.getDimensionPixelSize(R.styleable.SpLyricsView_linePaddingTop, -1) : -1;
        int paddingRight = a.hasValue(R.styleable.SpLyricsView_linePaddingRight) ?
                a.getDimensionPixelSize(R.styleable.SpLyricsView_linePaddingRight, -1) : -1;
        int paddingBottom = a.hasValue(R.styleable.SpLyricsView_linePaddingBottom) ?
                a.getDimensionPixelSize(R.styleable.SpLyricsView_linePaddingBottom, -1) : -1;

        // A non-negative uniform linePadding overrides every per-side value. Sides that are never
        // set stay -1 and are passed on as -1.
        if (padding >= 0) {
            paddingLeft = paddingTop = paddingRight = paddingBottom = padding;
        }

        setLinePadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        int index = R.styleable.SpLyricsView_autoFit;
        boolean autoFit = a.hasValue(index) ? a.getBoolean(index, false) : false;

        // Must come after setTextSize, because setAutoFitEnabled reads getTextSize() for the upper
        // bound.
        setAutoFitEnabled(autoFit);

        // The TypedArray is not read again after this point.
        a.recycle();

        setSmoothScrollingEnabled(true);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * Add View as header
     * ヘッダーを追加する
     *
     * @param v View
     */
    @Override
    public void addHeaderView(View v) {
        super.addHeaderView(v);
    }

    /**
     * Remove header view
     * 追加したヘッダーを削除する
     */
    public void removeHeaderView() {
        // Removes every header view, not only the most recently added one.
        removeAllHeaderViews();
    }

    /**
     * Add View as footer
     * フッターを追加する
     *
     * @param v View
     */
    @Override
    public void addFooterView(View v) {
        super.addFooterView(v);
    }

    /**
     * Remove footer view
     * 追加したフッターを削除する
     */
    public void removeFooterView() {
        // Removes every footer view, not only the most recently added one.
        removeAllFooterViews();
    }

    /**
     * Set lyrics' gravity
     * 歌詞のgravityを指定する
     *
     * @param gravity int
     */
    public void setGravity(int gravity) {
        // The same gravity is used for both the line and its layout, and both are applied as one
        // batch.
        editAttributes()
            .setLineGravity(gravity)
            .setLineLayoutGravity(gravity)
            .apply();
    }

    /**
     * Set lyrics' text size
     * 歌詞のフォントサイズを指定する
     *
     * @param size float size
     */
    public void setTextSize(float size) {
        setLineTextSize(size);
    }

    /**
     * Set lyrics' text size
     * 歌詞のフォントサイズを指定する
     *
     * @param unit int preset unit
     * @param size int size
     */
    public void setTextSize(int unit, float size) {
        setLineTextSize(unit, size);
    }

    /**
     * Return lyrics' text size
     * 歌詞のフォントサイズを返す
     *
     * @return float size
     */
    public float getTextSize() {
        return getLineTextSize();
    }

    /**
     * Any index other than SANS, SERIF or MONOSPACE leaves tf null, and style is still passed
     * through.
     */
    private void setTypefaceByIndex(int index, int style) {
        Typeface tf = null;
        switch (index) {
            case SANS:
                tf = Typeface.SANS_SERIF;
                break;

            case SERIF:
                tf = Typeface.SERIF;
                break;

            case MONOSPACE:
                tf = Typeface.MONOSPACE;
                break;
        }
        setTypeface(tf, style);
    }

    /**
     * Set lyrics' Typeface
     * 歌詞のフォントを指定する
     *
     * @param tf    Typeface
     * @param style TextStyle
     */
    public void setTypeface(Typeface tf, int style) {
        setLineTypeface(tf, style);
    }

    /**
     * Set lyrics' Typeface
     * 歌詞のフォントを指定する
     *
     * @param tf    Typeface
     */
    public void setTypeface(Typeface tf) {
        setLineTypeface(tf);
    }

    /**
     * Set lyrics' text color pair
     * 歌詞の文字色を指定する
     *
     * @param baseTextColor  int base Color
     * @param overTextColor  int animation color
     */
    public void setTextColorPair(int baseTextColor, int overTextColor) {
        // The base colour and the animated overlay colour are set together in a single batch.
        editAttributes()
            .setLineTextColor(baseTextColor)
            .setLineAnimationColor(overTextColor)
            .apply();
    }

    /**
     * Set lyrics' shadow layer
     * @param radius float shadow radius
     * @param dx float shadow X position
     * @param dy float shadow Y position
     * @param color int shadow color
     */
    public void setShadowLayer (float radius, float dx, float dy, int color) {
        setLineShadowLayer(radius, dx, dy, color);
    }

    /**
     * Enable or Disable AutoFit
     *
     * @param enabledToFit boolean
     */
    public void setAutoFitEnabled(boolean enabledToFit) {
        // The auto-size range is taken from the text size at call time. A later setTextSize does
        // not update it.
        if (enabledToFit) {
            // Minimum 12 and step 1, both in sp.
            int minTextSize = 12;
            int maxTextSize = Math.round(
                    getTextSize() / getResources().getDisplayMetrics().scaledDensity);
            int stepSize = 1;
            int unit = TypedValue.COMPLEX_UNIT_SP;
            setLineAutoSizeTextTypeUniformWithConfiguration(minTextSize, maxTextSize, stepSize, unit);
        } else {
            setLineAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        }
    }

    /**
     * Set Line height
     * 歌詞表示部分の１行の高さを設定する
     *
     * @param height int ViewGroup.LayoutParams.WRAP_CONTENT
     */
    public void setLineHeight(int height) {
        setLineLayoutHeight(height);
    }

    /**
     * Set lyrics' padding
     * 歌詞が入るViewのpaddingを指定する
     *
     * @param left   int
     * @param top    int
     * @param right  int
     * @param bottom int
     */
    @Override
    public void setLinePadding(int left, int top, int right, int bottom) {
        super.setLinePadding(left, top, right, bottom);
    }

    /**
     * Set lyrics' type
     *
     * @param modeIndex int mode index
     * @see SpLyricsType
     */
    private void setLyricsModeByIndex(int modeIndex) {
        // The default branch makes every unknown index fall back to WSY, including -1.
        SpLyricsType lyricsType;
        switch (modeIndex) {
            case TXT:
                lyricsType = SpLyricsType.TXT;
                break;
            case LSY:
                lyricsType = SpLyricsType.LSY;
                break;
            case WSY:
            default:
                lyricsType = SpLyricsType.WSY;
                break;
        }
        setLyricsMode(lyricsType);
    }

    /**
     * Set Lyrics' type
     * 歌詞のタイプを指定する
     * 比較的低負荷でタイムインデックス表示を行うLines
     * 細やかなアニメーションを行うWords
     * タイムインデックスの無い歌詞を表示するTexts
     * が選択可能
     *
     * @param type {@link SpLyricsType}
     * @see SpLyricsType
     */
    public void setLyricsMode(SpLyricsType type) {
        // null is treated as WSY. The mode is stored even with no Valvotia attached, so
        // setValvotia can apply it later.
        type = type != null ? type : SpLyricsType.WSY;
        mode = Lyrics.Type.from(type.getValue());

        Valvotia valvotia = getValvotia();
        if (valvotia != null) {
            valvotia.getAnimationControl().setAnimateAs(mode);
        }
    }

    /**
     * Get Lyrics' type
     *
     * @return {@link SpLyricsType}
     */
    public SpLyricsType getLyricsMode() {
        // The attached Valvotia takes precedence. The stored mode is used only when none is
        // attached.
        Valvotia valvotia = getValvotia();
        return valvotia != null ?
                SpLyricsType.from(valvotia.getAnimationControl().getAnimateAs()) :
                SpLyricsType.from(mode);
    }

    /**
     * Return lyrics' type from retrieved lyrics data.
     *
     * @return {@link SpLyricsType}
     */
    public SpLyricsType getLyricsType() {
        // Reflects the type of the loaded lyrics data, not the display mode. Returns null when no
        // lyrics are loaded.
        Lyrics lyrics = getLyrics();
        return lyrics != null ? SpLyricsType.from(lyrics.getType()) : null;
    }

    /**
     * Return song data
     *
     * @return {@link SpSong}
     */
    public SpSong getSong() {
        Lyrics lyrics = getLyrics();
        // A new SpSong wrapper is created on every call. Returns null when no lyrics are loaded.
        return lyrics != null ? new SpSong(lyrics.getSong()) : null;
    }

    /**
     * Start lyrics animation
     * 歌詞のアニメーションをスタートする<br>
     * ＊使おうと思わないで下さい
     */
    public void start() {
        Valvotia valvotia = getValvotia();
        if (valvotia != null) {
            valvotia.getAnimationControl().start();
        }
    }

    /**
     * Stop lyrics animation
     * 歌詞のアニメーションをストップする<br>
     * ＊使おうと思わないで下さい
     */
    public void stop() {
        Valvotia valvotia = getValvotia();
        if (valvotia != null) {
            valvotia.getAnimationControl().stop();
        }
    }

    /**
     * Return the lyrics animation running status
     * 歌詞アニメーションの動作状況を返す<br>
     * ＊使おうと思わないで下さい
     *
     * @return boolean
     */
    public boolean isPlaying() {
        Valvotia valvotia = getValvotia();
        return valvotia != null && valvotia.getAnimationControl().isPlaying();
    }

    /**
     * Set {@link android.media.MediaPlayer} instance for control playback
     * 再生を制御するMediaPlayerのインスタンスを設定する<br>
     *
     * @param player {@link MediaController.MediaPlayerControl}
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        // Stored even with no Valvotia attached, so setValvotia can pass it on later.
        this.player = player;
        Valvotia valvotia = getValvotia();
        if (valvotia != null) {
            valvotia.getAnimationControl().setMediaPlayerControl(this.player);
        }
    }

    /**
     * Return {@link android.media.MediaPlayer} instance
     * 再生を制御するMediaPlayerのインスタンスを返す
     *
     * @return {@link android.media.MediaPlayer} instance
     */
    public MediaController.MediaPlayerControl getMediaPlayer() {
        // Prefers the control held by the attached Valvotia over the stored field.
        Valvotia valvotia = getValvotia();
        if (valvotia != null) {
            return valvotia.getAnimationControl().getMediaPlayerControl();
        } else {
            return player;
        }
    }

    /**
     * Set the offset value that delay the lyrics' animation.
     * 歌詞のアニメーションを意図的に遅らせるためのオフセット値を指定する
     *
     * @param offset playback position
     */
    @SuppressWarnings("WeakerAccess")
    public void setAdditionalRefreshPosition(int offset) {
        // Stored even with no Valvotia attached, so setValvotia can apply it later.
        positionOffset = offset;
        Valvotia valvotia = getValvotia();
        if (valvotia != null) {
            valvotia.getAnimationControl().setPositionOffset(positionOffset);
        }
    }

    /**
     * Return offset value
     * 歌詞のアニメーションを意図的に遅らせるためのオフセット値を返す
     *
     * @return offset value
     */
    @SuppressWarnings("WeakerAccess")
    public int getAdditionalRefreshPosition() {
        // Prefers the offset held by the attached Valvotia over the stored field.
        Valvotia valvotia = getValvotia();
        if (valvotia != null) {
            return valvotia.getAnimationControl().getPositionOffset();
        } else {
            return positionOffset;
        }
    }

    /**
     * @deprecated This method does nothing
     */
    @Deprecated
    public void setPosition(int currentPosition) {}

    /**
     * @deprecated This method does nothing
     */
    @Deprecated
    public void setWsyRefreshInterval(long wsyRefreshMillis) {}

    /**
     * @deprecated This method does nothing
     */
    @Deprecated
    public void setLsyRefreshInterval(long lsyRefreshMillis) {}

    /**
     * @deprecated This method does nothing
     */
    @Deprecated
    public void setRefreshWhileNotPlayingEnabled(boolean enabled) {}

    /**
     * @deprecated This method does nothing
     */
    @Deprecated
    public void clear() {}

    @Override
    public void setValvotia(Valvotia valvotia) {
        super.setValvotia(valvotia);
        // Reads back what the base class now holds rather than using the argument. Attaching null
        // skips the re-apply.
        Valvotia pl = getValvotia();
        if (pl != null) {
            // Mode, player and offset set before attachment are pushed to the new instance, so
            // setter order does not matter.
            pl.getAnimationControl().setAnimateAs(mode);
            pl.getAnimationControl().setMediaPlayerControl(player);
            pl.getAnimationControl().setPositionOffset(positionOffset);
        }
    }

    /**
     * Show the part corresponding to current position
     * 現在の再生位置に対応する歌詞の部分を表示する
     */
    public void setFocusOnCurrentLine() {
        scrollToActiveLine(true);
    }
}
