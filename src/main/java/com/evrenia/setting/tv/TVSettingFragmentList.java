/*
 * Presents the music-list settings as a leanback guided step: a sort-order entry with a two-choice
 * radio sub-menu and a checkbox for Android media visibility, each seeded from MyPreferences.
 * Action IDs carry their group in the upper 16 bits, so the click handlers mask with 0xffff0000 to
 * route a click to its group. Opening the sort entry scrolls its sub-menu to the saved order.
 * Picking a choice saves it and rewrites the entry's description, and toggling a checkbox saves
 * its new state at once. myPref is created in onCreateActions and every handler uses it, so that
 * callback must run first.
 */
package com.evrenia.setting.tv;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.evrenia.cdreco.MyPreferences;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.R;

public class TVSettingFragmentList extends GuidedStepSupportFragment {

    /**
     * Group IDs sit in the upper 16 bits and sub-choices add a low value, e.g. 0x10001 &
     * 0xffff0000 gives 0x10000, the sort group.
     */
    private static final int ACTION_ID_SORT_SETTING     = 0x10000;
    private static final int ACTION_ID_KEY_SORT_ALBUM_BY_KANA = 0x10001;
    private static final int ACTION_ID_KEY_SORT_ALBUM_BY_RELEASE_DATE = 0x10002;
    private static final int ACTION_ID_CHKBOX_ANDROID        = 0x20000;
    private static final int ACTION_ID_CHKBOX_NAS        = 0x40000;

    /**
     * Preference store shared by the builders and every click handler; it is null until
     * onCreateActions runs.
     */
    private MyPreferences myPref;

    @Override
    public @NonNull GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.set_music_list);
        String breadcrumb = "";
        String description = "";

        return new GuidanceStylist.Guidance(title, description, breadcrumb, null);

    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

        // Created before the builders run, since they read saved values to preset checks and
        // descriptions.
        myPref = new MyPreferences(getActivity());

        createActionSort(actions);
        createActionAndroid(actions);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        // Masking drops the low bits, so the main sort entry and both its sub-choices fall into
        // the ACTION_ID_SORT_SETTING case.
        switch( (int)action.getId() & 0xffff0000 ) {
            case ACTION_ID_SORT_SETTING:
                // A stored sort of 2 means release date; any other value, including an unset one,
                // is treated as kana order, matching createActionSort.
                boolean isSortByKana = myPref.getSortAlbum() != 2;
                // Scrolls the opened sub-menu to the saved choice: position 0 is kana and 1 is
                // release date, the order in which createActionSort adds them.
                getGuidedActionsStylist().getSubActionsGridView().setSelectedPosition(isSortByKana ? 0 : 1);
                break;

            case ACTION_ID_CHKBOX_ANDROID:
                // Reads the state the checkbox shows after the click and stores it straight away;
                // there is no separate save step.
                boolean isMediaVisible = action.isChecked();
                settingAndroidMusic(isMediaVisible);
                break;

            case ACTION_ID_CHKBOX_NAS:
                boolean isNasVisible = action.isChecked();
                settingNasMusic(isNasVisible);
                break;
        }
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {

        // Only the sort group has sub-choices; any other ID still returns true.
        if( ((int)action.getId() & 0xffff0000) == ACTION_ID_SORT_SETTING ) {

            // kind mirrors the stored value (1 kana, 2 release date) so the description below can
            // be picked without reading the preferences back.
            int kind = 0;
            switch ((int) action.getId()) {
                case ACTION_ID_KEY_SORT_ALBUM_BY_KANA:
                    kind = 1;
                    settingSortType(1);
                    break;
                case ACTION_ID_KEY_SORT_ALBUM_BY_RELEASE_DATE:
                    kind = 2;
                    settingSortType(2);
                    break;
            }

            GuidedAction deviceAction = findActionById(ACTION_ID_SORT_SETTING);
            // The parent entry's description shows the active order; notifyActionChanged is needed
            // so the row redraws with the new text.
            deviceAction.setDescription(getString(kind == 1 ? R.string.sort_setting_description1 : R.string.sort_setting_description2));
            notifyActionChanged(findActionPositionById(ACTION_ID_SORT_SETTING));

            // Returning true tells the leanback step to collapse the sub-menu after a choice.
            return true;
        }
        return true;
    }

    // アルバムのソート設定
    private void createActionSort(@NonNull List<GuidedAction> actions) {
        // Both radio choices and the parent description derive from this one flag, so exactly one
        // sub-choice starts checked.
        boolean isSortByKana = myPref.getSortAlbum() != 2;
        List<GuidedAction> subActions = new ArrayList<GuidedAction>();
        // サブメニューのカテゴリ
        GuidedAction action = new GuidedAction.Builder(getActivity())
                .id(ACTION_ID_SORT_SETTING)
                .title(R.string.sort_setting_title)
                .subActions(subActions).build();
        actions.add(action);
        // カナ順
        GuidedAction action0 = new GuidedAction.Builder(getActivity())
                .id(ACTION_ID_KEY_SORT_ALBUM_BY_KANA)
                .title(getString(R.string.sort_setting_description1))
                .editable(false)
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(isSortByKana)
                .build();
        subActions.add(action0);
        // 発売日順
        GuidedAction action1 = new GuidedAction.Builder(getActivity())
                .id(ACTION_ID_KEY_SORT_ALBUM_BY_RELEASE_DATE)
                .title(getString(R.string.sort_setting_description2))
                .editable(false)
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(!isSortByKana)
                .build();
        subActions.add(action1);
        // The description repeats the title of the checked choice, the same text
        // onSubGuidedActionClicked sets later.
        action.setDescription(isSortByKana ? getString(R.string.sort_setting_description1) : getString(R.string.sort_setting_description2));

    }

    private void createActionAndroid(@NonNull List<GuidedAction> actions) {

        GuidedAction action = new GuidedAction.Builder(getActivity())
                .id(ACTION_ID_CHKBOX_ANDROID)
                .title(getString(R.string.title_mediavisible))
                .editable(false)
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(myPref.GetMediaVisible())
                .build();
        actions.add(action);
    }

    /**
     * Builds a checkbox seeded from the stored NAS visibility; its clicks route to settingNasMusic
     * through the 0x40000 group.
     */
    private void createActionNas(@NonNull List<GuidedAction> actions) {

        GuidedAction action = new GuidedAction.Builder(getActivity())
                .id(ACTION_ID_CHKBOX_NAS)
                .title(getString(R.string.title_nasvisible))
                .editable(false)
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(myPref.GetNasVisible())
                .build();
        actions.add(action);
    }
    // Settings
    private void settingSortType(int sort) {
        myPref.putSortAlbum(sort);
    }
    private void settingAndroidMusic(boolean isVisible) { myPref.putMediaVisible(isVisible); }
    private void settingNasMusic(boolean isVisible) {
        myPref.putNasVisible(isVisible);
    }

}
