/*
 * Runs a two-page user questionnaire: the first page offers to go on or skip, and the second
 * collects birth year, gender, prefecture and area through spinners and a radio group. Each answer
 * is written to MyPreferences as soon as it is chosen, and enableNextButton rereads those stored
 * answers to decide whether the completion button may be enabled. The prefecture and area spinners
 * share the area adapter and the prefChange flag, so a prefecture choice refills the areas and
 * stores the first area itself. Skipping turns analytics off, and completing turns it on and may
 * record an app-start event. Both pick the next activity from first-launch state and from where
 * the questionnaire was opened.
 */
package com.evrenia.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.player.AudioPlayerActivity;
import com.evrenia.playlist.PlayListActivity;
import com.evrenia.playlist.artisttabs.ArtistTabsFragment;
import com.evrenia.playlist.tv.TVPlayListActivity;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.util.ResponsiveSpinner;
import com.evrenia.util.UtilFunc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.wellavio.cdreco.R;
import jp.wellavio.info.NotifyDialogFragment;
import jp.wellavio.info.NotifyDialogFragmentListener;

public class UserQSimpleActivity extends BaseWizardActivity {

    private static final String TAG = UserQSimpleActivity.class.getSimpleName();
    /**
     * Intent extra key read in onCreate; when its boolean is true the screen opens on the second
     * page instead of the first.
     */
    public static final String MODE = "UserQSimpleActivity.mode";

    // for view mode
    private static final int POS_QUESTION_1 = 0;
    /**
     * Page indexes passed to changeViewMode; any value other than POS_QUESTION_1 is treated as the
     * second page.
     */
    private static final int POS_QUESTION_SIMPLE = 1;

    /**
     * Birth-year spinner positions are offsets from calcStartYear: position i stands for year 1915
     * + i. So the default position calcBeforeWidth (65) selects 1980, and a stored year is turned
     * back into a position by subtracting 1915.
     */
    private static final int calcStartYear = 1915;
    private static final int calcBaseYear = 1980;
    private static final int calcBeforeWidth = calcBaseYear - calcStartYear;
    /**
     * Years allowed after calcBaseYear; together with calcBeforeWidth this caps the list at 65 +
     * 50 + 1 = 116 entries.
     */
    private static final int calcAfterWidth = 50;

    private Button mBtnQ1Next;
    private Button mBtnSimplePrev;
    private Button mBtnSimpleNextOrComplete;
    private Button mBtnQ1SkipOrCancel;

    private RelativeLayout mLayoutQ1;
    private RelativeLayout mLayoutSimple;
    private RelativeLayout mLayoutProgressBar;

    // for prefecture and area
    private List<String> prefectureStringArray = new ArrayList<String>();
    /**
     * Parallel to prefectureStringArray: the area list at index k belongs to the prefecture at
     * index k, so spinner positions of the prefecture spinner can index it directly.
     */
    private List<List<String>> areaStringArray = new ArrayList<List<String>>();
    /**
     * Set by the prefecture listener and consumed by the next area-spinner event; see the area
     * listener for how it is cleared.
     */
    private boolean prefChange=false;
    
    /**
     * Switches between the two pages, playing enter/exit animations going forward and trans_back
     * animations going back. Both layouts are animated before their visibility is set, so the
     * hidden page animates out while the shown one animates in.
     */
    private void changeViewMode(int pos) {
        Animation animIn;
        Animation animOut;
        View viewShow;
        View viewHide;

        if (pos != POS_QUESTION_1) {
            animIn = AnimationUtils.loadAnimation(this, R.anim.enter);
            animOut = AnimationUtils.loadAnimation(this, R.anim.exit);

            viewShow = mLayoutSimple;
            viewHide = mLayoutQ1;
        } else {
            animIn = AnimationUtils.loadAnimation(this, R.anim.trans_back_in);
            animOut = AnimationUtils.loadAnimation(this, R.anim.trans_back_out);

            viewShow = mLayoutQ1;
            viewHide = mLayoutSimple;
        }
        viewShow.startAnimation(animIn);
        viewHide.startAnimation(animOut);
        mLayoutQ1.setVisibility(pos == POS_QUESTION_1 ? View.VISIBLE : View.GONE);
        mLayoutSimple.setVisibility(pos == POS_QUESTION_SIMPLE ? View.VISIBLE : View.GONE);

        // フォーカスを現在の移動先へ移す
        if (pos == POS_QUESTION_1) {
            mBtnQ1SkipOrCancel.requestFocus();
        } else if (pos == POS_QUESTION_SIMPLE) {
            ResponsiveSpinner spinner = (ResponsiveSpinner) findViewById(R.id.userq2_spinner);
            spinner.requestFocus();
        }
    }

