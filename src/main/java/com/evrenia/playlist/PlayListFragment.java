/*
 * Shows one of several music-library lists (tracks, albums, artists, search cards, compilations)
 * in a list fragment and forwards user actions to the hosting activity through
 * PlayListFragmentListener. A caller chooses the mode with one of the initialization methods, and
 * initializationBuldle writes the mode, its TrackData, the compilation flag and the playing info
 * into the arguments so onCreate can restore them. onResume builds a PlayListAdapter on a worker
 * thread and installs it on the main thread, while onPause and onDetach empty it again. Scroll and
 * touch listeners show the fast-scroll bar during scrolling and hide it one second after scrolling
 * stops with no finger down.
 */
package com.evrenia.playlist;

import android.app.ListFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.player.AudioPlayInfo;

import java.util.ArrayList;
import java.util.EventListener;

public class PlayListFragment extends ListFragment implements
        PlayListAdapter.SectionAdapterListener, AdapterView.OnItemClickListener {

    /**
     * Callbacks the host receives. onAttach sets the listener when the context implements this
     * interface; the initialization methods can also set it directly.
     */
    public interface PlayListFragmentListener extends EventListener {
        public void setCompilation(boolean mode);

        public void onUpdateCompleteFragment(fragment_type type,
                                             PlayListAdapter scadapter);

        public void onItemClick(int selectNum, fragment_type type,
                                TrackData data, int imm, int sec, long subInfo);

        public void onItemEditClick(fragment_type type,
                                    ArrayList<TrackData> editSections);

        public void onActionMenuClick(fragment_type type, View img,
                                      ArrayList<TrackData> editSections, TrackData data);

        public void onTitleSearchCardClick(fragment_type type, View img,
                                           ArrayList<TrackData> editSections);

        public void onCdInfoActionClick(Bitmap img, TrackData data);

        public void setSelectedItemPosition(int i);
    }

    /**
     * Argument keys written by initializationBuldle and read back in onCreate, so the two must use
     * the same keys.
     */
    private static final String KEY_TYPE = "key_type";
    private static final String KEY_DATA = "key_data";
    private static final String KEY_COMPILATION = "key_compilation";
    private static final String KEY_AUDIO_INFO = "key_audio_info";

    private PlayListFragmentListener mListener = null;

    private Handler mHandler = null;
    private ListView mListView = null;

    /**
     * Chooses what createAdapter loads and is passed back in every listener callback; with none,
     * createAdapter installs no adapter.
     */
    public fragment_type mType = fragment_type.none;
    /**
     * Records the current mode works on. createAdapter nulls the ones its mode does not use, and
     * both compilation modes keep their record in mAlbumData.
     */
    public TrackData mAlbumData = null;
    public TrackData mArtistData = null;
    public TrackData mSearchCardData = null;

    /**
     * Handed to each new adapter and saved in the arguments, so a recreated fragment keeps the
     * same playing info.
     */
    private AudioPlayInfo mCurrentPlayingInfo = null;

    private boolean isCompilation = false;

    public boolean isCompilation() {
        return isCompilation;
    }

    /**
     * Also forwards the flag to the listener. createAdapter calls this from its worker thread in
     * the two compilation modes, so in those modes the listener gets the call on that thread.
     */
    public void setCompilation(boolean isCompilation) {
        this.isCompilation = isCompilation;
        if (mListener != null) {
            mListener.setCompilation(isCompilation);
        }
    }

    public enum fragment_type {
        none,
        track,
        artist,
        album,
        albumTrack,
        artistTrack,
        searchCard,
        searchCardTrack,
        ranking,
        artistCompilationAlbum,
        artistCompilationTrack;

        /**
         * Maps 0 to 10 onto the constants in declaration order, the same as ordinal(); any other
         * number gives none. Because it is an instance method, it needs a constant to call it on,
         * e.g. none.getFragmentType(4) returns albumTrack.
         */
        public fragment_type getFragmentType(int n) {
            fragment_type ff = none;
            switch (n) {
                case 0:
                    ff = none;
                    break;
                case 1:
                    ff = track;
                    break;
                case 2:
                    ff = artist;
                    break;
                case 3:
                    ff = album;
                    break;
                case 4:
                    ff = albumTrack;
                    break;
                case 5:
                    ff = artistTrack;
                    break;
                case 6:
                    ff = searchCard;
                    break;
                case 7:
                    ff = searchCardTrack;
                    break;
                case 8:
                    ff = ranking;
                    break;
                case 9:
                    ff = artistCompilationAlbum;
                    break;
                case 10:
                    ff = artistCompilationTrack;
                    break;
            }
            return ff;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Handler on the main looper that createAdapter and the scrollbar logic post to, so both
        // depend on this method having run first.
        mHandler = new Handler(Looper.getMainLooper());
        // After 20 ms asks PlayListActivity to close its popup. getActivity is checked because the
        // fragment may have been detached by then.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PlayListActivity parent = (PlayListActivity) getActivity();
                if (parent != null) {
                    parent.dismissPopup();
                }
            }
        }, 20);

        mListView = getListView();
        mListView.setOnItemClickListener(this);

        mListView.setOnScrollListener(mOnScrollListener);
        mListView.setOnTouchListener(mOnTouchListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        // No adapter is built while the activity reports a reload task running. The cast requires
        // the host to be a PlayListActivity.
        if (((PlayListActivity) getActivity()).checkReloadTaskIsRunning()) {
            return;
        }
        // onPause sets the adapter to null, so every resume after a pause builds a fresh one here.
        PlayListAdapter ada = (PlayListAdapter) getListAdapter();
        if (ada == null) {
            createAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        int bColor = getResources().getColor(android.R.color.background_light);
        v.setBackgroundColor(bColor);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* フラグメント初期化 */
        Bundle args = getArguments();
        if (args != null) {
            // Expects arguments written by initializationBuldle, which always stores KEY_TYPE; the
            // switch below needs mType to be non-null.
            mType = (fragment_type) args.getSerializable(KEY_TYPE);

            TrackData data = (TrackData) args.getSerializable(KEY_DATA);

            // Puts the record into the same field that initializationBuldle read it from for each
            // mode.
            switch (mType) {
                case albumTrack:
                    mAlbumData = data;
                    break;
                case artistTrack:
                    mArtistData = data;
                    break;
                case searchCardTrack:
                    mSearchCardData = data;
                    break;
                case artistCompilationAlbum:
                    mAlbumData = data;
                    break;
                case artistCompilationTrack:
                    mAlbumData = data;
                    break;
                default:
                    break;
            }

            // A missing flag reads as false. The playing info replaces the field only when it is
            // present.
            isCompilation = args.getBoolean(KEY_COMPILATION);
            AudioPlayInfo info = args.getParcelable(KEY_AUDIO_INFO);
            if (info != null) {
                mCurrentPlayingInfo = info;
            }
        }

    }

    @Override
    public void onPause() {
        // Emptying and detaching the adapter here makes the null check in onResume trigger a
        // rebuild.
        PlayListAdapter ada = (PlayListAdapter) getListAdapter();
        if (ada != null) {
            ada.removeAll();
        }
        setListAdapter(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The listener is replaced only when the context implements the interface; otherwise any
        // listener set by an initialization method is kept.
        if (activity instanceof PlayListFragmentListener) {
            mListener = (PlayListFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        PlayListAdapter ada = (PlayListAdapter) getListAdapter();
        if (ada != null) {
            ada.removeAll();
        }
        if (mListener != null) {
            mListener = null;
        }

        super.onDetach();
    }

    /**
     * The worker thread runs the mode-specific loader on a new adapter. It then posts to the main
     * handler, which installs the adapter, tells the listener and refreshes the list. Called from
     * onResume when no adapter is set.
     */
    public void createAdapter() {
        final PlayListAdapter srcAdapter = new PlayListAdapter(getActivity(),
                this);
        srcAdapter.setPlayingInfo(mCurrentPlayingInfo);
        // スレッドを作成
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each mode clears the data fields it does not use, so records from an earlier
                // mode do not stay behind. none falls to default and returns without posting, so
                // no adapter is installed.
                switch (mType) {
                    case track:
                        mAlbumData = null;
                        mArtistData = null;
                        mSearchCardData = null;
                        srcAdapter.createTrack();

                        break;
                    case artist:
                        mAlbumData = null;
                        mArtistData = null;
                        mSearchCardData = null;
                        srcAdapter.createArtist();

                        break;
                    case album:
                        mAlbumData = null;
                        mArtistData = null;
                        mSearchCardData = null;
                        srcAdapter.createAlbum();

                        break;
                    case albumTrack:
                        srcAdapter.createAlbumTrack(mAlbumData);

                        mArtistData = null;
                        mSearchCardData = null;
                        break;
                    case artistTrack:
                        mAlbumData = null;
                        mSearchCardData = null;
                        srcAdapter.createArtistTrack(mArtistData);
                        break;
                    case searchCard:

                        mAlbumData = null;
                        mArtistData = null;
                        mSearchCardData = null;
                        srcAdapter.createSearchCard();

                        break;
                    case searchCardTrack:
                        // With no search-card record nothing is loaded, but the empty adapter is
                        // still installed below.
                        if (mSearchCardData != null) {
                            srcAdapter.createSearchCardTrack(mSearchCardData);
                            mAlbumData = null;
                            mArtistData = null;
                        }

                        break;
                    // Ranking loads nothing here, so an empty adapter is installed.
                    case ranking:
                        mAlbumData = null;
                        mArtistData = null;
                        mSearchCardData = null;
                        break;
                    case artistCompilationAlbum:
                        // Both compilation modes force the flag on, both on the fragment (which
                        // notifies the listener) and on the adapter, before loading.
                        setCompilation(true);
                        srcAdapter.isCompilation = isCompilation();
                        srcAdapter.createCompilationAlbum();
                        break;
                    case artistCompilationTrack:
                        setCompilation(true);
                        srcAdapter.isCompilation = isCompilation();
                        srcAdapter.createAlbumTrackForCompilation(mAlbumData);
                        break;
                    default:
                        return;
                }
                // setListAdapter and the list views must be touched on the main thread, so
                // installation is posted rather than done on the worker.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setListAdapter(srcAdapter);
                        if (mListener != null) {
                            mListener.onUpdateCompleteFragment(mType, srcAdapter);
                        }
                        srcAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        th.start();
    }

    /**
     * Each initializer sets the mode, the listener and the record for that mode. Call it before
     * initializationBuldle so the values reach the arguments.
     */
    public void initializationWithSearchCard(PlayListFragmentListener l,
                                             TrackData data) {
        mType = fragment_type.searchCardTrack;
        mListener = l;
        mSearchCardData = data;
    }

    public void initializationWithAlbum(PlayListFragmentListener l,
                                        TrackData data) {
        mType = fragment_type.albumTrack;
        mListener = l;
        mAlbumData = data;
    }

    public void initializationWithArtistCompilation(PlayListFragmentListener l,
                                                    TrackData data) {
        mType = fragment_type.artistCompilationAlbum;
        mListener = l;
        mAlbumData = data;
    }

    public void initializationWithArtistCompilationTrack(
            PlayListFragmentListener l, TrackData data) {
        mType = fragment_type.artistCompilationTrack;
        mListener = l;
        mAlbumData = data;
    }

    public void initializationWithArtist(PlayListFragmentListener l,
                                         TrackData data) {
        mType = fragment_type.artistTrack;
        mListener = l;
        mArtistData = data;
    }

    /**
     * For modes that need no record, such as track, artist, album, searchCard or ranking.
     */
    public void initialization(PlayListFragmentListener l, fragment_type type) {
        mType = type;
        mListener = l;
    }

    /* フラグメント 初期化 */
    public void initializationBuldle() {
        /** フラグメント初期化 **/
        Bundle args = new Bundle();
        // KEY_TYPE is always written. KEY_DATA is written only for the modes that use a record,
        // taken from the same field onCreate restores into. Android rejects setArguments once the
        // fragment's state has been saved.
        args.putSerializable(KEY_TYPE, mType);

        switch (mType) {
            case album:
                break;
            case albumTrack:
                args.putSerializable(KEY_DATA, mAlbumData);
                break;
            case artist:
                break;
            case artistTrack:
                args.putSerializable(KEY_DATA, mArtistData);
                break;
            case searchCard:
                break;
            case searchCardTrack:
                args.putSerializable(KEY_DATA, mSearchCardData);
                break;
            case track:
                break;
            case none:
                break;
            case artistCompilationAlbum:
                args.putSerializable(KEY_DATA, mAlbumData);
                break;
            case artistCompilationTrack:
                args.putSerializable(KEY_DATA, mAlbumData);
                break;
            default:
                break;
        }

        args.putBoolean(KEY_COMPILATION, isCompilation);

        if (mCurrentPlayingInfo != null) {
            args.putParcelable(KEY_AUDIO_INFO, mCurrentPlayingInfo);
        }
        setArguments(args);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Clicks without an adapter or past its last row are ignored.
        PlayListAdapter adapter = (PlayListAdapter) getListAdapter();
        if (adapter == null) {
            return;
        }
        if (adapter.getCount() <= position) {
            return;
        }

        TrackData item = (TrackData) adapter.getItem(position);
        int selectNum = adapter.getPlayIndex(position);
        // Ranking reports no selection. A search-card list reports the card's DBSearchCardId
        // instead of the row, which matches what selectSearchCard takes.
        if (mType != fragment_type.ranking && mListener != null) {
            if (mType == fragment_type.searchCard) {
                mListener.setSelectedItemPosition(item.DBSearchCardId);
            } else {
                mListener.setSelectedItemPosition(position);
            }
        }
        selectItem(selectNum, item);
    }

    /**
     * The three trailing values are always passed as 0.
     */
    public void selectItem(int selectNum, TrackData data) {
        if (mListener != null) {
            mListener.onItemClick(selectNum, mType, data, 0, 0, 0);
        }
    }

    /**
     * Same lookup as onItemClick, but does not report the selected position to the listener.
     */
    public void selectItem(int position) {
        PlayListAdapter adapter = (PlayListAdapter) getListAdapter();
        if (adapter == null) {
            return;
        }
        if (adapter.getCount() <= position) {
            return;
        }
        TrackData item = (TrackData) adapter.getItem(position);
        int selectNum = adapter.getPlayIndex(position);

        selectItem(selectNum, item);
    }

    public void selectSearchCard(int cardId) {
        PlayListAdapter adapter = (PlayListAdapter) getListAdapter();
        if (adapter == null) {
            return;
        }

        int index = 0;
        // Finds the card in section 0 and adds one to get the list position. For example, a card
        // at section index 2 selects row 3; an unknown cardId leaves index 0, so row 1, the first
        // card, is selected.
        ArrayList<TrackData> searchcard = adapter.getSectionItem(0);
        if (searchcard != null) {
            for (int i = 0; i < searchcard.size(); ++i) {
                if (searchcard.get(i).DBSearchCardId == cardId) {
                    index = i;
                    break;
                }
            }

            index += 1;
            TrackData item = (TrackData) adapter.getItem(index);
            int selectNum = adapter.getPlayIndex(index);
            if (item != null) {
                selectItem(selectNum, item);
            }
        }
    }

    /**
     * The adapter callbacks below are passed on with the current mType added.
     */
    @Override
    public void onEditClick(ArrayList<TrackData> editSections) {
        if (mListener != null) {
            mListener.onItemEditClick(mType, editSections);
        }
    }

    @Override
    public void onActionMenuClick(View img, ArrayList<TrackData> editSections,
                                  TrackData item) {
        if (mListener != null) {
            mListener
                    .onActionMenuClick(mType, img, editSections, item);
        }
    }

    /**
     * 再生情報セット
     */
    public void setPlayingInfo(AudioPlayInfo info) {
        // The info is kept even with no adapter, so the next createAdapter passes it on.
        mCurrentPlayingInfo = info;
        PlayListAdapter adapter = (PlayListAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setPlayingInfo(mCurrentPlayingInfo);
            adapter.notifyDataSetChanged();
        }
    }

    // 文字列から選択
    public int prefixSearch(String str) {
        // Returns 0 with no adapter and -1 when the adapter finds no match. Otherwise it returns 0
        // after moving the list to the match.
        PlayListAdapter adapter = (PlayListAdapter) getListAdapter();
        if (adapter == null) {
            return 0;
        }
        int index = adapter.prefixSearch(str);
        if (index < 0) {
            return -1;
        }
        // 選択
        if (Math.abs(index - mListView.getFirstVisiblePosition()) < 400) {
            mListView.smoothScrollToPositionFromTop(index, 0);
        } else {
            mListView.setSelection(index);
        }
        return 0;
    }

    @Override
    public void setSelection(int position) {
        // Selects at once through super, then again after 300 ms clamped to the last row. For
        // example, 50 in a 20-row list becomes 19. Exceptions from the immediate call are only
        // logged.
        final int p = position;
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int pos = p;
                if (pos >= mListView.getCount()) {
                    pos = mListView.getCount() - 1;
                }
                mListView.setSelection(pos);
            }
        }, 300);
        try {
            super.setSelection(position);
        } catch (Exception e) {
            Log.d("DEBUG", "Exception:" + e);
        }
    }

    /**
     * サーチカードタイトル押下
     */
    @Override
    public void onTitleSearchCardClick(View v,
                                       ArrayList<TrackData> editSections) {
        if (mListener != null) {
            // Always reports searchCardTrack, whatever mType is.
            mListener.onTitleSearchCardClick(fragment_type.searchCardTrack,
                    v, editSections);
        }
    }

    @Override
    public void onCdInfoActionClick(Bitmap bitmap, TrackData packageText) {
        if (mListener != null) {
            mListener.onCdInfoActionClick(bitmap, packageText);
        }
    }

    /**
     * mScrollBarHideCount acts as a generation counter: each scroll-state change and each delayed
     * release bumps it, so only the most recently scheduled hide task acts. mTouch records a
     * finger down, and mScrollBarHidePending records a hide that fell due while touching.
     */
    private int mScrollBarHideCount = 0;
    private boolean mTouch = false;
    private boolean mScrollBarHidePending = false;
    private final int SCROLLBAR_HIDE_DELAY = 1000;
    private boolean ScrollBarDispPending = false;

    private class HideScrollbarRunnable implements Runnable {
        private int mCount;

        public HideScrollbarRunnable(int count) {
            mCount = count;
        }

        @Override
        public void run() {
            // A newer scroll or release has scheduled another hide, so this one does nothing.
            if (mCount != mScrollBarHideCount) {
                return;
            }
            // A finger is still down, so hiding is deferred until ACTION_UP schedules a new task.
            if (mTouch) {
                mScrollBarHidePending = true;
            } else {
                try {
                    mListView.setFastScrollAlwaysVisible(false);
                    mListView.setFastScrollEnabled(false);
                } catch (Exception e) {
                    // nop.
                }
            }
        }
    }

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisiblePosition,
                                 int visibleItemCount, int totalItemCount) {
            // Fast scroll is turned on by the first onScroll after scrolling begins.
            if (ScrollBarDispPending) {
                mListView.setFastScrollEnabled(true);
                mListView.setFastScrollAlwaysVisible(true);
                ScrollBarDispPending = false;
            }

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollBarHideCount++;

            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                ScrollBarDispPending = true;
            }

            // When scrolling settles, hiding is scheduled one second later, tagged with the
            // current count.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                ScrollBarDispPending = false;
                mHandler.postDelayed(
                        new HideScrollbarRunnable(mScrollBarHideCount),
                        SCROLLBAR_HIDE_DELAY);
            }
        }

    };

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // On touch down, the soft keyboard is hidden if any view has focus. Exceptions, for
            // example when getActivity is null, are ignored.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mTouch = true;
                try {
                    if (getActivity().getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch (Exception e) {
                }
            }

            if (event.getActionMasked() == MotionEvent.ACTION_UP) {

                mTouch = false;

                // On release, a hide that was deferred while touching is scheduled again with a
                // fresh count.
                if (mScrollBarHidePending) {
                    mScrollBarHideCount++;
                    mHandler.postDelayed(
                            new HideScrollbarRunnable(mScrollBarHideCount),
                            SCROLLBAR_HIDE_DELAY);
                    mScrollBarHidePending = false;
                }

            }

            view.performClick();
            // Returning false lets the ListView go on handling the touch for scrolling and clicks.
            return false;
        }
    };

}
