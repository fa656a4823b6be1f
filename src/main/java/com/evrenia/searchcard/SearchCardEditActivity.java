package com.evrenia.searchcard;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.playlist.PlayListFragment;
import com.evrenia.searchcard.actionsmanagement.BackStackControler;
import com.evrenia.searchcard.adapter.AddSongAdapter;
import com.evrenia.searchcard.adapter.SearchCardEditAdapter;

import java.util.ArrayList;

import jp.wellavio.cdreco.R;

/**
 * Edits one search card (my list), started from the library with SEARCHCARD_ID, SEARCHCARD_NAME
 * and SEARCHCARD_DATE: SearchCardListFragment shows its songs; "Add tracks" opens AddSongFragment,
 * whose picks gather in the BackStackControler (undo takes back the last), and OK appends them to
 * the card, at most 1000 songs, as the library's own add does.
 */
public class SearchCardEditActivity extends Activity implements SearchCardListFragment.SearchCardListFragmentListener,
        AddSongFragment.AddSongFragmentListener {

    public interface UndoClickListener {
        void OnUndoClickListenner();
    }

    private static final int MENU_ADD = 1;
    private static final int MENU_UNDO = 2;
    private static final int MENU_OK = 3;

    private UndoClickListener mUndoClickListener;
    private BackStackControler mBackStackControler;
    private final TrackData mCard = new TrackData();
    private boolean mAdding = false;
    private boolean mUndoEnabled = false;

    public void setmUndoClickListener(UndoClickListener listener) {
        mUndoClickListener = listener;
    }

    public BackStackControler getBackStackControler() {
        return mBackStackControler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.song_list_container);
        setContentView(container);
        mCard.DBSearchCardId = getIntent().getIntExtra("SEARCHCARD_ID", 0);
        mCard.SearchCard = getIntent().getStringExtra("SEARCHCARD_NAME");
        mCard.SearchCardDate = getIntent().getStringExtra("SEARCHCARD_DATE");
        setTitle(mCard.SearchCard);
        showList();
    }

    private void showList() {
        mAdding = false;
        SearchCardListFragment list = new SearchCardListFragment();
        list.initialization(this, SearchCardListFragment.SearchCardScreenType.edit_main, mCard);
        getFragmentManager().beginTransaction().replace(R.id.song_list_container, list).commit();
        invalidateOptionsMenu();
    }

    private void showAddition() {
        mAdding = true;
        mUndoEnabled = false;
        mBackStackControler = new BackStackControler();
        AddSongFragment add = new AddSongFragment();
        add.setBackstackControler(mBackStackControler);
        add.initialization(this, AddSongFragment.FragmentType.track);
        getFragmentManager().beginTransaction().replace(R.id.song_list_container, add).commit();
        invalidateOptionsMenu();
    }

    /** Appends the picked songs after the card's last one, keeping the card at 1000 songs. */
    private void saveAddition() {
        ArrayList<TrackData> picked = new ArrayList<>(mBackStackControler.getTrackList());
        if (!picked.isEmpty()) {
            SearchCardDBManager db = new SearchCardDBManager(this);
            int count = db.getCountbyId("song_card", mCard.DBSearchCardId);
            int orderBefore = (int) db.getMaxOrder(mCard.DBSearchCardId);
            db.addListTrackDataToSearchCard(picked, orderBefore, 0, mCard.DBSearchCardId, 1000 - count + orderBefore);
        }
        showList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mAdding) {
            menu.add(0, MENU_UNDO, 0, R.string.menu_undo).setEnabled(mUndoEnabled);
            menu.add(0, MENU_OK, 1, R.string.btn_ok);
        } else {
            menu.add(0, MENU_ADD, 0, R.string.menu_add_track);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD:
                showAddition();
                return true;
            case MENU_UNDO:
                if (mUndoClickListener != null) mUndoClickListener.OnUndoClickListenner();
                return true;
            case MENU_OK:
                saveAddition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mAdding) {
            showList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onUpdateCompleteFragment(SearchCardListFragment.SearchCardScreenType type, SearchCardEditAdapter adapter) {
    }

    @Override
    public void onItemClick(int position, SearchCardListFragment.SearchCardScreenType type, TrackData track) {
    }

    @Override
    public void onItemCheckBoxClick(PlayListFragment.fragment_type type, ArrayList<TrackData> list) {
    }

    @Override
    public void onActionMenuClick(PlayListFragment.fragment_type type, View view, ArrayList<TrackData> list) {
    }

    @Override
    public void onUpdateUndoButtonState(boolean enable) {
        mUndoEnabled = enable;
        invalidateOptionsMenu();
    }

    @Override
    public void onUpdateSongCompleteFragment(AddSongFragment.FragmentType type, AddSongAdapter adapter) {
    }

    @Override
    public void onItemClick(int index, AddSongFragment.FragmentType type, TrackData obj) {
    }
}
