package com.evrenia.sidemenu;

import android.graphics.Bitmap;

/** An entry of the side menu: its icon, its title and the id it reports when chosen. */
public class SideMenuListItem extends SideMenuListItemSection {
	Bitmap mImage;
	int mItemId;

	public void setImagaData(Bitmap image) {
		mImage = image;
	}

	public void setItemID(int itemId) {
		mItemId = itemId;
	}
}
