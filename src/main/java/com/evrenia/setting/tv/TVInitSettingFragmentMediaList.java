/*
 * The last setup step, which asks whether the media list should be shown. The answer is stored as
 * a boolean preference. Any click then opens the playlist and finishes this activity, so the setup
 * steps do not stay behind it.
 */
package com.evrenia.setting.tv;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.evrenia.cdreco.MyPreferences;
import com.evrenia.playlist.tv.TVPlayListActivity;

import java.util.List;

import jp.wellavio.cdreco.R;

/**
 * MediaListを表示するかどうか確認します.
 */
public class TVInitSettingFragmentMediaList extends GuidedStepSupportFragment
{
    private final static int ACTION_YES = 0; // する
    private final static int ACTION_NO = 1;  // しない

    private MyPreferences myPref;

    private void addAction(List<GuidedAction> actions, long id, String title, String desc)
    {
        GuidedAction action = new GuidedAction.Builder(getActivity())
                .id(id)
                .title(title)
                .description(desc)
                .build();
        actions.add(action);
    }

    /**
     * MediaList設定を保存する
     * @param yes　MediaListを表示する場合はtrue, しない場合はfalseを渡す
     */
    private void setting(boolean yes)
    {
        // true means show the media list and false means hide it.
        myPref.putMediaVisible(yes);
    }

    /**
     * ファクトリーメソッド.
     * @return GuidedStepSupportFragmentのインスタンス
     */
    public static GuidedStepSupportFragment build()
    {
        return new TVInitSettingFragmentMediaList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        myPref = new MyPreferences(getActivity());
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist()
    {
        return new GuidanceStylist() {
            @Override
            public int onProvideLayoutId() {
                return R.layout.tv_fragment_media_list;
            }
        };
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState)
    {
        // Only the yes action carries a description.
        addAction(actions, ACTION_YES, getString(R.string.yes), getString(R.string.text_accept_sync_music));
        addAction(actions, ACTION_NO, getString(R.string.no), "");
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action)
    {
        // The switch only stores the choice. The code after it runs for every click, including ids
        // other than these two.
        switch ((int) action.getId()) {
            case ACTION_YES:
                setting(true);
                break;
            case ACTION_NO:
                setting(false);
                break;
        }

        // 音声一覧画面へ遷移
        startActivity(new Intent(getActivity(), TVPlayListActivity.class));

        // 本activityは終了
        getActivity().finish();
    }
}
