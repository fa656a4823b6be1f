/*
 * Turns sectioned music data into one flat Android list and loads album artwork in the background.
 * Each create method rebuilds three lists together and then sets mType and notifies: mSectionList
 * holds header data, mRowList holds one row list per section, and mIndexPathList holds one
 * IndexPath per visible position. It reads from the NAS contents database or from MediaStore.
 * getView looks up a position in mIndexPathList, which leads either to a header in mSectionList or
 * to a row in mRowList. mType and mMode then choose the row layout. getArtwork keys
 * LoadArtworkTask objects by DB album id in an LRU cache. A one-permit semaphore lets the tasks
 * decode one at a time. The editing methods (addTrack, insertTrack, remove, removeChecked,
 * allSelectOrUnselect) work on section 0 only.
 */
package com.evrenia.searchcard.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdcreater.data.TrackDataSorter;
import com.evrenia.cdcreater.view.ArtworkView;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.NasContentsDB;
import com.evrenia.searchcard.actionsmanagement.BackStackControler;
import com.evrenia.util.MiscFunc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import jp.wellavio.cdreco.R;

public class AddSongAdapter extends BaseAdapter {

    /**
     * Selects the row renderer in getView; none is set by addTrack and draws the same flat track
     * row as track.
     */
    public enum creater_adpter_type {
        none,
        track,//トラック
        artist,//アーティスト
        album,    //アルバム
        albumTrack//アルバムのトラック
    }

    /**
     * Chooses the track row layout in getViewOfTrack: add inflates the track or album-track
     * layout, and every other mode inflates the shared write-track layout and then shows or hides
     * its add, move and delete controls.
     */
    public enum creater_adpter_mode {
        normal,//アーティスト,アルバムのみ
        add,//トラックのみ（追加アイテムの有り）
        delete, //トラックのみ（削除アイテムの有り）
        move //トラックのみ（移動アイテムの有り）
    }

    /**
     * Row value that marks an IndexPath as a section header rather than a data row; isHeader tests
     * for it.
     */
    private final int INDEX_PATH_ROW_HEADER = -1;
    private final int ITEM_VIEW_TYPE_HEADER = 0;
    private final int ITEM_VIEW_TYPE_ROW = 1;
    private final int ARTWORK_BITMAP_MAX_COUNT = 30;
    private final int ARTWORK_BITMAP_DELETE_COUNT = 10;
    /**
     * Longest edge in pixels for scaled artwork; it is also used to choose the sample size when
     * decoding the placeholder resource.
     */
    private final int ARTWORK_SIZE = 160;
    /**
     * LruCache counts each entry as size 1 here, so at most 32 artwork tasks are kept, keyed by DB
     * album id.
     */
    private final int ARTWORK_CACHE_NUM = 32;

    /**
     * Header data, one per section, indexed by IndexPath.section; empty for flat lists without
     * headers.
     */
    protected List<TrackData> mSectionList;

    /**
     * One row list per section, indexed by IndexPath.section and then IndexPath.row.
     */
    protected List<ArrayList<TrackData>> mRowList;

    /**
     * One entry per visible list position, in display order, so getCount is its size; headers
     * carry the row value INDEX_PATH_ROW_HEADER.
     */
    private List<IndexPath> mIndexPathList;

    private SectionAdapterListener mlistener;

    /**
     * Holds a row-only index (headers not counted) that getViewOfTrack compares with
     * getPlayIndex(position); the start value -1 matches no row.
     */
    private int mPlayTrackPostion = -1;

    private Context mActivity = null;
    private LayoutInflater mInflater = null;
    private creater_adpter_type mType = creater_adpter_type.none;
    private creater_adpter_mode mMode = creater_adpter_mode.add;

    private LinkedHashMap<String, Bitmap> mArtworkBitmap = null;
    /**
     * Shared placeholder shown when no artwork is found; entryRemoved skips recycling it, and it
     * is recycled only in recycleBitmap.
     */
    private Bitmap mArtworkNOJacket = null;
    private Resources mResources = null;

    /**
     * Filled by checkCompilation and keyed by MediaStore album id: album art path, album artist,
     * and the compilation flag computed by isCompilationAlbum.
     */
    private HashMap<Long, String> mAlbumList;
    private HashMap<Long, String> mAlbumArtistList;
    private HashMap<Long, Boolean> mAlbumCompilationList;

    private NasContentsDB mNasDB = null;
    private MyPreferences mMyPref = null;
    /**
     * Holds a single permit, so only one LoadArtworkTask runs its decoding body at a time even on
     * the thread pool; this also serializes use of the shared mmr retriever and albumArtMap.
     */
    private Semaphore mLoadImageSemaphore = null;
    /**
     * Tracks already chosen elsewhere; in add mode getViewOfTrack shades a row light gray when its
     * track appears here.
     */
    private List<TrackData> mSelectDataList;

    /**
     * Stores the caller's list reference as it is, so later changes to that list show up the next
     * time rows are bound.
     */
    public void setSelectDataList(List<TrackData> musicAllTrack) {
        mSelectDataList = musicAllTrack;
    }

    /**
     * Counts finished artwork tasks; onPostExecute requests a garbage collection on every tenth.
     */
    private int mGcCounter = 0;

    /**
     * Artwork tasks keyed by the dbid tag set on each ImageView; a finished task keeps its scaled
     * bitmap, so a cache hit binds without decoding again.
     */
    private LruCache<String, LoadArtworkTask> mArtworkCache = null;

