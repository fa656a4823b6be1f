package com.evrenia.setting.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** A preference whose summary shows on up to two lines, as a path or a long choice needs. */
public class TwoLinePreference extends Preference {

	public TwoLinePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		if (summary != null) {
			summary.setSingleLine(false);
			summary.setMaxLines(2);
		}
	}
}