    /**
     * Passes the spinner position, not the calendar year, together with the start year; the caller
     * in onCreate supplies positions 0, 1, 2 and so on.
     */
    private String makeYearString(int year) {
        return UtilFunc.makeYearString(year, calcStartYear);
    }


    /**
     * Parses the address string array, which is laid out as groups: a prefecture name, one entry
     * that is skipped, then area names up to a "***" separator. For example
     * ["A","x","a1","a2","***","B","y","b1","***"] gives prefectures [A, B] and areas [[a1, a2],
     * [b1]]. The separator itself is never stored, and the last group may end at the array end
     * without one. Both lists are cleared first, so calling this again rebuilds them rather than
     * appending.
     */
    private void makePrefectureAreaLists() {
        prefectureStringArray.clear();
        areaStringArray.clear();

        String[] addrStrArr = getResources().getStringArray(R.array.userq4_addr_list);
        int p = 0;
        int i = 0;
        for (; i < addrStrArr.length;) {
            prefectureStringArray.add(addrStrArr[i++]);//prefecture
            if (i >= addrStrArr.length) break;
            i++;// skip next entry
            if (i >= addrStrArr.length) break;

            // areas follow until the "***" separator
            areaStringArray.add(new ArrayList<String>());
            while (i < addrStrArr.length) {
                // The post-increment has already advanced i, so the area just tested is read back
                // at i - 1.
                if (addrStrArr[i++].equalsIgnoreCase("***")) break;
                areaStringArray.get(p).add(addrStrArr[i - 1]); // area
            }
            p++;
        }
    }

    /**
     * Refills the shared area adapter with the areas of prefecture index selected and reattaches
     * it to the area spinner. selected must be a valid index into areaStringArray.
     */
    private void setAreaStrings(int selected, ArrayAdapter<String> aAdapter) {
        // Arraylist要素をDataAdapterに格納
        aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aAdapter.clear();
        for (int i = 0; i < areaStringArray.get(selected).size(); i++) {
            aAdapter.add(areaStringArray.get(selected).get(i));

        }

        // Spinnerにアダプタ設定
        ResponsiveSpinner spinner = (ResponsiveSpinner) findViewById(R.id.userq4_area_spinner);
        spinner.setAdapter(aAdapter);
    }

    /**
     * Fills the prefecture adapter with every prefecture, attaches it, then fills the area spinner
     * for the prefecture at index selected. The prefecture spinner's own selection is not set
     * here; onCreate does that afterwards.
     */
    private void setPrefectureAreaStrings(int selected, ArrayAdapter<String> pAdapter,
                                          ArrayAdapter<String> aAdapter) {
        // Arraylist要素をDataAdapterに格納
        pAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pAdapter.clear();
        for (int i = 0; i < prefectureStringArray.size(); i++) {
            pAdapter.add(prefectureStringArray.get(i));

        }

        // Spinnerにアダプタ設定
        ResponsiveSpinner spinner = (ResponsiveSpinner) findViewById(R.id.userq4_prefecture_spinner);
        spinner.setAdapter(pAdapter);

        setAreaStrings(selected, aAdapter);
    }

    /**
     * Enables the completion button only when a birth year above zero, a gender of 0 or 1, and
     * non-empty prefecture and area are all stored. It only ever enables; a later answer that
     * fails the check (such as gender 2) leaves the button as it was.
     */
    private void enableNextButton() {
        int make = mMyPreferences.getKeyUserqBirthYear();
        int gender = mMyPreferences.getKeyUserqLastMale();
        String city = mMyPreferences.getKeyUserqLastAddress();
        String area = mMyPreferences.getKeyUserqLastArea();

        // gender: 0 = male, 1 = female
        if (make > 0 &&
                (gender == 0 || gender == 1) &&
                !TextUtils.isEmpty(city) &&
                !TextUtils.isEmpty(area)) {

            // The button starts disabled (in the layout) and is enabled once all four answers are stored.
            mBtnSimpleNextOrComplete.setEnabled(true);
            mBtnSimpleNextOrComplete.setBackgroundResource(R.drawable.button_in_wizard);
        }
    }

