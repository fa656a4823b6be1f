package com.evrenia.playlist.tv;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

/** Presents every row of the TV library as a list row whose cards cast a shadow. */
public class ShadowRowPresenterSelector extends PresenterSelector {
    private final ListRowPresenter mPresenter = new ListRowPresenter();

    public ShadowRowPresenterSelector() {
        mPresenter.setShadowEnabled(true);
    }

    @Override
    public Presenter getPresenter(Object item) {
        return mPresenter;
    }

    @Override
    public Presenter[] getPresenters() {
        return new Presenter[] {mPresenter};
    }
}
