package com.evrenia.tv.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.wellavio.cdreco.R;

/**
 * QR-code page that points to the help manual.
 */
public class TVMenuHelpFragment extends TVMenuCommonFragment{

	public static final String TAG = TVMenuHelpFragment.class.getSimpleName();
	private static final String HELP_URL = "https://www.vendor.example/lib/manual/cdreco_atv/";

	/* (非 Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/* (非 Javadoc)
	 * @see androidx.fragment.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The base class found mTitle and mQRCode in onCreateView, on every creation.
		mTitle.setText(R.string.menu_help);

		// QR Code表示
		Bitmap bitmap = createQRCode("https://www.vendor.example/lib/manual/cdreco_atv/", 400);
		mQRCode.setImageBitmap(bitmap);
	}

}
