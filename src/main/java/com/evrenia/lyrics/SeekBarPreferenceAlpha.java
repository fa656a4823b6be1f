/*
 * Shows a settings row with a 0 to 100 seek bar for the lyrics alpha percentage. MyPreferences is
 * the store: the bar and the percent label are filled from it when bound, and every progress
 * change writes back to it right away. The Preference's own persisted int under its key is read or
 * written only in onSetInitialValue, into currentProgress.
 */
package com.evrenia.lyrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrenia.cdreco.MyPreferences;

import jp.wellavio.cdreco.R;

public class SeekBarPreferenceAlpha extends Preference implements
        SeekBar.OnSeekBarChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
    
    private MyPreferences mMyPref = null;
    private static final int MAX_PROGRESS = 100; // in percentage

    private int currentProgress;

    private Context mContext;

    public SeekBarPreferenceAlpha(Context context, AttributeSet attrs) {

        super(context, attrs);

        mContext = context;
        this.mMyPref = new MyPreferences(mContext);
        
        setLayoutResource(R.layout.preference_seekbar);
        currentProgress = mMyPref.getLyricsAlpha();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {

        // The XML default attribute wins; without it, the stored alpha is used as the default.
        return ta.getInteger(index, mMyPref.getLyricsAlpha());
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        // Restoring reads the int persisted under this preference's key, falling back to the value
        // taken from MyPreferences in the constructor.
        if (restoreValue) {
            currentProgress = getPersistedInt(currentProgress);
        } else {
            currentProgress = (Integer) defaultValue;
            persistInt(currentProgress);
        }

    }

    private SeekBar mSeekBar;

    private TextView mTextPercent;
    
    public void Initialize(int resId, int max, String title, String seekText) {

    }

    @Override
    protected void onBindView(View view) {
        TextView mTextMax = (TextView) view.findViewById(R.id.text_max);
        TextView mTextMin = (TextView) view.findViewById(R.id.text_min);
        mTextPercent = (TextView) view.findViewById(R.id.text_current_value);
        mSeekBar = (SeekBar) view.findViewById(R.id.preference_seekbar);
        
        if (mTextMax != null) {
            mTextMax.setText(mContext.getResources().getString(R.string.setting_alpha_max));
        }
        
        if (mTextMin != null) {
            mTextMin.setText(mContext.getResources().getString(R.string.setting_alpha_min));
        }

        String progressStr = mMyPref.getLyricsAlpha()  + "%";
        
        // The listener is attached after setProgress, so binding the view does not write the same
        // value back.
        if (mSeekBar != null) {
            mSeekBar.setProgress(mMyPref.getLyricsAlpha());
            mSeekBar.setMax(MAX_PROGRESS);
            mSeekBar.setOnSeekBarChangeListener(this);
        }
        
        // text_current_value must exist in the layout, because unlike the other views it is not
        // null-checked.
        mTextPercent.setText(progressStr);

        super.onBindView(view);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
    	// Each step is saved immediately, not only when the drag ends, and the label follows the
    	// same raw progress, e.g. 42 gives "42%".
    	mMyPref.setLyricsAlpha(progress);
        String progressStr = progress + "%";

        mTextPercent.setText(progressStr);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
    		String key) {
    }
}
