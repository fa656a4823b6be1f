/*
 * Shows the privacy policy as a remote web page: onCreateView builds a full-size WebView in a
 * FrameLayout, and onViewCreated, which runs after it, loads ACCESS_URL.
 */
package com.evrenia.tv.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class TVMenuPrivacyPolicyFragment extends Fragment{

	/**
	 * TVMenuActivity uses this as the fragment-manager tag that detects an existing instance.
	 */
	public static final String TAG = TVMenuPrivacyPolicyFragment.class.getSimpleName();

	/**
	 * A remote page over plain http, so showing it needs network access.
	 */
	private static final String ACCESS_URL = "http://update.vendor.example/lib/app/cdreco/privacy.html";

	private WebView mWebview = null;

	/* (非 Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FrameLayout layout = new FrameLayout(getActivity());
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// The start margin is 32 pixels and follows layout direction.
		layoutParam.setMarginStart(32);

		// wevview
		mWebview = new WebView(getActivity());
		// With a WebViewClient set, pages opened from links load inside this WebView instead of
		// another app; JavaScript is enabled for them.
		mWebview.setWebViewClient(new WebViewClient());
		mWebview.getSettings().setJavaScriptEnabled(true);
		layout.addView(mWebview, layoutParam);

		return layout;
	}

	
	/* (非 Javadoc)
	 * @see androidx.fragment.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onCreateView builds a new WebView every time, a recreated fragment's too, so each one
		// loads the URL.
		mWebview.loadUrl(ACCESS_URL);
	}

}