    /**
     * Must cover every value getItemViewType returns (0 to 5). Otherwise the list could hand a header
     * view back to a row as convertView.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }

    //コンストラクタ
    public AddSongAdapter(Context activity, SectionAdapterListener listener, BackStackControler control) {

        // Sets up the artwork cache, the DB and preference helpers, the shared metadata retriever
        // and the semaphore, then decodes the placeholder. entryRemoved runs on eviction, explicit
        // removal and replacement. It recycles the task's bitmap unless that bitmap is the shared
        // placeholder, and it cancels the task only when it was evicted. In the explicit removals
        // in this class, the caller has already cancelled the task or the task has finished.
        mArtworkCache = new LruCache<String, LoadArtworkTask>(ARTWORK_CACHE_NUM) {
            @Override
            protected void entryRemoved(boolean evicted, String key, LoadArtworkTask oldValue,
                    LoadArtworkTask newValue) {
                try {
                    Bitmap bitmap = oldValue.getBitmap();

                    if (bitmap != null && bitmap != mArtworkNOJacket) {
                        bitmap.recycle();
                    }

                    if (evicted) {
                        oldValue.cancel(true);
                    }
                } catch (Exception e) {
                }
            }
        };
        // Raw map from album DB id to either a decoded full-size Bitmap or an empty String that
        // records "no artwork found", so each album is searched at most once.
        albumArtMap = new HashMap<>();

        mActivity = activity;
        this.mlistener = listener;
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = mActivity.getResources();
        mNasDB = new NasContentsDB(activity);
        mMyPref = new MyPreferences(activity);
        // One retriever shared by every task; the semaphore keeps its setDataSource and
        // getEmbeddedPicture calls from overlapping.
        mmr = new MediaMetadataRetriever();
        mLoadImageSemaphore = new Semaphore(1);

        try {

            // The first decode reads only the bounds, so the sample size can be chosen before any
            // pixels are allocated.
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(mResources, R.drawable.nojacket, ops);
            // Example: a 640x640 resource gives 640/160-1 = 3, and BitmapFactory rounds
            // inSampleSize down to a power of two, so it decodes at half size; a 320x320 resource
            // gives 1 and stays full size.
            int scale = Math.max(ops.outWidth / ARTWORK_SIZE - 1, ops.outHeight / ARTWORK_SIZE - 1);

            if (scale <= 1) {
                scale = 1;
            }

            ops.inJustDecodeBounds = false;
            ops.inSampleSize = scale;
            // If decoding fails, mArtworkNOJacket stays null, and getArtwork repeats this same
            // decode on its next call.
            mArtworkNOJacket = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.nojacket, ops);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }

    }

    @Override
    public int getCount() {
        // Null until the first create or add call, which makes the list empty.
        if (mIndexPathList == null) {
            return 0;
        }
        return mIndexPathList.size();
    }

    @Override
    public Object getItem(int position) {
        if (mIndexPathList == null) {
            return null;
        }
        // Out-of-range positions give null rather than an exception; every view binder checks for
        // a null item.
        if (mIndexPathList.size() <= position) {
            return null;
        }

        //data[position](data[dep][row])
        IndexPath indexPath = mIndexPathList.get(position);

        // Header positions resolve to the section's header TrackData, not to a row.
        if (isHeader(indexPath)) {
            if (mSectionList.size() <= indexPath.section) {
                return null;
            }
            return mSectionList.get(indexPath.section);
        }

        if (mRowList.size() <= indexPath.section) {
            return null;
        }
        if (mRowList.get(indexPath.section).size() <= indexPath.row) {
            return null;
        }
        return mRowList.get(indexPath.section).get(indexPath.row);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Position is checked against the index list only; a position that is too large yields no
        // view.
        if (mIndexPathList.size() <= position) {
            return null;
        }

        //data[position](data[dep][row])
        IndexPath indexPath = mIndexPathList.get(position);

        // Headers use the album header layout whatever mType is.
        if (isHeader(indexPath)) {
            //header
            return getViewOfAlbumHeader(position, convertView, parent, indexPath);
        }

        //row
        switch (mType) {
            // Flat track lists (none and track) share one renderer; only albumTrack passes true,
            // which selects the album-track layout in add mode.
            case none:
                return getViewOfTrack(position, convertView, parent, indexPath, false);
            case track:
                return getViewOfTrack(position, convertView, parent, indexPath, false);
            case album:
                return getViewOfAlbum(position, convertView, parent, indexPath);
            case albumTrack:
                return getViewOfTrack(position, convertView, parent, indexPath, true);
            case artist:
                return getViewOfArtist(position, convertView, parent, indexPath);
            default:
                return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Called only for positions below getCount, so mIndexPathList is already built here.
        if (isHeader(mIndexPathList.get(position))) {
            return ITEM_VIEW_TYPE_HEADER;
        }
        // Each row layout gets its own type, so a recycled row always has the matching holder.
        switch (mType) {
            case album:
                return 2;
            case artist:
                return 3;
            default:
                // Every non-add mode inflates list_cdcreater_write_track, so those rows share type
                // 4 whatever mType is.
                if (mMode != creater_adpter_mode.add) {
                    return 4;
                }
                return mType == creater_adpter_type.albumTrack ? 5 : ITEM_VIEW_TYPE_ROW;
        }
    }

    @Override
    public boolean isEnabled(int position) {

        // Headers are disabled so they take no clicks or selection; rows fall back to BaseAdapter,
        // which reports them enabled.
        if (isHeader(mIndexPathList.get(position))) {
            return false;
        } else {
            return super.isEnabled(position);
        }
    }

    private boolean isHeader(IndexPath indexPath) {
        if (INDEX_PATH_ROW_HEADER == indexPath.row) {
            return true;
        }
        return false;
    }

    //####################################################
    //アルバムのセレクターの設定
    //####################################################
    public View getViewOfAlbumHeader(int position, View convertView, ViewGroup parent,
            IndexPath indexPath) {
        // Binds a section header: album name, album artist, track count and rounded-up minutes,
        // artwork, and a button that adds the whole section.
        MusicItem item;
        if (convertView == null) {
            convertView =
                    mInflater.inflate(R.layout.list_cdcreater_album_header, parent, false);
            item = new MusicItem();
            item.album = (TextView) convertView.findViewById(R.id.list_album_name);
            item.artist = (TextView) convertView.findViewById(R.id.list_track_artist);
            item.other = (TextView) convertView.findViewById(R.id.list_track_other);
            item.artwork = (ArtworkView) convertView.findViewById(R.id.list_track_image);
            item.allAddButon = (Button) convertView.findViewById(R.id.list_track_all_add_button);
            // The listener is attached once, at inflation. It reads the position from the button
            // tag that is set at every bind, so a recycled header acts on the section it currently
            // shows.
            item.allAddButon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mlistener != null) {
                        // Goes from position to IndexPath to that section's row list, and passes
                        // the same list object that mRowList holds, not a copy.
                        IndexPath indexPath =
                                mIndexPathList.get((Integer) v.getTag());
                        ArrayList<TrackData> albumTrack =
                                mRowList.get(indexPath.section);
                        mlistener.onTrackListChangeAll(albumTrack);
                    }
                }
            });
            convertView.setTag(item);
        } else {
            item = (MusicItem) convertView.getTag();
        }

        TrackData track = (TrackData) getItem(position);
        if (null != track) {
            if (item.album != null) {
                String albumText = track.Album;
                // A null, empty or localized "unknown" value each shows the unknown-album label;
                // the same rule is used for artist and title text throughout.
                if (albumText == null || albumText.isEmpty()
                        || albumText.equals(mResources.getString(R.string.unknown))) {
                    albumText = mResources.getString(R.string.unknown_album);
                }
                item.album.setText(albumText);
            }

            if (item.artist != null) {
                String text = track.AlbumArtist;
                if (text == null || text.isEmpty()
                        || text.equals(mResources.getString(R.string.unknown))) {
                    text = mResources.getString(R.string.unknown_artist);
                }
                item.artist.setText(text);
            }

            if (item.other != null) {
                // Minutes are rounded up. Example: 185000 ms gives 185 s, which is 3 whole minutes
                // with 5 seconds left over, so 4 is shown; 180000 ms shows 3.
                int time = track.AlbumDuration / 1000 / 60;
                int lastTime = track.AlbumDuration / 1000 % 60;
                if (lastTime != 0) {
                    time = time + 1;
                }
                String str = String.format(mActivity.getString(R.string.text_display_add_track_time),
                        track.AlbumTrackCount, time);
                item.other.setText(str);
            }

            if (item.artwork != null) {
                // The DB album id is both the cache key and the album to look up; TrackData is
                // null, so the multi-album artist branch in doInBackground is skipped.
                getArtwork(item.artwork, track.DBAlbumId, track.DBAlbumId, track.AlbumId,
                        track.Artwork, null);
            }

            if (item.allAddButon != null) {
                // Stores the list position that the all-add click handler turns back into a
                // section.
                item.allAddButon.setTag(position);
            }
        }

        return convertView;
    }

    //####################################################
    //アーティストのセレクターの設定
    //####################################################
    public View getViewOfArtist(int position, View convertView, ViewGroup parent,
            IndexPath indexPath) {
        // Binds an artist row: artist name, album and track counts, and the artwork for the row's
        // DBAlbumId.
        MusicItem item;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_cdcreater_artist, parent, false);
            item = new MusicItem();

            item.artist = (TextView) convertView.findViewById(R.id.list_track_artist);
            item.other = (TextView) convertView.findViewById(R.id.list_track_other);
            item.artwork = (ArtworkView) convertView.findViewById(R.id.list_track_image);
            convertView.setTag(item);
        } else {
            item = (MusicItem) convertView.getTag();
        }

        TrackData track = (TrackData) getItem(position);
        if (null != track) {
            if (item.artist != null) {
                // Artist rows show Artist, not AlbumArtist; createArtist2 may already have
                // replaced Artist with an edited album-artist name.
                String albumArtistText = track.Artist;
                if (albumArtistText == null || albumArtistText.isEmpty()
                        || albumArtistText.equals(mResources.getString(R.string.unknown))) {
                    albumArtistText = mResources.getString(R.string.unknown_artist);
                }

                item.artist.setText(albumArtistText);
            }

            if (item.other != null) {
                // Fills the format resource with ArtistAlbumCount and ArtistTrackCount, which
                // createArtist2 adds up across merged entries with the same name.
                String artistText = String.format(
                        mActivity.getString(R.string.text_display_album),
                        track.ArtistAlbumCount, track.ArtistTrackCount);
                item.other.setText(artistText);
            }

            if (item.artwork != null) {
                getArtwork(item.artwork, track.DBAlbumId, track.DBAlbumId, track.AlbumId,
                        track.Artwork, null);
            }
        }
        return convertView;
    }

    //####################################################
    //アルバムのセレクターの設定
    //####################################################
    public View getViewOfAlbum(int position, View convertView, ViewGroup parent,
            IndexPath indexPath) {
        // Binds an album row with album name, artist, track count with rounded-up minutes, and
        // artwork.
        MusicItem item;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_cdcreater_album, parent, false);
            item = new MusicItem();

            item.album = (TextView) convertView.findViewById(R.id.list_album_name);
            item.artist = (TextView) convertView.findViewById(R.id.list_track_artist);
            item.other = (TextView) convertView.findViewById(R.id.list_track_other);
            item.artwork = (ArtworkView) convertView.findViewById(R.id.list_track_image);
            convertView.setTag(item);
        } else {
            item = (MusicItem) convertView.getTag();
        }

        TrackData track = (TrackData) getItem(position);
        if (null != track) {
            if (item.album != null) {
                String albumText = track.Album;
                if (albumText == null || albumText.isEmpty()
                        || albumText.equals(mResources.getString(R.string.unknown))) {
                    albumText = mResources.getString(R.string.unknown_album);
                }
                item.album.setText(albumText);
            }

            if (item.artist != null) {
                String artistText = track.Artist;
                if (artistText == null || artistText.isEmpty()
                        || artistText.equals(mResources.getString(R.string.unknown))) {
                    artistText = mResources.getString(R.string.unknown_artist);
                }
                item.artist.setText(artistText);
            }

            if (item.other != null) {
                // AlbumDuration / 1000 / 60 is integer division, so the whole minutes are already
                // truncated before ceil. Example: 60000 ms gives 1 minute with no seconds left
                // over, so 1 is shown; 61000 ms shows 2.
                int time = (int) Math.ceil(track.AlbumDuration / 1000 / 60);
                int lastTime = track.AlbumDuration / 1000 % 60;
                if (lastTime != 0) {
                    time = time + 1;
                }
                String str = String.format(mActivity.getString(R.string.text_display_add_track_time),
                        track.AlbumTrackCount, time);
                item.other.setText(str);
            }

            if (item.artwork != null) {
                getArtwork(item.artwork, track.DBAlbumId, track.DBAlbumId, track.AlbumId,
                        track.Artwork, null);
            }
        }

        return convertView;
    }

    //####################################################
    //トラックのセレクターの設定
    //####################################################
    public View getViewOfTrack(int position, View convertView, ViewGroup parent,
            IndexPath indexPath, boolean isAlbum) {
        // Fetched first; if it is null, the view is returned with whatever a recycled view last
        // showed.
        TrackData track = (TrackData) getItem(position);

        MusicItem item;

        if (null == convertView) {
            View view;
            // The layout depends on mMode at inflation time; getItemViewType gives each mode/type
            // pair its own type, so a recycled view has the matching layout.
            switch (mMode) {
                case add:
                    if (isAlbum) {
                        view = mInflater
                                .inflate(R.layout.list_cdcreater_album_track, parent, false);
                    } else {
                        view = mInflater.inflate(R.layout.list_cdcreater_track, parent, false);
                    }
                    break;
                default:
                    view = mInflater.inflate(R.layout.list_cdcreater_write_track, parent, false);
                    break;
            }
            item = new MusicItem();
            item.trackName = (TextView) view.findViewById(R.id.list_track_name);
            item.album = (TextView) view.findViewById(R.id.list_track_album);
            item.other = (TextView) view.findViewById(R.id.list_track_other);
            item.artist = (TextView) view.findViewById(R.id.list_track_artist);
            item.checkBox = (CheckBox) view.findViewById(R.id.list_track_check_box);
            item.artwork = (ArtworkView) view.findViewById(R.id.list_track_image);
            item.playmark = (ImageView) view.findViewById(R.id.list_track_sound_icon);
            item.trackNo = (TextView) view.findViewById(R.id.list_track_no);
            item.baseLayout = (LinearLayout) view.findViewById(R.id.layout_base);
            item.addButon = (ImageButton) view.findViewById(R.id.list_track_add_button);
            // Only some track layouts contain the add button, so its listener is attached only
            // when the view exists.
            if (item.addButon != null) {
                item.addButon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mlistener != null) {
                            TrackData track =
                                    (TrackData) AddSongAdapter.this.getItem(
                                            (Integer) v.getTag());
                            mlistener.onTrackListChange(track);
                        }
                    }
                });
            }
            item.moveButon = (ImageButton) view.findViewById(R.id.list_track_move_button);
            item.deleteLayout = (FrameLayout) view.findViewById(R.id.layout_track_check_box);
            view.setTag(item);

            convertView = view;
        } else {
            item = (MusicItem) convertView.getTag();
            // Clears the image left by the previous row; getArtwork then shows the cached bitmap
            // or hides the view until the load finishes.
            if (item.artwork != null) {
                item.artwork.setImageBitmap(null);
            }
        }

        if (null != track) {
            if (item.trackName != null) {
                String nameText = track.Title;
                if (nameText == null || nameText.isEmpty()
                        || nameText.equals(mResources.getString(R.string.unknown))) {
                    nameText = mResources.getString(R.string.unknown_title);
                }
                setText(item.trackName, nameText);
            }

            if (item.album != null) {
                String albumText = track.Album;
                if (albumText == null || albumText.isEmpty()
                        || albumText.equals(mResources.getString(R.string.unknown))) {
                    albumText = mResources.getString(R.string.unknown_album);
                }
                setText(item.album, albumText);
            }

            if (item.artist != null) {
                // The artist line is hidden for tracks that are not compilations, except in the
                // plain track list; later, normal, move and delete modes make it visible again.
                if (!track.Compilation && mType != creater_adpter_type.track) {
                    item.artist.setVisibility(View.GONE);
                } else {

                    item.artist.setVisibility(View.VISIBLE);
                }

                String artistText = track.Artist;
                if (artistText == null || artistText.isEmpty()
                        || artistText.equals(mResources.getString(R.string.unknown))) {
                    artistText = mResources.getString(R.string.unknown_artist);
                }
                setText(item.artist, artistText);
            }

            if (item.other != null) {
                // Japanese locale uses a localized format resource around DurationStrMS; other
                // languages show DurationStrMS2 on its own.
                String currentLanguage = Locale.getDefault().getLanguage();
                String str = "";
                if (currentLanguage.equals("ja")) {
                    str = String.format(mActivity.getString(R.string.text_display_add_track_time3),
                            MiscFunc.DurationStrMS(track.Duration));

                    setText(item.other, str);
                } else {
                    str = String.format("%1$s",
                            MiscFunc.DurationStrMS2(track.Duration));

                    setText(item.other, str);
                }
            }

            if (item.trackNo != null) {
                // A 1-based number taken from the list position, headers included; add mode
                // replaces it below with the track's own TrackNo.
                String trackText = position + 1 + ".";
                setText(item.trackNo, trackText);
            }

            if (item.artwork != null) {

                getArtwork(item.artwork, track.DBAlbumId, track.DBAlbumId, track.AlbumId,
                        track.Artwork, null);
            }

            if (item.addButon != null) {
                item.addButon.setTag(position);
            }
            if (item.moveButon != null) {
                item.moveButon.setVisibility(View.GONE);
            }

            if (item.checkBox != null) {
                item.checkBox.setTag(position);
                // The check box reflects TrackData.Checked, which allSelectOrUnselect and
                // removeChecked read; its tag holds the position for click handling elsewhere.
                item.checkBox.setChecked(track.Checked);
            }

            if (item.playmark != null) {
                int mark = mPlayTrackPostion;
                // Compares rows without counting headers. Example: a header at 0 followed by rows
                // makes position 3 the third row, so getPlayIndex returns 2.
                if (mark == getPlayIndex(position)) {
                    setVisibility(item.playmark, View.VISIBLE);
                } else {
                    setVisibility(item.playmark, View.INVISIBLE);
                }
            }
            switch (mMode) {
                case add:
                    if (item.baseLayout != null) {
                        boolean isSelect = false;
                        // A row is shaded only if contains (which uses TrackData.equals) finds the
                        // track and the loop then finds an entry with the same DBTrackId;
                        // otherwise it is white.
                        if (mSelectDataList != null) {
                            if (mSelectDataList.contains(track)) {
                                boolean issheckSelect = false;
                                for (int i = 0; i < mSelectDataList.size(); i++) {
                                    if (mSelectDataList.get(i).DBTrackId.equals(track.DBTrackId)) {
                                        issheckSelect = true;
                                        break;
                                    }
                                }
                                isSelect = issheckSelect;
                                if (isSelect)
                                    item.baseLayout.setBackgroundColor(Color.LTGRAY);
                                else
                                    item.baseLayout.setBackgroundColor(Color.WHITE);
                            } else {
                                item.baseLayout.setBackgroundColor(Color.WHITE);
                            }

                        } else {
                            item.baseLayout.setBackgroundColor(Color.WHITE);
                        }
                    }

                    // Add mode hides the delete check box, shows artwork and numbers the row with
                    // the album track number instead of its position.
                    setVisibility(item.deleteLayout, View.GONE);
                    setVisibility(item.artwork, View.VISIBLE);
                    String trackText = track.TrackNo + ".";
                    setText(item.trackNo, trackText);
                    break;
                case normal:
                    setVisibility(item.addButon, View.GONE);
                    setVisibility(item.deleteLayout, View.GONE);
                    setVisibility(item.artwork, View.VISIBLE);
                    setVisibility(item.artist, View.VISIBLE);
                    break;
                // Only move mode shows the move button; every bind hides it before this switch, so
                // a recycled view does not keep it.
                case move:
                    setVisibility(item.addButon, View.GONE);
                    setVisibility(item.moveButon, View.VISIBLE);
                    setVisibility(item.deleteLayout, View.GONE);
                    setVisibility(item.artwork, View.VISIBLE);
                    setVisibility(item.artist, View.VISIBLE);
                    break;
                case delete:
                    setVisibility(item.addButon, View.GONE);
                    setVisibility(item.deleteLayout, View.VISIBLE);
                    setVisibility(item.artwork, View.VISIBLE);
                    setVisibility(item.artist, View.VISIBLE);
                    break;
                default:
                    break;
            }

        }
        return convertView;
    }

    /**
     * View holder stored in each row's tag; any field may be null when the inflated layout lacks
     * that view, which is why setText and setVisibility check for null.
     */
    private class MusicItem {
        TextView trackName;//トラック名
        TextView album;//アルバム名
        TextView artist;//アーティスト名
        TextView other;//タイトルの下に
        TextView trackNo;//トラックNO
        CheckBox checkBox;
        ImageButton addButon;
        ImageButton moveButon;
        ArtworkView artwork;
        ImageView playmark;
        FrameLayout deleteLayout;
        Button allAddButon;
        LinearLayout baseLayout;
    }

