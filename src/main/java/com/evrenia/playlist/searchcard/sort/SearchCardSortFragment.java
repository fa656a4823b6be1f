/*
 * Lets the user reorder search cards by dragging rows in a DragSortListView. Each drop rotates
 * part of the fragment's search card list in place and refreshes the adapter. Tapping the done
 * item writes the current order through SearchCardDBManager and pops this fragment from the tab
 * controller.
 */
package com.evrenia.playlist.searchcard.sort;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrenia.playlist.searchcard.BaseSearchCardFragment;
import com.evrenia.searchcard.SearchCardDBManager;
import com.evrenia.searchcard.trackmovement.DragSortListView;

import java.util.Collections;

import jp.wellavio.cdreco.R;

public class SearchCardSortFragment
        extends BaseSearchCardFragment
        implements View.OnClickListener{

    private DragSortListView mlvSearchCard;
    private SearchCardSortAdapter mAdapter;
    private TextView mDeleteDone;

    @Override
    protected void onCreateBaseFragment(Bundle savedInstanceState) {
        super.onCreateBaseFragment(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.playlist_search_card_sort_editor;
    }

    @Override
    protected void onViewCreatedBaseFragment(View rootView, Bundle savedInstanceState) {
        mlvSearchCard = (DragSortListView)rootView.findViewById(R.id.search_card_move_list);
        mDeleteDone = (TextView)rootView.findViewById(R.id.menu_done_item);
        mDeleteDone.setOnClickListener(this);
        // The adapter, the drop handler and the done handler all work on getSearchCardList().
        mAdapter = new SearchCardSortAdapter(mPlayListActivity, getSearchCardList());
        mlvSearchCard.setAdapter(mAdapter);
        mlvSearchCard.setDropListener(onDrop);
        mlvSearchCard.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_done_item: {
                SearchCardDBManager dbManager = new SearchCardDBManager(mPlayListActivity);
                // The saved order is the list's order after all drops, and popFragment runs only
                // after the update call returns.
                dbManager.updateSearchCardOrder(getSearchCardList());
                getFragmentTabsController().popFragment();
            }
            break;
        }
    }

    @Override
    protected boolean showEditMenu() {
        return false;
    }

    /**
     * SearchCardを移動するコールバック
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // A drop on the same position changes nothing, so no rotation or refresh is
                    // done.
                    if (from != to) {
                        // Rotating the subList view moves the dragged item and shifts the items
                        // between by one. For example, [A,B,C,D] with from=1 and to=3 rotates
                        // [B,C,D] left to [C,D,B], giving [A,C,D,B]; with from=3 and to=1 it
                        // rotates right to [D,B,C], giving [A,D,B,C].
                        if (from < to) {
                            Collections.rotate(getSearchCardList().subList(from, to + 1), -1);
                        } else {
                            Collections.rotate(getSearchCardList().subList(to, from + 1), 1);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };
}
