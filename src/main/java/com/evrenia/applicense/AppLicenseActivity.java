/*
 * Shows the app's license agreement as the first wizard screen and routes the user onward once it
 * has been accepted. onCreate loads the license page into a WebView. When the stored accepted
 * version is below the required constant, onCreate checks storage permission and runs the setup
 * steps, either directly or through onPermissionResult once permission arrives. onResume skips the
 * screen when the license is already accepted for the current language, forwarding to the
 * questionnaire, a saved wizard step or the playlist. The agree button saves version, language and
 * privacy choice before forwarding; the disagree button opens the quit dialog. The
 * application-wide bootCount is incremented on setup, reset to zero on pause, back and disagree,
 * and checked in onResume.
 */
package com.evrenia.applicense;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.permission.BaseActivity;
import com.evrenia.playlist.PlayListActivity;
import com.evrenia.playlist.TairScanDataFolder;
import com.evrenia.playlist.tv.TVPlayListActivity;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.util.UtilFunc;
import com.evrenia.wizard.BaseWizardActivity;
import com.evrenia.wizard.SettingSynchonizationMusicActivity;
import com.evrenia.wizard.TairIntegrationActivity;
import com.evrenia.wizard.UserQSimpleActivity;
import com.evrenia.wizard.WizardNoticeActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wellavio.cdreco.R;

public class AppLicenseActivity extends BaseWizardActivity implements View.OnClickListener, BaseActivity.PermissionResultListener  {
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    /**
     * Application object cast to MyApplication; it holds the shared bootCount and analyticsManager
     * that this activity reads and changes.
     */
    private MyApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before the superclass onCreate runs, so the field is already set by then.
        mApplication = (MyApplication) getApplication();
        super.onCreate(savedInstanceState);

        // Replaces the process-wide default handler for every thread, each time this activity is
        // created.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication) getApplication()));
        setContentView(R.layout.activity_applicense);

        mProgressBarCompleteStep = (ProgressBar) findViewById(R.id.progress_bar_wizard);
        mTextviewCompleteStep = (TextView) findViewById(R.id.textview_progress_complete);

        WebView webView = (WebView) findViewById(R.id.applicense_webView);
        // OEM builds show a license page bundled in the assets; other builds load the address from
        // a string resource.
        if (UtilFunc.isOEMVersion()) {
            webView.loadUrl("file:///android_asset/license/verbatim_eu.html");
        } else {
            webView.loadUrl(getString(R.string.licensce_url));
        }

        setCenterActionBar(getResources().getString(R.string.initial_setting));

        findViewById(R.id.applicense_button_agree).setOnClickListener(this);
        findViewById(R.id.applicense_button_notagree).setOnClickListener(this);

        // 利用許諾の版が古い場合のみ実施する
        mMyPreferences = new MyPreferences(this);
        // Only an older stored version triggers the permission check and setup steps; otherwise
        // onCreate skips them and onResume decides where to go.
        if(mMyPreferences.getAppLicenseVersion()<538969878L){

            // 外部ストレージのパーミッション確認
            String PERMISSON;
            // READ_EXTERNAL_STORAGE exists only from Jelly Bean on, so older systems check the
            // write permission instead.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                PERMISSON = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            } else {
                PERMISSON = Manifest.permission.READ_EXTERNAL_STORAGE;
            }
            int checkSelfPermission = ContextCompat.checkSelfPermission(this,PERMISSON);

