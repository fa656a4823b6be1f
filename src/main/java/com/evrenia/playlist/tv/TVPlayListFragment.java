/*
 * Builds a TV browse screen for a music library: a header column of pages (CD, artists, albums,
 * tracks, menu and an optional now-playing page) whose content fragments a factory chooses from
 * each header's id. The screen binds to the playback service, and the service's now-playing
 * callback first creates the header rows and later adds or removes the now-playing row. The
 * artist, album and track pages read the library database on a computation thread with RxJava,
 * build card rows on the main thread, then tell the browse host their data is ready. A card click
 * goes to executeAudioPlayer, which writes the chosen songs as JSON to playlist.json in the cache
 * directory and starts the playback activity with a start position. The static mTrackCount is
 * refreshed on resume and after menu reloads, and it decides whether the library pages or a
 * placeholder page are created.
 */
package com.evrenia.playlist.tv;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdcreater.data.TrackDataSorter;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.explanation.CDJournalRequestManager;
import com.evrenia.network.CDJournalDB;
import com.evrenia.network.NasContentsDB;
import com.evrenia.network.ReloadTask;
import com.evrenia.player.tv.NowPlayingCallback;
import com.evrenia.player.tv.SimpleMusicPlaybackActivity;
import com.evrenia.player.tv.SimpleMusicPlaybackService;
import com.evrenia.setting.tv.TVSettingActivity;
import com.evrenia.tv.cards.presenters.CardPresenterSelector;
import com.evrenia.tv.cards.presenters.SettingsIconPresenter;
import com.evrenia.tv.models.Card;
import com.evrenia.tv.models.CardRow;
import com.evrenia.tv.models.Song;
import com.evrenia.tv.models.SongList;
import com.evrenia.tv.utils.CardListRow;
import com.evrenia.tv.utils.Utils;
import com.evrenia.tv.view.TVMenuActivity;
import com.evrenia.util.BrowserActivity;
import com.evrenia.util.UtilFunc;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.wellavio.cdreco.R;

import org.reactivestreams.Publisher;

/**
 * Rows are not built in onCreate. They appear on the first now-playing report after the service
 * binds, and that same report starts the entrance transition prepared in setupUi.
 */
public class TVPlayListFragment extends BrowseSupportFragment {

    private static final String TAG = TVPlayListFragment.class.getSimpleName();

    /**
     * Header ids that PageRowFragmentFactory compares with a selected row's header id. createRows
     * uses CD, ARTIST, ALBUM, TRACK, MENU and NOW_PLAYING. MENU holds 5 and NOW_PLAYING holds 6,
     * the same values as RUNKING and INFO, which the factory never compares.
     */
    private static final long HEADER_ID_CD = 1;
    private static final long HEADER_ID_ARTIST = 2;
    private static final long HEADER_ID_ALBUM = 3;
    private static final long HEADER_ID_TRACK = 4;
    private static final long HEADER_ID_RUNKING = 5;
    private static final long HEADER_ID_INFO = 6;
    private static final long HEADER_ID_MENU = 5;
    private static final long HEADER_ID_NOW_PLAYING = 6;

    /**
     * Labels shown in the header column. The page fragments also pass them to setTitle, and the
     * factory hands the artist, album or track label to the placeholder page so it shows the title
     * of the page it replaced.
     */
    private static final String HEADER_NAME_CD = "ＣＤ";
    private static final String HEADER_NAME_ARTIST = "アーティスト";
    private static final String HEADER_NAME_ALBUM = "アルバム";
    private static final String HEADER_NAME_TRACK = "曲";
    private static final String HEADER_NAME_RUNKING = "ランキング";
    private static final String HEADER_NAME_INFO = "お知らせ";
    private static final String HEADER_NAME_MENU = "メニュー";

    private static final String HEADER_NAME_NOW_PLAYING = "再生中";

    /**
     * Static, so every instance shares it. getTrackCount writes it and the factory reads it each
     * time a library page is created. It starts at 0, so until the first onResume the artist,
     * album and track headers open the placeholder page.
     */
    public static int mTrackCount = 0;

    /**
     * Holds the PageRow headers. It stays empty from loadData until the first now-playing report,
     * and the callback uses that emptiness to build the rows only once.
     */
    private ArrayObjectAdapter mPageRowsAdapter;
    private BackgroundManager mBackgroundManager;
    /**
     * Created once in createRows and kept, so nowPlayingPage can find the same instance at index 0
     * or remove it.
     */
    private PageRow mPageRowNowPlaying;

    /**
     * Set when the binding connects and cleared on disconnect. onDestroy tests it so it only
     * unregisters from a connected service.
     */
    private SimpleMusicPlaybackService mPlaybackService;

    /**
     * Runs on each report from the service. Only the first report, while the adapter is still
     * empty, builds the rows. Later reports just show or hide the now-playing row, and
     * startEntranceTransition is called every time.
     */
    private NowPlayingCallback mNowPlayingCallback = new NowPlayingCallback() {
        @Override
        public void onNowPlaying(Card card) {
            Log.i(TAG, "onNowPlaying:" + mPageRowsAdapter.size() + ", " + card);
            if (mPageRowsAdapter.size() == 0) {
                createRows();
                // on the first start the menu page builds the library
                if (new MyPreferences(getActivity()).isFirstLaunch()) {
                    // The now-playing row has not been inserted yet at this point, so position 4
                    // is still the fifth row added by createRows, the menu page.
                    reloadPage();
                }
            }
            // A null card means nothing is playing and removes the now-playing row; any card puts
            // the row at the top.
            nowPlayingPage(card != null);
            TVPlayListFragment.this.startEntranceTransition();
        }
    };

