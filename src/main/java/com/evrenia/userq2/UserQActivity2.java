/*
 * Second questionnaire page, where the user picks a birth year from a spinner. The spinner lists
 * one entry per year from 1915 up to the current year, and a list position maps to a year by
 * adding 1915. onCreate restores the saved year as a position and keeps Next disabled until a year
 * has been saved or chosen. Each selection writes the chosen year straight to preferences. Next
 * and Prev move to the neighbouring pages, and Back behaves like Prev.
 */
package com.evrenia.userq2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.userq1.UserQActivity1;
import com.evrenia.userq3.UserQActivity3;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.util.ResponsiveSpinner;
import com.evrenia.util.UtilFunc;
import com.evrenia.wizard.BaseWizardActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.wellavio.cdreco.R;

/**
 * クイックアンケート 2ページ目
 *
 */
public class UserQActivity2 extends BaseWizardActivity implements View.OnClickListener{
    /**
     * Year shown at position 0; every conversion between list positions and years adds or
     * subtracts it.
     */
    private static final int calcStartYear = 1915;
    private static final int calcBaseYear = 1980;
    /**
     * 1980 - 1915 = 65, so position 65 is 1980, the default entry when no year is saved.
     */
    private static final int calcBeforeWidth = 65;   // calcBaseYear よりも前の部分
    private static final int calcAfterWidth  = 50;   // calcBaseYear よりも後の部分

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MyApplication app = (MyApplication) getApplication();
        Thread.UncaughtExceptionHandler handler = new MyUncaughtExceptionHandler(app);
        Thread.setDefaultUncaughtExceptionHandler(handler);

        mMyPreferences = new MyPreferences(this);
        if (mMyPreferences.isFirstLaunch()) {
            setContentView(R.layout.activity_user_question_page2_wizard);
            mProgressBarCompleteStep = (ProgressBar) findViewById(R.id.progress_bar_wizard);
            mTextviewCompleteStep = (TextView) findViewById(R.id.textview_progress_complete);
        } else {
            setContentView(R.layout.activity_user_question_page2);
        }

        findViewById(R.id.UserQ2_Next_button).setOnClickListener(this);
        findViewById(R.id.UserQ2_Prev_button).setOnClickListener(this);

        int prev_position = mMyPreferences.getKeyUserqBirthYear() ;
        // A saved value of 0 means no year yet: the spinner starts at 1980 and Next stays
        // disabled. Otherwise the year becomes a position, e.g. 1990 - 1915 = 75.
        if (prev_position == 0) {
            prev_position = calcBeforeWidth;
            findViewById(R.id.UserQ2_Next_button).setEnabled(false);
        } else {
            prev_position = prev_position - calcStartYear;
            findViewById(R.id.UserQ2_Next_button).setEnabled(true);
            if (mMyPreferences.isFirstLaunch()){
                findViewById(R.id.UserQ2_Next_button).setBackgroundResource(R.drawable.button_in_wizard);
            }
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Date date = new Date(System.currentTimeMillis());

        int thisYear = Integer.parseInt(new SimpleDateFormat("yyyy").format(date));
        // Entry count for 1915 through the current year inclusive, hence the + 1.
        int limitYear = thisYear - calcStartYear + 1;

        if (limitYear > calcBaseYear + calcAfterWidth) {
            limitYear = calcBaseYear + calcAfterWidth;
        }

        for (int index = 0; index < limitYear; index++) {
            arrayAdapter.add(makeYearString(index));
        }

        ResponsiveSpinner spinner = (ResponsiveSpinner) findViewById(R.id.userq2_spinner);

        spinner.setAdapter(arrayAdapter);
        // Restores the saved or default position without animation.
        spinner.setSelection(prev_position, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                ResponsiveSpinner spinner = (ResponsiveSpinner) parent;

                String item = (String) spinner.getSelectedItem();
                int pos     = spinner.getSelectedItemPosition();

                // Any selection counts as an answer and enables Next.
                findViewById(R.id.UserQ2_Next_button).setEnabled(true);
                if (mMyPreferences.isFirstLaunch()){
                    findViewById(R.id.UserQ2_Next_button).setBackgroundResource(R.drawable.button_in_wizard);
                }
                // Stores the year rather than the position: position 75 is saved as 1915 + 75 =
                // 1990.
                mMyPreferences.setKeyUserqLastBirthYear(pos + calcStartYear);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (mMyPreferences.isFirstLaunch()){
            // 초기 설정 제목을 표시
            setCenterActionBar(getResources().getString(R.string.initial_setting));
            // 진행 바를 2단계로 갱신
            updateProgressBar(2);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            // Any view other than the two buttons closes this page.
            default:
                finish();
                break;

            case R.id.UserQ2_Next_button:
                intent = new Intent(this, UserQActivity3.class);
                startNextActivityWithAnimation(intent);
                break;

            case R.id.UserQ2_Prev_button:
                intent = new Intent(this, UserQActivity1.class);
                startPreviousActivityWithAnimation(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so Back opens page one with the backward transition instead of only
        // closing this page.
        Intent intent = new Intent(UserQActivity2.this, UserQActivity1.class);
        startPreviousActivityWithAnimation(intent);
    }

    /**
     * Label for a list position, built from that position and the start year.
     */
    private String makeYearString(int index) {
        return UtilFunc.makeYearString(index, calcStartYear);
    }

}