    /**
     * Sends an "app_start" event with gender, prefecture and area as string parameters and the
     * birth year as a numeric value, all read back from preferences rather than from the widgets.
     */
    private void recordAnalytics() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sex", String.valueOf(mMyPreferences.getKeyUserqLastMale()));
        params.put("pref", mMyPreferences.getKeyUserqLastAddress());
        params.put("region", mMyPreferences.getKeyUserqLastArea());
        HashMap<String, Double> values = new HashMap<String, Double>();
        values.put("yob", (double) mMyPreferences.getKeyUserqBirthYear());
        ((MyApplication) getApplication()).analyticsManager.recordLog("app_start", params, values);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed before any view work so that a crash during the rest of setup is already
        // routed to the application's handler.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication) getApplication()));

        setContentView(R.layout.activity_user_question_simple);

        mMyPreferences = new MyPreferences(this);
        mProgressBarCompleteStep = (ProgressBar) findViewById(R.id.progress_bar_wizard);
        mTextviewCompleteStep = (TextView) findViewById(R.id.textview_progress_complete);
        mLayoutProgressBar = (RelativeLayout) findViewById(R.id.progressbar_in_question_screen);

        mLayoutQ1 = (RelativeLayout) findViewById(R.id.UserQ1_layout);
        mLayoutSimple = (RelativeLayout) findViewById(R.id.UserQSimple_layout);

        mBtnQ1SkipOrCancel = (Button) findViewById(R.id.UserQ1_Skip_button);
        mBtnQ1Next = (Button) findViewById(R.id.UserQ1_Next_button);
        mBtnSimplePrev = (Button) findViewById(R.id.UserQSimple_Prev_button);
        mBtnSimpleNextOrComplete = (Button) findViewById(R.id.UserQSimple_Next_button);
        //update progress percent here
        int countQuestion = 2;
        // Tells the base wizard class that this screen has two question pages.
        updateProgressBar(countQuestion);

        // 1/2, 2/2のタイトルにする
        TextView title1 = (TextView) findViewById(R.id.UserQ1_Title_text);
        TextView title2 = (TextView) findViewById(R.id.UserQSimple_Title_text);
        // The layout titles carry four-page numbering; only the exact substrings "1/4" and "2/4"
        // are rewritten, and a title without them is left unchanged.
        String buf = title1.getText().toString().replace("1/4", "1/2");
        title1.setText(buf);
        buf = title2.getText().toString().replace("2/4", "2/2");
        title2.setText(buf);

        //回答が済んでいたら完了ボタンを有効にしてやる
        enableNextButton();

        // 開始ページ
        boolean openQ1 = false;
        if (null != getIntent()) {
            // Missing intent or missing extra both leave openQ1 false, which opens the first page.
            openQ1 = getIntent().getBooleanExtra(MODE, false);
        }

        // On first launch the wizard title and progress bar are shown. Otherwise this is a later
        // edit of the answers, so the progress bar is hidden and the buttons are relabelled as
        // cancel and done.
        if (mMyPreferences.isFirstLaunch()) {
            // set title
            setCenterActionBar(getResources().getString(R.string.initial_setting));

            // show progress bar
            mLayoutProgressBar.setVisibility(View.VISIBLE);

        } else {
            // set title
            setCenterActionBar("");

            // hide progress bar
            mLayoutProgressBar.setVisibility(View.GONE);

            // then change text into 'done button' and 'cancel button'
            mBtnQ1SkipOrCancel.setText(R.string.cancel_message);
            mBtnSimpleNextOrComplete.setText(R.string.done_integration_tair_button);
        }
        if (openQ1) {
            mLayoutQ1.setVisibility(View.GONE);
            mLayoutSimple.setVisibility(View.VISIBLE);
        } else {
            mLayoutQ1.setVisibility(View.VISIBLE);
            mLayoutSimple.setVisibility(View.GONE);
        }

        // デフォルトは昭和５５年
        int birthYearPos = mMyPreferences.getKeyUserqBirthYear();
        // A stored birth year of 0 means unanswered and selects the default position 65 (1980).
        // Otherwise, for example, a stored 1990 becomes position 75.
        birthYearPos = (0 == birthYearPos) ? calcBeforeWidth : (birthYearPos - calcStartYear);

