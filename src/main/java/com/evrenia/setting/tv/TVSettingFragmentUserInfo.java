/*
 * Collects a user profile of birth year, a male/female choice, prefecture and area as a leanback
 * guided step with four entries, each opening a radio sub-menu. onCreateActions loads the saved
 * answers into fields and builds the entries. A sub-menu pick copies its title into the parent's
 * description and updates the matching field, and picking a prefecture rebuilds the area list.
 * Once all four descriptions are filled, each pick asks for confirmation. Yes saves, logs an
 * analytics event, and then either opens the next setup step or finishes the activity.
 */
package com.evrenia.setting.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.util.UtilFunc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.wellavio.cdreco.R;

public class TVSettingFragmentUserInfo extends GuidedStepSupportFragment {

    /**
     * First year offered in the birth-year list, which runs up to the current year.
     */
    private static final int START_YEAR = 1915;

    /**
     * Group IDs sit in the upper 16 bits and sub-choices OR in a low value, e.g. year 1990 gives
     * 0x10000 | 0x7C6 = 0x107C6.
     */
    private static final int ACTION_ID_YEAR = 0x10000;
    private static final int ACTION_ID_MALE = 0x20000;
    private static final int ACTION_ID_PREFECTURE = 0x40000;
    private static final int ACTION_ID_AREA = 0x80000;

    private MyPreferences myPref;
    /**
     * Working copies of the answers; they change on each pick and reach the preferences only in
     * saveUserinfo.
     */
    private int mYear;
    private int mMale;
    private String mPrefecture;
    private String mArea;