    //アーティスト作る
    public void createArtist() {
        // Builds one section with no headers: every artist from the track list, sorted by kana
        // artist name.
        mRowList = new ArrayList<>();
        mSectionList = new ArrayList<>();
        mIndexPathList = new ArrayList<>();
        int j;
        ArrayList<TrackData> albumList = new ArrayList<>();
        SQLiteDatabase db = null;
        db = mNasDB.getCurrentDatabase();

        albumList = mNasDB.getArtistListFromTrackList(db, mMyPref.getSortAlbum());
        // The database is closed right after the single query that needs it.
        db.close();

        TrackDataSorter.sort(albumList, TrackDataSorter.Order.ArtistKana);
        j = 0;
        // Each artist becomes row j in section 0, so position and row index are the same.
        for (TrackData trackItem : albumList) {
            mIndexPathList.add(new IndexPath(0, j));
            j++;
        }

        mRowList.add(albumList);
        mType = creater_adpter_type.artist;
        notifyDataSetChanged();
    }


    //アーティスト作る（コンピレーションを含む）
    public void createArtist2() {
        // Builds the artist list including compilation albums, merges entries that share an artist
        // name, and shows them as one section without headers.
        mRowList = new ArrayList<>();
        mSectionList = new ArrayList<>();
        mIndexPathList = new ArrayList<>();
        ArrayList<TrackData> alllist = new ArrayList<>();
        SQLiteDatabase db = null;
        db = mNasDB.getCurrentDatabase();
        ArrayList<TrackData> listalbumartist = mNasDB.getArtistList(db);

        ArrayList<TrackData> listcompilation = mNasDB.getCompilationAlbum(db);
        // A compilation album whose Artist matches an existing artist adds its track count to that
        // artist. Example: X has 10 tracks and a compilation credited to X has 12, so X shows 22.
        // An unmatched compilation is added as its own entry.
        if (listalbumartist != null && listcompilation != null && listcompilation.size() > 0) {
            for (TrackData j : listcompilation) {
                boolean issame = false;
                String jname = j.Artist;
                for (TrackData i : listalbumartist) {
                    String iname = i.Artist;
                    if (jname != null && iname != null && jname.equals(iname)) {
                        i.ArtistTrackCount = i.ArtistTrackCount + j.AlbumTrackCount;
                        issame = true;
                        break;
                    }
                }
                if (!issame) {
                    listalbumartist.add(j);
                }
            }
        }

        if (listalbumartist != null && listalbumartist.size() > 0) {
            ArrayList<TrackData> listAlbumArtistEdit;

            listAlbumArtistEdit = mNasDB.getListAlbumArtistEdit(db);
            if (listAlbumArtistEdit != null && listAlbumArtistEdit.size() > 0) {
                for (TrackData data : listalbumartist) {

                    // For compilation entries, Artist is replaced with the edited album-artist
                    // name, but only when the album name matches and the stored album-artist id
                    // equals the edit's id.
                    if (data.Compilation) {
                        for (TrackData trackData : listAlbumArtistEdit) {
                            if (data.Album.equals(trackData.Album)) {
                                String mAlbumArtistId =
                                        mNasDB.getAlbumArtistId(db, data.Album,
                                                data.DBAlbumId);

                                if (trackData.AlbumArtistId.equals(mAlbumArtistId)) {
                                    data.Artist = trackData.AlbumArtist;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        }
        // Closed after both passes that query it and before the merge below, which uses only data
        // already in memory.
        db.close();
        if (listalbumartist != null && listalbumartist.size() > 0) {
            // Combines entries with equal Artist into one kept entry: source flags are OR-ed,
            // track and album counts are added up, and every DBArtistId is collected in
            // mListArtistId. Example: two "X" entries with 2 and 3 albums become one entry with 5
            // albums and two ids, which createArtistTrack2 and artwork loading then query.
            for (TrackData i : listalbumartist) {
                boolean isadd = true;
                String iArtist = i.Artist;
                for (TrackData j : alllist) {
                    String jArtist = j.Artist;
                    if (iArtist != null && iArtist.equals(jArtist)) {
                        // Sets each source bit on the kept entry if the merged entry has it, so
                        // the result reports every source any duplicate came from.
                        if (!j.sources.get(TrackData.SOURCE_LOCAL) && i.sources.get(TrackData.SOURCE_LOCAL)) {
                            j.sources.set(TrackData.SOURCE_LOCAL);
                        }

                        if (!j.sources.get(TrackData.SOURCE_NAS) && i.sources.get(TrackData.SOURCE_NAS)) {
                            j.sources.set(TrackData.SOURCE_NAS);

                        }

                        if (!j.sources.get(TrackData.SOURCE_MEDIA) && i.sources.get(TrackData.SOURCE_MEDIA)) {
                            j.sources.set(TrackData.SOURCE_MEDIA);
                        }

                        if (!j.sources.get(TrackData.SOURCE_LOCAL_MEDIA) && i.sources.get(TrackData.SOURCE_LOCAL_MEDIA)) {
                            j.sources.set(TrackData.SOURCE_LOCAL_MEDIA);
                        }

                        //アルバム
                        j.ArtistTrackCount = j.ArtistTrackCount + i.ArtistTrackCount;
                        j.ArtistAlbumCount = j.ArtistAlbumCount + i.ArtistAlbumCount;
                        isadd = false;
                        j.mListArtistId.add(i.DBArtistId);
                    }
                }
                if (isadd) {
                    i.mListArtistId.add(i.DBArtistId);
                    alllist.add(i);
                }
            }
        }

        // Sorted after merging, so each name appears once in kana order.
        TrackDataSorter.sort(alllist, TrackDataSorter.Order.ArtistKana);

        int j = 0;
        for (TrackData trackItem : alllist) {
            mIndexPathList.add(new IndexPath(0, j));
            j++;
        }
        mRowList.add(alllist);
        mType = creater_adpter_type.artist;
        notifyDataSetChanged();
    }

    //アルバム作る
    public void createAlbum() {
        // Builds one section of albums with no headers, ordered by release date or by kana
        // depending on the stored album sort preference.
        mRowList = new ArrayList<>();
        mSectionList = new ArrayList<>();
        mIndexPathList = new ArrayList<>();
        int j;
        ArrayList<TrackData> albumList = mNasDB.getAlbumList(null);
        // The value 2 from getSortAlbum selects release-date order; any other value sorts by kana
        // title.
        if (mMyPref.getSortAlbum() == 2) {
            TrackDataSorter.sortByReleaseDate(albumList);
            j = 0;
            for (TrackData track : albumList) {
                StringBuilder builder = new StringBuilder();
                if (TextUtils.isEmpty(track.ReleaseDate) || track.ReleaseDate.equals("-2") || track.ReleaseDate.equals("-1")) {
                    builder.append("#");
                } else {
                    if (track.ReleaseDate.length() == 4) {
                        builder.append(mActivity.getString(R.string.label_year, track.ReleaseDate));
                    } else {
                        builder.append(mActivity.getString(R.string.label_year, track.ReleaseDate.substring(0, 4)));
                    }
                }

                // Each album becomes row j of section 0, in the sorted order.
                mIndexPathList.add(new IndexPath(0, j));
                j++;
            }
        } else {
            TrackDataSorter.sort(albumList, TrackDataSorter.Order.Kana);
            j = 0;
            for (TrackData trackItem : albumList) {
                mIndexPathList.add(new IndexPath(0, j));
                j++;
            }
        }

        Log.e("get list album from db", "end get list");
        mRowList.add(albumList);
        mType = creater_adpter_type.album;
        notifyDataSetChanged();
    }

    /**
     * Refreshes the MediaStore maps and then lists every managed track in section 0, sorted by
     * kana title.
     */
    public void createTrack() {

        mSectionList = new ArrayList<>();
        mRowList = new ArrayList<>();
        mIndexPathList = new ArrayList<>();

        checkCompilation();
        ArrayList<TrackData> administeredList = mNasDB.getTrackList(null);
        TrackDataSorter.sort(administeredList, TrackDataSorter.Order.TitleKana);
        int j = 0;
        for (TrackData track : administeredList) {
            mIndexPathList.add(new IndexPath(0, j));
            j++;
        }

        mRowList.add(administeredList);

        mType = creater_adpter_type.track;
        notifyDataSetChanged();

    }

    /**
     * Builds one section: position 0 is the album header fetched with getAlbum, and positions 1 to
     * n are that album's tracks in the order getAlbumTrack returns.
     */
    public void createAlbumTrack(TrackData trackData) {

        mRowList = new ArrayList<>();
        mSectionList = new ArrayList<>();
        mIndexPathList = new ArrayList<>();

        checkCompilation();
        TrackData trackItem = mNasDB.getAlbum(null, trackData.DBAlbumId);
        // The header entry is added before the rows, so row j sits at list position j + 1.
        mIndexPathList.add(new IndexPath(0, INDEX_PATH_ROW_HEADER));
        mSectionList.add(trackItem);
        ArrayList<TrackData> albumList = mNasDB.getAlbumTrack(null, trackItem.DBAlbumId);
        for (int j = 0; j < albumList.size(); j++) {
            mIndexPathList.add(new IndexPath(0, j));
        }
        mRowList.add(albumList);

        mType = creater_adpter_type.albumTrack;
        notifyDataSetChanged();
    }

    /**
     * Groups the artist's tracks by album into sections with headers. AlbumArtist is preferred as
     * the lookup name, and Artist is used when it is null.
     */
    public void createArtistTrack(TrackData trackData) {
        /**メインアーティストを見つける**/
        String mainArtist;
        if (trackData.AlbumArtist != null) {
            mainArtist = trackData.AlbumArtist;
        } else {
            mainArtist = trackData.Artist;
        }
        mRowList = new ArrayList<>();
        mSectionList = new ArrayList<>();
        mIndexPathList = new ArrayList<>();

        SQLiteDatabase db = null;
        db = mNasDB.getCurrentDatabase();
        // The map is later read with DBAlbumId (list.get(alTrackData.DBAlbumId)), so each key is
        // an album id and each value is that album's tracks.
        HashMap<String, ArrayList<TrackData>> list =
                mNasDB.getArtistListTrackFromTrackList(db, mainArtist);
        db.close();
        ArrayList<TrackData> hascompilationlist = new ArrayList<>();
        Iterator it = list.keySet().iterator();
        while (it.hasNext()) {
            Object strKey = it.next();
            // The album's first track becomes the header and gets the album's count and total
            // duration. Example: three tracks of 200000 ms give AlbumTrackCount 3 and
            // AlbumDuration 600000.
            list.get(strKey).get(0).AlbumTrackCount = list.get(strKey).size();
            int duration = 0;
            for (TrackData t : list.get(strKey)) {
                duration = duration + t.Duration;
            }
            list.get(strKey).get(0).AlbumDuration = duration;
            hascompilationlist.add(list.get(strKey).get(0));
        }
        // Albums are ordered the same way as in createAlbum: by release date when the preference
        // is 2, otherwise by kana.
        if (mMyPref.getSortAlbum() == 2) {
            TrackDataSorter.sortByReleaseDate(hascompilationlist);
        } else {
            TrackDataSorter.sort(hascompilationlist, TrackDataSorter.Order.Kana);
        }
        int j = 0;
        for (TrackData alTrackData : hascompilationlist) {
            // Section j gets a header entry followed by one entry per track, and mRowList gets the
            // matching track list at index j.
            mIndexPathList.add(new IndexPath(j, INDEX_PATH_ROW_HEADER));
            mSectionList.add(alTrackData);
            int i = 0;
            for (TrackData track : list.get(alTrackData.DBAlbumId)) {
                mIndexPathList.add(new IndexPath(j, i));
                i++;
            }

            mRowList.add(list.get(alTrackData.DBAlbumId));
            j++;
        }
        mType = creater_adpter_type.albumTrack;
        notifyDataSetChanged();
    }

    //アルバムアルバムトラック作る
    public void createArtistTrack2(TrackData trackData) {
        /**メインアーティストを見つける**/
        String mainArtist;
        // Builds album sections for an artist entry from createArtist2, using every merged artist
        // id in mListArtistId.
        if (trackData.AlbumArtist != null) {
            mainArtist = trackData.AlbumArtist;
        } else {
            mainArtist = trackData.Artist;
        }

        //データベースにアルバムを取り出す

        mRowList = new ArrayList<>();
        mSectionList = new ArrayList<>();
        mIndexPathList = new ArrayList<>();
        checkCompilation();
        ArrayList<TrackData> administeredList = new ArrayList<>();

        // Collects albums for each merged id and then removes duplicates by DBAlbumId, keeping the
        // first one, so an album shared by two ids appears once.
        for (String id : trackData.mListArtistId) {
            List<TrackData> albumList = mNasDB.getAlbumFromArtistID(null, id);
            administeredList.addAll(albumList);
        }
        ArrayList<TrackData> alldata = new ArrayList<>();
        for (TrackData j : administeredList) {
            boolean isadd = true;
            for (TrackData alldatat : alldata) {
                if (j.DBAlbumId.equals(alldatat.DBAlbumId)) {
                    isadd = false;
                    break;
                }
            }
            if (isadd) {
                alldata.add(j);
            }
        }

        administeredList = alldata;
        //アルバムリスト　ソート
        if (mMyPref.getSortAlbum() == 2) {
            TrackDataSorter.sortByReleaseDate(administeredList);
        } else {
            TrackDataSorter.sort(administeredList, TrackDataSorter.Order.Kana);
        }

        int j = 0;
        for (TrackData alTrackData : administeredList) {
            ArrayList<TrackData> albumList = mNasDB.getAlbumTrack(null, alTrackData.DBAlbumId);
            if (albumList.size() == 0) {
                continue;
            }

            // For a compilation credited to the selected artist, the header counts and duration
            // come from the compilation record rather than from the album record.
            if (alTrackData.Compilation
                    && alTrackData.DBAlbumArtistId != null && trackData.DBArtistId != null) {
                TrackData mtracknumber = mNasDB.getCompilationAlbumAtAlbumID(null,
                        alTrackData.DBAlbumId);
                if (trackData.Artist.equals(alTrackData.AlbumArtist) && mtracknumber != null) {
                    alTrackData.AlbumTrackCount = mtracknumber.AlbumTrackCount;
                    alTrackData.AlbumDuration = mtracknumber.AlbumDuration;
                }
            }
            ArrayList<TrackData> rowList = new ArrayList<>();
            int i = 0;
            for (TrackData track : albumList) {
                // Keeps tracks whose AlbumArtist equals the selected Artist, or whose own Artist
                // equals mainArtist. The header is added only before the first kept track.
                if ((track.AlbumArtist != null && track.AlbumArtist.equals(trackData.Artist))
                        || track.Artist.equals(mainArtist)) {
                    if (i == 0) {
                        mIndexPathList.add(new IndexPath(j, INDEX_PATH_ROW_HEADER));
                        mSectionList.add(alTrackData);
                    }
                    mIndexPathList.add(new IndexPath(j, i));
                    rowList.add(track);

                    i++;
                }
            }

            // Albums with no kept rows add no section and do not advance j.
            if (rowList.size() == 0) {
                continue;
            }

            mRowList.add(rowList);

            j++;
        }

        mType = creater_adpter_type.albumTrack;
        notifyDataSetChanged();
    }

    /**
     * Builds one section per compilation album id in trackData.CompilationIds, ordered by the
     * map's String values, with tracks read from MediaStore and headers built from them.
     */
    public void createCompilationTrack(TrackData trackData) {
        mRowList = new ArrayList<>();
        mSectionList = new ArrayList<>();
        mIndexPathList = new ArrayList<>();
        checkCompilation();
        ArrayList<Map.Entry<Long, String>> compilationList = new ArrayList<>(
                trackData.CompilationIds.entrySet());

        // Sorts the id entries by their String value with natural String ordering, which decides
        // the section order.
        Collections.sort(compilationList, new Comparator<Map.Entry<Long, String>>() {
            // 比較
            public int compare(Map.Entry<Long, String> o1, Map.Entry<Long, String> o2) {

                return o1.getValue().compareTo(o2.getValue());
            }
        });

        for (int i = 0; i < compilationList.size(); i++) {

            Long arg = compilationList.get(i).getKey();
            TrackData trackitem = new TrackData();
            trackitem.AlbumId = arg;
            trackitem.Compilation = true;
            trackitem.Artist = trackData.Artist;
            // ishasArtist is false, so every track of the album is kept whoever the artist is.
            ArrayList<TrackData> albumList =
                    getAlbumTrack(trackitem, trackData.Artist, false);
            if (albumList.size() == 0) {
                continue;
            }
            int duration = 0;
            for (TrackData t : albumList) {
                duration = duration + t.Duration;
            }
            trackitem.AlbumTrackCount = albumList.size();
            trackitem.AlbumDuration = duration;
            // Albums with no tracks were skipped above, so there is at least one.
            trackitem.Album = albumList.get(0).Album;
            //IndexPath
            IndexPath indexPath = new IndexPath();
            // The header's section index is the section count before this header is added; the
            // rows below use size - 1 after the add, which is the same number.
            indexPath.section = mSectionList.size();
            indexPath.row = INDEX_PATH_ROW_HEADER;
            mIndexPathList.add(indexPath);
            mSectionList.add(trackitem);

            for (int j = 0; j < albumList.size(); j++) {
                IndexPath indexPathi = new IndexPath();
                indexPathi.section = mSectionList.size() - 1;
                indexPathi.row = j;
                mIndexPathList.add(indexPathi);
            }

            mRowList.add(albumList);
        }

        mType = creater_adpter_type.albumTrack;
        notifyDataSetChanged();
    }

    //チェック情報とアルバムアーティストがうえあるかどうかがちゃんと
    public void checkCompilation() {
        // Rebuilds the three album maps from every MediaStore album; getAlbumTrack and
        // getAlbumTrackByAlbumId read them, so it must run before either is called.
        mAlbumList = new HashMap<>();
        mAlbumArtistList = new HashMap<>();
        mAlbumCompilationList = new HashMap<>();

        Cursor cursorAlbum = mActivity.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM_ART,
                        MediaStore.Audio.Albums.ARTIST,
                }, null,
                null, null);
        while (cursorAlbum != null && cursorAlbum.moveToNext()) {
            Long albumId =
                    cursorAlbum.getLong(cursorAlbum.getColumnIndex(MediaStore.Audio.Albums._ID));
            String artwork = cursorAlbum
                    .getString(cursorAlbum.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
            String albumartist = cursorAlbum
                    .getString(cursorAlbum.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
            // Costs one extra track query per album, plus one artist query when the album artist
            // is null.
            boolean iscompilation = isCompilationAlbum(albumId, albumartist);
            // When MediaStore returns an album id more than once, the first row is kept.
            if (mAlbumList.get(albumId) == null) {
                mAlbumList.put(albumId, artwork);
                mAlbumArtistList.put(albumId, albumartist);
                mAlbumCompilationList.put(albumId, iscompilation);
            }
        }
        cursorClose(cursorAlbum);
    }

    //コンピレーションか否か
    public boolean isCompilationAlbum(Long mAlbumId, String albumartist) {
        // An album counts as a compilation when at least one music track in it, under either
        // folder pattern, has an artist that does not match the album artist. A missing album
        // artist is looked up by id, and if it is still missing the result is false.
        Boolean isCompilation = false;
        ContentResolver mContentResolver = mActivity.getContentResolver();


        /**アーティストがnullの場合、アルバムのアーティストを取得する。**/
        if (albumartist == null) {
            // Fetches the album artist by id only when the caller passed null.
            Cursor mArtistCursor = mContentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Albums.ARTIST
                    },
                    //任意 特定のアルバムのトラックをGetするのであればNot Null
                    MediaStore.Audio.Albums._ID + " = ?",
                    new String[]{mAlbumId + ""},
                    //Output Order 任意
                    null);

            if (mArtistCursor != null && mArtistCursor.moveToNext()) {
                albumartist = mArtistCursor.getString(
                        mArtistCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
            }
            cursorClose(mArtistCursor);

        }


        //データがNULLだったら、リターン
        if (albumartist == null) {
            return false;
        }

        // アルバムのアーティスト以外のトラックがあればコンピレーション
        Cursor mTrackCursor = mContentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.TITLE,
                },
                //任意 特定のアルバムのトラックをGetするのであればNot Null
                MediaStore.Audio.Media.IS_MUSIC + "= 1 AND " +
                        "("
                        + MediaStore.Audio.Media.DATA + " LIKE ? OR "
                        + MediaStore.Audio.Media.DATA + " LIKE ?" + ") AND " +
                        MediaStore.Audio.Media.ALBUM_ID + " = ? AND " +
                        MediaStore.Audio.Media.ARTIST + " NOT LIKE ?",
                new String[]{
                        "%/cdreco/%",
                        "%/tair/%",
                        mAlbumId + "",
                        albumartist
                },
                //Output Order 任意
                null);

        // The test uses NOT LIKE with the album artist as the pattern, so % or _ in that name act
        // as SQL wildcards; any matching row makes the album a compilation.
        if (mTrackCursor != null && mTrackCursor.moveToNext()) {
            isCompilation = true;
        }
        cursorClose(mTrackCursor);

        return isCompilation;
    }

    /**
     * First removes cache entries that hold the placeholder, since entryRemoved does not recycle
     * it, and then recycles the placeholder itself; getArtwork decodes it again when it is next
     * needed.
     */
    public void recycleBitmap() {
        if (mArtworkNOJacket != null) {
            synchronized (mArtworkCache) {
                // Iterates a snapshot so entries can be removed from the live cache during the
                // loop.
                for (Map.Entry<String, LoadArtworkTask> entry : mArtworkCache.snapshot().entrySet()) {
                    if (entry.getValue().getBitmap() == mArtworkNOJacket) {
                        mArtworkCache.remove(entry.getKey());
                    }
                }
            }
            mArtworkNOJacket.recycle();
            mArtworkNOJacket = null;
        }

        if (mArtworkBitmap != null) {
            ArrayList<Map.Entry<String, Bitmap>> artworkList =
                    new ArrayList<>(mArtworkBitmap.entrySet());
            for (int i = 0; i < artworkList.size(); i++) {
                Bitmap bmp = artworkList.get(i).getValue();
                if (bmp != null) {
                    bmp.recycle();
                }
            }
            // Recycles every bitmap in mArtworkBitmap and then drops the map.
            mArtworkBitmap.clear();
            mArtworkBitmap = null;
        }

        System.gc();
    }

    /**
     * Reads one MediaStore album's music tracks, under either folder pattern, in TRACK order, and
     * fills each TrackData. With ishasArtist set, tracks by other artists are skipped unless the
     * album is a compilation whose main artist equals Artisttext. mAlbumCompilationList must
     * already contain this album id, because its Boolean is unboxed.
     */
    public ArrayList<TrackData> getAlbumTrack(TrackData tracks, String Artisttext,
            boolean ishasArtist) {
        ArrayList<TrackData> mlist = new ArrayList<>();

        Cursor mMusicCursor = mActivity.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                //任意 特定のアルバムのトラックをGetするのであればNot Null

                MediaStore.Audio.Media.IS_MUSIC + "= 1 AND " + "("
                        + MediaStore.Audio.Media.DATA + " LIKE ? OR "
                        + MediaStore.Audio.Media.DATA + " LIKE ?" + ") AND " +
                        MediaStore.Audio.Media.ALBUM_ID + " = ?",
                new String[]{
                        "%/cdreco/%",
                        "%/tair/%",
                        tracks.AlbumId + ""},
                //Output Order 任意
                MediaStore.Audio.Media.TRACK);
        int duration = 0;
        int trackcount = 0;
        while (mMusicCursor != null && mMusicCursor.moveToNext()) {
            TrackData data = new TrackData();

            data.Artist =
                    mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            //コンピレーションアーティスト限定
            if (ishasArtist) {
                if (Artisttext != null && !Artisttext.equals(data.Artist)) {
                    boolean isCompilation = mAlbumCompilationList.get(tracks.AlbumId);
                    // Runs one database lookup for each track that does not match Artisttext.
                    String mainArtist = mNasDB.getMainAristOfAlbum(null, tracks.AlbumId + "");
                    if (!isCompilation || mainArtist == null || !mainArtist.equals(Artisttext)) {
                        continue;
                    }
                }

            }
            data.TrackId =
                    mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media._ID));
            data.Album =
                    mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            data.Title =
                    mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            try {
                String path = mMusicCursor
                        .getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                File file = new File(path);
                data.localFilePath = file.getName();
                // Splits the stored path. Example: "/a/b/c.mp3" gives the file name "c.mp3" and
                // the directory "/a/b". On failure (for example a null path) both stay unset and
                // the track is still added.
                data.localDirPath =
                        file.getPath().substring(0, file.getPath().length() - file.getName().length() - 1);
            } catch (Exception ee) {
            }

            data.Duration =
                    mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

            // MediaStore stores the disc number in the thousands place of TRACK, so 2005 (disc 2,
            // track 5) becomes track 5.
            data.TrackNo =
                    mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.TRACK)) % 1000;

