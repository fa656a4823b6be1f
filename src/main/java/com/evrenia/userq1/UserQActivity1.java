/*
 * First page of a quick questionnaire that can also run as a step of the setup wizard. onCreate
 * picks the wizard layout or the plain one from the first-launch flag, wires the Next and Skip
 * buttons and records wizard step 2. Next opens page two; Skip shows a confirmation dialog whose
 * positive answer, delivered to doPositiveClick, either returns to the screen the questionnaire
 * was opened from or turns analytics off and moves on to setup or the playlist.
 */
package com.evrenia.userq1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.player.AudioPlayerActivity;
import com.evrenia.playlist.PlayListActivity;
import com.evrenia.userq2.UserQActivity2;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.wizard.BaseWizardActivity;
import com.evrenia.wizard.SettingSynchonizationMusicActivity;

import jp.wellavio.cdreco.R;
import jp.wellavio.info.NotifyDialogFragment;
import jp.wellavio.info.NotifyDialogFragmentListener;

/**
 * クイックアンケート 1ページ目
 *
 */
public class UserQActivity1 extends BaseWizardActivity
        implements View.OnClickListener, NotifyDialogFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MyApplication app = (MyApplication) getApplication();
        Thread.UncaughtExceptionHandler handler = new MyUncaughtExceptionHandler(app);
        // Replaces the process-wide default handler for uncaught exceptions each time this
        // activity is created.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        mMyPreferences = new MyPreferences(this);
        if (mMyPreferences.isFirstLaunch()) {
            setContentView(R.layout.activity_user_question_page1_wizard);
            // The progress widgets exist only in the wizard layout, which is why updateProgressBar
            // is called only under the same first-launch check below.
            mProgressBarCompleteStep = (ProgressBar) findViewById(R.id.progress_bar_wizard);
            mTextviewCompleteStep = (TextView) findViewById(R.id.textview_progress_complete);
        } else {
            setContentView(R.layout.activity_user_question_page1);
        }

        findViewById(R.id.UserQ1_Next_button).setOnClickListener(this);
        findViewById(R.id.UserQ1_Skip_button).setOnClickListener(this);

        if (mMyPreferences.isFirstLaunch()){
            // 초기 설정 제목을 표시
            setCenterActionBar(getResources().getString(R.string.initial_setting));
            // 진행 바를 2단계로 갱신
            updateProgressBar(2);
        }
        // Step 2 is saved on every creation, not only during first launch.
        saveCurrentStepInWizardScreen();
    }

    /**
     * 위저드 화면의 현재 단계를 저장
     */
    private void saveCurrentStepInWizardScreen(){
        mMyPreferences.putStepInWizardScreen(2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Any view other than the two buttons closes this page; placing default first does not
            // change which case matches.
            default:
                finish();
                break;

            case R.id.UserQ1_Next_button:
                startNextActivityWithAnimation(new Intent(this, UserQActivity2.class));
                break;

            case R.id.UserQ1_Skip_button:
                NotifyDialogFragment dialog = NotifyDialogFragment.newInstance(
                        R.string.userq1_skip_dialog_title,
                        R.string.userq1_skip_dialog_message,
                        R.string.userq1_skip_dialog_button_yes,
                        R.string.userq1_skip_dialog_button_no);
                dialog.setDialogListener(this);
                // Not cancelable, so the user has to answer with one of the two buttons.
                dialog.setCancelable(false);

                dialog.show(getFragmentManager(), "skipdialog");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MyApplication app = (MyApplication) getApplication();
        app.bootCount = 0;
    }

    @Override
    public void doPositiveClick() {
        Intent intent;

        // A non-null value names the screen the questionnaire came from: the audio player's simple
        // class name returns there, and any other value goes to the playlist.
        String identifier = mMyPreferences.confirmExpQuestionnaireFrom();
        if (identifier != null) {
            if (identifier.equals(AudioPlayerActivity.class.getSimpleName())) {
                intent = new Intent(this, AudioPlayerActivity.class);
            } else {
                intent = new Intent(this, PlayListActivity.class);
            }

            final String exp_questionnatire = "questionnaire_completed";
            intent.putExtra("KEY_SKIP_INFORMATION", true);
            intent.putExtra(exp_questionnatire, "NO");
            startNextActivityWithAnimation(intent);
        } else {
            // With no origin screen, the fixed version value is stored and analytics is turned off
            // both in the saved settings and in the running manager.
            mMyPreferences.setKeyUserqLastVersion(538314528L);

            mMyPreferences.setAnalyticsEventSubmit(false);
            MyApplication app = (MyApplication) getApplication();
            app.analyticsManager.setLoggingFlag(false);
            mMyPreferences.setUserqAppStartAndUnlogging(false);

            // During first launch the wizard continues with music synchronization; otherwise the
            // playlist opens.
            if (mMyPreferences.isFirstLaunch()){
                intent = new Intent(this, SettingSynchonizationMusicActivity.class);
            }
            else
                intent = new Intent(this, PlayListActivity.class);
            intent.putExtra("KEY_SKIP_INFORMATION", true);
            startNextActivityWithAnimation(intent);
        }
    }

    /**
     * Declining the skip does nothing, leaving the user on this page.
     */
    @Override
    public void doNegativeClick() {

    }

}
