/*
 * Shows a list of artists, albums or tracks and lets the user add songs to a track list kept by a
 * BackStackControler, which can undo each addition. A caller first picks the mode and the listener
 * with one of the initialization methods. onResume then builds an AddSongAdapter, filling it on a
 * worker thread and attaching it through a main-thread Handler. Adapter callbacks ask for
 * confirmation when a song is already in the list, insert a command into the controller and
 * refresh the selection. The host activity's undo button is wired up in onAttach, and
 * releaseAdapter tears the adapter down again.
 */
package com.evrenia.searchcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.searchcard.actionsmanagement.BackStackControler;
import com.evrenia.searchcard.adapter.AddSongAdapter;

import java.util.Arrays;
import java.util.EventListener;
import java.util.List;

import jp.wellavio.cdreco.R;

public class AddSongFragment extends ListFragment implements AddSongAdapter.SectionAdapterListener, AdapterView.OnItemClickListener {

    public AddSongFragment() {
    }

    /**
     * Set by the initialization methods and cleared by releaseAdapter, so every use checks it for
     * null.
     */
    private AddSongFragmentListener mListener = null;
    /**
     * Created on the main thread in onResume; the worker thread reads it after filling the
     * adapter, and a null value tells it the adapter was released meanwhile.
     */
    private Handler mHandler = null;

    /**
     * Chooses which list createAdapter builds; with none the worker returns without attaching
     * anything.
     */
    public FragmentType mType = FragmentType.none;

    /**
     * Seed records for the albumTrack and artistTrack modes; the worker thread clears whichever
     * one the current mode does not use.
     */
    public TrackData mAlbumData = null;
    public TrackData mArtistData = null;

    /**
     * May be injected from outside; createAdapter falls back to the activity's controller when it
     * is still null.
     */
    BackStackControler mBackStackControler;
    public void setBackstackControler(BackStackControler backStackControler) {

        mBackStackControler = backStackControler;

    }

