/*
 * Shows a settings row whose seek bar covers a lyrics range from 7% to 100%. The bar runs from 0
 * to 93, and a fixed offset of 7 converts between bar position and stored value. The value is read
 * from MyPreferences when the view is bound and written back on every progress change. The
 * Preference's own persisted int is used only in onSetInitialValue.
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

public class SeekBarPreferenceRange extends Preference implements
        SeekBar.OnSeekBarChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
    
    private MyPreferences mMyPref = null;
	/**
	 * 93 is the 100% ceiling minus the 7% floor, so progress 0 means 7% and progress 93 means
	 * 100%.
	 */
	private static final int MAX_PROGRESS = 93; // in percentage

    private int currentProgress;

    private Context mContext;

    public SeekBarPreferenceRange(Context context, AttributeSet attrs) {

        super(context, attrs);

        mContext = context;
        this.mMyPref = new MyPreferences(mContext);
        
        setLayoutResource(R.layout.preference_seekbar);
        currentProgress = mMyPref.getLyricsRange();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {

        // The XML default attribute wins; without it, the stored range is used.
        return ta.getInteger(index, mMyPref.getLyricsRange());
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        // Restoring reads the int persisted under this preference's key, falling back to the
        // MyPreferences value read in the constructor.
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
            mTextMax.setText(mContext.getResources().getString(R.string.setting_range_max));
        }
        
        if (mTextMin != null) {
            mTextMin.setText(mContext.getResources().getString(R.string.setting_range_min));
        }

        // The label shows the stored value itself, not the bar position.
        String progressStr = mMyPref.getLyricsRange()  + "%";
        
        if (mSeekBar != null) {
            // The stored value is shifted down by the offset, e.g. a stored 50% puts the bar at
            // 43; this runs before setMax, while the bar still has its default maximum.
            mSeekBar.setProgress(mMyPref.getLyricsRange()-7);
            mSeekBar.setMax(MAX_PROGRESS);
            mSeekBar.setOnSeekBarChangeListener(this);
        }
        
        // text_current_value must exist in the layout, because it is not null-checked.
        mTextPercent.setText(progressStr);

        super.onBindView(view);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        seekBar.setMax(MAX_PROGRESS);
        // The offset is added back for display and storage, e.g. progress 0 shows and saves 7%,
        // and progress 43 gives 50%.
        String progressStr = (progress + 7) + "%";

        mTextPercent.setText(progressStr);
        
        mMyPref.SetLyricsRange(progress + 7);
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