        // 年のspinnerリスト作成
        // region ・1915年から現在の年まで（最大2030年）
        ArrayAdapter<String> yAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
        yAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Date date = new Date(System.currentTimeMillis());
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String strNow = sdf.format(date);

        int addBirthYear = 0; // 現在の年数
        // One entry per year from 1915 to the current year inclusive; a current year 40 years past
        // 1915 gives 41 entries, positions 0 to 40.
        addBirthYear = Integer.parseInt(strNow) - calcStartYear + 1;
        // The cap limits the entry count to the years 1915 through 1980 + 50 = 2030.
        if (addBirthYear > calcBeforeWidth + calcAfterWidth + 1) {
            addBirthYear = calcBeforeWidth + calcAfterWidth + 1;
        }

        // Each entry's position equals its offset from 1915, which the listener relies on when it
        // stores pos + calcStartYear.
        for (int i = 0; i < addBirthYear; i++) {
            yAdapter.add(makeYearString(i));
        }

        //endregion

        // Spinnerにadapter流し込んでlister登録
        ResponsiveSpinner ySpinner = (ResponsiveSpinner) findViewById(R.id.userq2_spinner);
        ySpinner.setAdapter(yAdapter);
        ySpinner.setSelection(birthYearPos, false);//これでイベントは飛ばない
        // Attached after the initial selection, so opening the screen alone stores no birth year.
        // Each later pick stores 1915 + position, for example position 75 stores 1990, then
        // rechecks the completion button.
        ySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                ResponsiveSpinner spinner = (ResponsiveSpinner) parent;
                int pos = spinner.getSelectedItemPosition();
                mMyPreferences.setKeyUserqLastBirthYear(pos + calcStartYear);
                enableNextButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // 男女のラジオボタン

        RadioGroup rGroup = (RadioGroup) findViewById(R.id.UserQ3_radioGroup1);

        // A stored value other than 0 or 1 leaves both radio buttons unchecked.
        int gender = mMyPreferences.getKeyUserqLastMale();
        if (gender == 0) {
            rGroup.check(R.id.userq3_radioButton_male);
        } else if (gender == 1) {
            rGroup.check(R.id.userq3_radioButton_female);
        }

        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the two buttons stores 2, which enableNextButton does
                // not accept as an answer.
                int sex = 2;
                if (checkedId == R.id.userq3_radioButton_male) {
                    sex = 0;
                } else if (checkedId == R.id.userq3_radioButton_female) {
                    sex = 1;
                }

