package com.evrenia.player.tv.base;

/** Leanback's presenter of a media item row, the base of the TV track list's rows. */
public abstract class AbstractMediaItemPresenter extends androidx.leanback.widget.AbstractMediaItemPresenter {

    public AbstractMediaItemPresenter(int themeId) {
        super(themeId);
    }
}