    public BackStackControler getBackStackControler() {

        return mBackStackControler;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceSate) {

        super.onActivityCreated(savedInstanceSate);

        getListView().setOnItemClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Without write-storage permission no adapter is built, and the list stays empty until a
        // later resume happens with the permission granted.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        AddSongAdapter adapter = (AddSongAdapter) getListAdapter();
        // The adapter survives pause and resume, so it is rebuilt only after releaseAdapter has
        // set it to null.
        if (adapter == null) {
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

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * The listener gets a null adapter so it can drop its reference. Clearing the handler makes a
     * fill that is still running discard its result. A later resume rebuilds the list but has no
     * listener until an initialization method is called again.
     */
    public void releaseAdapter() {
        AddSongAdapter adapter = (AddSongAdapter) getListAdapter();
        if (adapter != null) {
            adapter.recycleBitmap();
            adapter.removeAll();
        }
        if (mListener != null) {
            mListener.onUpdateSongCompleteFragment(mType, null);
            mListener = null;
        }
        if (mHandler != null) {
            mHandler = null;
        }
        setListAdapter(null);
    }

    public void createAdapter() {

            // The adapter receives the controller field as it is before the fallback below, so
            // this may pass null.
            final AddSongAdapter srcAdapter = new AddSongAdapter(getActivity(), this, getBackStackControler());
            if(mBackStackControler == null) {
                SearchCardEditActivity activity = (SearchCardEditActivity)getActivity();
                if(activity != null) {
                    mBackStackControler = activity.getBackStackControler();
                }
            }
            // The controller must be non-null by this point; the adapter uses its track list to
            // mark songs that are already chosen.
            srcAdapter.setSelectDataList(mBackStackControler.getTrackList());

            // Fill the adapter off the UI thread, then attach it through the handler.
            (new Thread(new Runnable() {

                @Override
                public void run() {

                    // Everything in this run method until the post executes off the UI thread.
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
                        // Unlike the other modes, albumTrack keeps mAlbumData as the seed for the
                        // listing; artistTrack does the same with mArtistData.
                        case albumTrack:
                            srcAdapter.createAlbumTrack(mAlbumData);
                            mArtistData = null;
                            break;
                        case artistTrack:
                            mAlbumData = null;
                            srcAdapter.createArtistTrack(mArtistData);
                            break;
                        default:
                            setListAdapter(null);
                            return;
                    }

                    // Copying the field to a local means a releaseAdapter call after this check
                    // cannot cause a null dereference in the post.
                    final Handler handler = mHandler;
                    if (handler == null)
                        return;

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Runs on the main thread because the handler was created there in
                            // onResume.
                            setListAdapter(srcAdapter);
                            if (mListener != null) {
                                mListener.onUpdateSongCompleteFragment(mType, srcAdapter);
                            }
                        }
                    });
                }

            })).start();

    }


    /**
     * Must be called before the fragment resumes, or the mode and seed are not used when the list
     * is built.
     */
    public void initializationWithAlubum(AddSongFragmentListener listener, TrackData data) {
        mType = FragmentType.albumTrack;
        mListener = listener;
        mAlbumData = data;
    }

    public void initializationWithArtist(AddSongFragmentListener listener, TrackData data) {
        mType = FragmentType.artistTrack;
        mListener = listener;
        mArtistData = data;
    }

    public void initialization(AddSongFragmentListener listener, FragmentType type) {
        mType = type;
        mListener = listener;
    }

    @Override
    public void onTrackListChange(final TrackData item) {
        if (item == null) {
            return;
        }
        // When the song is already in the list, OK adds it again and Cancel does nothing.
        if (getBackStackControler().isExistInTracklist(Arrays.asList(item))) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_title_confirmation)
                    .setMessage(R.string.msg_add_to_playlist_overrap)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AddTrackList(Arrays.asList(item));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            AddTrackList(Arrays.asList(item));
        }
    }

    @Override
    public void onTrackListChangeAll(final List<TrackData> itemList) {
        // An empty list is ignored, and a null list would throw here.
        if (itemList.size() <= 0) {
            return;
        }
        if (getBackStackControler().isExistInTracklist(itemList)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_title_confirmation)
                    .setMessage(R.string.msg_add_to_playlist_overrap_all)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AddTrackList(itemList);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            AddTrackList(itemList);
        }
    }

    /**
     * The command is tagged with the current mode, so undo can reverse exactly this insertion.
     */
    private void AddTrackList(List<TrackData> itemList) {

        getBackStackControler().insertCommand(itemList, mType);

        if (mListener != null) {
            // The listener receives the result of comparing the controller's stack count with
            // zero.
            mListener.onUpdateUndoButtonState(getBackStackControler().getStackCount() >= 0);
        }

        AddSongAdapter adapter = (AddSongAdapter) getListAdapter();
        // Assumes an adapter is attached, which holds while the adapter is the one raising these
        // callbacks.
        adapter.setSelectDataList(mBackStackControler.getTrackList());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        AddSongAdapter adapter = (AddSongAdapter) getListAdapter();

        if (adapter == null) {
            return;
        }

        // A position at or beyond the adapter's count is ignored.
        if (adapter.getCount() <= position) {
            return;
        }

        TrackData obj = (TrackData) adapter.getItem(position);
        // The listener is given the adapter's play index for this row, which need not equal the
        // list position.
        int index = adapter.getPlayIndex(position);

        if (mListener == null) {
            return;
        }

        mListener.onItemClick(index, mType, obj);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((SearchCardEditActivity)activity).setmUndoClickListener(new SearchCardEditActivity.UndoClickListener(){

            @Override
            public void OnUndoClickListenner() {
                getBackStackControler().undo();
                if (mListener != null) {
                    mListener.onUpdateUndoButtonState(getBackStackControler().getStackCount() >= 0);
                }
                AddSongAdapter adapter = (AddSongAdapter) getListAdapter();
                if(adapter != null) {
                    if(mBackStackControler != null && mBackStackControler.getTrackList()!=null) {
                        adapter.setSelectDataList(mBackStackControler.getTrackList());
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        });

    }

    /**
     * Each value selects one builder in createAdapter; albumTrack and artistTrack also need their
     * seed record.
     */
    public static enum FragmentType {
        none, track, artist, album, albumTrack, artistTrack
    }

    public interface AddSongFragmentListener extends EventListener {

        void onUpdateUndoButtonState(boolean enable);

        /**
         * Called with the filled adapter once it is attached, and with null from releaseAdapter.
         */
        void onUpdateSongCompleteFragment(FragmentType type, AddSongAdapter adapter);

        void onItemClick(int index, FragmentType type, TrackData obj);
    }
}