                mMyPreferences.setKeyUserqLastMale(sex);
                enableNextButton();
            }
        });

        // Starting positions used when nothing matching is stored: prefecture index 12 and the
        // first area of that prefecture.
        int positionCode = 12; // デフォルトは東京
        int positionArea = 0; // 初期値 市区町村
        makePrefectureAreaLists();

        String code = mMyPreferences.getKeyUserqLastAddress();
        // Stored prefecture names are matched case-insensitively against the parsed list; no match
        // keeps index 12.
        if (code != null) {
            for (int i = 0; i < prefectureStringArray.size(); i++) {
                if (prefectureStringArray.get(i).equalsIgnoreCase(code)) {
                    positionCode = i; // 都道府県候補番号を得る
                    break;
                }
            }
        }
        String area = mMyPreferences.getKeyUserqLastArea();
        if (area != null) {
            // The stored area is searched only within the chosen prefecture's list, so an area
            // from another prefecture falls back to position 0.
            for (int i = 0; i < areaStringArray.get(positionCode).size(); i++) {
                if (areaStringArray.get(positionCode).get(i).equalsIgnoreCase(area)) {
                    positionArea = i; // 市区町村候補番号を得る
                    break;
                }
            }
        }

        // Spinnerに表示する要素を設定
        ArrayAdapter<String> pAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<String> aAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
        // Both adapters are filled before the spinners' selections are set, so setSelection
        // positions refer to the new contents.
        setPrefectureAreaStrings(positionCode, pAdapter, aAdapter);

        Log.i(TAG, "Prefecture=" + prefectureStringArray.get(positionCode) + ", Area=" + areaStringArray.get(positionCode).get(positionArea));

        // Spinnerを設定
        ResponsiveSpinner pSpinner = (ResponsiveSpinner) findViewById(R.id.userq4_prefecture_spinner);
        // Selection is set before the listener is attached, like the year spinner, so the initial
        // position stores nothing.
        pSpinner.setSelection(positionCode, false);
        // Stores the chosen prefecture, raises prefChange, and refills the area spinner from the
        // shared aAdapter. Only when the name differs from the stored one is the area reset to the
        // new list's first entry, or to "" when the list is empty. The empty string then keeps the
        // completion button from being enabled by this call.
        pSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ResponsiveSpinner spinner = (ResponsiveSpinner) parent;
                String addr = (String) spinner.getSelectedItem();
                int positionCode = spinner.getSelectedItemPosition();

                String prevAddr = mMyPreferences.getKeyUserqLastAddress();
                mMyPreferences.setKeyUserqLastAddress(addr);
                prefChange=true;
                
                setAreaStrings(positionCode, aAdapter);
                if (addr != null && !addr.equalsIgnoreCase(prevAddr)) {
                    mMyPreferences.setKeyUserqLastArea(aAdapter.getCount() > 0 ? aAdapter.getItem(0) : "");
                }
                enableNextButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        //現在の選択値を拾う（でもsetterは呼んでやらない）
        ResponsiveSpinner aSpinner = (ResponsiveSpinner) findViewById(R.id.userq4_area_spinner);
        // The stored area's position is restored here without writing it back to preferences.
        aSpinner.setSelection(positionArea, false);
        aSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                ResponsiveSpinner spinner = (ResponsiveSpinner) parent;
                String addr = (String) spinner.getSelectedItem();
                // A prefecture change refills the area adapter, and the area event that follows is
                // assumed to come from that refill. So the flag makes that one event skip saving,
                // and the prefecture listener stores the first area of the new prefecture. The flag
                // is cleared on every area event, whether or not it saved.
                if(!prefChange ){
                	mMyPreferences.setKeyUserqLastArea(addr);
                	enableNextButton();
                }
                prefChange = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //
        // ボタンのアクションを定義する
        //
        mBtnQ1SkipOrCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirmation dialog for skipping; it is made non-cancelable below, so it closes
                // only through its two buttons.
                NotifyDialogFragment dialog = NotifyDialogFragment.newInstance(R.string
                                .userq1_skip_dialog_title, R.string.userq1_skip_dialog_message, R.string
                                .userq1_skip_dialog_button_yes, R.string.userq1_skip_dialog_button_no
                );

                dialog.setDialogListener(new NotifyDialogFragmentListener() {

                    //if Positive button is clicked,
                    @Override
                    public void doPositiveClick() {
                        // The skip path stores the same version constant as the completion path,
                        // so both count as having answered this questionnaire version. It turns
                        // analytics submission and logging off and clears the pending app-start
                        // flag, so no app_start event is sent later.
                        mMyPreferences.setKeyUserqLastVersion(538314528L);
                        mMyPreferences.setAnalyticsEventSubmit(false);   // 今後は記録を送らない
                        ((MyApplication) getApplication()).analyticsManager.setLoggingFlag(false);  // 送信を停止
                        mMyPreferences.setUserqAppStartAndUnlogging(false);
                        Intent intent;
                        // First launch continues the wizard. Otherwise the return target comes
                        // from confirmExpQuestionnaireFrom: the audio player's class name returns
                        // to the player, any other non-null value goes to the TV or normal
                        // playlist, and both carry "NO". A null value goes to the playlist with no
                        // such extra.
                        if (mMyPreferences.isFirstLaunch()) {
                            //if first launch, go to Music Sync Activity
                            intent = new Intent(UserQSimpleActivity.this, SettingSynchonizationMusicActivity.class);
                        } else {
                            //else, go back to the player or playlist
                            String fromOption = mMyPreferences.confirmExpQuestionnaireFrom();
                            if (null != fromOption) {
                                // going from Completed Questionnaire, go back to that View
                                if (fromOption.equals(AudioPlayerActivity.class.getSimpleName())) {
                                    intent = new Intent(UserQSimpleActivity.this,
                                            AudioPlayerActivity.class);
                                } else {
                                    Class c = (isAndroidTV()) ? TVPlayListActivity.class :
                                            PlayListActivity.class;
                                    intent = new Intent(UserQSimpleActivity.this, c);
                                }
                                intent.putExtra("questionnaire_completed", "NO"); //NO, cancel
                            } else {
                                Class c = (isAndroidTV()) ? TVPlayListActivity.class :
                                        PlayListActivity.class;
                                //else normal go by just Wizard
                                intent = new Intent(UserQSimpleActivity.this, c);
                            }
                        }

                        // going from Questionnaire Activity directly, MUST assign wizard skip key
                        intent.putExtra("KEY_SKIP_INFORMATION", true);

                        startNextActivityWithAnimation(intent);
                    }

                    // Leaves the user on the first page with no preference changes.
                    @Override
                    public void doNegativeClick() {
                        //do Cancel task (nothing)

                    }
                });

                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), "skipdialog");
            }
        });

        mBtnQ1Next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeViewMode(POS_QUESTION_SIMPLE);
            }
        });

        mBtnSimplePrev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeViewMode(POS_QUESTION_1);
            }
        });

        // Logging is switched on before recordAnalytics runs, and the pending app-start flag is
        // cleared afterwards. The flag is cleared even when no event was recorded, so at most one
        // app_start event comes from this screen.
        mBtnSimpleNextOrComplete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mMyPreferences.setAnalyticsEventSubmit(true);   // 今後は記録を送る
                ((MyApplication) getApplication()).analyticsManager.setLoggingFlag(true);  // 送信を再開

                if (mMyPreferences.getUserqAppStartAndUnlogging()) {
                    // 送信せねば
                    recordAnalytics();
                    Log.d("CDReco", "Event submit app_start");
                }
                mMyPreferences.setUserqAppStartAndUnlogging(false);
                // UserqVerを記録
                mMyPreferences.setKeyUserqLastVersion(538314528L);

                Intent intent;
                // On first launch the wizard moves on to music sync with the skip key false.
                if (mMyPreferences.isFirstLaunch()) {
                    //if first launch, do not skip, go to Music Sync Activity
                    intent = new Intent(UserQSimpleActivity.this, SettingSynchonizationMusicActivity.class);
                    intent.putExtra("KEY_SKIP_INFORMATION", false);

                    startNextActivityWithAnimation(intent);
                } else {

                    // With a known origin, the value picks the target and the extra. The player's
                    // or playlist's class name gives "YES", and the playlist name followed by
                    // ARTIST_TABS gives ARTIST_TABS. Any other value opens a playlist with no
                    // questionnaire_completed extra.
                    String fromOption = mMyPreferences.confirmExpQuestionnaireFrom();
                    if (null != fromOption) {
                        // going from Completed Questionnaire, go back to that View
                        if (fromOption.equals(AudioPlayerActivity.class.getSimpleName())) {
                            intent = new Intent(UserQSimpleActivity.this,
                                    AudioPlayerActivity.class);
                        } else {
                            Class c = (isAndroidTV()) ? TVPlayListActivity.class :
                                    PlayListActivity.class;
                            intent = new Intent(UserQSimpleActivity.this, c);
                        }

                        if (fromOption.equals(PlayListActivity.class.getSimpleName())) {
                            intent.putExtra("questionnaire_completed", "YES");
                        } else if (fromOption.equals(AudioPlayerActivity.class.getSimpleName())) {
                            intent.putExtra("questionnaire_completed", "YES");
                        } else if (fromOption.equals(PlayListActivity.class.getSimpleName() +
                                ArtistTabsFragment.ARTIST_TABS)) {
                            intent.putExtra("questionnaire_completed", ArtistTabsFragment.ARTIST_TABS);
                        }

                        // This branch starts the target directly and finishes, without the
                        // wizard's transition used in the other branches.
                        startActivity(intent);
                        finish();


                    } else {
                        Class c = (isAndroidTV()) ? TVPlayListActivity.class :
                                PlayListActivity.class;
                        //else normal go by just Wizard
                        intent = new Intent(UserQSimpleActivity.this, c);
                        startNextActivityWithAnimation(intent);
                    }
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back on the second page returns to the first page instead of leaving. Only from the
        // first page does the default back handling run, after which bootCount is reset to 0.
        if (mLayoutSimple.getVisibility() == View.VISIBLE) {
            changeViewMode(POS_QUESTION_1);
        } else {
            super.onBackPressed();
            MyApplication myApplication = (MyApplication) getApplication();
            myApplication.bootCount=0;
        }
    }

}
