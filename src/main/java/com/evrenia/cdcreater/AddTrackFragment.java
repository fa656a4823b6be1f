/*
 * Shows one of six list kinds, chosen by mType, for a host that implements
 * AddTrackFragmentListener. An initialization method sets mType, the listener and the album or
 * artist data before createAdapter builds the list. createAdapter fills a new CDCreaterAdapter on
 * a background thread and posts it back through mHandler, which onResume creates just before the
 * first build, and only once storage write permission is granted. Row clicks and the adapter's add
 * callbacks go to the listener together with mType.
 */
package com.evrenia.cdcreater;

import android.app.ListFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import androidx.core.content.ContextCompat;
import com.evrenia.cdcreater.adapter.CDCreaterAdapter;
import com.evrenia.cdcreater.data.TrackData;
import java.util.ArrayList;
import java.util.EventListener;

/**
 * The list of AddTrackActivity: artists, albums or tracks of the library, or the tracks of one
 * artist or album, filled off the UI thread by a CDCreaterAdapter. Clicks and the add buttons go to
 * the host, which writes the chosen tracks into the disc being made.
 */
public class AddTrackFragment extends ListFragment implements CDCreaterAdapter.SectionAdapterListener, AdapterView.OnItemClickListener {

    public AddTrackFragment() {
    }

    /**
     * Set by the initialization methods; while it is null, clicks, adds and the completion
     * callback are dropped.
     */
    private AddTrackFragmentListener mListener = null;
    /**
     * Created on the main thread in onResume, so the runnables posted to it run there.
     */
    private Handler mHandler = null;

    /**
     * Selects which list createAdapter builds.
     */
    public fragment_type mType = fragment_type.none;

    /**
     * The album or artist whose tracks are listed; createAdapter clears whichever one the current
     * mType does not use.
     */
    public TrackData mAlbumData = null;
    public TrackData mArtistData = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceSate) {
        super.onActivityCreated(savedInstanceSate);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without the permission no adapter is built, and the next resume tries again.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        // The list is built only once; later resumes keep the existing adapter, and a rebuild
        // needs an explicit createAdapter call.
        if (getListAdapter() == null) {
            mHandler = new Handler();
            createAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(android.R.color.background_light));
        return view;
    }

    public void createAdapter() {
        final CDCreaterAdapter srcAdapter = new CDCreaterAdapter(getActivity(), this);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; for none the thread returns at once, so the current
                // list and the listener are left untouched.
                srcAdapter.recycleBitmap();
                switch (mType) {
                    case none:
                        return;
                    case artist:
                        mAlbumData = null;
                        mArtistData = null;
                        srcAdapter.createArtist();
                        break;
                    case album:
                        mAlbumData = null;
                        mArtistData = null;
                        srcAdapter.createAlbum();
                        break;
                    case track:
                        mAlbumData = null;
                        mArtistData = null;
                        srcAdapter.createTrack();
                        break;
                    case albumTrack:
                        // albumTrack reads mAlbumData before clearing only the artist; artistTrack
                        // below does the reverse.
                        srcAdapter.createAlbumTrack(mAlbumData);
                        mArtistData = null;
                        break;
                    case artistTrack:
                        mAlbumData = null;
                        srcAdapter.createArtistTrack(mArtistData);
                        break;
                }

                // mHandler is null until the first onResume, and without it the built adapter is
                // never shown.
                if (mHandler == null)
                    return;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list and the listener receive the same adapter, on the main thread.
                        setListAdapter(srcAdapter);
                        if (mListener != null) {
                            mListener.onUpdateCompleteFragment(mType, srcAdapter);
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * These only set state. It takes effect at the next createAdapter.
     */
    public void initializationWithAlubum(AddTrackFragmentListener listener, TrackData data) {
        mType = fragment_type.albumTrack;
        mListener = listener;
        mAlbumData = data;
    }

    public void initializationWithArtist(AddTrackFragmentListener listener, TrackData data) {
        mType = fragment_type.artistTrack;
        mListener = listener;
        mArtistData = data;
    }

    public void initialization(AddTrackFragmentListener listener, fragment_type type) {
        mType = type;
        mListener = listener;
    }

    @Override
    public void onItemAddClick(TrackData trackData) {
        if (mListener != null && trackData != null) {
            mListener.onItemAddClick(mType, trackData);
        }
    }

    @Override
    public void onItemAllAddClick(ArrayList<TrackData> listRow) {
        // Null or empty rows are not forwarded.
        if (mListener != null && listRow != null && !listRow.isEmpty()) {
            mListener.onItemAllAddClick(mType, listRow);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CDCreaterAdapter adapter = (CDCreaterAdapter) getListAdapter();
        // Ignores a click when there is no adapter or listener, or the position is past the
        // adapter's count.
        if (adapter == null || adapter.getCount() <= position || mListener == null) {
            return;
        }
        // Sends the adapter's getPlayIndex for the row together with the row's item.
        mListener.onItemClick(adapter.getPlayIndex(position), mType, (TrackData) adapter.getItem(position));
    }

    /**
     * none builds no list. albumTrack and artistTrack depend on the TrackData set by their
     * initializer.
     */
    public static enum fragment_type {
        none, track, artist, album, albumTrack, artistTrack
    }

    public interface AddTrackFragmentListener extends EventListener {

        void onUpdateCompleteFragment(fragment_type type, CDCreaterAdapter adapter);

        void onItemClick(int index, fragment_type type, TrackData obj);

        void onItemAddClick(fragment_type type, TrackData data);

        void onItemAllAddClick(fragment_type type, ArrayList<TrackData> datas);
    }
}
