/*
 * Third questionnaire page, asking for gender with a radio group. Each check change stores 0 for
 * male, 1 for female or 2 for any other button, and enables Next. onCreate attaches that listener
 * before restoring the saved value, so restoring a male or female answer also goes through the
 * listener. A saved 2 or any other value restores no check and leaves Next disabled. Next and Prev
 * move to the neighbouring pages, and Back behaves like Prev.
 */
package com.evrenia.userq3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.userq2.UserQActivity2;
import com.evrenia.userq4.UserQActivity4;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.wizard.BaseWizardActivity;

import jp.wellavio.cdreco.R;

/**
 * クイックアンケート 3ページ目
 *
 */
public class UserQActivity3 extends BaseWizardActivity implements View.OnClickListener {

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MyApplication app = (MyApplication) getApplication();
        Thread.UncaughtExceptionHandler handler = new MyUncaughtExceptionHandler(app);
        // Replaces the process-wide default uncaught exception handler, as the other questionnaire
        // pages here also do on creation.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        mMyPreferences = new MyPreferences(this);
        if (mMyPreferences.isFirstLaunch()) {
            setContentView(R.layout.activity_user_question_page3_wizard);
            mProgressBarCompleteStep = (ProgressBar) findViewById(R.id.progress_bar_wizard);
            mTextviewCompleteStep = (TextView) findViewById(R.id.textview_progress_complete);
        } else {
            setContentView(R.layout.activity_user_question_page3);
        }

        findViewById(R.id.UserQ3_Next_button).setOnClickListener(this);
        findViewById(R.id.UserQ3_Prev_button).setOnClickListener(this);

        // gender selection
        RadioGroup radioGroup1 = (RadioGroup) findViewById(R.id.UserQ3_radioGroup1);
        RadioGroup.OnCheckedChangeListener listener
            = new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton radioBtn = (RadioButton) findViewById(checkedId);
                    int gender;
                    if (checkedId == R.id.userq3_radioButton_male) {
                        // a male
                        gender = 0;
                    } else if (checkedId == R.id.userq3_radioButton_female) {
                        // a female
                        gender = 1;
                    } else {
                        // N/A
                        gender = 2;
                    }

                    // Saved on every change, so the answer is kept even if the user leaves without
                    // pressing Next.
                    mMyPreferences.setKeyUserqLastMale(gender);
                    enableNextButton();
                }
            };

        // Attached before the restore below, so the check() calls there fire it and rewrite the
        // same stored value.
        radioGroup1.setOnCheckedChangeListener(listener);

        int male = mMyPreferences.getKeyUserqLastMale();
        // Only 0 and 1 restore a check; 2, the value stored for the remaining button, and anything
        // else leave the group empty and Next disabled.
        if (male == 0) {
            // set male
            ((RadioGroup) findViewById(R.id.UserQ3_radioGroup1)).check(R.id.userq3_radioButton_male);
            enableNextButton();
        } else if (male == 1) {
            // set female
            ((RadioGroup) findViewById(R.id.UserQ3_radioGroup1)).check(R.id.userq3_radioButton_female);
            enableNextButton();
        } else {
            findViewById(R.id.UserQ3_Next_button).setEnabled(false);
        }

        if (mMyPreferences.isFirstLaunch()){
            // 초기 설정 제목을 표시
            setCenterActionBar(getResources().getString(R.string.initial_setting));
            // 진행 바를 2단계로 갱신
            updateProgressBar(2);
        }
    }

    /**
     * 다음 버튼을 클릭할 수 있도록
     */
    private void enableNextButton(){
        findViewById(R.id.UserQ3_Next_button).setEnabled(true);
        // In the wizard layout the enabled state also needs the wizard button background.
        if (mMyPreferences.isFirstLaunch()){
            findViewById(R.id.UserQ3_Next_button).setBackgroundResource(R.drawable.button_in_wizard);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            default:
                // Any view other than the two buttons closes this page.
                finish();
                break;

            case R.id.UserQ3_Next_button:
                intent = new Intent(this, UserQActivity4.class);
                startNextActivityWithAnimation(intent);
                break;

            case R.id.UserQ3_Prev_button:
                intent = new Intent(this, UserQActivity2.class);
                startPreviousActivityWithAnimation(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super: Back reopens page two with the backward transition rather than just
        // closing this page.
        Intent intent = new Intent(UserQActivity3.this, UserQActivity2.class);
        startPreviousActivityWithAnimation(intent);
    }
}