            // 許可されていない時の処理
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED){
                // The outcome arrives in onPermissionResult, whose granted branch repeats the
                // steps of the else branch below.
                requestPermission(BaseActivity.PermissionType.EXTERNAL_STORAGE,this);
            }else{
                // Keep this sequence identical to the granted branch of onPermissionResult, since
                // either path may be the one that runs.
                mApplication.analyticsManager.setLoggingFlag(mMyPreferences.getAnalyticsEventSubmit());
                mApplication.bootCount++;
                checkAndCorrectUserqLastAddress();
                checkTairFolderExist();
                // Relies on the progress bar and text view looked up above, so those lookups must
                // stay before this call.
                updateProgressBar(1);
            }
        }

        // OEMアプリではprogressbarが表示してはいけない
        if(UtilFunc.isOEMVersion()){
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.progressbar_in_app_license);
            relativeLayout.setVisibility(View.GONE);
        }


        // プライバシーポリシーに関する設定
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox_opt_inout);
        // Layouts without the checkbox skip both the default check and the link setup; onClick
        // then stores no privacy choice.
        if (checkBox != null) {
            //opt in/outチェックボックスを標準で選択状態とする
            checkBox.setChecked(true);

            // プライバシーポリシーのURLリンク
            Linkify.addLinks((TextView) findViewById(R.id.tv_opt_inout), Pattern.compile(getString(R.string.applicense_app_privacy_policy)),
                    "http://policy.example/privacy.html", null, new Linkify.TransformFilter() {
                        @Override
                        public String transformUrl(Matcher matcher, String s) {
                            // Every match maps to the same fixed policy address; the pattern comes
                            // from the resource string, so that text is read as a regular
                            // expression.
                            return "http://policy.example/privacy.html";
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause resets the counter to zero, so it can only exceed 1 through increments made
        // since the last pause; in that case it is set back to 1 and this instance finishes
        // without routing.
        if(mApplication.bootCount > 1){

            mApplication.bootCount = 1;
            finish();
            return;
        }
        // Stays on this screen, waiting for a button, when the stored version is older or the
        // license was not accepted for the current language.
        if (mMyPreferences.getAppLicenseVersion()<538969878L // 利用許諾版に相違がある場合
                || !mMyPreferences.getAppLicenseLang(Locale.getDefault().getLanguage())) {

            return;
        }else if(mMyPreferences.getKeyUserqLastVersion()<538314528L){

            // The questionnaire has not been shown for the threshold version; the flag is stored
            // as the inverse of the analytics submit setting before opening it.
            mMyPreferences.setUserqAppStartAndUnlogging(!mMyPreferences.getAnalyticsEventSubmit());
            //ユーザーQがこのバージョンで表示されたことが無い場合の処理
            startNextActivityWithAnimation(new Intent(this, UserQSimpleActivity.class));
            return;
        }
        recordAnalytics();
        Intent intent = new Intent();
        // On first launch the saved wizard step picks the screen: 2 opens the questionnaire, 3
        // sync, 4 Tair, and 5 the playlist in OEM builds or the notice otherwise; any other value,
        // such as 0, also opens the questionnaire.
        if(mMyPreferences.isFirstLaunch()){
            //アプリの初回起動時で、前回中断がある場合はその中断の場所へ遷移
            switch (mMyPreferences.getStepInWizardScreen()) {
                case 2:
                    intent = new Intent(this, UserQSimpleActivity.class);
                    break;
                case 3:
                    intent = new Intent(this, SettingSynchonizationMusicActivity.class);
                    break;
                case 4:
                    intent = new Intent(this, TairIntegrationActivity.class);
                    break;
                case 5:
                    if(UtilFunc.isOEMVersion()) {
                        // The room number is cleared before any route into a playlist screen, here
                        // and in the non-first-launch branch.
                        mMyPreferences.putRoomNumber("");
                        if (isAndroidTV()) {
                            intent = new Intent(this, TVPlayListActivity.class);
                        } else {
                            intent = new Intent(this, PlayListActivity.class);
                        }
                    }else{
                        intent = new Intent(this, WizardNoticeActivity.class);
                    }
                    break;
                default:
                    intent = new Intent(this, UserQSimpleActivity.class);
                    break;
            }
        }else{
            mMyPreferences.putRoomNumber("");
            if(isAndroidTV()){
                intent = new Intent(this, TVPlayListActivity.class);
            }else{
                intent = new Intent(this, PlayListActivity.class);
            }
        }
        startNextActivityWithAnimation(intent);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
        case R.id.applicense_button_agree:

            // Saving this constant and the language makes both checks at the top of onResume pass
            // on later launches.
            mMyPreferences.setAppLicenseVersion(538969878L);
            String lang = Locale.getDefault().getLanguage();
            mMyPreferences.setAppLicenseLang(lang);

            // プライバシーポリシーに関する設定
            // チェックボックスの状態に応じてpreferenceの値を保存する
            CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox_opt_inout);
            if (checkBox != null) {
                mMyPreferences.putPrivacyOptInOut(this, checkBox.isChecked());
            }


            // Questionnaire already answered for the threshold version: go straight to the
            // playlist. Unlike the other two branches, this one does not call finish().
            if (mMyPreferences.getKeyUserqLastVersion() >= 538314528L) {
                // ユーザQの回答が残っていた場合
                recordAnalytics();
                if (isAndroidTV()) {
                    intent = new Intent(this, TVPlayListActivity.class);
                } else {
                    intent = new Intent(this, PlayListActivity.class);
                }
                startNextActivityWithAnimation(intent);
                break;
            } else if(UtilFunc.isOEMVersion()) {
                // OEMアプリの場合、前々バージョンのアンケートは回答済みとする。
                recordAnalytics();
                // OEM builds mark the questionnaire as answered and turn analytics off both in
                // preferences and in the live manager.
                mMyPreferences.setKeyUserqLastVersion(538314528L);
                mMyPreferences.setAnalyticsEventSubmit(false);
                ((MyApplication) getApplication()).analyticsManager.setLoggingFlag(false);
                mMyPreferences.setUserqAppStartAndUnlogging(false);

                //直接同期画面へ以降
                intent = new Intent(this, SettingSynchonizationMusicActivity.class);
                intent.putExtra("KEY_SKIP_INFORMATION", true);
                startNextActivityWithAnimation(intent);
                finish();
                // Returns so the shared start and finish below are not run a second time.
                return;
            }else {
                mMyPreferences.setUserqAppStartAndUnlogging(!mMyPreferences.getAnalyticsEventSubmit());
                // ユーザQの回答がない場合
                intent = new Intent(this, UserQSimpleActivity.class);
            }
            startNextActivityWithAnimation(intent);
            finish();
            break;
        case R.id.applicense_button_notagree:
            DialogFragment dialog = new QuitAppAlertDialogFragment();
            dialog.show(getFragmentManager(), "Quit");
            // Resetting the counter here, on back and on pause, keeps the count limited to the
            // current visit.
            mApplication.bootCount = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mApplication.bootCount = 0;
    }


    @Override
    protected void onPause() {
        super.onPause();
        mApplication.bootCount = 0;
    }

    /**
     * Sends an app_start event from the stored questionnaire answers: sex, prefecture and region
     * as strings, and birth year widened to double.
     */
    private void recordAnalytics(){
        HashMap<String,String> hashMapStr = new HashMap<>();
        hashMapStr.put("sex", String.valueOf(mMyPreferences.getKeyUserqLastMale()));
        hashMapStr.put("pref", mMyPreferences.getKeyUserqLastAddress());
        hashMapStr.put("region", mMyPreferences.getKeyUserqLastArea());
        HashMap<String,Double> hashMapDouble = new HashMap<>();
        hashMapDouble.put("yob", (double)mMyPreferences.getKeyUserqBirthYear());
        mApplication.analyticsManager.recordLog("app_start", hashMapStr, hashMapDouble);
    }


    public void setmApplication(MyApplication mApplication) {
        this.mApplication = mApplication;
    }


    /**
     * Fills in the missing prefecture from the stored area, only while analytics submission is on
     * and no address is saved. The array is read in groups, each a prefecture name, one skipped
     * element, then entries ending at a "***" marker. The inner loop compares every second entry
     * with the area and tests the element after each one for the marker. For [P, x, A1, y, A2,
     * ***, Q], it compares A1 (index 2), tests y (3), compares A2 (4), finds the marker at 5, and
     * the next group starts at Q (6).
     */
    private void checkAndCorrectUserqLastAddress(){
        if(mMyPreferences.getAnalyticsEventSubmit() && mMyPreferences.getKeyUserqLastAddress() == null){
            //ログ出力有効、かつ、ユーザーQの前回回答が存在しない場合
            String[] prefs = getResources().getStringArray(R.array.userq4_addr_list);
            String area = mMyPreferences.getKeyUserqLastArea();
            for(int i=0;i<prefs.length;){
                String pref = prefs[i++];
                // A trailing name with nothing after it ends the scan without a match.
                if(i>=prefs.length){
                    //範囲外に違反した
                    return;
                }
                // 県名の次の要素は比較しない
                i++;
                for(;i<prefs.length;i++){
                    if(area.equals(prefs[i++])){
                        mMyPreferences.setKeyUserqLastAddress(pref);
                        break;
                    }
                    if(i<prefs.length && prefs[i].equalsIgnoreCase("***")){
                        i++;
                        break;
                    }
                }
            }
        }
    }

    private void checkTairFolderExist(){
        TairScanDataFolder tairFolder = new TairScanDataFolder(this);
        // Stores whether Tair data was found, so the flag follows the folder state at each setup.
        if ( tairFolder.hasTairData() ) {
            mMyPreferences.setKeyTairIntegration(true);
        } else {
            mMyPreferences.setKeyTairIntegration(false);
        }
    }

    @Override
    public void onPermissionResult(int result, BaseActivity.PermissionType type_) {
        // Same setup steps as the granted branch in onCreate, run once the requested permission is
        // granted.
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Permission可決
            // 初回ライセンスチェック時にProgressBarをセット
            mApplication.analyticsManager.setLoggingFlag(mMyPreferences.getAnalyticsEventSubmit());
            mApplication.bootCount++;
            checkAndCorrectUserqLastAddress();
            checkTairFolderExist();
            updateProgressBar(1);

        } else {
            // Permission否決
            new AlertDialog.Builder(this)
                    .setMessage(R.string.warning_need_permission)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog cannot be cancelled, so OK is the only way out; it
                            // re-checks and requests again, repeating until permission is granted.
                            String PERMISSON;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    PERMISSON = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                } else {
                                    PERMISSON = Manifest.permission.READ_EXTERNAL_STORAGE;
                                }
                            int checkSelfPermission = ContextCompat.checkSelfPermission(AppLicenseActivity.this,PERMISSON);
                            // 許可されていない時の処理
                            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                                requestPermission(BaseActivity.PermissionType.EXTERNAL_STORAGE, AppLicenseActivity.this);
                            }
                        }
                    }).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 10 restarts this screen with its original intent; finish runs first so the
        // old instance leaves the back stack.
        if(requestCode == 10) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

}
