package com.evrenia.sidemenu;

import android.content.res.Resources;

/** An entry of the side menu with a line that describes it. */
public class SideMenuListItemEx extends SideMenuListItem {
	String mDescription;

	public void setDespData(Resources resources, int textId) {
		mDescription = resources.getString(textId);
	}
}