    private ServiceConnection mPlaybackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "==== onServiceConnected");
            // The cast requires the binder returned by the playback service to be its LocalBinder.
            SimpleMusicPlaybackService.LocalBinder binder = (SimpleMusicPlaybackService.LocalBinder) service;
            mPlaybackService = binder.getService();
            // This registration is what lets the rows appear, because createRows is reached only
            // through onNowPlaying.
            mPlaybackService.registerNowPlayingCallback(mNowPlayingCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is dropped. The callback is not unregistered here, and onDestroy
            // then skips unregistering because the field is null.
            mPlaybackService = null;
        }
    };

    /**
     * The order matters. setupUi prepares the entrance transition before any rows exist, and
     * loadData installs the empty header adapter. The background manager is attached before the
     * factory that receives it is registered, and binding comes last so the service's callback
     * fills an adapter that already exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupUi();
        loadData();

        mBackgroundManager = BackgroundManager.getInstance(getActivity());
        mBackgroundManager.attach(getActivity().getWindow());
        // When a PageRow header is selected, this factory turns it into a page, rather than a row
        // presenter.
        getMainFragmentRegistry().registerFragment(PageRow.class,
                new PageRowFragmentFactory(mBackgroundManager));

        Intent intent = new Intent(getActivity(), SimpleMusicPlaybackService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. A now-playing report, and with
        // it the header rows, can therefore arrive even when nothing has played yet.
        getActivity().bindService(intent, mPlaybackServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Refreshes the shared track count each time the screen returns to the foreground, for
     * instance after the settings or playback activity. Pages created afterwards then use the
     * current library size.
     */
    @Override
    public void onResume() {
        super.onResume();
        getTrackCount(getActivity());
    }

    /**
     * Unregisters the callback before unbinding, so the service keeps no callback into this
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPlaybackService != null) {
            mPlaybackService.unregisterNowPlayingCallback(mNowPlayingCallback);
        }
        getActivity().unbindService(mPlaybackServiceConnection);
    }

    /**
     * Queries the library database on the calling thread and stores the total of the count result
     * in the static field. From onResume and the menu's receiver, that thread is the main thread.
     */
    public static void getTrackCount(Context context) {
        NasContentsDB mNasDB = new NasContentsDB(context);
        mTrackCount = mNasDB.getMusicCount(null).total;
    }

    /**
     * HEADERS_ENABLED shows the header column, and back returns from a page to the headers. The
     * title starts as the CD label until a page sets its own.
     */
    private void setupUi() {
        setHeadersState(BrowseSupportFragment.HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        // set fastLane (or headers) background color
        setBrandColor(getResources().getColor(R.color.fastlane_background));

        setTitle(HEADER_NAME_CD);

        // Holds the entrance transition until onNowPlaying calls startEntranceTransition, so the
        // screen stays in its entering state until the service reports.
        prepareEntranceTransition();
    }

    private void loadData() {
        // The adapter is set while empty; createRows and nowPlayingPage later change it in place.
        mPageRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mPageRowsAdapter);
    }

    /**
     * The add order fixes header positions 0 to 4 as CD, artist, album, track and menu.
     * reloadPage's index 4 relies on this order.
     */
    private void createRows() {
        HeaderItem headerItem = new HeaderItem(HEADER_ID_CD, HEADER_NAME_CD);
        final PageRow pageRow = new PageRow(headerItem);
        mPageRowsAdapter.add(pageRow);

        HeaderItem headerItem2 = new HeaderItem(HEADER_ID_ARTIST, HEADER_NAME_ARTIST);
        final PageRow pageRow2 = new PageRow(headerItem2);
        mPageRowsAdapter.add(pageRow2);

        HeaderItem headerItem3 = new HeaderItem(HEADER_ID_ALBUM, HEADER_NAME_ALBUM);
        final PageRow pageRow3 = new PageRow(headerItem3);
        mPageRowsAdapter.add(pageRow3);

        HeaderItem headerItem4 = new HeaderItem(HEADER_ID_TRACK, HEADER_NAME_TRACK);
        final PageRow pageRow4 = new PageRow(headerItem4);
        mPageRowsAdapter.add(pageRow4);

        HeaderItem headerItem5 = new HeaderItem(HEADER_ID_MENU, HEADER_NAME_MENU);
        final PageRow pageRow5 = new PageRow(headerItem5);
        mPageRowsAdapter.add(pageRow5);

        // The now-playing row is added only while something is playing
        HeaderItem headerItem8 = new HeaderItem(HEADER_ID_NOW_PLAYING, HEADER_NAME_NOW_PLAYING);
        mPageRowNowPlaying = new PageRow(headerItem8);
    }

    /**
     * indexOf returns -1 when the row is absent, and the row is only ever inserted at 0. The check
     * therefore keeps repeated reports from adding a second copy.
     */
    public void nowPlayingPage(boolean add) {
        if (add) {
            if (mPageRowsAdapter.indexOf(mPageRowNowPlaying) != 0) {
                mPageRowsAdapter.add(0, mPageRowNowPlaying);
            }
        } else {
            // Removing a row that is absent changes nothing, so repeated null reports are
            // harmless.
            mPageRowsAdapter.remove(mPageRowNowPlaying);
        }
        // Notifies the whole range because inserting or removing at index 0 shifts every header.
        // With five rows, adding makes six and the range 0 to 6 is rebound.
        mPageRowsAdapter.notifyArrayItemRangeChanged(0, mPageRowsAdapter.size());
    }

    /**
     * Selects header index 4. With the createRows order and no now-playing row, that is the menu
     * page. Once the now-playing row sits at index 0, the same index is the track page.
     */
    public void reloadPage() {
        setSelectedPosition(4);
    }

    /**
     * Returns a new page fragment for every selected PageRow header, so a page reloads its data
     * each time it is created.
     */
    private static class PageRowFragmentFactory extends FragmentFactory {

        private final BackgroundManager mBackgroundManager;

        PageRowFragmentFactory(BackgroundManager backgroundManager) {
            this.mBackgroundManager = backgroundManager;
        }

        @Override
        public Fragment createFragment(Object rowObj) {
            Row row = (Row) rowObj;
            // Clears the window background before each page is created, so a previous page's
            // drawable does not remain.
            mBackgroundManager.setDrawable(null);
            if (row.getHeaderItem().getId() == HEADER_ID_CD) {
                return new CDMenuFragment();
            } else if (row.getHeaderItem().getId() == HEADER_ID_ARTIST) {
                // A count of 0, as with an empty library or before the count was first read, gives
                // the placeholder page titled with the artist label instead of the list.
                if (mTrackCount > 0) {
                    return new ArtistFragment();
                } else {
                    return new TrackNotFountFragment(HEADER_NAME_ARTIST);
                }
            } else if (row.getHeaderItem().getId() == HEADER_ID_ALBUM) {
                if (mTrackCount > 0) {
                    return new AlbumFragment();
                } else {
                    return new TrackNotFountFragment(HEADER_NAME_ALBUM);
                }
            } else if (row.getHeaderItem().getId() == HEADER_ID_TRACK) {
                if (mTrackCount > 0) {
                    return new TrackFragment();
                } else {
                    return new TrackNotFountFragment(HEADER_NAME_TRACK);
                }
            } else if (row.getHeaderItem().getId() == HEADER_ID_MENU) {
                return new MenuFragment();
            } else if (row.getHeaderItem().getId() == HEADER_ID_NOW_PLAYING) {
                return new NowPlayingFragment();
            } else {
                // A header id not listed above ends in IllegalArgumentException rather than an
                // empty page.
                throw new IllegalArgumentException(String.format("Invalid row %s", rowObj));
            }
        }

    }

    /**
     * Shows one row of icon cards read from a raw JSON resource. Clicking a card opens the
     * playback activity with a play_ripping extra.
     */
    public static class CDMenuFragment extends RowsSupportFragment {

        private final ArrayObjectAdapter mRowsAdapter;

        public CDMenuFragment() {
            ListRowPresenter listRowPresenter = new ListRowPresenter();
            listRowPresenter.setNumRows(1);
            mRowsAdapter = new ArrayObjectAdapter(listRowPresenter);
            setAdapter(mRowsAdapter);

            // Handle item clicks
            setOnItemViewClickedListener(new OnItemViewClickedListener() {
                @Override
                public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                                          Object item,
                                          RowPresenter.ViewHolder rowViewHolder,
                                          Row row) {
                    Card card = (Card) item;
                    Intent intent = new Intent(getActivity(), SimpleMusicPlaybackActivity.class);
                    // Card id 2 sends play_ripping 2; every other id, including 0 and 1, sends 1.
                    if (card.getId() == 2) {
                        intent.putExtra("play_ripping", 2);
                        startActivity(intent);
                    } else {
                        intent.putExtra("play_ripping", 1);
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // The cast requires this page to be a child of TVPlayListFragment; setTitle then
            // replaces the browse title with this page's label.
            super.onViewCreated(view, savedInstanceState);
            ((TVPlayListFragment) getParentFragment()).setTitle(HEADER_NAME_CD);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Delays loading by 200 ms on a Handler bound to the calling thread's looper, the main
            // thread here. The rows are therefore added after onAttach has returned.
            new Handler().postDelayed(new Runnable() {
                    public void run() {
                        loadData();
                    }
                }, 200);
        }

        private void loadData() {
            // The fragment can be detached within the 200 ms delay, and getResources fails on a
            // detached fragment, so loading stops here instead.
            if (!isAdded()) return;
            String json = Utils.inputStreamToString(getResources().openRawResource(R.raw.cdmenu));
            Gson gson = new Gson();
            // The cdmenu resource holds one CardRow object, unlike the menu resource, which holds
            // a list.
            CardRow cardRow = gson.fromJson(json, CardRow.class);
            mRowsAdapter.add(createCardRow(cardRow));
            // Signals the browse host that this page's rows are in place.
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }

        /**
         * SettingsIconPresenter draws the icon cards. The CardListRow keeps the parsed CardRow
         * next to the adapter, the same pairing the library pages use to reach a row's full card
         * list on click.
         */
        private ListRow createCardRow(CardRow cardRow) {
            Presenter cardPresenterSelector = new SettingsIconPresenter(getActivity());
            ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(cardPresenterSelector);
            for (Card card: cardRow.getCards()) {
                rowAdapter.add(card);
            }
            HeaderItem headerItem = new HeaderItem(cardRow.getTitle());
            return new CardListRow(headerItem, rowAdapter, cardRow);
        }

    }

    /**
     * One row per artist. A row's visible adapter holds one card per album, while its CardRow
     * keeps a card for every track, so a click can play that album's tracks.
     */
    public static class ArtistFragment extends RowsSupportFragment {

        private NasContentsDB mNasDB;
        /**
         * Holds the loading subscription. onDetach clears it so results are not delivered to a
         * detached page.
         */
        private CompositeDisposable disposable = new CompositeDisposable();
        private MyPreferences mMyPref;

        private final ArrayObjectAdapter mRowsAdapter;

        public ArtistFragment() {
            mRowsAdapter = new ArrayObjectAdapter(new ShadowRowPresenterSelector());
            setAdapter(mRowsAdapter);

            // Handle item clicks
            setOnItemViewClickedListener(new OnItemViewClickedListener() {
                @Override
                public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                                          Object item,
                                          RowPresenter.ViewHolder rowViewHolder,
                                          Row row) {
                    Card card = (Card) item;
                    // Passes the row's full track card list and the clicked card's album.
                    // executeAudioPlayer keeps only cards with that album name and starts at
                    // position 0, the album's first track.
                    if (row instanceof CardListRow) {
                        ((TVPlayListFragment) getParentFragment()).executeAudioPlayer(((CardListRow) row).getCardRow().getCards(), card.getAlbum(), 0);
                    }
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loading starts in onCreate, when getActivity is already available for the database
            // and preferences.
            createRows();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ((TVPlayListFragment) getParentFragment()).setTitle(HEADER_NAME_ARTIST);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            disposable.clear();
        }

        private void createRows() {
            mNasDB = new NasContentsDB(getActivity());
            mMyPref = new MyPreferences(getActivity());
            // Flowable.just(1) only triggers the chain, so the database reads inside flatMap and
            // map run on the computation scheduler. Each artist becomes one emission and one row,
            // added on the main thread in sorted order, and onComplete signals the host once all
            // rows are in.
            Disposable disposable = Flowable.just(1)
                                        .flatMap(new Function<Integer, Publisher<TrackData>>() {
                                            @Override
                                            public Publisher<TrackData> apply(Integer i) throws Exception  {
                                                // The album sort preference is passed to the query.
                                                // The result is then ordered by artist kana before
                                                // one item per artist is emitted.
                                                ArrayList<TrackData> arrayList = mNasDB.getArtistListFromTrackList(null, mMyPref.getSortAlbum());
                                                if (arrayList != null)
                                                    TrackDataSorter.sort(arrayList, TrackDataSorter.Order.ArtistKana);
                                                return Flowable.fromIterable(arrayList);
                                            }
                                        })
                                        .map(new Function<TrackData, Pair<ArrayList<TrackData>, HashMap<String, ArrayList<TrackData>>>>() {
                                            @Override
                                            public Pair<ArrayList<TrackData>, HashMap<String, ArrayList<TrackData>>> apply(TrackData trackData) throws Exception
                                            {
                                                ArrayList<TrackData> albumData = new ArrayList<>();
                                                // Fetches this artist's tracks grouped by album.
                                                // createCardRow later looks up the groups with an
                                                // album's DBAlbumId, so the map's keys are album
                                                // ids.
                                                HashMap<String, ArrayList<TrackData>> albumTracks = mNasDB.getArtistListTrackFromTrackList(null, trackData.Artist);
                                                if (albumTracks != null) {
                                                    Iterator<String> iterator = albumTracks.keySet().iterator();
                                                    while (iterator.hasNext()) {
                                                        String key = iterator.next();
                                                        // Stamps album totals onto each group's first track,
                                                        // which becomes the album entry. A group of three
                                                        // tracks with durations 200, 180 and 240 gets
                                                        // AlbumTrackCount 3 and AlbumDuration 620.
                                                        albumTracks.get(key).get(0).AlbumTrackCount = albumTracks.get(key).size();
                                                        int AlbumDuration = 0;
                                                        for (TrackData subData: albumTracks.get(key))
                                                            AlbumDuration += subData.Duration;
                                                        albumTracks.get(key).get(0).AlbumDuration = AlbumDuration;
                                                        albumData.add(albumTracks.get(key).get(0));
                                                    }
                                                    // A sort preference of 2 orders this artist's albums
                                                    // by release date; any other value orders them by
                                                    // kana.
                                                    if (mMyPref.getSortAlbum() == 2)
                                                        TrackDataSorter.sortByReleaseDate(albumData);
                                                    else
                                                        TrackDataSorter.sort(albumData, TrackDataSorter.Order.Kana);
                                                }
                                                // When the query returns null, albumData stays empty
                                                // and the map in the pair is null.
                                                return Pair.create(albumData, albumTracks);
                                            }
                                        })
                                        .subscribeOn(Schedulers.computation())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeWith(new DisposableSubscriber<Pair<ArrayList<TrackData>, HashMap<String, ArrayList<TrackData>>>>() {
                                            @Override
                                            public void onNext(Pair<ArrayList<TrackData>, HashMap<String, ArrayList<TrackData>>> pair) {
                                                mRowsAdapter.add(createCardRow(pair.first, pair.second));
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                e.printStackTrace();
                                            }

                                            @Override
                                            public void onComplete() {
                                                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
                                            }
                                        });
            this.disposable.add(disposable);
        }

        /**
         * Card ids count from 0 across every track of the row, so an id equals the card's index in
         * cards. Each album's tracks are looked up by its DBAlbumId, in album order.
         */
        private Row createCardRow(List<TrackData> artist, HashMap<String, ArrayList<TrackData>> artistHash) {
            Presenter cardPresenterSelector = new CardPresenterSelector(getActivity());
            final ArrayObjectAdapter cardListRowAdapter = new ArrayObjectAdapter(cardPresenterSelector);

            ArrayList<Card> cards = new ArrayList<>();
            int i = 0;
            for (TrackData artist1: artist) {
                boolean first = true;
                for (TrackData track: artistHash.get(artist1.DBAlbumId)) {
                    Card newCard = new Card();
                    newCard.setId(i++);
                    newCard.setType(Card.Type.GRID_SQUARE);
                    newCard.setTitle(UtilFunc.getTitleName(getContext(), track.Title).toString());
                    newCard.setAlbum(UtilFunc.getAlbumName(getContext(), track.Album).toString());
                    newCard.setDescription(UtilFunc.getArtistName(getContext(), track.Artist).toString());
                    newCard.setImageUrl(getArtPath(track));
                    newCard.setLocalImageResource("nojacket");
                    newCard.setTrackObject(track);
                    cards.add(newCard);
                    // Only the first track of each album is shown, as the album card
                    if (first) {
                        // The retitled card is the same object already stored in cards. Only its
                        // display text changes, since executeAudioPlayer builds songs from the
                        // track object and filters on the album field.
                        first = false;
                        newCard.setTitle(UtilFunc.getAlbumName(getContext(), track.Album).toString());
                        newCard.setDescription(UtilFunc.getArtistName(getContext(), track.AlbumArtist).toString());
                        cardListRowAdapter.add(newCard);
                    }
                }
            }
            CardRow cardRow = new CardRow();
            cardRow.setCards(cards);
            // The row takes the album artist of the first album entry as its title, so it needs at
            // least one album in the list.
            cardRow.setTitle(UtilFunc.getArtistName(getContext(), artist.get(0).AlbumArtist).toString());
            HeaderItem headerItem = new HeaderItem(cardRow.getTitle());
            return new CardListRow(headerItem, cardListRowAdapter, cardRow);
        }
    }

    /**
     * Groups albums into rows by the key from getKey. The LinkedHashMap keeps keys in first-seen
     * order, and because the albums are sorted first, the rows follow the sort order.
     */
    public static class AlbumFragment extends RowsSupportFragment {

        private NasContentsDB mNasDB;
        private CompositeDisposable disposable = new CompositeDisposable();
        private MyPreferences mMyPref;

        private final ArrayObjectAdapter mRowsAdapter;

        public AlbumFragment() {
            mRowsAdapter = new ArrayObjectAdapter(new ShadowRowPresenterSelector());
            setAdapter(mRowsAdapter);

            // Handle item clicks
            setOnItemViewClickedListener(new OnItemViewClickedListener() {
                @Override
                public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                                          Object item,
                                          RowPresenter.ViewHolder rowViewHolder,
                                          Row row) {
                    Card card = (Card) item;
                    if (row instanceof CardListRow) {
                        ((TVPlayListFragment) getParentFragment()).executeAudioPlayer(((CardListRow) row).getCardRow().getCards(), card.getAlbum(), 0);
                    }
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            createRows();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ((TVPlayListFragment) getParentFragment()).setTitle(HEADER_NAME_ALBUM);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            disposable.clear();
        }

        private String getReleaseDate(String ReleaseDate) {
            // Returns a year label built from the first four characters of a value at least four
            // long. Null, empty, "-1", "-2" or a shorter value all fall into the "#" group.
            if (!TextUtils.isEmpty(ReleaseDate) && (!ReleaseDate.equals("-1")) && (!ReleaseDate.equals("-2")) && ReleaseDate.length() >= 4) {
                return getString(R.string.label_year, new Object[]{ReleaseDate.substring(0, 4)});
            }
            return "#";
        }

        private String getKey(TrackData track)
        {
            String key;
            if (mMyPref.getSortAlbum() == 2)
                key = getReleaseDate(track.ReleaseDate);
            else {
                // For kana sorting, the key is one initial character that TrackDataSorter picks
                // from the kana, the user kana and the album name. All albums sharing that initial
                // form one row.
                char ch = TrackDataSorter.InitialCharacter(TrackDataSorter.getStringSortByKana(track.Kana, track.userInputKana, track.Album));
                key = "" + ch;
            }
            return key;
        }

        private void createRows() {
            mNasDB = new NasContentsDB(getActivity());
            mMyPref = new MyPreferences(getActivity());
            // The whole grouping is built in one emission on the computation thread and delivered
            // to the main thread as a single map. This includes one getAlbumTrack query per album.
            Disposable disposable = Flowable.just(1)
                                        .flatMap(new Function<Integer, Publisher<LinkedHashMap<String, List<Pair<TrackData, List<TrackData>>>>>>() {
                                            @Override
                                            public Publisher<LinkedHashMap<String, List<Pair<TrackData, List<TrackData>>>>> apply(Integer i) throws Exception  {
                                                ArrayList<TrackData> arrayList = mNasDB.getAlbumList(null);
                                                if (arrayList != null) {
                                                    if (mMyPref.getSortAlbum() == 2)
                                                        TrackDataSorter.sortByReleaseDate(arrayList);
                                                    else
                                                        TrackDataSorter.sort(arrayList, TrackDataSorter.Order.Kana);
                                                }

                                                LinkedHashMap<String, List<Pair<TrackData, List<TrackData>>>> cardRowsSections = null;
                                                String key = "";
                                                cardRowsSections = new LinkedHashMap<>();
                                                for (TrackData album : arrayList) {
                                                    key = getKey(album);
                                                    // Albums with the same key join the existing group
                                                    // in sorted order, so each key appears once even if
                                                    // the sort puts its albums apart.
                                                    if (!cardRowsSections.containsKey(key))
                                                        cardRowsSections.put(key, new ArrayList<>());
                                                    ArrayList<TrackData> tracks = mNasDB.getAlbumTrack(null, album.DBAlbumId);
                                                    cardRowsSections.get(key).add(Pair.create(album, tracks));
                                                }

                                                return Flowable.just(cardRowsSections);
                                            }
                                        })
                                        .subscribeOn(Schedulers.computation())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeWith(new DisposableSubscriber<LinkedHashMap<String, List<Pair<TrackData, List<TrackData>>>>>() {
                                            @Override
                                            public void onNext(LinkedHashMap<String, List<Pair<TrackData, List<TrackData>>>> cardSections) {
                                                // Adds one row per map entry, in the map's insertion
                                                // order.
                                                Iterator<Map.Entry<String, List<Pair<TrackData, List<TrackData>>>>> it = cardSections.entrySet().iterator();
                                                while (it.hasNext()) {
                                                    Map.Entry<String, List<Pair<TrackData, List<TrackData>>>> entry = it.next();
                                                    Log.i(TAG, "===" + entry.getKey());
                                                    mRowsAdapter.add(createCardRow(entry.getKey(), entry.getValue()));
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                e.printStackTrace();
                                            }

                                            @Override
                                            public void onComplete() {
                                                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
                                            }
                                        });
            this.disposable.add(disposable);
        }

        /**
         * Builds cards the same way as the artist page, but the row takes the group key as its
         * title, such as a single initial or a year label.
         */
        private Row createCardRow(String letter, List<Pair<TrackData, List<TrackData>>> albums) {
            Presenter cardPresenterSelector = new CardPresenterSelector(getActivity());
            final ArrayObjectAdapter cardListRowAdapter = new ArrayObjectAdapter(cardPresenterSelector);

            ArrayList<Card> cards = new ArrayList<>();
            int i = 0;
            for (Pair<TrackData, List<TrackData>> album: albums) {
                boolean first = true;
                for (TrackData track: album.second) {
                    Card newCard = new Card();
                    newCard.setId(i++);
                    newCard.setType(Card.Type.GRID_SQUARE);
                    newCard.setTitle(UtilFunc.getTitleName(getContext(), track.Title).toString());
                    newCard.setAlbum(UtilFunc.getAlbumName(getContext(), track.Album).toString());
                    newCard.setDescription(UtilFunc.getArtistName(getContext(), track.Artist).toString());
                    newCard.setImageUrl(getArtPath(track));
                    newCard.setLocalImageResource("nojacket");
                    newCard.setTrackObject(track);
                    cards.add(newCard);
                    // Only the first track of each album is shown, as the album card
                    if (first) {
                        first = false;
                        newCard.setTitle(UtilFunc.getAlbumName(getContext(), track.Album).toString());
                        newCard.setDescription(UtilFunc.getArtistName(getContext(), track.AlbumArtist).toString());
                        cardListRowAdapter.add(newCard);
                    }
                }
            }
            CardRow cardRow = new CardRow();
            cardRow.setCards(cards);
            cardRow.setTitle(letter);
            HeaderItem headerItem = new HeaderItem(cardRow.getTitle());
            return new CardListRow(headerItem, cardListRowAdapter, cardRow);
        }
    }

    /**
     * Puts all tracks in one sorted list split into rows by initial. mCards collects every card
     * across all rows, so a click can play the whole list from the clicked track.
     */
    public static class TrackFragment extends RowsSupportFragment {

        private NasContentsDB mNasDB;
        private CompositeDisposable disposable = new CompositeDisposable();
        /**
         * Filled in the same order the cards are created, so each card's id equals its index here.
         */
        private ArrayList<Card> mCards = new ArrayList<>();

        private final ArrayObjectAdapter mRowsAdapter;

        public TrackFragment() {
            mRowsAdapter = new ArrayObjectAdapter(new ShadowRowPresenterSelector());
            setAdapter(mRowsAdapter);

            // Handle item clicks
            setOnItemViewClickedListener(new OnItemViewClickedListener() {
                @Override
                public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                                          Object item,
                                          RowPresenter.ViewHolder rowViewHolder,
                                          Row row) {
                    Card card = (Card) item;
                    // The empty album turns off filtering in executeAudioPlayer, and the card id
                    // serves as the start position. For example, the third track overall has id 2,
                    // so playback starts at index 2 of the full list.
                    if (row instanceof CardListRow) {
                        ((TVPlayListFragment) getParentFragment()).executeAudioPlayer(mCards, "", card.getId());
                    }
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            createRows();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ((TVPlayListFragment) getParentFragment()).setTitle(HEADER_NAME_TRACK);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            disposable.clear();
        }

        /**
         * Sorts by title kana only when the query returns a list; null passes through.
         */
        private List<TrackData> getTrackList() {
            ArrayList<TrackData> trackData = mNasDB.getTrackList(null);
            if (trackData != null) TrackDataSorter.sort(trackData, TrackDataSorter.Order.TitleKana);
            return trackData;
        }

        private void createRows() {
            mNasDB = new NasContentsDB(getActivity());
            Disposable disposable = Flowable.just(1)
                                        .map(new Function<Integer, List<TrackData>>() {
                                                @Override
                                                public List<TrackData> apply(Integer i) throws Exception
                                                {
                                                    return getTrackList();
                                                }
                                            })
                                        .subscribeOn(Schedulers.computation())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeWith(new DisposableSubscriber<List<TrackData>>() {
                                            @Override
                                            public void onNext(List<TrackData> trackData) {
                                                // Starts at '-', so the first track whose initial
                                                // differs opens the first row. After that, a new row
                                                // starts each time the initial changes between
                                                // neighbouring tracks.
                                                char letter = '-';
                                                ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(new CardPresenterSelector(getActivity()));
                                                int i = 0;
                                                for (TrackData data: trackData) {
                                                    // TrackDataSorter picks the initial from
                                                    // CDJorunalTitleKana, UserTitleKana and Title.
                                                    char key = TrackDataSorter.InitialCharacter(TrackDataSorter.getStringSortByArtistKana(data.CDJorunalTitleKana, data.UserTitleKana, data.Title));
                                                    // Start a new row whenever the initial character changes
                                                    if (letter != key) {
                                                        letter = key;
                                                        CardRow cardRow = new CardRow();
                                                        cardRow.setTitle("" + key);
                                                        rowAdapter = new ArrayObjectAdapter(new CardPresenterSelector(getActivity()));
                                                        HeaderItem headerItem = new HeaderItem(cardRow.getTitle());
                                                        mRowsAdapter.add(new CardListRow(headerItem, rowAdapter, cardRow));
                                                    }
                                                    Card newCard = new Card();
                                                    // i runs across all rows instead of restarting per
                                                    // row, which keeps the ids aligned with mCards.
                                                    newCard.setId(i++);
                                                    newCard.setType(Card.Type.GRID_SQUARE);
                                                    newCard.setTitle(UtilFunc.getTitleName(getContext(), data.Title).toString());
                                                    newCard.setAlbum(UtilFunc.getAlbumName(getContext(), data.Album).toString());
                                                    newCard.setDescription(UtilFunc.getArtistName(getContext(), data.Artist).toString());
                                                    newCard.setImageUrl(getArtPath(data));
                                                    newCard.setLocalImageResource("nojacket");
                                                    newCard.setTrackObject(data);
                                                    rowAdapter.add(newCard);
                                                    mCards.add(newCard);
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                e.printStackTrace();
                                            }

                                            @Override
                                            public void onComplete() {
                                                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
                                            }
                                        });
            this.disposable.add(disposable);
        }
    }

    /**
     * zip of three single-item Flowables runs the Function3 once, on the computation scheduler.
     * The JSON is built and written there, and only startActivity runs on the main thread.
     */
    public void executeAudioPlayer(List<Card> tracks, String album, int trackpos) {
        Flowable
            .zip(Flowable.just(tracks), Flowable.just(album), Flowable.just(trackpos), new Function3<List<Card>, String, Integer, Intent>()
                {
                    @Override
                    public Intent apply(List<Card> arrayList, String album, Integer trackpos) throws Exception {
                        Gson gson = new Gson();
                        int i = 0;
                        List<Song> songList = new ArrayList<Song>();
                        for (int index = 0; index < arrayList.size(); index++) {
                            Card card = arrayList.get(index);
                            // An empty album keeps every card; otherwise cards are matched by
                            // displayed album name. For example, with cards from albums A (3
                            // tracks) and B (2 tracks) and album "B", the list holds 2 songs
                            // numbered 1 and 2.
                            if (TextUtils.isEmpty(album) || album.equals(card.getAlbum())) {
                                TrackData track = (TrackData) card.getTrackObject();
                                Song newSong = createSongFromTrackData(++i, track);
                                songList.add(newSong);
                            }
                        }
                        // The start position is stored in the SongList and also sent in the
                        // intent's position extra. The intent carries no songs; they go to
                        // playlist.json.
                        SongList list = new SongList(trackpos, songList);
                        outputStreamFromJson(gson.toJson(list));
                        Log.i(TAG, "Call/SimpleMusicPlaybackActivity pos=" + trackpos);
                        Intent intent = new Intent(getActivity(), SimpleMusicPlaybackActivity.class);
                        intent.putExtra("position", trackpos);
                        return intent;
                    }
                })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new DisposableSubscriber<Intent>()
                {
                    @Override public void onNext(Intent intent) {
                        startActivity(intent);
                    }
                    // An exception thrown in the Function3 ends here and no activity starts. A
                    // failed file write is caught inside outputStreamFromJson and never reaches
                    // this point.
                    @Override public void onError(Throwable e) {
                    }
                    @Override public void onComplete() {
                    }
                });
    }

    /**
     * A non-empty Artwork is replaced by the track's own file path, taken from the first source
     * flag set in the order local, NAS, media. An empty or null Artwork is returned unchanged. For
     * example, a track with both local and NAS flags gets localDirPath, a separator and
     * localFilePath.
     */
    private static String getArtPath(TrackData art) {
        String ArtPath = art.Artwork;
        if (!TextUtils.isEmpty(ArtPath)) {
            if (art.sources.get(TrackData.SOURCE_LOCAL)) { ArtPath = art.localDirPath + File.separator + art.localFilePath; }
            else if (art.sources.get(TrackData.SOURCE_NAS)) { ArtPath = art.nasDirPath + File.separator + art.nasFilePath; }
            else if (art.sources.get(TrackData.SOURCE_MEDIA)) { ArtPath = art.mediaDirPath + File.separator + art.mediaFilePath; }
        }
        return ArtPath;
    }

    /**
     * Overwrites playlist.json in the cache directory on each call. Any exception is printed and
     * otherwise ignored.
     */
    private void outputStreamFromJson(String json) {
        try {
            FileOutputStream outputStream = new FileOutputStream(getActivity().getCacheDir() + File.separator
                    + "playlist.json");
            Utils.outputStreamFromString(outputStream, json);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * number is the 1-based order assigned in executeAudioPlayer. The source code is 0 for local,
     * 2 for NAS and 1 for media, checked in the same priority as getArtPath; with no flag set,
     * source and file stay unset. The image is the raw Artwork value, not the getArtPath result.
     */
    private Song createSongFromTrackData(int number, TrackData track) {
        Song newSong = new Song();
        newSong.setNumber(number);
        newSong.setTitle(track.Title);
        newSong.setArtist(track.Artist);
        newSong.setAlbum(track.Album);
        newSong.setAlbumArtist(track.AlbumArtist);
        newSong.setDuration(track.Duration);
        newSong.setImage(track.Artwork);
        if (track.sources.get(TrackData.SOURCE_LOCAL)) {
            newSong.setSources(0);
            newSong.setFile(track.localDirPath + File.separator + track.localFilePath);
        } else if (track.sources.get(TrackData.SOURCE_NAS)) {
            newSong.setSources(2);
            newSong.setFile(track.nasDirPath + File.separator + track.nasFilePath);
        } else if (track.sources.get(TrackData.SOURCE_MEDIA)) {
            newSong.setSources(1);
            newSong.setFile(track.mediaDirPath + File.separator + track.mediaFilePath);
        }
        return newSong;
    }

    /**
     * Shows a single row with the card the service reports as playing. It binds with flags 0 and
     * so never creates the service; it connects once the service exists, which the outer
     * fragment's BIND_AUTO_CREATE binding ensures.
     */
    public static class NowPlayingFragment extends RowsSupportFragment {

        private SimpleMusicPlaybackService mPlaybackService;

        private NowPlayingCallback mNowPlayingCallback = new NowPlayingCallback() {
            @Override
            public void onNowPlaying(Card card) {
                Log.i(TAG, "onNowPlaying:NowPlayingFragment:" + card);
                // Rebuilds the whole page from each report; a null card empties it.
                createRows(card);
            }
        };

        private ServiceConnection mPlaybackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SimpleMusicPlaybackService.LocalBinder binder = (SimpleMusicPlaybackService.LocalBinder) service;
                mPlaybackService = binder.getService();
                mPlaybackService.registerNowPlayingCallback(mNowPlayingCallback);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };

        private final ArrayObjectAdapter mRowsAdapter;

        public NowPlayingFragment() {
            mRowsAdapter = new ArrayObjectAdapter(new ShadowRowPresenterSelector());
            setAdapter(mRowsAdapter);
            setOnItemViewClickedListener(new OnItemViewClickedListener() {
                @Override
                public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                                          Object item,
                                          RowPresenter.ViewHolder rowViewHolder,
                                          Row row) {
                    // Any card opens the playback activity without extras.
                    Intent intent = new Intent(getActivity(), SimpleMusicPlaybackActivity.class);
                    startActivity(intent);
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Builds the page empty, so the host gets its data-ready signal before any report
            // arrives.
            createRows(null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ((TVPlayListFragment) getParentFragment()).setTitle(HEADER_NAME_NOW_PLAYING);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            Intent intent = new Intent(getActivity(), SimpleMusicPlaybackService.class);
            // Flags 0 means this binding does not create the service; it connects once the service
            // exists.
            getActivity().bindService(intent, mPlaybackConnection, 0);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            if (mPlaybackService != null) {
                mPlaybackService.unregisterNowPlayingCallback(mNowPlayingCallback);
            }
            // Unregisters before unbinding, so the service stops calling into this detached page.
            getActivity().unbindService(mPlaybackConnection);
        }

        private void createRows(Card card) {
            // Clearing first keeps at most one row on the page.
            mRowsAdapter.clear();
            Presenter cardPresenterSelector = new CardPresenterSelector(getActivity());
            final ArrayObjectAdapter cardListRowAdapter = new ArrayObjectAdapter(cardPresenterSelector);

            CardRow cardRow = new CardRow();
            cardRow.setTitle("");
            if (card != null) {
                // Changes the reported card in place: id 0, square type, names passed through the
                // UtilFunc helpers, and the "nojacket" resource.
                card.setId(0);
                card.setType(Card.Type.GRID_SQUARE);
                card.setTitle(UtilFunc.getTitleName(getContext(), card.getTitle()).toString());
                card.setAlbum(UtilFunc.getAlbumName(getContext(), card.getAlbum()).toString());
                card.setDescription(UtilFunc.getArtistName(getContext(), card.getDescription()).toString());
                card.setLocalImageResource("nojacket");
                cardListRowAdapter.add(card);

                HeaderItem headerItem = new HeaderItem(cardRow.getTitle());
                mRowsAdapter.add(0, new CardListRow(headerItem, cardListRowAdapter, cardRow));
            }

            // The signal is sent only when both the adapter and its host exist, so a report that
            // arrives earlier just fills the row.
            if (getMainFragmentAdapter() != null && getMainFragmentAdapter().getFragmentHost() != null)
                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
    }

    /**
     * Builds rows of icon cards from the menu resource; clicks reload the library or open the
     * settings, menu and version screens. A reload may end in an update under a progress dialog,
     * which closes through the UPDATE_ALBUM_INFOR_BROADCAST receiver or the cancel button, and
     * both paths record analytics.
     */
    public static class MenuFragment extends RowsSupportFragment {

        private final ArrayObjectAdapter mRowsAdapter;
        private MyPreferences mMyPref;
        private CDJournalRequestManager mCdJournalRequestManager;
        /**
         * Created only by getCDjorunalInformation. The receiver ignores broadcasts while the
         * dialog is null or hidden, and the cancel button dismisses it first, so analytics are
         * recorded once per dialog.
         */
        private ProgressDialog mDialog;
        private BroadcastReceiver mUpdateProgessReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG, "receiver broadcast");
                // Any broadcast that arrives without a showing dialog is ignored.
                if (null == mDialog || !mDialog.isShowing()) {
                    return;
                }
                // Refreshes the count before dismissing, so library pages opened after the update
                // use the new total.
                getTrackCount(getActivity());
                mDialog.dismiss();
                recordAnalytics();
            }
        };

        public MenuFragment() {
            ListRowPresenter listRowPresenter = new ListRowPresenter();
            listRowPresenter.setNumRows(1);
            mRowsAdapter = new ArrayObjectAdapter(listRowPresenter);
            setAdapter(mRowsAdapter);

            // Handle item clicks
            setOnItemViewClickedListener(new OnItemViewClickedListener()
            {
                @Override
                public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row)
                {
                    // 1 reloads. 11 to 14 open settings and 21 to 23 the menu activity, passing
                    // the id. 31 to 37 all open the version page. Other ids do nothing.
                    int ElementID = ((Card)item).getId();
                    switch (ElementID)
                    {
                        case 1: reload(); break;
                        case 11: case 12: case 13: case 14: setting(((Card)item).getId()); break;
                        case 21: case 22: case 23: menu(((Card)item).getId()); break;
                        case 31: case 32: case 33: case 34: case 35: case 36: case 37: version(); break;
                    }
                }
            });
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ((TVPlayListFragment) getParentFragment()).setTitle(HEADER_NAME_MENU);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            new Handler().postDelayed(new Runnable() {
                    public void run() {
                        loadData();
                    }
                }, 200);
            // Registered in onAttach and unregistered in onDetach, so the receiver only hears
            // broadcasts while the page is attached.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateProgessReceiver, new IntentFilter("UPDATE_ALBUM_INFOR_BROADCAST"));
        }
        @Override
        public void onDetach() {
            super.onDetach();
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateProgessReceiver);
        }

        private void loadData() {
            // Same guard as on the CD page: the 200 ms delay can outlast the attachment.
            if (!isAdded()) return;
            String json = Utils.inputStreamToString(getResources().openRawResource(R.raw.menu));
            Gson gson = new Gson();
            // A TypeToken is needed because the menu resource's root is a JSON array, and Gson
            // cannot get the CardRow element type from List.class.
            Type listType = new TypeToken<List<CardRow>>() {}.getType();
            List<CardRow> cardList = gson.fromJson(json, listType);
            for (int i = 0; i < cardList.size(); i++) {
                mRowsAdapter.add(createCardRow(cardList.get(i)));
            }

            // Signals the host before the first-launch reload, so the menu shows while the reload
            // runs in the background.
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());

            // 初回起動時は再読み込みを実行する
            if (mMyPref.isFirstLaunch()) {
                // mMyPref is assigned inside createCardRow, so this check needs the menu resource
                // to hold at least one row. Marking the launch before reloading means a later
                // loadData, or a later start of the browse screen, no longer treats this as the
                // first start.
                mMyPref.setAppLaunched();
                reload();
            }
        }
        /**
         * Besides building the row, it creates the preferences and the request manager that
         * loadData, reload and getCDjorunalInformation use. With several rows, the last row's
         * instances remain.
         */
        private ListRow createCardRow(CardRow cardRow) {
            mMyPref = new MyPreferences(getActivity());
            mCdJournalRequestManager = new CDJournalRequestManager();
            Presenter cardPresenterSelector = new SettingsIconPresenter(getActivity());
            ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(cardPresenterSelector);
            for (Card card: cardRow.getCards()) {
                rowAdapter.add(card);
            }
            HeaderItem headerItem = new HeaderItem(cardRow.getTitle());
            return new CardListRow(headerItem, rowAdapter, cardRow);
        }

        private void reload() {
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets the reload run alongside other
            // AsyncTasks instead of queuing on the default serial executor.
            new ReloadTask(getActivity(), new ReloadTask.ReloadCallback() {
                    @Override
                    public void onFinish(boolean isForceCreated, boolean isDBupdate) {
                        // The update dialog path is taken only when the database was
                        // force-created, not updated, and analytics submission is enabled, that is
                        // (true, false) with submission on. (true, true) or (false, anything) just
                        // refresh the count, which the dialog path leaves to the receiver.
                        if (isForceCreated && !isDBupdate
                                && mMyPref.getAnalyticsEventSubmit()) {
                            getCDjorunalInformation();
                        } else {
                            getTrackCount(getActivity());
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void version() {
            Intent intent = new Intent(getActivity(), BrowserActivity.class);
            // Opens a bundled asset page in BrowserActivity through the URL extra.
            intent.putExtra("URL", "file:///android_asset/version/index.html");
            startActivity(intent);
        }
        private void setting(int type) {
            Intent intent = new Intent(getActivity(), TVSettingActivity.class);
            intent.putExtra("setting", type);
            startActivity(intent);
        }
        private void menu(int type) {
            Intent intent = new Intent(getActivity(), TVMenuActivity.class);
            intent.putExtra("menu", type);
            startActivity(intent);
        }

        private void getCDjorunalInformation()
        {
            mDialog = new ProgressDialog(getActivity());
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back cannot dismiss the dialog; only the negative button or the receiver closes it.
            mDialog.setCancelable(false);
            mDialog.setTitle(R.string.db_update_title);
            mDialog.setMessage(getString(R.string.db_update_cdjournal));
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_message), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancels the pending request and records analytics for the tracks already
                        // in the database.
                        mCdJournalRequestManager.cancelUpdateCDJornalInfor();
                        recordAnalytics();
                    }
                });
            // The dialog is handed to the manager, and this method does not call show itself. The
            // receiver acts only while the dialog is showing.
            mCdJournalRequestManager.updateCDJornalInfor(getActivity(), new CDJournalDB(getActivity().getApplicationContext()), null, mDialog);
        }

        /**
         * Counts tracks per source, and a track with several source flags is counted under each.
         * For example, one track held both locally and on the NAS adds 1 to cd_num and 1 to
         * nas_num. The database queries run on the calling thread, which is the main thread for
         * both callers.
         */
        private void recordAnalytics() {
            NasContentsDB db = new NasContentsDB(getActivity());
            double cd_num = 0;
            double android_num = 0;
            double nas_num = 0;
            for (TrackData track : db.getTrackList(null)) {
                if (track.sources.get(TrackData.SOURCE_MEDIA)) {
                    ++android_num;
                }
                if (track.sources.get(TrackData.SOURCE_LOCAL)) {
                    ++cd_num;
                }
                if (track.sources.get(TrackData.SOURCE_NAS)) {
                    ++nas_num;
                }
            }

            NasContentsDB.MusicCount2 musicCount = db.getMusicSizeForCDRECO(null);
            double cd_size = musicCount.useSize;
            double sd_size = musicCount.useSizeForSD;
            int musicCount2 = musicCount.cdrecoForSD;
            // Free space is measured in a fixed folder under the configured music root.
            double free_size = UtilFunc.getFreeSize(new MyPreferences(MyApplication.getAppContext()).GetMusicRootPath() + "/cdreco");
            HashMap<String, Double> param_map = new HashMap<>();
            param_map.put("cd_num", Double.valueOf(cd_num));
            // itune_num is always sent as 0.
            param_map.put("itune_num", Double.valueOf(0));
            param_map.put("android_num", Double.valueOf(android_num));
            param_map.put("nas_num", Double.valueOf(nas_num));
            param_map.put("cd_size", Double.valueOf(cd_size));
            param_map.put("sd_size", Double.valueOf(sd_size));
            param_map.put("free_size", Double.valueOf(free_size));

            // Records the counts and sizes as a list_update event and submits the log at once.
            MyApplication.getMyApplication().analyticsManager.recordLog("list_update", null, param_map);
            MyApplication.getMyApplication().analyticsManager.submitLog();
        }
    }

    /**
     * Placeholder page for an empty library. It implements MainFragmentAdapterProvider so the
     * browse host can show a plain Fragment, and it shows a fixed message under the title passed
     * by the factory.
     */
    public static class TrackNotFountFragment extends Fragment implements BrowseSupportFragment.MainFragmentAdapterProvider {

        /**
         * The browse host reaches this page through this adapter, which getMainFragmentAdapter
         * returns.
         */
        private BrowseSupportFragment.MainFragmentAdapter mMainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter<>(this);

        /** The framework re-creates the page with this constructor; the title stays in the arguments. */
        public TrackNotFountFragment() {
        }

        public TrackNotFountFragment(String title) {
            Bundle arguments = new Bundle();
            arguments.putString("title", title);
            setArguments(arguments);
        }

        @Override
        public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
            return mMainFragmentAdapter;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final FrameLayout frame = new FrameLayout(getActivity());
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            TextView webView = new TextView(getActivity());
            webView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            webView.setText(getText(R.string.tageditor_no_album));
            webView.setTextSize(16);

            // The margin is in pixels, 128 from the start edge.
            params.setMarginStart(128);
            frame.addView(webView, params);
            return frame;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ((TVPlayListFragment) getParentFragment()).setTitle(getArguments().getString("title"));
        }

        @Override
        public void onResume() {
            super.onResume();
            // Sends the data-ready signal each time the page resumes.
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
    }

    /**
     * Shows a web page under the browse headers. The title view is hidden on create, and the page
     * is loaded again on every resume.
     */
    public static class WebViewFragment extends Fragment implements BrowseSupportFragment.MainFragmentAdapterProvider {

        private BrowseSupportFragment.MainFragmentAdapter mMainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter<>(this);
        private WebView mWebview;

        @Override
        public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
            return mMainFragmentAdapter;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getMainFragmentAdapter().getFragmentHost().showTitleView(false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final FrameLayout frame = new FrameLayout(getActivity());
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            params.setMarginStart(32);
            mWebview = new WebView(getActivity());
            mWebview.setWebViewClient(new WebViewClient());
            // Turns on JavaScript, and the next line appends a fixed suffix directly to the
            // default user agent, with no separator.
            mWebview.getSettings().setJavaScriptEnabled(true);
            mWebview.getSettings().setUserAgentString(mWebview.getSettings().getUserAgentString() + "cdreco");
            frame.addView(mWebview, params);
            return frame;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Loading here instead of in onCreateView reloads the page each time the fragment
            // resumes.
            mWebview.loadUrl("https://ranking.example/v3/index.html?sex=1&generation=20&pref=tokyo");
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
    }

}
