/*
 * Entry screen for managing search cards. It lists the cards without selection and offers three
 * buttons: add a new card through the host activity, or switch the tab to the delete or the sort
 * fragment. It shows the host's edit menu item. Each time its view is built, it reloads the list
 * from the presenter, so the rows reflect the stored cards rather than the list loaded at
 * creation.
 */
package com.evrenia.playlist.searchcard.editor;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evrenia.playlist.searchcard.BaseSearchCardFragment;
import com.evrenia.playlist.searchcard.delete.SearchCardDeleteFragment;
import com.evrenia.playlist.searchcard.sort.SearchCardSortFragment;

import jp.wellavio.cdreco.R;

public class SearchCardEditorFragment extends BaseSearchCardFragment implements View.OnClickListener{
    private ListView mlvSearchCard;
    private SearchCardEditorAdapter mAdapter;
    private ImageView mEditMenuAdd;
    private ImageView mEditMenuDelete;
    private ImageView mEditMenuSort;

    @Override
    protected boolean showEditMenu() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.playlist_search_card_editor;
    }

    @Override
    protected void onCreateBaseFragment(Bundle savedInstanceState) {
        super.onCreateBaseFragment(savedInstanceState);
    }

    @Override
    protected void onViewCreatedBaseFragment(View view, Bundle savedInstanceState) {
        mlvSearchCard = (ListView)view.findViewById(R.id.search_card_editor_list);
        mEditMenuAdd = (ImageView)view.findViewById(R.id.menu_add_new_item);
        mEditMenuDelete = (ImageView)view.findViewById(R.id.menu_delete_item);
        mEditMenuSort = (ImageView)view.findViewById(R.id.menu_sort_item);

        mEditMenuAdd.setOnClickListener(this);
        mEditMenuDelete.setOnClickListener(this);
        mEditMenuSort.setOnClickListener(this);

        // updateSearchCardList is used rather than getSearchCardList, so the adapter gets a fresh
        // read each time the view is created.
        mAdapter = new SearchCardEditorAdapter(mPlayListActivity, updateSearchCardList());
        mlvSearchCard.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_add_new_item:
                // Adding a card is handled by the host activity; this fragment does not reload its
                // own list here.
                mPlayListActivity.onAddNewSearchCard();
                break;
            case R.id.menu_delete_item:
                // The delete screen's Done button calls popFragment to leave it.
                getFragmentTabsController().switchFragment(SearchCardDeleteFragment.class);
                break;
            case R.id.menu_sort_item:
                getFragmentTabsController().switchFragment(SearchCardSortFragment.class);
                break;
        }
    }

    /**
     * Lets code outside the fragment reach the adapter, for example to swap its list with
     * setSearchCardList and then redraw.
     */
    public SearchCardEditorAdapter getAdapter() {
        return mAdapter;
    }

}
