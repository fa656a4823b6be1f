/*
 * Multi-delete screen for search cards. It lists the base fragment's cards through
 * SearchCardDeleteAdapter, whose row taps set each item's Checked flag. The toolbar buttons mark
 * all cards, unmark all, delete the marked cards after a confirm dialog, or pop back. After a
 * delete, the list is reloaded from the presenter and handed to the adapter, so the rows match
 * what is stored. This screen hides the host's edit menu item.
 */
package com.evrenia.playlist.searchcard.delete;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.playlist.searchcard.BaseSearchCardFragment;
import com.evrenia.searchcard.SearchCardDBManager;
import com.evrenia.utility.DialogUtil;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.R;

public class SearchCardDeleteFragment extends BaseSearchCardFragment implements View.OnClickListener {
    private ListView mlvSearchCard;
    private SearchCardDeleteAdapter mAdapter;
    private ImageView mEditSelectAll;
    private ImageView mEditUnselect;
    private ImageView mEditDeleteAll;
    private TextView mDeleteDone;


    @Override
    protected int getLayoutId() {
        return R.layout.playlist_search_card_delete_editor;
    }

    /**
     * Only defers to the base, which loads the list that onViewCreatedBaseFragment later gives to
     * the adapter.
     */
    @Override
    protected void onCreateBaseFragment(Bundle savedInstanceState) {
        super.onCreateBaseFragment(savedInstanceState);
    }

    @Override
    protected void onViewCreatedBaseFragment(View view, Bundle savedInstanceState) {
        mlvSearchCard = (ListView)view.findViewById(R.id.search_card_editor_list);
        mEditSelectAll = (ImageView)view.findViewById(R.id.menu_select_all_item);
        mEditUnselect = (ImageView)view.findViewById(R.id.menu_unselect_item);
        mEditDeleteAll = (ImageView)view.findViewById(R.id.menu_multidelete_item);
        mDeleteDone = (TextView)view.findViewById(R.id.menu_done_item);

        mEditSelectAll.setOnClickListener(this);
        mEditUnselect.setOnClickListener(this);
        mEditDeleteAll.setOnClickListener(this);
        mDeleteDone.setOnClickListener(this);

        // The adapter receives the same list object the base loaded, so flags set by row taps are
        // visible to the button handlers here.
        mAdapter = new SearchCardDeleteAdapter(mPlayListActivity, getSearchCardList());
        mlvSearchCard.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_select_all_item:
                // Select all and unselect all change the flags in place, so they need only a
                // redraw, not a reload.
                for (TrackData data : mAdapter.getSearchCardList()) {
                    data.Checked = true;
                }
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.menu_unselect_item:
                for (TrackData data : mAdapter.getSearchCardList()) {
                    data.Checked = false;
                }
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.menu_multidelete_item:
                // The ids of checked cards are collected as strings for deleteMultiSearchingCards;
                // for example, checked cards with ids 3 and 7 give {"3", "7"}. If no card is
                // checked, no dialog opens.
                if (mAdapter.getSearchCardList().size() > 0) {
                    final List<String> checkedList = new ArrayList<String>();
                    for (TrackData data : mAdapter.getSearchCardList()) {
                        if (data.Checked) {
                            checkedList.add(String.valueOf(data.DBSearchCardId));
                        }
                    }
                    if (checkedList.size() > 0) {
                        // Runs only when the user confirms. It deletes through the database
                        // manager, then gives the adapter a fresh load, because the old list still
                        // holds the deleted rows.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SearchCardDBManager searchCardDBManager = new SearchCardDBManager(mPlayListActivity);
                                searchCardDBManager.deleteMultiSearchingCards(checkedList.toArray(new String[checkedList.size()]));
                                // 変更されるごとにデータベース検索カードをアップデートする
                                mAdapter.setSearchCardList(updateSearchCardList());
                                mAdapter.notifyDataSetChanged();
                            }
                        };
                        DialogUtil.showConfirmDialog(mPlayListActivity,
                                getResources().getString(R.string.msg_playlist_delete),
                                listener);
                    }

                }
                break;
            case R.id.menu_done_item:
                // Done leaves this screen by popping it off the tab controller.
                getFragmentTabsController().popFragment();
                break;
        }
    }

    @Override
    protected boolean showEditMenu() {
        return false;
    }
}
