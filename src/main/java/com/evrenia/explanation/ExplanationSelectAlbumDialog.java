/*
 * Lets the user pick one item, an album, a song or an artist profile, from a list in a
 * non-cancelable dialog. newInstance keeps one static instance and records the title and list kind
 * as arguments. The caller fills the matching public list before the dialog is built, and
 * onCreateDialog picks one of three inner adapters that read those lists directly. A chosen row,
 * or the left button, goes to the registered OnItemClickListener and closes the dialog. If the
 * chosen list is empty, the dialog is not shown at all.
 */
package com.evrenia.explanation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrenia.playlist.artisttabs.Entity.ArtistProfile;

import java.util.List;

import jp.wellavio.cdreco.R;

public class ExplanationSelectAlbumDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Holds the instance most recently built by newInstance, so the next call can dismiss it if it
     * is still showing.
     */
    private static ExplanationSelectAlbumDialog mInstance;
    /**
     * These are the values for the type argument; they choose the adapter in onCreateDialog.
     */
    public static final int ALBUM = 1;
    public static final int SONG = 2;
    public static final int PROFILE = 3;
    /**
     * Receives row picks and the left-button signal.
     */
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * These lists are public so the caller can fill them directly. Each adapter reads its list
     * live, so later changes should go through the update methods to refresh the rows.
     */
    public List<CdInfoObject.Result> mAlbumsList;
    public List<SongType3Information.InfoType3Song> mSongsList;
    public List<ArtistProfile> mProfileList;
    public ListView mLvSelectAlbum;

    /**
     * Null until onCreateDialog runs, so the update methods only store the list before then.
     */
    private BaseAdapter mAdapter;

    /**
     * Replaces the list the song adapter reads and refreshes the rows if the adapter exists.
     */
    public void updateDataSongs(List<SongType3Information.InfoType3Song> trackList) {
        this.mSongsList = trackList;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void updateDataAlbum(List<CdInfoObject.Result> albumList) {
        this.mAlbumsList = albumList;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void updateDataProfile(List<ArtistProfile> profileList) {
        this.mProfileList = profileList;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public static ExplanationSelectAlbumDialog newInstance(int title, int operation) {
        // A dialog still on screen from an earlier call is closed before the new one replaces it.
        if (mInstance != null) {
            if(mInstance.getDialog() != null) mInstance.dismiss();
        }
        mInstance = new ExplanationSelectAlbumDialog();
        // Back and outside taps cannot close it; only the two buttons or a row pick do.
        mInstance.setCancelable(false);

        Bundle data = new Bundle();
        data.putInt("title", title);
        data.putInt("type", operation);
        mInstance.setArguments(data);

        return mInstance;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title;
        int type;

        title = getArguments().getInt("title");
        // getInt yields 0 for a missing key, so a missing type falls through to the profile
        // adapter.
        type = getArguments().getInt("type");

        View view = getActivity().getLayoutInflater().inflate(R.layout.explanation_select_album_view, null, false);

        TextView tvTitle = view.findViewById(R.id.tvSelectAlbumTitle);

        // A title of 0 keeps whatever text the layout sets.
        if (title != 0) {
            tvTitle.setText(title);
        }

        TextView leftButton = view.findViewById(R.id.btnLeft);
        TextView rightButton = view.findViewById(R.id.btnRight);
        mLvSelectAlbum = view.findViewById(R.id.lvSelectAlbum);
        mLvSelectAlbum.setOnItemClickListener(this);
        // Any type other than SONG or ALBUM, PROFILE included, gets the profile adapter.
        if (type == SONG) {
            mAdapter = new SelectSongInfoAdapter();
        } else if (type == ALBUM) {
            mAdapter = new SelectAlbumInfoAdapter();
        } else {
            mAdapter = new SelectProfileAdapter();
        }
        mLvSelectAlbum.setAdapter(mAdapter);

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        } else {
            builder = new AlertDialog.Builder(getActivity()).setInverseBackgroundForced(true);
        }

        builder.setView(view);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // Position -1 with null views marks the left button rather than a row. The
                    // dialog closes even when no listener is set.
                    onItemClickListener.onItemClick(null, null, -1, -1);
                }
                dismiss();
            }
        });

        // Closes without telling the listener.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Nothing to select: don't show the dialog
        if (mAdapter != null && mAdapter.getCount() < 1) {
            // setShowsDialog(false) stops the fragment from treating the null result as a dialog
            // to show.
            setShowsDialog(false);
            dismiss();
            return null;
        }
        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A row tap is ignored, and the dialog stays open, until a listener is set.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(adapterView, view, position, id);
            dismiss();
        }
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener dialogListeners) {
        this.onItemClickListener = dialogListeners;
    }

    /**
     * Album rows hide the song line, and each call inflates a new row without reusing the old one.
     */
    public class SelectAlbumInfoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (mAlbumsList != null)
                return mAlbumsList.size();

            return 0;
        }

        @Override
        public CdInfoObject.Result getItem(int i) {
            if (mAlbumsList == null || mAlbumsList.isEmpty())
                return null;

            return mAlbumsList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View viewItem = getActivity().getLayoutInflater().inflate(R.layout.item_select_song_info_view, null);

            TextView tvSongTitle = viewItem.findViewById(R.id.tvSongTitle);
            TextView tvAlbumTitle = viewItem.findViewById(R.id.tvAlbumTitle);
            TextView tvArtistName = viewItem.findViewById(R.id.tvArtistName);

            tvSongTitle.setVisibility(View.GONE);

            CdInfoObject.Result data = getItem(position);

            if (data != null) {
                // For ltdflg 1 and title X, the album line reads the album label, then the edition
                // text in parentheses, then X. Any other flag value adds nothing.
                String edition = data.ltdflg == 1 ? "(" + getString(R.string.album_edition) + ")" : "";
                tvAlbumTitle.setText(getString(R.string.label_album_title) + edition + data.titlenm);
                String artistName = getString(R.string.unknown_artist);
                // The first listed artist is shown; a null or empty list leaves the unknown-artist
                // string.
                if (data.artists != null && data.artists.size() > 0) {
                    artistName = data.artists.get(0).namenm;
                }
                tvArtistName.setText(getString(R.string.label_artist_name) + artistName);
            }

            return viewItem;
        }
    }

    /**
     * Profile rows show only the top line, holding the artist label and the profile's name.
     */
    public class SelectProfileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (mProfileList != null)
                return mProfileList.size();

            return 0;
        }

        @Override
        public ArtistProfile getItem(int i) {
            if (mProfileList == null || mProfileList.isEmpty())
                return null;

            return mProfileList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View viewItem = getActivity().getLayoutInflater().inflate(R.layout.item_select_song_info_view, null);

            TextView tvSongTitle = viewItem.findViewById(R.id.tvSongTitle);
            TextView tvAlbumTitle = viewItem.findViewById(R.id.tvAlbumTitle);
            TextView tvArtistName = viewItem.findViewById(R.id.tvArtistName);
            tvAlbumTitle.setVisibility(View.GONE);
            tvArtistName.setVisibility(View.GONE);

            ArtistProfile data = getItem(position);

            if (data != null) {
                tvSongTitle.setText(getString(R.string.label_artist_name) + data.getNamenm());
            }

            return viewItem;
        }
    }


    /**
     * Song rows fill all three lines: the song title, the album title with the same edition rule
     * as albums, and the artist name.
     */
    public class SelectSongInfoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (mSongsList != null)
                return mSongsList.size();

            return 0;
        }

        @Override
        public SongType3Information.InfoType3Song getItem(int i) {
            if (mSongsList == null || mSongsList.isEmpty())
                return null;

            return mSongsList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View viewItem = getActivity().getLayoutInflater().inflate(R.layout.item_select_song_info_view, null);

            TextView tvSongTitle = viewItem.findViewById(R.id.tvSongTitle);
            TextView tvAlbumTitle = viewItem.findViewById(R.id.tvAlbumTitle);
            TextView tvArtistName = viewItem.findViewById(R.id.tvArtistName);

            SongType3Information.InfoType3Song data = getItem(position);

            if (data != null) {
                tvSongTitle.setText(getString(R.string.label_song_title) + data.songnm);
                String edition = data.ltdflg == 1 ? "(" + getString(R.string.album_edition) + ")" : "";
                tvAlbumTitle.setText(getString(R.string.label_album_title) + edition + data.titlenm);
                tvArtistName.setText(getString(R.string.label_artist_name) + data.artistName);
            }

            return viewItem;
        }
    }

    /**
     * Null until onCreateDialog has inflated the layout.
     */
    public ListView getmLvSelectAlbum() {
        return mLvSelectAlbum;
    }
}
