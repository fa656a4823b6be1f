/*
 * The user-info decision step that follows license agreement on first launch. "Next" pushes the
 * user info settings step. "Skip" asks for confirmation first. On yes, it stores a fixed
 * user-questionnaire version, turns off analytics submission and start/stop logging, switches
 * logging off in the running analytics manager, and pushes the media list step. On no, it does
 * nothing.
 */
package com.evrenia.setting.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;

import java.util.List;

import jp.wellavio.cdreco.R;

/**
 * AppLicence選択後にユーザー情報にした処理を行う.
 */
public class TVInitSettingFragmentConfirmUserInfo extends GuidedStepSupportFragment {

    /**
     * These constants are the action ids read back in onGuidedActionClicked.
     */
    private final static int ACTION_SKIP = 0; // スキップする
    private final static int ACTION_NEXT = 1; // ユーザー情報設定へ

    private MyPreferences myPref;

    private void addAction(List<GuidedAction> actions, long id, String title, String desc) {
        GuidedAction action = new GuidedAction.Builder(getActivity())
                .id(id)
                .title(title)
                .description(desc)
                .build();
        actions.add(action);
    }

    private void next() {
        GuidedStepSupportFragment nextStep = TVSettingFragmentUserInfo.build();
        // The step goes on the guided-step stack, so back returns here.
        add(getFragmentManager(), nextStep);
    }

    private void skip() {
        // スキップ確認ダイアログ
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        // The dialog cannot be dismissed with back, so the user must pick yes or no.
        ad.setCancelable(false);
        ad.setTitle(R.string.userq1_skip_dialog_title);
        ad.setMessage(R.string.userq1_skip_dialog_message_tv);
        ad.setPositiveButton(R.string.userq1_skip_dialog_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // 最新のバージョンとして保存する
                myPref.setKeyUserqLastVersion(538314528L);

                // 分析イベントの送信を無効にする
                myPref.setAnalyticsEventSubmit(false);

                // アプリ起動と停止のログ送信も無効にする
                myPref.setUserqAppStartAndUnlogging(false);

                // Besides the stored flags, logging is also switched off on the app's live
                // analytics manager.
                MyApplication.getMyApplication().analyticsManager.setLoggingFlag(false);

                GuidedStepSupportFragment nextStep = TVInitSettingFragmentMediaList.build();
                // The static add is the same call that next() uses through the inherited method.
                GuidedStepSupportFragment.add(getFragmentManager(), nextStep);

            }
        });
        ad.setNegativeButton(R.string.userq1_skip_dialog_button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.create().show();
    }

    /**
     * ファクトリーメソッド.
     *
     * @return GuidedStepSupportFragmentのインスタンス
     */
    public static GuidedStepSupportFragment build() {
        return new TVInitSettingFragmentConfirmUserInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myPref = new MyPreferences(getActivity());
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
            public int onProvideLayoutId() {
                return R.layout.tv_fragment_userinfo;
            }
        };
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Both actions have an empty description.
        addAction(actions, ACTION_SKIP, getString(R.string.userq1_skip_button), "");
        addAction(actions, ACTION_NEXT, getString(R.string.userq1_next_button), "");
    }

    // 選択・クリック時
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Ids other than skip and next are ignored.
        switch ((int) action.getId()) {
            case ACTION_SKIP:
                skip();
                break;
            case ACTION_NEXT:
                next();
                break;
        }
    }
}
