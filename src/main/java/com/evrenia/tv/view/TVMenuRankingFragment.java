/*
 * Shows a QR code for a ranking page whose query carries sex, generation and pref. When
 * getAnalyticsEventSubmit is true, onViewCreated builds these from stored answers, mapping the
 * prefecture through convertPrefectureToASCII; otherwise it appends the fixed RANKING_URL query.
 */
package com.evrenia.tv.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrenia.cdreco.MyPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.wellavio.cdreco.R;

public class TVMenuRankingFragment extends TVMenuCommonFragment{

	public static final String TAG = TVMenuRankingFragment.class.getSimpleName();
	
	private static final String RANKING_URL = "?sex=1&generation=20&pref=tokyo";


	/**
	 * Reads userq4_addr_list as groups ended by "***", comparing only each group's first item and
	 * returning the item after it. For a, x, ***, b, y, looking up b skips to index 3, matches,
	 * and returns y. Null input, no match, or a match on the last item gives null.
	 */
	private String convertPrefectureToASCII(String prefecture) {

		String[] itemStrings = getResources().getStringArray(R.array.userq4_addr_list);
		String str = null;
		boolean bFound = false;
		int i = 0;

		if (prefecture == null) {
			return null;
		}

		do {
			if (i >= itemStrings.length) {
				break;
			}

			if (prefecture.equals(itemStrings[i++])) {

				if(i < itemStrings.length) {
					str = itemStrings[i];
					bFound = true;
				}
				break;
			}

			//次の"***"文字列までスキップ
			while (i < itemStrings.length &&
			!itemStrings[i++].equalsIgnoreCase("***")) {
				if (i >= itemStrings.length) {
					break;
				}
			}
		} while (!bFound);

		return str;
	}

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
		Date date = new Date(System.currentTimeMillis());
		// Current year from the system clock in the default time zone.
		int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(date));

		MyPreferences pref = new MyPreferences(getActivity());
		mTitle.setText(R.string.tab_ranking);

		String maxRankingUrl = null;
		if (pref.getAnalyticsEventSubmit()) {
			//少しでもAnalyticがな登録した場合は、性別と生年と都道府県でQRコードを作成
			int m = pref.getKeyUserqLastMale() + 1;
			// Integer division floors the age to its decade: a 37-year difference gives 37/10 = 3,
			// then 30.
			int g = (year - pref.getKeyUserqBirthYear())/10 * 10;
			String n = convertPrefectureToASCII(pref.getKeyUserqLastAddress());
			maxRankingUrl = "https://ranking.vendor.example/v3/index.html?" +
					"sex=" + m + "&generation=" + g + "&pref=" + n;
		} else {
			maxRankingUrl = "https://ranking.vendor.example/v3/index.html" + RANKING_URL;
		}
		Log.i(TAG, "URL=" + maxRankingUrl);
		Bitmap bitmap = createQRCode(maxRankingUrl, 400);
		mQRCode.setImageBitmap(bitmap);
	}

}
