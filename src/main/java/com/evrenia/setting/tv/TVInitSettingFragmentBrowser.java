/*
 * A plain fragment that shows one web page in a WebView, with JavaScript and wide-viewport scaling
 * on. The page address comes from the fragment arguments under URL_PARAM. Links inside the page
 * load in the same WebView.
 */
package com.evrenia.setting.tv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import jp.wellavio.cdreco.R;

public class TVInitSettingFragmentBrowser extends Fragment {

    /**
     * This is the argument key that callers must set before adding the fragment.
     */
    public static final String URL_PARAM = "url_param";

    /**
     * Callers use this as the transaction tag when they replace content with this fragment.
     */
    public static final String TAG = TVInitSettingFragmentBrowser.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tv_fragment_browser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment must be given an arguments Bundle. When the key is missing, the URL is
        // empty.
        String url = this.getArguments().getString(URL_PARAM, "");

        WebView webView = (WebView) view.findViewById(R.id.browser_webView);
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

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The default behaviour lets this WebView load the link itself, unlike the
                    // license step, which redirects links.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

            webView.setWebChromeClient(new WebChromeClient());

            // With an empty URL, the WebView stays blank.
            if (url.isEmpty() == false) {
                webView.loadUrl(url);
            }
        }
    }
}
