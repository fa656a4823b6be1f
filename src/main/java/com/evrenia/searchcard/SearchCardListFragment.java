/*
 * Shows the tracks of a search card for editing, addition or deletion, or, in move mode, a
 * drag-sortable list of that card's song cards. One of the initialization methods must be called
 * before the view is created, because onViewCreated and createAdapter read the mode, listener and
 * source data it sets. onResume builds the edit adapter on a worker thread and then attaches it on
 * the main thread, reporting it to the listener. onPause empties the adapter, reports null and
 * detaches it, so the next onResume builds it again. The scroll and touch listeners share a
 * counter and flags to show the fast-scroll bar while scrolling and hide it one delay after
 * scrolling stops, holding the hide back while a finger is down.
 */
package com.evrenia.searchcard;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.player.LocalAudioPlayTask;
import com.evrenia.playlist.PlayListFragment;
import com.evrenia.searchcard.adapter.SearchCardEditAdapter;
import com.evrenia.searchcard.trackmovement.DragSortListView;
import com.evrenia.searchcard.trackmovement.MovementAdapter;

import java.util.ArrayList;
import java.util.EventListener;

import jp.wellavio.cdreco.R;

public class SearchCardListFragment extends Fragment implements
        AdapterView.OnItemClickListener {
    private ListView mListView = null;

    private SearchCardEditAdapter editAdapter;

    private Handler mHandler = null;

    private SearchCardListFragmentListener mListener = null;

    /**
     * Set by initialization and passed to createRerieval in edit_main mode; createAdapter clears
     * it to null when building for addition or deletion.
     */
    public TrackData mRerievalData;

    /**
     * Set by initializationWithDeletion and handed to createDeletion when the adapter is built in
     * deletion mode.
     */
    public TrackData mDeletionData;

    public TrackData mAdditionData;

    public TrackData mMovementData;

    private LocalAudioPlayTask mAudioPlayTask = null;

    private View mAudioController = null;

    private ImageButton mPlayControl;

    private SeekBar mSeekBar;

    private TextView tvCurrentTime;

    private TextView tvTotalTime;

    private boolean mSeekBarTracking = false;

    // moveList
    private DragSortListView moveList;
    /**
     * Loaded from the database for mSearchCardId only in move mode, so it stays null in every
     * other mode; exposed through getListSongCard.
     */
    private ArrayList<SongCard> listSongCard;
    private ArrayAdapter<SongCard> mMovementAdapter;
    /**
     * Source and target of the last drop; isMoveCompleted treats a nonzero sum of the two as a
     * finished move.
     */
    private int mMoveFromIndex = 0, mMoveToIndex = 0;

    private TextView tvHeaderTitle;
    private int mSearchCardId;
    private String mSearchCardName;

    /**
     * Chooses which list is shown and which build createAdapter runs; none and move leave the edit
     * list without an adapter.
     */
    public SearchCardScreenType mType = SearchCardScreenType.none;

    /**
     * Generation counter for scrollbar hiding: each scroll state change or deferred hide raises
     * it, and a HideScrollbarRunnable acts only if the counter still equals the value it captured,
     * so only the latest posted hide takes effect.
     */
    private int mScrollBarHideCount = 0;

    /**
     * True between ACTION_DOWN and ACTION_UP on the list.
     */
    private boolean mTouch = false;

    /**
     * Set when a hide comes due while a finger is down, so that ACTION_UP posts it again.
     */
    private boolean mScrollBarHidePending = false;

    /**
     * Milliseconds between the list going idle, or the finger lifting, and the fast-scroll bar
     * being hidden.
     */
    private final int SCROLLBAR_HIDE_DELAY = 1000;

    /**
     * 検索カード選択画面タイプ
     */
    public enum SearchCardScreenType {
        none,

        edit_main,

        deletion,

        addition,

        move;
    };

    /**
     * 初頭アルファベットサーチ
     * 
     * @param s 初頭アルファベット
     */
    public int prefixSearch(String s) {
        // Returns 0 before an adapter exists, and -1 when the adapter reports a negative position,
        // meaning nothing matched.
        if (editAdapter == null)
            return 0;
        int position = editAdapter.prefixSearch(s);
        if (position < 0)
            return -1;

        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        // Targets within 400 rows of the first visible row are smooth-scrolled to the top of the
        // list, and farther ones jump there; for example, with row 10 at the top, position 300
        // scrolls and position 900 jumps.
        if (Math.abs(position - firstVisiblePosition) < 400) {
            mListView.smoothScrollToPositionFromTop(position, 0);
        } else {
            mListView.setSelection(position);
        }
        return 0;
    }

    /**
     * Set when scrolling starts so that the next onScroll call turns fast scroll on once.
     */
    private boolean ScrollBarDispPending = false;

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Every state change raises the counter, including the start of a new scroll, so any
            // hide already posted becomes stale.
            mScrollBarHideCount++;
            if (scrollState != 0) {
                ScrollBarDispPending = true;
            }

            // A state of 0 is SCROLL_STATE_IDLE, so a hide tagged with the current count is posted
            // once the list comes to rest.
            if (scrollState == 0) {
                ScrollBarDispPending = false;
                mHandler.postDelayed(new HideScrollbarRunnable(
                        mScrollBarHideCount), SCROLLBAR_HIDE_DELAY);
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

            // Turns on and pins the fast-scroll bar only once for each scroll start, not on every
            // scroll callback.
            if (ScrollBarDispPending) {
                mListView.setFastScrollEnabled(true);
                mListView.setFastScrollAlwaysVisible(true);
                ScrollBarDispPending = false;
            }
        }
    };

    private class HideScrollbarRunnable implements Runnable {
        private int mCount;

        public HideScrollbarRunnable(int count) {
            mCount = count;
        }

        @Override
        public void run() {
            // A runnable whose captured count is out of date does nothing, because a newer scroll
            // or hide has replaced it.
            if (mCount == mScrollBarHideCount) {
                // While a finger is down, the hide is recorded instead of applied, and the touch
                // listener posts it again on release.
                if (mTouch) {
                    mScrollBarHidePending = true;
                } else {
                    try {
                        mListView.setFastScrollAlwaysVisible(false);
                        mListView.setFastScrollEnabled(false);
                    } catch (Exception e) {
                    }
                }
            }
        }

    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mTouch = true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                mTouch = false;
                // On release, a deferred hide is posted again with a fresh count, so the bar
                // disappears one delay after the finger lifts.
                if (mScrollBarHidePending) {
                    mScrollBarHideCount++;
                    mHandler.postDelayed(new HideScrollbarRunnable(
                            mScrollBarHideCount), SCROLLBAR_HIDE_DELAY);
                    mScrollBarHidePending = false;
                }
            }

            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            // Returning false lets the list view still handle the event itself, including
            // scrolling and item clicks.
            return false;
        }
    };

    /**
     * onUpdateCompleteFragment receives the newly attached adapter, or null from onPause;
     * onItemClick receives the adapter's play index for the row rather than the list position.
     */
    public interface SearchCardListFragmentListener extends EventListener {
        public void onUpdateCompleteFragment(SearchCardScreenType type,
                SearchCardEditAdapter adapter);

        public void onItemClick(int position, SearchCardScreenType type,
                TrackData track);

        public void onItemCheckBoxClick(PlayListFragment.fragment_type type,
                ArrayList<TrackData> list);

        public void onActionMenuClick(PlayListFragment.fragment_type type, View view,
                ArrayList<TrackData> list);

    }

    public SearchCardEditAdapter getAdapter() {
        return editAdapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posts adapter attachment and scrollbar hides back to the main thread; createAdapter
        // relies on it, so this has to run before onResume.
        mHandler = new Handler(Looper.getMainLooper());

        // mListView already exists here because onCreateView assigned it earlier in the lifecycle.
        mListView.setOnScrollListener(mOnScrollListener);
        mListView.setOnTouchListener(mOnTouchListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView.setOnItemClickListener(this);
        // The drag list is hidden by default; initControlMove shows it in place of the normal list
        // only when mType is move.
        moveList.setVisibility(View.GONE);
        initControlMove();
    }

    private void initControlMove() {
        if (mType == SearchCardScreenType.move) {
            Log.d("MOVE", "this move fragment");
            moveList.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            // Uses the card id stored by initializationMove, so that method must have been called
            // first.
            listSongCard = new SearchCardDBManager(getActivity())
                    .getListSongCardBySearchCardId(mSearchCardId);
            mMovementAdapter = new MovementAdapter(getActivity(), listSongCard);
            moveList.setAdapter(mMovementAdapter);
            moveList.setDropListener(onDrop);
            moveList.setChoiceMode(DragSortListView.CHOICE_MODE_SINGLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds again when no adapter exists yet, or when onPause has detached it from the list.
        if (editAdapter == null || mListView.getAdapter() == null)
            createAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_searchcard_content,
                container, false);
        mListView = (ListView) v.findViewById(R.id.search_card_list);
        moveList = (DragSortListView) v.findViewById(R.id.move_list);
        return v;
    }

    @Override
    public void onPause() {
        // Empties and detaches the adapter and tells the listener it is gone, so that the next
        // onResume builds a fresh one.
        if (editAdapter != null)
            editAdapter.removeAll();
        if (mListener != null) {
            mListener.onUpdateCompleteFragment(mType, null);
        }
        mListView.setAdapter(null);
        super.onPause();
    }

    @Override
    public void onDetach() {
        if (editAdapter != null)
            editAdapter.removeAll();
        if (mListener != null) {
            // With the listener cleared, a build that finishes later skips the completion
            // callback.
            mListener = null;
        }
        super.onDetach();
    }

    public void createAdapter() {

        // The adapter is assigned before the worker starts, so onItemClick can see it while it is
        // still empty; the count check there covers that case.
        editAdapter = new SearchCardEditAdapter(getActivity());

        new Thread(new Runnable() {

            @Override
            public void run() {

                // The mode picks the build; the default branch returns before posting, so the list
                // gets no adapter and the listener hears nothing.
                switch (mType) {
                case addition:
                    mRerievalData = null;
                    editAdapter.createAddition();
                    break;

                case edit_main:
                    editAdapter.createRerieval(mRerievalData);
                    break;

                case deletion:
                    mRerievalData = null;
                    editAdapter.createDeletion(mDeletionData);
                    break;

                default:
                    return;
                }

                // Attachment runs on the main-thread handler because views may only be touched
                // there; the listener gets the adapter before the change notification.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        mListView.setAdapter(editAdapter);
                        if (mListener != null)
                            mListener.onUpdateCompleteFragment(mType,
                                    editAdapter);
                        editAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Must be called before the fragment resumes, since createAdapter reads the mode, listener and
     * track stored here.
     */
    public void initialization(SearchCardListFragmentListener listener,
            SearchCardScreenType type, TrackData rerievalData) {
        this.mType = type;
        this.mListener = listener;
        this.mRerievalData = rerievalData;
    }

    public void initializationMove(SearchCardListFragmentListener listener,
            SearchCardScreenType type, SearchingCard searching) {
        this.mType = type;
        this.mListener = listener;
        // Only the id is read by the move list, which loads its song cards by it in
        // initControlMove.
        this.mSearchCardId = searching.getId();
        this.mSearchCardName = searching.getName();
    }

    public void initializationWithDeletion(SearchCardListFragmentListener listener,
            SearchCardScreenType type, TrackData deletedData) {
        this.mType = type;
        this.mListener = listener;
        this.mDeletionData = deletedData;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (editAdapter == null) {
            return;
        }
        // Positions at or past the adapter's count are ignored.
        if (editAdapter.getCount() <= position) {

            return;
        }

        TrackData track = (TrackData) editAdapter.getItem(position);
        int index = editAdapter.getPlayIndex(position);
        if (mListener != null) {
            mListener.onItemClick(index, mType, track);
        }

    }

    /**
     * ListViewを取得する。
     * 
     * @return ListViewインスタンス
     */
    public ListView getListView() {
        return mListView;
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves the dragged item within the adapter and carries the checked state with it; a
            // drop onto its own slot changes nothing. For example, a drop from 2 to 5 removes the
            // item at 2, inserts it at 5, and records 2 and 5.
            if (from != to) {
                SongCard item = mMovementAdapter.getItem(from);
                mMoveFromIndex = from;
                mMovementAdapter.remove(item);
                mMovementAdapter.insert(item, to);
                mMoveToIndex = to;
                moveList.moveCheckState(from, to);
            }
        }
    };

    public boolean isMoveCompleted() {
        // True in move mode once a drop has stored indexes summing above zero; for example, from 3
        // to 0 gives 3, so true, while the initial 0 and 0 give false.
        boolean isCompleted = (mMoveFromIndex + mMoveToIndex > 0
                && mType == SearchCardScreenType.move) ? true : false;

        return isCompleted;
    }

    /**
     * Null unless the fragment was shown in move mode.
     */
    public ArrayList<SongCard> getListSongCard() {
        return listSongCard;
    }
}
