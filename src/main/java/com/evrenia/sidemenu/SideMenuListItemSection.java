package com.evrenia.sidemenu;

import android.content.res.Resources;

/** A section title of the side menu. */
public class SideMenuListItemSection {
	String mText;

	public void setTextData(Resources resources, int textId) {
		mText = resources.getString(textId);
	}
}