    /**
     * Static factory returning a fresh step with no arguments; all of its state is loaded from
     * preferences in onCreateActions.
     */
    public static GuidedStepSupportFragment build() {
        return new TVSettingFragmentUserInfo();
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        // The guidance area uses a custom layout in place of the default one.
        return new GuidanceStylist() {
            @Override
            public int onProvideLayoutId() {
                return R.layout.tv_fragment_userinfo;
            }
        };
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

        myPref = new MyPreferences(getActivity());

        // Loaded before the builders run, because each builder reads these fields to preset checks
        // and descriptions.
        mYear = myPref.getKeyUserqBirthYear();
        mMale = myPref.getKeyUserqLastMale();
        mPrefecture = myPref.getKeyUserqLastAddress();

        mArea = myPref.getKeyUserqLastArea();

        createActionYear(actions);
        createActionMale(actions);
        createActionPrefecture(actions);
        createActionArea(actions);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        // Masking leaves only the group, so a parent entry and its sub-choices route to the same
        // branch.
        long actionId = action.getId() & 0xffff0000;
        List<GuidedAction> subActions = action.getSubActions();

        if (actionId == ACTION_ID_YEAR) {
            // When a year is saved, its sub-choice is found by comparing the low 16 bits of each
            // ID; with no year stored, a fixed position is selected instead.
            if (mYear != 0) {
                for (int i = 0; i < subActions.size(); i++) {
                    long val = subActions.get(i).getId() & 0xffff;
                    if (val == mYear) {
                        getGuidedActionsStylist().getSubActionsGridView().setSelectedPosition(i);
                        return;
                    }
                }
            } else {
                getGuidedActionsStylist().getSubActionsGridView().setSelectedPosition(75);
            }
        } else if (actionId == ACTION_ID_MALE) {
            // Only the second choice needs scrolling to; when female is stored, mMale is 1, which
            // is also that choice's position.
            if (mMale == 1)
                getGuidedActionsStylist().getSubActionsGridView().setSelectedPosition(mMale);

        } else if (actionId == ACTION_ID_PREFECTURE) {
            // Prefecture and area are found by matching titles, because their IDs carry array
            // indexes rather than the saved text.
            if (!TextUtils.isEmpty(mPrefecture)) {
                for (int i = 0; i < subActions.size(); i++) {
                    if (subActions.get(i).getTitle().toString().equals(mPrefecture)) {
                        getGuidedActionsStylist().getSubActionsGridView().setSelectedPosition(i);
                        return;
                    }
                }
            } else {
                getGuidedActionsStylist().getSubActionsGridView().setSelectedPosition(12);
            }
        } else if (actionId == ACTION_ID_AREA) {
            if (!TextUtils.isEmpty(mArea)) {
                for (int i = 0; i < subActions.size(); i++) {
                    if (subActions.get(i).getTitle().toString().equals(mArea)) {
                        getGuidedActionsStylist().getSubActionsGridView().setSelectedPosition(i);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {

        long actionId = action.getId() & 0xffff0000;
        // The parent's ID equals the masked group, so findActionById can look it up directly.
        GuidedAction mainAction = findActionById(actionId);
        mainAction.setDescription(action.getTitle());
        notifyActionChanged(findActionPositionById(actionId));

        if (actionId == ACTION_ID_YEAR) {
            // The low 16 bits hold the year itself, e.g. 0x107C6 & 0xffff = 1990.
            mYear = (int) ((action.getId()) & 0xffff);
        } else if (actionId == ACTION_ID_MALE) {
            // The low bits are 0 for the first choice and 1 for the second, as built in
            // createActionMale.
            mMale = (int) ((action.getId()) & 0xffff);
        } else if (actionId == ACTION_ID_PREFECTURE) {
            mPrefecture = action.getTitle().toString();
            GuidedAction action1 = findActionById(ACTION_ID_AREA);
            // Replaces the area list with the districts of the new prefecture, then clears the
            // area description and enables the entry, so an area must be picked again before
            // enableOK can pass.
            createSubActionArea(action1, action.getTitle().toString());
            action1 = findActionById(ACTION_ID_AREA);
            action1.setDescription("");
            action1.setEnabled(true);
            notifyActionChanged(findActionPositionById(ACTION_ID_AREA));

        } else if (actionId == ACTION_ID_AREA) {
            mArea = action.getTitle().toString();
        }
        // Runs after every pick, so the confirmation appears on each pick made once all four
        // entries show a value.
        enableOK();
        return true;
    }

    // ユーザー情報の表示と設定
    // Birth year
    private void createActionYear(@NonNull List<GuidedAction> actions) {

        String checkedDescription = "";
        List<GuidedAction> subActions = new ArrayList<GuidedAction>();
        // サブメニューのカテゴリ
        GuidedAction action = new GuidedAction.Builder(getActivity())
                .id(ACTION_ID_YEAR)
                .title(R.string.userq2_subtitle)
                .description("")
                .subActions(subActions).build();
        actions.add(action);

        int year = mYear;
        // 年をリストアップ
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        // The current year comes from the device clock, so the list grows each year without code
        // changes.
        int currentYear = Integer.parseInt(sdf.format(now));
        for (int i = START_YEAR; i <= currentYear; i++) {
            GuidedAction action1 = new GuidedAction.Builder(getActivity())
                    .id(ACTION_ID_YEAR | i)
                    .title(UtilFunc.makeYearString(i, 0))
                    .editable(false)
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID).build();

            // Checks the saved year and copies its title into the parent description; if no year
            // matches, the description stays empty.
            if (i == year) {
                action1.setChecked(true);
                checkedDescription = action1.getTitle().toString();
            }
            subActions.add(action1);
        }
        action.setDescription(checkedDescription);
    }

    // Male or gender
    private void createActionMale(@NonNull List<GuidedAction> actions) {

        List<GuidedAction> subActions = new ArrayList<GuidedAction>();
        GuidedAction action = new GuidedAction.Builder(getActivity())
                .id(ACTION_ID_MALE)
                .title(R.string.userq3_subtitle)
                .description("")
                .subActions(subActions).build();
        actions.add(action);
        // 0 shows male and 1 female; any other stored value leaves the description empty, which
        // keeps enableOK from passing.
        if (mMale == 0)
            action.setDescription(getString(R.string.userq3_male));
        else if (mMale == 1)
            action.setDescription(getString(R.string.userq3_female));
        // IDs ACTION_ID_MALE and ACTION_ID_MALE + 1 give low bits 0 and 1, which
        // onSubGuidedActionClicked stores as mMale.
        subActions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_ID_MALE)
                .title(getString(R.string.userq3_male))
                .editable(false)
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(mMale == 0)
                .build());
        subActions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_ID_MALE + 1)
                .title(getString(R.string.userq3_female))
                .editable(false)
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(mMale == 1)
                .build());

    }

    // Prefecture
    private void createActionPrefecture(@NonNull List<GuidedAction> actions) {

        List<GuidedAction> subActions = new ArrayList<GuidedAction>();
        GuidedAction action = new GuidedAction.Builder(getActivity())
                .id(ACTION_ID_PREFECTURE)
                .title(getString(R.string.userq4_subtitle_prefecture))
                .description("")
                .editable(false)
                .subActions(subActions).build();
        actions.add(action);

        String[] prefecture = getResources().getStringArray(R.array.userq4_addr_list);
        // Regionのリストアップ
        for (int i = 0; i < prefecture.length; i++) {
            // Groups in the array are separated by "***", and only index 0 and each entry right
            // after a separator become prefecture choices; e.g. with "***" at index 9, the entry
            // at 10 gets ID 0x40000 | 10.
            if (i == 0 || prefecture[i - 1].equals("***")) {
                GuidedAction action2 = new GuidedAction.Builder(getActivity())
                        .id((ACTION_ID_PREFECTURE) | i)
                        .title(prefecture[i])
                        .editable(false)
                        .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID).build();
                if (mPrefecture != null && mPrefecture.equals(prefecture[i])) {
                    action2.setChecked(true);
                }
                subActions.add(action2);
            }
        }

