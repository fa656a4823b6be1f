/*
 * Shows a lyrics settings screen from a custom layout: two checkboxes, for lyrics display and
 * romaji, and two 0–100 sliders, for transparency and area. onCreateView inflates the layout,
 * creates MyPreferences and binds the widgets. onViewCreated then loads the saved values into them
 * and attaches listeners that write each change back immediately. The two callbacks share the view
 * and preference fields, so binding must come before initialisation.
 */
package com.evrenia.setting.tv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evrenia.cdreco.MyPreferences;

import jp.wellavio.cdreco.R;

public class TVSettingFragmentLyrics extends Fragment {
    public static final String TAG = TVSettingFragmentLyrics.class.getSimpleName();

    /**
     * Set in onCreateView and used by onViewCreated and the listeners; they refer to the widgets
     * of the current view.
     */
    private MyPreferences myPref;
    private TextView mTvTitle;
    private TextView mTvDescription;
    private CheckBox mCheckBoxLyrics;
    private CheckBox mCheckBoxRoma;
    private SeekBar mSeekBarTransmission;
    private SeekBar mSeekBarArea;

    /**
     * Empty public constructor, which the fragment framework needs to recreate the fragment.
     */
    public TVSettingFragmentLyrics() {
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tv_setting_fragment_lyrics, container, false);
        // Binding happens on every creation of the view, saved state or not. onViewCreated
        // initialises on the same terms, so the two must stay in step.
        {
            myPref = new MyPreferences(getActivity());

            mTvTitle = view.findViewById(R.id.guidance_title);
            mTvDescription = view.findViewById(R.id.guidance_description);
            mCheckBoxLyrics = view.findViewById(R.id.checkBox_lyrics);
            mCheckBoxRoma = view.findViewById(R.id.checkBox_roma);
            mSeekBarTransmission = view.findViewById(R.id.seekBar_transmission);
            mSeekBarArea = view.findViewById(R.id.seekBar_area);

            // Max is set here, before onViewCreated calls setProgress, because a SeekBar clamps
            // progress to its max; stored values are thus read on a 0–100 scale.
            mSeekBarTransmission.setMax(100);
            mSeekBarArea.setMax(100);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        {

            mTvTitle.setText(R.string.set_lyrics);

            // The stored state is applied before the listener is attached, so loading it does not
            // write it straight back.
            mCheckBoxLyrics.setChecked(myPref.getLyrics());
            mCheckBoxLyrics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    // Each toggle is saved the moment it changes.
                    myPref.setLyrics(state);
                }
            });

            mCheckBoxRoma.setChecked(myPref.getLyricsRomaji());
            mCheckBoxRoma.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    myPref.setLyricsRomaji(state);
                }
            });

            // Progress is set before the listener exists, so the initial value is not saved again.
            mSeekBarTransmission.setProgress(myPref.getLyricsAlpha());
            mSeekBarTransmission.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                            // Saves on every progress change, from the user or from code, since
                            // fromUser is not checked; one drag writes many intermediate values.
                            myPref.setLyricsAlpha(value);
                        }

                        // Tracking callbacks are required by the interface and left empty; saving
                        // happens in onProgressChanged.
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            // The area slider follows the same pattern: load the stored value, then listen, saving
            // each value as it changes.
            mSeekBarArea.setProgress(myPref.getLyricsRange());
            mSeekBarArea.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                            myPref.SetLyricsRange(value);
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
            );
        }
    }
}
