/*
 * Reuses the image-card presenter's binding and only shrinks the picture, giving menu entries a
 * smaller square icon than track cards.
 */
package com.evrenia.tv.cards.presenters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;

/** Shows a menu card: its icon with its title under it. */
public class SettingsIconPresenter extends CardPresenterSelector {
    private static final int ICON_DP = 100;

    public SettingsIconPresenter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The parent has already set a 160 dp image; it is reset here to 100 dp, for example 200
        // px at density 2.0.
        ViewHolder holder = super.onCreateViewHolder(parent);
        int size = (int) (ICON_DP * mContext.getResources().getDisplayMetrics().density);
        ((ImageCardView) holder.view).setMainImageDimensions(size, size);
        return holder;
    }
}
