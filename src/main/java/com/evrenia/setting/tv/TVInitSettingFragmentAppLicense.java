/*
 * The license agreement step of the TV setup flow. The guidance layout shows the license page in a
 * WebView, plus a privacy opt-in check box whose policy phrase is a link. Link taps in either
 * place replace the screen with TVInitSettingFragmentBrowser on the back stack. Agreeing stores
 * the license version and the opt-in choice. On first launch it then pushes the user-info
 * confirmation step; otherwise it opens the playlist. Declining shows an exit dialog that can only
 * be closed by finishing the activity.
 */
package com.evrenia.setting.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.playlist.tv.TVPlayListActivity;

import java.util.List;
import java.util.Locale;

import jp.wellavio.cdreco.R;

/**
 * ソフトウェア使用許諾契約内容.
 */
public class TVInitSettingFragmentAppLicense extends GuidedStepSupportFragment {

    /**
     * These constants are the GuidedAction ids that onGuidedActionClicked switches on.
     */
    private final static int ACTION_AGREEMENT = 0; // 契約する
    private final static int ACTION_EXIT = 1; // 契約しない(アプリ終了)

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
        // A fixed value is recorded as the accepted license version.
        myPref.setAppLicenseVersion(538969878L);
        // The opt-in choice comes from the check box that onViewCreated looks up and checks by
        // default.
        myPref.putPrivacyOptInOut(getContext(), mChkBox.isChecked());

        if (myPref.isFirstLaunch()) {
            // 初期言語を保持
            myPref.setAppLicenseLang(Locale.getDefault().getLanguage());

            // Start and stop logging is turned on exactly when analytics event submission is off.
            // For example, a stored submit value of true stores false here.
            myPref.setUserqAppStartAndUnlogging(!myPref.getAnalyticsEventSubmit());

            GuidedStepSupportFragment nextStep = TVInitSettingFragmentConfirmUserInfo.build();
            // The next step is pushed onto the guided-step stack above this one.
            add(getFragmentManager(), nextStep);
        } else {
            // 初回起動以外は音楽一覧に遷移する
            startActivity(new Intent(getActivity(), TVPlayListActivity.class));
        }
    }

    /**
     * アプリ終了確認ダイアログ
     */
    private void exit() {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.applicense_appquit))
                .setPositiveButton(getString(R.string.applicense_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish(); // アプリ終了
                    }
                })
                .setCancelable(false)
                .create();
        // Together with setCancelable(false), this blocks both the back key and outside taps, so
        // the only way out is the OK button, which finishes the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // 起動回数をリセットする
        MyApplication.getMyApplication().bootCount = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must exist before any action is clicked, because next() writes through
        // them.
        myPref = new MyPreferences(getActivity());
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
            public int onProvideLayoutId() {
                return R.layout.tv_fragment_app_license;
            }
        };
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        addAction(actions, ACTION_AGREEMENT, getString(R.string.applicense_agree), getString(R.string.applicense_agree));
        addAction(actions, ACTION_EXIT, getString(R.string.applicense_notagree), getString(R.string.applicense_appquit));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Ids other than the two declared constants fall through the switch and do nothing.
        switch ((int) action.getId()) {
            case ACTION_AGREEMENT:
                next();
                break;
            case ACTION_EXIT:
                exit();
                break;
        }
    }

    private CheckBox mChkBox;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a restore, everything below is skipped: the check box lookup, the link setup and
        // the page load.
        if (savedInstanceState != null) {
            return;
        }
        mChkBox = (CheckBox) view.findViewById(R.id.checkBox_opt_inout);
        if (mChkBox != null) {
            // Opt-in is preselected.
            mChkBox.setChecked(true);

            TextView tv = (TextView) view.findViewById(R.id.tv_opt_inout);

            SpannableString spannableString = new SpannableString(getString(R.string.applicense_opt_inout));
            // The policy name must appear inside the opt-in sentence. If it does not, start is -1
            // and setSpan rejects the range.
            int start = getString(R.string.applicense_opt_inout).indexOf(getString(R.string.applicense_app_privacy_policy));
            int end = start + getString(R.string.applicense_app_privacy_policy).length();

            // onClick is overridden so the link opens inside the app's browser fragment instead of
            // sending the span's URL out through an intent.
            URLSpan uriSpan = new URLSpan("http://apps.example/lib/app/privacy.html") {
                @Override
                public void onClick(View widget) {

                    Bundle b = new Bundle();
                    b.putString(TVInitSettingFragmentBrowser.URL_PARAM, "http://apps.example/lib/app/privacy.html");

                    Fragment newFragment = new TVInitSettingFragmentBrowser();
                    newFragment.setArguments(b);

                    // The current content is replaced, and the transaction goes on the back stack,
                    // so back returns to the license step.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, newFragment, TVInitSettingFragmentBrowser.TAG)
                            .addToBackStack(null)
                            .commit();
                }
            };
            spannableString.setSpan(uriSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv.setText(spannableString);
            tv.setLinksClickable(true);
            // Without LinkMovementMethod, the TextView would not deliver clicks to the span.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }

        WebView webView = (WebView) view.findViewById(R.id.applicense_webView);
        if (webView != null) {
            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setUseWideViewPort(true);
            ws.setLoadWithOverviewMode(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                // Every navigation the license page starts opens in the browser fragment.
                // Returning true stops this WebView from loading it, so the license page stays in
                // place.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    Bundle b = new Bundle();
                    b.putString(TVInitSettingFragmentBrowser.URL_PARAM, url);

                    Fragment newFragment = new TVInitSettingFragmentBrowser();
                    newFragment.setArguments(b);

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, newFragment, TVInitSettingFragmentBrowser.TAG)
                            .addToBackStack(null)
                            .commit();

                    return true;
                }
            });

            webView.setWebChromeClient(new WebChromeClient());

            // The license page address comes from a string resource.
            webView.loadUrl(getString(R.string.licensce_url));
        }
    }
}
