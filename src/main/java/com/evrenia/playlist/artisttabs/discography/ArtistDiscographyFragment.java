/*
 * Builds the tab's list when its view is created, one row for each album of the artist returned by
 * the base class's library database. A release date is looked up in the CD Journal data by album
 * and artist name for each album. An empty date, or one starting with "-", counts as unknown and
 * shows only the album name. Otherwise the row is "Album (date)", with the date formatted by
 * CommonUtils. With no artist or no albums, the list stays empty and the not-found message is
 * shown.
 */
package com.evrenia.playlist.artisttabs.discography;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.network.CDJournalDB;
import com.evrenia.playlist.artisttabs.BaseArtistFragment;
import com.evrenia.playlist.artisttabs.Entity.ArtistProfile;
import com.evrenia.utility.CommonUtils;

import java.util.ArrayList;

import jp.wellavio.cdreco.R;

/**
 * The discography tab of an artist: the artist's albums in the library, each with the release
 * date CD Journal gave it, when known.
 */
public class ArtistDiscographyFragment extends BaseArtistFragment {

    @Override
    protected void onCreateBaseFragment(Bundle savedInstanceState) {
    }

    @Override
    protected void onViewCreatedBaseFragment(View fragmentLayout, Bundle savedInstanceState) {
        ListView list = (ListView) fragmentLayout.findViewById(R.id.lv_artist_news);
        TextView noData = (TextView) fragmentLayout.findViewById(R.id.tv_no_data);
        ArrayList<String> rows = new ArrayList<>();
        if (mArtistData != null) {
            CDJournalDB cdJournalDB = new CDJournalDB(getActivity());
            // One CDJournalDB is made for each view creation and used for every album's lookup.
            for (TrackData album : mNasDB.getAlbumFromArtistData(null, mArtistData)) {
                TrackData release = cdJournalDB.getReleaseDateFromAlbumNameAndArtist(album.Album, album.Artist);
                String date = release != null ? release.CDJorunalAlbumReleaseDate : null;
                rows.add(TextUtils.isEmpty(date) || date.startsWith("-") ? album.Album : album.Album + " (" + CommonUtils.formatReleaseDate(getActivity(), date) + ")");
            }
        }
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        // An empty list, whether from a null artist or an artist with no albums, shows the
        // album-not-found message in tv_no_data.
        if (rows.isEmpty()) showErrorMessage(noData, getMessageDataNotFound());
    }

    @Override
    protected void doRequestAfterSelectedArtist(ArtistProfile artistProfile) {
    }

    @Override
    protected int getTitleDialogMultipleSelection() {
        return R.string.exp_title_multiple_albums_selection;
    }

    @Override
    protected int getMessageDataNotFound() {
        return R.string.msg_album_info_not_found;
    }

    @Override
    protected int getLayoutId() {
        // The news layout is reused, which is why the list is looked up as lv_artist_news.
        return R.layout.fragment_artist_news;
    }
}