            data.AlbumId = tracks.AlbumId;
            duration = duration + data.Duration;
            trackcount = trackcount + 1;

            data.Artwork = mAlbumList.get(data.AlbumId);
            data.Compilation = mAlbumCompilationList.get(data.AlbumId);
            data.ArtistId =
                    mMusicCursor.getLong(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
            mlist.add(data);
        }
        cursorClose(mMusicCursor);
        // Totals are written to every kept track after the loop, so they count only the tracks
        // that passed the artist filter.
        for (TrackData track : mlist) {
            track.AlbumDuration = duration;
            track.AlbumTrackCount = trackcount;
        }
        return mlist;
    }

    /**
     * Same as getAlbumTrack but takes the MediaStore album id directly instead of reading it from
     * a TrackData.
     */
    public ArrayList<TrackData> getAlbumTrackByAlbumId(Long mAlbumId, String Artisttext,
            boolean ishasArtist) {
        ArrayList<TrackData> mlist = new ArrayList<>();

        Cursor mMusicCursor = mActivity.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                //任意 特定のアルバムのトラックをGetするのであればNot Null

                MediaStore.Audio.Media.IS_MUSIC + "= 1 AND " + "("
                        + MediaStore.Audio.Media.DATA + " LIKE ? OR "
                        + MediaStore.Audio.Media.DATA + " LIKE ?" + ") AND " +
                        MediaStore.Audio.Media.ALBUM_ID + " = ?",
                new String[]{
                        "%/cdreco/%",
                        "%/tair/%",
                        mAlbumId + ""},
                //Output Order 任意
                MediaStore.Audio.Media.TRACK);
        int duration = 0;
        int trackcount = 0;
        while (mMusicCursor != null && mMusicCursor.moveToNext()) {
            TrackData data = new TrackData();

            data.Artist =
                    mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            //コンピレーションアーティスト限定
            if (ishasArtist) {
                if (Artisttext != null && !Artisttext.equals(data.Artist)) {
                    boolean isCompilation = mAlbumCompilationList.get(mAlbumId);
                    String mainArtist = mNasDB.getMainAristOfAlbum(null, mAlbumId + "");
                    if (!isCompilation || mainArtist == null || !mainArtist.equals(Artisttext)) {
                        continue;
                    }
                }

            }
            data.TrackId =
                    mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media._ID));
            data.Album =
                    mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            data.Title =
                    mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            try {
                String path = mMusicCursor
                        .getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                File file = new File(path);
                data.localFilePath = file.getName();
                data.localDirPath =
                        file.getPath().substring(0, file.getPath().length() - file.getName().length() - 1);
            } catch (Exception ee) {
            }

            data.Duration =
                    mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

            data.TrackNo =
                    mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.TRACK)) % 1000;

            data.AlbumId = mAlbumId;
            duration = duration + data.Duration;
            trackcount = trackcount + 1;

            data.Artwork = mAlbumList.get(data.AlbumId);
            data.Compilation = mAlbumCompilationList.get(data.AlbumId);
            data.ArtistId =
                    mMusicCursor.getLong(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
            mlist.add(data);
        }
        cursorClose(mMusicCursor);
        for (TrackData track : mlist) {
            track.AlbumDuration = duration;
            track.AlbumTrackCount = trackcount;
        }
        return mlist;
    }

    /**
     * Counts the non-header entries before the given position, giving a row index that ignores
     * headers. Example: for [header, row, row, header, row], position 4 returns 2. A null index
     * list returns the position unchanged.
     */
    public int getPlayIndex(int postion) {

        if (mIndexPathList == null)
            return postion;
        int index = 0;
        for (int i = 0; i < postion; i++) {
            if (mIndexPathList.size() > i &&
                    !isHeader(mIndexPathList.get(i))) {
                index++;
            }
        }
        return index;
    }

    private void setVisibility(View v, int value) {
        if (null != v) {
            v.setVisibility(value);
        }
    }

    private void setText(TextView v, String value) {
        if (null != v) {
            v.setText(value);
        }
    }

    /**
     * Empties all three lists but does not notify the list; a caller that needs a redraw must call
     * notifyDataSetChanged.
     */
    public void removeAll() {
        mSectionList = new ArrayList<>();
        mRowList = new ArrayList<>();
        mIndexPathList = new ArrayList<>();
    }

    /**
     * Takes effect for views inflated or bound afterward; getItemViewType uses the mode, so call
     * notifyDataSetChanged or rebuild the list afterward.
     */
    public void setListItemMode(creater_adpter_mode mode) {
        mMode = mode;
    }

    public static interface SectionAdapterListener extends EventListener {
        public void onTrackListChange(TrackData track);

        //一括追加
        public void onTrackListChangeAll(List<TrackData> trackDataList);
    }

    /**
     * Appends every MediaStore music file whose DATA matches path as a LIKE pattern, so a pattern
     * can add several tracks. Each gets row = the section's size before it is added. Artwork path
     * comes from a lookup by album id.
     */
    public void addTrack(String path) {
        if (mRowList == null) {
            mRowList = new ArrayList<>();
        }
        if (mRowList.size() == 0) {
            mRowList.add(new ArrayList<TrackData>());
        }
        if (mIndexPathList == null) {
            mIndexPathList = new ArrayList<>();
        }
        if (mRowList.size() == 0) {
            return;
        }
        ContentResolver contentResolver = mActivity.getContentResolver();
        // Section 0 is created above when missing, so new tracks always go into the first section.
        ArrayList<TrackData> tracklist = mRowList.get(0);

        Cursor cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                        MediaStore.Audio.Media.DATA + " LIKE ? ",
                new String[]{path},
                null);

        //トラック追加
        while (cursor != null && cursor.moveToNext()) {
            TrackData track = new TrackData();

            track.Album = cursor
                    .getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            track.Artist = cursor
                    .getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            track.Title = cursor
                    .getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            try {
                String path1 = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                File file = new File(path1);
                track.localFilePath = file.getName();
                track.localDirPath = file.getPath().substring(0, file.getPath().length() - file.getName().length() - 1);
            } catch (Exception e) {
            }

            track.Duration = cursor
                    .getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            track.TrackNo = cursor
                    .getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)) % 1000;
            track.AlbumId = cursor
                    .getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            //IndexPath

            IndexPath indexPath1 = new IndexPath();
            indexPath1.section = 0;
            // The row equals the list size before the add, so index entries for section 0 stay
            // numbered 0 to n-1 in order.
            indexPath1.row = tracklist.size();
            mIndexPathList.add(indexPath1);
            tracklist.add(track);

            Cursor mMusicCursor2 = contentResolver.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Audio.Albums._ID + " = ?",
                    new String[]{track.AlbumId + ""},
                    null);

            if (mMusicCursor2 != null && mMusicCursor2.moveToNext()) {
                track.Artwork = mMusicCursor2.getString(
                        mMusicCursor2.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
            }
            cursorClose(mMusicCursor2);
        }

        cursorClose(cursor);

        // Removing index 0 and adding the same list back leaves an adapter with one section
        // unchanged; with more sections it moves section 0 to the end.
        if (mRowList.size() != 0) {
            mRowList.remove(0);
        }
        mRowList.add(tracklist);
        mType = creater_adpter_type.none;
        notifyDataSetChanged();
    }


    /**
     * Appends one track for the first MediaStore row matching path. When nothing matches, an empty
     * TrackData is still appended and indexed.
     */
    public void addTrack(String album, String artist,
            String title, String artwork, String path, int pointSong) {
        if (mRowList == null) {
            mRowList = new ArrayList<>();
        }
        if (mRowList.size() == 0) {
            mRowList.add(new ArrayList<TrackData>());
        }
        if (mIndexPathList == null) {
            mIndexPathList = new ArrayList<>();
        }
        if (mRowList.size() == 0) {
            return;
        }
        ArrayList<TrackData> tracklist = mRowList.get(0);
        ContentResolver contentResolver = mActivity.getContentResolver();
        Cursor cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                        MediaStore.Audio.Media.DATA + " LIKE ? ",
                new String[]{path},
                null);
        TrackData track = new TrackData();

        //トラック追加
        if (cursor != null && cursor.moveToNext()) {

            track.Album = cursor.getString(
                    cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            track.Artist = cursor
                    .getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            track.Title = cursor
                    .getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            try {
                String path1 = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                File file = new File(path1);
                track.localFilePath = file.getName();
                track.localDirPath = file.getPath().substring(0, file.getPath().length() - file.getName().length() - 1);
            } catch (Exception ee) {
            }

            track.Duration = cursor
                    .getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            track.TrackNo = cursor
                    .getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)) % 1000;
            track.AlbumId = cursor
                    .getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

            Cursor mMusicCursor111 = contentResolver.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Audio.Albums._ID + " = ?",
                    new String[]{track.AlbumId + ""},
                    null);

            if (mMusicCursor111 != null && mMusicCursor111.moveToNext()) {

                track.Artwork = mMusicCursor111.getString(
                        mMusicCursor111.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
            }
            cursorClose(mMusicCursor111);
        }
        cursorClose(cursor);

        //IndexPath
        IndexPath indexPath1 = new IndexPath();
        indexPath1.section = 0;
        indexPath1.row = tracklist.size();
        mIndexPathList.add(indexPath1);
        tracklist.add(track);
        if (mRowList.size() != 0) {
            mRowList.remove(0);
        }
        mRowList.add(tracklist);
        mType = creater_adpter_type.none;
        notifyDataSetChanged();
    }

    /**
     * Returns a new list that joins every section in order; as a side effect it creates an empty
     * section 0 when there are no rows.
     */
    public ArrayList<TrackData> getMusicList() {
        if (mRowList == null) {
            mRowList = new ArrayList<>();
        }
        if (mRowList.size() == 0) {
            mRowList.add(new ArrayList<TrackData>());
        }
        ArrayList<TrackData> musiclist = new ArrayList<>();

        for (int i = 0; i < mRowList.size(); i++) {
            musiclist.addAll(mRowList.get(i));
        }

        return musiclist;
    }

    /**
     * Stores the row-only index that getViewOfTrack compares with getPlayIndex.
     */
    public void setPlayTrackIndexPath(int postion) {
        mPlayTrackPostion = postion;
    }

    public int getPlayTrackIndexPath() {
        return mPlayTrackPostion;
    }

    /**
     * Inserts into section 0 at startingPoint, which ArrayList requires to be between 0 and the
     * current size. It appends one index entry numbered with the old entry count, so rows stay
     * numbered in order. It does not notify the list.
     */
    public void insertTrack(TrackData song, int startingPoint) {
        if (mRowList == null) {
            mRowList = new ArrayList<>();
        }
        if (mRowList.size() == 0) {
            mRowList.add(new ArrayList<TrackData>());
        }
        if (mIndexPathList == null) {
            mIndexPathList = new ArrayList<>();
        }
        ArrayList<TrackData> tracklist = mRowList.get(0);

        IndexPath indexPath1 = new IndexPath();
        indexPath1.section = 0;
        indexPath1.row = mIndexPathList.size();
        mIndexPathList.add(indexPath1);

        tracklist.add(startingPoint, song);
    }

    /**
     * Only the tracks in section 0 change their Checked flag; the list is then redrawn.
     */
    public void allSelectOrUnselect(boolean isSelect) {
        if (mRowList == null) {
            return;
        }
        if (mRowList.size() == 0) {
            return;
        }

        for (TrackData track : mRowList.get(0)) {
            track.Checked = isSelect;
        }

        notifyDataSetChanged();
    }

    /**
     * Removes the track at earsePosition from section 0 and drops the last index entry, so the
     * remaining entries keep numbering 0 to n-2. It does not notify the list.
     */
    public TrackData remove(int earsePosition) {
        if (mRowList == null) {
            mRowList = new ArrayList<>();
        }
        if (mRowList.size() == 0) {
            mRowList.add(new ArrayList<TrackData>());
        }
        ArrayList<TrackData> tracklist = mRowList.get(0);
        TrackData remove = tracklist.remove(earsePosition);
        mIndexPathList.remove(mIndexPathList.size() - 1);
        if (mRowList.size() != 0) {
            mRowList.remove(0);
        }
        mRowList.add(tracklist);

        return remove;
    }

    /**
     * Keeps only the unchecked tracks of section 0 and rebuilds the index list as 0 to k-1 for
     * them; it returns the kept list, or null when there are no rows. It does not notify the list.
     */
    public ArrayList<TrackData> removeChecked() {

        ArrayList<TrackData> mlistFlag = new ArrayList<>();
        ArrayList<TrackData> mlistAlbumFlag = new ArrayList<>();
        if (mRowList == null) {
            return null;
        }
        if (mRowList.size() == 0) {
            return null;
        }

        ArrayList<IndexPath> list = new ArrayList<>();
        for (int i = 0; i < mRowList.get(0).size(); i++) {
            TrackData select = mRowList.get(0).get(i);
            if (!select.Checked) {
                mlistFlag.add(select);
                IndexPath indexPath1 = new IndexPath();
                indexPath1.section = 0;
                indexPath1.row = list.size();
                list.add(indexPath1);
            } else {
                mlistAlbumFlag.add(select);
            }
        }
        mIndexPathList = list;
        if (mRowList.size() != 0) {
            mRowList.remove(0);
        }
        mRowList.add(mlistFlag);

        return mlistFlag;
    }

    /**
     * Returns one map for every track in section 0, checked or not, with album, artist, title, and
     * the directory and file name joined by "/".
     */
    public ArrayList<HashMap<String, String>> getCheckedList() {
        ArrayList<HashMap<String, String>> mlist = new ArrayList<>();
        HashMap<String, String> flag;
        if (mRowList == null) {
            return null;
        }

        for (TrackData select : mRowList.get(0)) {
            flag = new HashMap<>();
            flag.put("album", select.Album);
            flag.put("artist", select.Artist);
            flag.put("title", select.Title);
            flag.put("data", select.localDirPath + "/" + select.localFilePath);

            mlist.add(flag);
        }
        return mlist;
    }

    private MediaMetadataRetriever mmr;
    private Map albumArtMap;

    /**
     * Loads, scales and delivers one album's artwork to every ImageView waiting on it. mBitmap
     * stays null until onPostExecute, and getArtwork treats a null bitmap as a load still in
     * progress.
     */
    class LoadArtworkTask extends AsyncTask<Void, Void, Bitmap> {
        private ArrayList<ImageView> mViews = new ArrayList<>();
        private String mId;
        private String albumDbId;
        private long mMsid;
        private String mPath;
        private Bitmap mBitmap;
        private TrackData data;

        public LoadArtworkTask(String dbid, String aid, long msid, String path, TrackData data) {
            super();
            mId = dbid;
            albumDbId = aid;
            mMsid = msid;
            mPath = path;
            mBitmap = null;
            this.data = data;
        }

        public void setView(ImageView view) {
            mViews.add(view);
        }

        /**
         * Returns true only when the view was registered here and no other views remain, which
         * tells getArtwork it can cancel the task.
         */
        public boolean removeView(ImageView view) {
            if (mViews.remove(view) && mViews.size() == 0) {
                return true;
            }
            return false;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        //アルバムのジャケットを取得する（結果はalbumArtMapにキャッシュ）
        private Bitmap getAlbumJacket() {
            // Returns the full-size artwork for albumDbId and caches the result: either a Bitmap
            // or "" for none, with "" returned as null. Search order: the first local-source track
            // with a path decides alone by its embedded picture. Otherwise the first media-source
            // track decides: mPath is used if it contains "media_jackets", or else that track's
            // embedded picture. If no track matched, mPath is decoded as the last fallback. A
            // media track with neither a path nor a usable mPath returns null without caching.
            Bitmap bitmap = null;
            // Only doInBackground calls this, while holding the semaphore permit, so cache reads
            // and writes do not overlap.
            if (albumArtMap.containsKey(albumDbId)) {
                Object object = albumArtMap.get(albumDbId);
                if (object instanceof String) {
                    return null;
                } else {
                    return (Bitmap) object;
                }
            } else {
                //first find album art in ID3 tags
                List<TrackData> trackList = mNasDB.getAlbumTrack(null, albumDbId);
                for (TrackData track : trackList) {
                    if (track.sources.get(TrackData.SOURCE_LOCAL)) {
                        if (track.localDirPath != null && track.localFilePath != null) {
                            byte[] photoByte = null;
                            try {
                                mmr.setDataSource(track.localDirPath + '/' + track.localFilePath);
                                photoByte = mmr.getEmbeddedPicture();
                                Log.d("get album art", "1 bitmap is: " + photoByte);
                            } catch (Exception e) {

                            }
                            if (photoByte != null) {
                                bitmap = BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length);
                                albumArtMap.put(albumDbId, bitmap);
                                return bitmap;
                            } else {
                                albumArtMap.put(albumDbId, "");
                                return null;
                            }
                        }
                    }
                }
                for (TrackData track : trackList) {
                    if (track.sources.get(TrackData.SOURCE_MEDIA)) {
                        //first check the album art
                        if (mPath != null && !mPath.isEmpty() && mPath.contains("media_jackets")) {
                            bitmap = BitmapFactory.decodeFile(mPath);
                            if (bitmap != null) {
                                albumArtMap.put(albumDbId, bitmap);
                            } else {

                                albumArtMap.put(albumDbId, "");
                            }
                        } else if (track.mediaDirPath != null && track.mediaFilePath != null) {
                            //so followed by ID3 album art of the first track
                            byte[] photoByte = null;
                            try {
                                mmr.setDataSource(track.mediaDirPath + '/' + track.mediaFilePath);
                                photoByte = mmr.getEmbeddedPicture();
                                Log.d("get album art", "2 bitmap is: " + photoByte);
                            } catch (Exception e) {

                            }
                            if (photoByte != null) {
                                bitmap = BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length);
                                albumArtMap.put(albumDbId, bitmap);
                            } else {
                                albumArtMap.put(albumDbId, "");
                            }
                        }
                        return bitmap;
                    }
                }
                //fall back to the artwork file path
                if (mPath != null && !mPath.isEmpty()) {
                    bitmap = BitmapFactory.decodeFile(mPath);
                }
                if (bitmap != null) {
                    albumArtMap.put(albumDbId, bitmap);
                } else {

                    albumArtMap.put(albumDbId, "");
                }
                return bitmap;
            }
        }

        /**
         * Waits for the semaphore, may switch to the artist's first album, loads and scales the
         * artwork, and returns the placeholder when nothing usable was produced.
         */
        @Override
        protected Bitmap doInBackground(Void... args) {
            Bitmap bitmap = null;

            try {
                // cancel(true) interrupts a task blocked here; it then returns without releasing,
                // since no permit was acquired.
                mLoadImageSemaphore.acquire();
            } catch (Exception ex) {
                cancel(true);
                return null;
            }

            //複数アルバムのアーティストは先頭アルバムのジャケットを使う
            if (data != null && data.ArtistAlbumCount > 1) {


                // For an artist with more than one album, collects and deduplicates albums the
                // same way createArtistTrack2 does and sorts them by the same preference. It then
                // loads the first album's artwork, so the thumbnail matches the first section the
                // artist view shows.
                ArrayList<TrackData> alldata = new ArrayList<>();
                for (String id : data.mListArtistId) {
                    List<TrackData> albumList = mNasDB.getAlbumFromArtistID(null, id);
                    alldata.addAll(albumList);
                }

                ArrayList<TrackData> artistalbum = new ArrayList<>();
                for (TrackData j : alldata) {
                    boolean isadd = true;
                    for (TrackData alldatat : artistalbum) {
                        if (j.DBAlbumId.equals(alldatat.DBAlbumId)) {
                            isadd = false;
                            break;
                        }
                    }
                    if (isadd) {
                        artistalbum.add(j);
                    }
                }
                if (artistalbum.size() > 0) {

                    if (mMyPref.getSortAlbum() == 2) {
                        TrackDataSorter.sortByReleaseDate(artistalbum);
                    } else {
                        TrackDataSorter.sort(artistalbum, TrackDataSorter.Order.Kana);
                    }
                    albumDbId = artistalbum.get(0).DBAlbumId;
                    mPath = artistalbum.get(0).Artwork;
                }
            }

            try {
                // Throwing goes to the local catch, so a cancelled task falls through with a null
                // bitmap, gets the placeholder and still releases the permit below.
                if (isCancelled()) {
                    throw new Exception();
                }
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_LOWEST);

                bitmap = getAlbumJacket();

                if (isCancelled()) {
                    throw new Exception();
                }

                if (isCancelled()) {
                    throw new Exception();
                }

                // Scales so the longer edge is at most 160 px. Example: 640x480 gives ratios 4 and
                // 3, so it divides by 4 to 160x120. A 100x80 image keeps ratio 1 and its size.
                if (bitmap != null) {
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    if (bitmapWidth != 0 && bitmapHeight != 0) {
                        double ratio1 = bitmapWidth * 1.0 / ARTWORK_SIZE;
                        double ratio2 = bitmapHeight * 1.0 / ARTWORK_SIZE;
                        double ratio;

                        ratio = Math.max(ratio1, ratio2);
                        ratio = Math.max(ratio, 1.0);
                        bitmapWidth = (int) (bitmapWidth / ratio);
                        bitmapHeight = (int) (bitmapHeight / ratio);
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                                bitmapWidth, bitmapHeight, true);
                        // When no scaling was needed, createScaledBitmap can return the source
                        // itself. A copy is made so the task never holds the bitmap stored in
                        // albumArtMap, which entryRemoved would otherwise recycle while it is
                        // still cached.
                        bitmap = scaled != bitmap ? scaled : bitmap.copy(bitmap.getConfig(), false);
                    } else {
                        // A bitmap with a zero dimension is copied rather than scaled, which also
                        // keeps it separate from the cached source.
                        bitmap = Bitmap.createBitmap(bitmap);
                    }

                }
            } catch (Exception e) {

            } catch (OutOfMemoryError e) {
                System.gc();
            }

            if (bitmap == null) {
                bitmap = mArtworkNOJacket;
            }

            // Released on every path after a successful acquire, because both exception types are
            // caught inside the method.
            mLoadImageSemaphore.release();
            return bitmap;
        }

        /**
         * Runs on the UI thread: records the bitmap and shows it on each waiting view whose tag
         * still equals mId. A view recycled for another album has a different tag and is skipped.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {

            try {
                synchronized (mArtworkCache) {
                    mBitmap = bitmap;

                    int cnt = 0;

                    for (ImageView video : mViews) {
                        if (video.getTag().equals(mId)) {
                            video.setImageBitmap(bitmap);
                            video.setVisibility(View.VISIBLE);
                            cnt++;
                        }
                    }

                    // When no waiting view still wants this album, the entry is removed, and
                    // entryRemoved recycles the bitmap unless it is the placeholder.
                    if (cnt == 0) {
                        mArtworkCache.remove(mId);
                    }
                }
            } catch (Exception e) {
            }

            try {
                // Requests garbage collection once every ten completed tasks.
                mGcCounter++;
                if (mGcCounter % 10 == 0) {
                    System.gc();
                }
            } catch (Exception ee) {
            }
        }


    }

    /**
     * Plain holder for an album id and name.
     */
    class AlbumInfo {
        private long albumID;
        private String albumName;

        public AlbumInfo() {
        }

        public AlbumInfo(long albumID, String albumName) {
            this.albumID = albumID;
            this.albumName = albumName;
        }

        public long getAlbumID() {
            return albumID;
        }

        public String getAlbumName() {
            return albumName;
        }
    }

    /**
     * Position in the sectioned data: section indexes mSectionList and mRowList, and row indexes
     * the section's rows, or is INDEX_PATH_ROW_HEADER for the header.
     */
    public class IndexPath {
        int section;
        int row;

        public IndexPath() {
        }

        public IndexPath(int section, int row) {
            this.section = section;
            this.row = row;
        }
    }

    /**
     * Closes the cursor if present; every query in this class passes through here, including one
     * that returned null.
     */
    public void cursorClose(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Shows the artwork for dbid on view, using a cached finished task when there is one, joining
     * a task still loading, or starting a new task. The view is hidden until a bitmap is set. The
     * placeholder is decoded again first if recycleBitmap or a failed decode left it null.
     */
    public void getArtwork(ImageView view, String dbid, String aid, long msid, String path, TrackData data) {
        if (mArtworkNOJacket == null) {
            try {
                BitmapFactory.Options ops = new BitmapFactory.Options();
                ops.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(mResources, R.drawable.nojacket, ops);
                int scale = Math.max(ops.outWidth / ARTWORK_SIZE - 1, ops.outHeight / ARTWORK_SIZE - 1);

                if (scale <= 1) {
                    scale = 1;
                }


                ops.inJustDecodeBounds = false;
                ops.inSampleSize = scale;
                mArtworkNOJacket = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.nojacket, ops);
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
        }


        try {
            // The tag lets onPostExecute check whether this view still shows the album the task
            // loaded.
            view.setTag(dbid);

            // Cache changes and task view lists are locked on the cache object, which
            // onPostExecute and recycleBitmap also lock.
            synchronized (mArtworkCache) {

                //キャッシュからキャンセルタスク（IMAGEVIEW）をキル
                Map<String, LoadArtworkTask> map = mArtworkCache.snapshot();


                // Detaches the view from a pending task it was waiting on, and cancels and removes
                // that task when no other view needs it. The loop stops after the first such task.
                for (Map.Entry<String, LoadArtworkTask> entry : map.entrySet()) {
                    LoadArtworkTask task0 = entry.getValue();
                    Bitmap bitmap = task0.getBitmap();

                    if (bitmap == null && task0.removeView(view)) {
                        task0.cancel(true);
                        mArtworkCache.remove(entry.getKey());
                        break;
                    }
                }


                // get also marks the entry as most recently used, which protects it from eviction.
                LoadArtworkTask task = mArtworkCache.get(dbid);

                if (task != null) {
                    Bitmap bitmap = task.getBitmap();

                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                        view.setVisibility(View.VISIBLE);
                    } else {
                        task.setView(view);
                        view.setVisibility(View.INVISIBLE);
                    }
                } else {
                    task = new LoadArtworkTask(dbid, aid, msid, path, data);
                    task.setView(view);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Adding may evict the least recently used entry, and entryRemoved then
                    // cancels that task and recycles its bitmap.
                    mArtworkCache.put(dbid, task);

                    view.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {

        }
    }


}
