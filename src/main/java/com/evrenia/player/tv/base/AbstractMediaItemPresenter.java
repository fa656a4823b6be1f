package com.evrenia.player.tv.base;

import androidx.leanback.widget.MultiActionsProvider;

/** Leanback's presenter of a media item row, the base of the TV track list's rows. */
public abstract class AbstractMediaItemPresenter extends androidx.leanback.widget.AbstractMediaItemPresenter {

    public AbstractMediaItemPresenter(int themeId) {
        super(themeId);
    }

    /** A row that offers no actions (a song outside the import) shows none. */
    @Override
    protected void onBindRowActions(ViewHolder vh) {
        Object item = vh.getRowObject();
        if (item instanceof MultiActionsProvider && ((MultiActionsProvider) item).getActions() == null) {
            return;
        }
        super.onBindRowActions(vh);
    }
}
