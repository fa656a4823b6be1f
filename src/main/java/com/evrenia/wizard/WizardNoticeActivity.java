/*
 * Shows the notice step of a setup wizard, in which a web view displays a notice page. When the
 * network is up, a background task fetches a JSON document from the configured info URL and the
 * web view loads the page named by its "url" field. When offline, the web view loads the bundled
 * local page directly. onCreate also records this wizard step in preferences and passes both URLs
 * to PushManager; the OK button moves forward to a TV or phone playlist screen, and back returns
 * to one of two earlier screens chosen by a stored flag.
 */
package com.evrenia.wizard;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.evrenia.cdreco.MyPreferences;
import com.evrenia.playlist.PlayListActivity;
import com.evrenia.playlist.tv.TVPlayListActivity;
import com.evrenia.utility.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.wellavio.cdreco.R;
import jp.wellavio.info.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WizardNoticeActivity extends BaseWizardActivity implements View.OnClickListener {
    private static final String JSON_KEY_URL = "url";
    private static final String WIZARD_NOTICE_TAG = "WIZARD_NOTICE_TAG";

    private WebView mWebViewLoadNoticePage;
    private Button mButtonOK;
    private ProgressBar mProgressBarLoadPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String _url = getResources().getString(R.string.info_url);
        String _localUrl = getResources().getString(R.string.info_local_url);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard_notice);
        // Preferences must exist before saveCurrentStepInWizardScreen and onBackPressed read or
        // write them.
        mMyPreferences = new MyPreferences(this);
        setupView();

        mWebViewLoadNoticePage.getSettings().setJavaScriptEnabled(true);
        mButtonOK.setOnClickListener(this);

        setCenterActionBar(getResources().getString(R.string.notice_title));

        // Offline, the local page loads directly and the task never runs, so the progress bar is
        // never shown.
        if (CommonUtils.isConnectNetWork(this)) {
            new LoadNoticePageTask().execute(_url);
        } else {
            mWebViewLoadNoticePage.loadUrl(_localUrl);
        }

        // Hides the progress bar when any page finishes loading, including the one chosen later by
        // the task.
        mWebViewLoadNoticePage.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBarLoadPage.setVisibility(View.GONE);
            }
        });
        saveCurrentStepInWizardScreen();

        PushManager _pushManager = PushManager.getInstance();
        //Androidお知らせL機能
        _pushManager.main(this, getString(jp.wellavio.lib.R.string.app_name).toString(),_url, _localUrl, true);
    }

    private void setupView() {
        mWebViewLoadNoticePage = (WebView) findViewById(R.id.webview_load_notice_page);
        mButtonOK = (Button) findViewById(R.id.button_ok_notice_screen);
        mProgressBarLoadPage = (ProgressBar) findViewById(R.id.progressbar_load_notice_page);
    }

    private void saveCurrentStepInWizardScreen() {
        // Stores this screen as step 5 of the wizard in preferences.
        mMyPreferences.putStepInWizardScreen(5);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_ok_notice_screen:
                openPlayListActivity();
                break;
            default:
                // do nothing
        }
    }

    @Override
    public void onBackPressed() {
        Intent _intent = null;

        // Back leads to TairIntegrationActivity when that preference flag is set, otherwise to the
        // music synchronization setting screen.
        if(mMyPreferences.getTairIntegration()){
            _intent = new Intent(WizardNoticeActivity.this, TairIntegrationActivity.class);
        }else{
            _intent = new Intent(WizardNoticeActivity.this, SettingSynchonizationMusicActivity.class);
        }
        startPreviousActivityWithAnimation(_intent);
    }

    private void openPlayListActivity(){
        Intent _intent;
        // A TV device gets the TV playlist screen; any other device gets the standard one.
        if (isAndroidTV()) {
            _intent = new Intent(WizardNoticeActivity.this, TVPlayListActivity.class);
        }else{
            _intent = new Intent(WizardNoticeActivity.this, PlayListActivity.class);
        }
        startNextActivityWithAnimation(_intent);
    }

    /**
     * Shows the progress bar, downloads the info URL off the UI thread, then picks the page to
     * display on the UI thread.
     */
    private class LoadNoticePageTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBarLoadPage.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                // params[0] is the info URL passed from onCreate.
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilderData = new StringBuilder();
                String line = "";
                // readLine strips line endings, so each line is re-appended with a newline to keep
                // the body's line structure.
                while ((line = reader.readLine()) != null) {
                    stringBuilderData.append(line);
                    stringBuilderData.append("\n");
                }
                return stringBuilderData.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e(WIZARD_NOTICE_TAG, e.getMessage() + "");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(WIZARD_NOTICE_TAG, e.getMessage() + "");
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(WIZARD_NOTICE_TAG, e.getMessage() + "");
                    }
                }
            }
            // An empty body cannot be parsed as JSON, so onPostExecute ends up loading the local
            // page.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            String _url = parseJsonDataAndGetNoticePageURL(s);
            // The local page is used for an empty result, e.g. a failed download ("" makes the
            // JSON parser throw, leaving "") or a JSON object with no "url" key, since optString
            // then returns "".
            if (_url != null) {
                if (_url.length() != 0) {
                    mWebViewLoadNoticePage.loadUrl(_url);
                } else {
                    mWebViewLoadNoticePage.loadUrl(getResources().getString(R.string.info_local_url));
                }
            }
        }
    }

    /**
     * Returns the "url" field of the JSON object, or an empty string when the data is not a valid
     * JSON object.
     */
    private String parseJsonDataAndGetNoticePageURL(String data) {
        String _url = "";
        try {
            JSONObject _jsonObject = new JSONObject(data);
            _url = _jsonObject.optString(JSON_KEY_URL);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(WIZARD_NOTICE_TAG, e.getMessage() + "");
        }
        return _url;
    }
}
