/*
 * Base fragment for the search-card screens. On creation it builds a SearchCardData presenter on
 * the host activity and loads the card list. Before its view is built, it shows or hides the
 * host's edit menu item according to the subclass's showEditMenu answer. Subclasses call
 * updateSearchCardList to reload from the presenter after stored cards change.
 */
package com.evrenia.playlist.searchcard;

import android.os.Bundle;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.playlist.artisttabs.BaseFragment;
import com.evrenia.playlist.searchcard.presenter.SearchCardData;

import java.util.List;

public abstract class BaseSearchCardFragment extends BaseFragment {
    private SearchCardData mSearchCardDataPresenter;
    private List<TrackData> mSearchCardList;

    public List<TrackData> getSearchCardList() {
        return mSearchCardList;
    }

    /**
     * 検索カードリストを再取得して更新する
     */
    public List<TrackData> updateSearchCardList() {
        mSearchCardList = mSearchCardDataPresenter.getSearchCardList();
        return mSearchCardList;
    }

    protected abstract boolean showEditMenu();

    @Override
    protected void onCreateBaseFragment(Bundle savedInstanceState) {
        mSearchCardDataPresenter = new SearchCardData(mPlayListActivity);
        mSearchCardList = mSearchCardDataPresenter.getSearchCardList();
    }

    @Override
    public void onPrepareCreateView() {
        if (mPlayListActivity.getEditItem() != null) {
            mPlayListActivity.getEditItem().setVisible(showEditMenu());
        }
    }
}