        if (!TextUtils.isEmpty(mPrefecture)) {
            action.setDescription(mPrefecture);
        }
    }

    // Area
    private void createActionArea(@NonNull List<GuidedAction> actions) {

        ArrayList<GuidedAction> subActions = new ArrayList<GuidedAction>();
        GuidedAction action = new GuidedAction.Builder(getActivity())
                .id(ACTION_ID_AREA)
                .title(getString(R.string.userq4_subtitle_area))
                .description("")
                .editable(false)
                .subActions(subActions).build();
        actions.add(action);

        // With no saved area the entry starts disabled; choosing a prefecture enables it.
        if (TextUtils.isEmpty(mArea))
            action.setEnabled(false);
        else
            action.setDescription(mArea);

        // The area sub-menu is filled from the saved prefecture, so a null prefecture leaves it
        // empty.
        createSubActionArea(action, mPrefecture);
    }

    private void createSubActionArea(GuidedAction action, String prefecture) {

        String[] prefs = getResources().getStringArray(R.array.userq4_addr_list);
        boolean goNext;
        // Area(district)のリストアップ
        List<GuidedAction> list = action.getSubActions();
        list.clear();
        for (int i = 0; i < prefs.length; i++) {

            goNext = false;
            // A null prefecture matches nothing, so the list stays empty.
            if (prefecture == null) goNext = false;
            else if (prefecture.equals(prefs[i])) goNext = true;
            if (goNext) {
                // Skips the matched name and the entry after it; e.g. a match at index 10 starts
                // the districts at 12.
                i = i + 2;
                while (true) {
                    if (i >= prefs.length) break;
                    // IDs carry the array index, e.g. 0x80000 | 12, so titles, not IDs, identify
                    // the saved area.
                    GuidedAction action2 = new GuidedAction.Builder(getActivity())
                            .id((ACTION_ID_AREA) | i)
                            .title(prefs[i])
                            .editable(false)
                            .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID).build();
                    if (mArea != null && mArea.equals(prefs[i])) {
                        action2.setChecked(true);
                    }
                    list.add(action2);
                    i++;
                    // Stops at the next separator so only this prefecture's districts are listed;
                    // the outer break ends the search after the first match.
                    if (prefs[i].equals("***")) break;
                }
                break;
            }
        }

    }

    private void enableOK() {
        // The descriptions act as completion markers: each is non-empty only once a value has been
        // loaded or chosen for it.
        if ((findActionById(ACTION_ID_YEAR).getDescription().length()) > 0 &&
                (findActionById(ACTION_ID_MALE).getDescription().length()) > 0 &&
                (findActionById(ACTION_ID_PREFECTURE).getDescription().length()) > 0 &&
                (findActionById(ACTION_ID_AREA).getDescription().length()) > 0) {
            updateOkButton();
        }
    }

    private void updateOkButton() {

        // ダイアログボックス
        AlertDialog dia = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.confirm_user_info))
                .setPositiveButton(getString(R.string.yes), (dialog, whichButton) -> {
                    saveUserinfo();
                    // On first launch the next setup step is pushed; otherwise the activity is
                    // finished.
                    if (myPref.isFirstLaunch()) {
                        GuidedStepSupportFragment fragment = TVInitSettingFragmentMediaList.build();
                        GuidedStepSupportFragment.add(getFragmentManager(), fragment);
                    } else {
                        getActivity().finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), (dialog, whichButton) -> {

                })
                .setCancelable(false)
                .create();
        // Both cancel routes are off, so the dialog closes only through yes or no; no just closes
        // it and leaves the fields unsaved.
        dia.setCanceledOnTouchOutside(false);
        dia.show();
    }

    private void saveUserinfo() {

        // Writes the working fields; recordAnalytics reads them back from the preferences, so
        // these writes must come first.
        myPref.setKeyUserqLastBirthYear(mYear);
        myPref.setKeyUserqLastMale(mMale);
        myPref.setKeyUserqLastAddress(mPrefecture);
        myPref.setKeyUserqLastArea(mArea);
        myPref.setAnalyticsEventSubmit(true);

        myPref.setKeyUserqLastVersion(538314528);
        // Logging is switched on before recordAnalytics sends the event.
        MyApplication.getMyApplication().analyticsManager.setLoggingFlag(true);

        recordAnalytics();
    }

    private void recordAnalytics() {

        HashMap<String, String> otherprop = new HashMap<String, String>();
        // Sex is sent as the stored number, "0" or "1", and the birth year as a double under
        // "yob"; pref and region carry the saved text.
        otherprop.put("sex", String.valueOf(myPref.getKeyUserqLastMale()));
        otherprop.put("pref", myPref.getKeyUserqLastAddress());
        otherprop.put("region", myPref.getKeyUserqLastArea());
        HashMap<String, Double> numerice = new HashMap<String, Double>();
        numerice.put("yob", (double) myPref.getKeyUserqBirthYear());
        MyApplication.getMyApplication().analyticsManager.recordLog("app_start", otherprop, numerice);
    }
}
