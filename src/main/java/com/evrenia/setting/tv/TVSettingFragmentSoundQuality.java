/*
 * Offers a radio list of bitrates as a leanback guided step and saves the one picked. Two parallel
 * string arrays supply the values and display names. Each value, parsed as an int, becomes its
 * action's ID, so the click handler reads the chosen bitrate straight from the ID and stores it as
 * a string. Choices above 500000 also show an alert before saving.
 */
package com.evrenia.setting.tv;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.evrenia.cdreco.MyPreferences;

import java.util.List;

import jp.wellavio.cdreco.R;

public class TVSettingFragmentSoundQuality extends GuidedStepSupportFragment {

	MyPreferences myPref;

    @Override
    public @NonNull GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.set_sound_quality);
        String breadcrumb = "";
        String description = getString(R.string.save_sound_quality);

        return new GuidanceStylist.Guidance(title, description, breadcrumb, null);

    }
    
    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
    	
    	// The arrays are matched by index, so bitrate_name_list must have at least as many entries
    	// as bitrate_value_list.
    	String[] bitrateValueList = getActivity().getResources().getStringArray(R.array.bitrate_value_list);
        String[] bitrateNameList = getActivity().getResources().getStringArray(R.array.bitrate_name_list);
        myPref = new MyPreferences(getActivity());

        int setting = myPref.getBitrateSetting();
        for (int i = 0; i < bitrateValueList.length; i++) {
            // Each value must parse as an integer; a non-numeric entry throws
            // NumberFormatException here.
            int value = Integer.parseInt(bitrateValueList[i]);
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id(value)
                    .title(bitrateNameList[i])
                    .editable(false)
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                    .build();
            // Only the entry equal to the saved setting is checked; if none matches, none starts
            // checked.
            if (value == setting) {
                action.setChecked(true);
            }
            actions.add(action);
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        long value = action.getId();
        // For a value over 500000 the dialog only informs: OK has no handler, and the value is
        // saved below either way.
        if (value > 500000) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setIconAttribute(android.R.attr.alertDialogIcon);
            dialog.setTitle(android.R.string.dialog_alert_title);
            dialog.setMessage(R.string.setting_flac_alert);
            dialog.setCancelable(true);
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.show();
        }
        // Stored as the decimal text of the ID, e.g. an ID of 320000 becomes "320000".
        String v_value = Long.toString(value);
        myPref.putBitrateSetting(v_value);
    }    
}
