/*
 * Shows a web page filling a FrameLayout that is built in code rather than from a layout file.
 * onCreateView creates the layout and its WebView and keeps the WebView in a field; onViewCreated
 * then loads the page address from a string resource into that WebView, so it relies on
 * onCreateView having run first.
 */
package com.evrenia.tv.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.wellavio.cdreco.R;

/**
 * TV 설정 화면 중 버전정보
 */
public class TVMenuVersionFragment extends Fragment {
    public static final String TAG = TVMenuVersionFragment.class.getSimpleName();

    /**
     * Null until onCreateView assigns it; onViewCreated reads it to load the page.
     */
    private WebView mWebview;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout.LayoutParams params;
        FrameLayout layout = new FrameLayout(getActivity());

        params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        // Margin values are raw pixels, so this inset looks narrower on denser screens.
        params.setMarginStart(32);

        mWebview = new WebView(getActivity());
        layout.addView(mWebview, params);

        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onCreateView builds a new WebView every time, a recreated fragment's too, so each one
        // loads the URL.
        mWebview.loadUrl(getString(R.string.VersionURL));
    }
}
