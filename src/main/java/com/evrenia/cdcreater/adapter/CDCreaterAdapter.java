/*
 * Backs a sectioned Android list of tracks, albums and artists drawn from MediaStore audio whose
 * file path matches the cdreco or tair directory patterns, enriched with album artists from
 * NasContentsDB and kana readings from CDJournalDB for sorting. Each create method rebuilds three
 * shared structures together (header rows in mSectionList, track rows per section in mRowList, and
 * mIndexPathList, which maps every list position to a section and row), then sets mType and calls
 * notifyDataSetChanged; getView reads them back to pick and fill a layout. Methods that read
 * mAlbumList or mAlbumCompilationList need checkCompilation to have filled them first, and the
 * track-level create methods call it themselves. The editing methods (addTrack, insertTrack,
 * remove, removeChecked and the selection helpers) work on section 0 only. Album art is decoded on
 * a background thread by LoadBitmapTask into a memory-bounded cache, with a default jacket shown
 * meanwhile.
 */
package com.evrenia.cdcreater.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import com.evrenia.network.CDJournalDB;
import com.evrenia.network.NasContentsDB;
import com.evrenia.util.MiscFunc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import jp.wellavio.cdreco.R;

/**
 * Sectioned list adapter for the CD creater track, album and artist lists
 */
public class CDCreaterAdapter extends BaseAdapter {

    /**
     * Tracklist_content layout mode
     */
    public enum creater_adpter_mode {
        /**
         * normal, move and delete all inflate the shared write-track layout in getViewOfTrack and
         * differ only in which add, move and check-box widgets they show; add alone uses the track
         * or album-track layouts.
         */
        normal,             // +
        add,                // default
        delete,             // -
        move                // three-line button
    }

    /**
     * Tracklist_event listener
     */
    public interface SectionAdapterListener extends EventListener {
        /**
         * Item click
         */
        void onItemAddClick(TrackData trackData);

        /**
         * Artist All content track addButton click
         */
        void onItemAllAddClick(ArrayList<TrackData> listRow);
    }

    /**
     * Create track Artist Albumtype
     */
    public enum creater_adpter_type {
        /**
         * none is both the starting value and the type set by the addTrack methods; getView draws
         * it exactly like track.
         */
        none,               // 未設定
        track,              // Track list
        artist,             // Artist
        album,              // Album
        albumTrack,         // album_track
    }

    /**
     * One header TrackData per section, indexed by IndexPath.section; it stays empty for the flat
     * track, album and artist lists, which have no header positions.
     */
    protected List<TrackData> mSectionList = null;                  // Section content header

    /**
     * Track rows grouped by section, parallel to mSectionList when headers exist; flat lists keep
     * every row in index 0, which is the only section the editing methods touch.
     */
    protected List<ArrayList<TrackData>> mRowList = null;    // Track content 2 dimensional array

    /**
     * One entry per list position, headers included, so its size is getCount; every change to
     * mRowList or mSectionList has to be matched here, or getItem and getView resolve positions
     * against the wrong rows.
     */
    private List<IndexPath> mIndexPathList = null;                  // row section total index

    /**
     * Row value marking an IndexPath as a section header; real rows start at 0, so -1 cannot
     * collide with one.
     */
    private final int INDEX_PATH_ROW_HEADER = -1;                   // Show header content position

    private SectionAdapterListener mlistener = null;                // Listener
    /**
     * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount() - 1 so the
     * ListView recycles header views only for headers and row views only for rows.
     */
    private final int ITEM_VIEW_TYPE_HEADER = 0;                    // Item_space judgement header
    private final int ITEM_VIEW_TYPE_ROW = 1;                       // Item_space judgement track

    /**
     * setArtwork trims mArtworkBitmap once it holds more than this many bitmaps.
     */
    private final int ARTWORK_BITMAP_MAX_COUNT = 30;                // Bitmap saving Max

    /**
     * Number of least recently used bitmaps recycled and removed in one trim, so a map that has
     * reached 31 entries drops to 21 before the new bitmap is added.
     */
    private final int ARTWORK_BITMAP_DELETE_COUNT = 10;             // Delete count when saving Bitmap Max

    /**
     * Target edge in pixels; setArtwork, LoadBitmapTask and the placeholder decode in getArtwork
     * each derive their whole-number downscale factor by dividing an image dimension by it.
     */
    private final int ARTWORK_SIZE = 160;                           // Artwork size

    /**
     * Compared against getPlayIndex(position), which counts only non-header positions, so it is a
     * track index that skips headers; the initial -1 matches no row.
     */
    private int mPlayTrackPostion = -1;                             // Playing row number

    /**
     * Supplies the inflater, resources, content resolver and preferences used throughout, and is
     * held for the adapter's lifetime.
     */
    private Context mActivity = null;                               // Parent view

    private LayoutInflater mInflater = null;                        // View lead-out

    /**
     * Chosen by the create methods and addTrack; getView switches on it to pick the row layout.
     */
    private creater_adpter_type mType = creater_adpter_type.none;   // creater adapter type

    /**
     * Read by getViewOfTrack both to choose the layout when a view is inflated and to decide which
     * widgets are shown on each bind.
     */
    private creater_adpter_mode mMode = creater_adpter_mode.add;    // Track content adapter motion type

    /**
     * Created access-ordered in setArtwork, so iteration starts at the least recently used album
     * and trims drop those first.
     */
    private LinkedHashMap<Long, Bitmap> mArtworkBitmap = null;      // Artwork content save

    /**
     * Replaced by a freshly decoded placeholder on every getArtwork cache miss; recycleBitmap
     * frees only the latest one.
     */
    private Bitmap mArtworkNOJacket = null;                         // Default artwork content

    /**
     * Holds directory + "/" + file name strings; in add mode a row whose path is contained here is
     * painted light grey.
     */
    private ArrayList<String> mSelectTrackList = null;              // Selected track list

    private Resources mResources = null;                            // Source file separately,texts, sounds, etc

    /**
     * Album id to MediaStore album art path, filled by checkCompilation and copied into
     * TrackData.Artwork by createTrack and the getAlbumTrack methods.
     */
    private HashMap<Long, String> mAlbumList = null;               // Album list

    /**
     * Album id to the MediaStore album artist, filled by checkCompilation.
     */
    private HashMap<Long, String> mAlbumArtistList = null;          // Album artist list

    /**
     * Album id to whether its matching tracks come from more than one artist id; values are read
     * with auto-unboxing, so lookups expect checkCompilation to have filled the map first.
     */
    private HashMap<Long, Boolean> mAlbumCompilationList = null;    // Album set in list

    /**
     * Provides the album id to album-artist map each create method starts from, plus edited album
     * artists looked up by a joined album and track key.
     */
    private NasContentsDB mNasDB = null;                            // Nas content DB

    /**
     * bitmapcache
     */
    private LruCache<String, Bitmap> cacheBitmap = new LruCache<String, Bitmap>((int) (Runtime.getRuntime()
            .maxMemory() / 1024) / 8) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Weight is in kilobytes to match the capacity, one eighth of the VM maximum heap in
            // KB; with a 256 MB heap the cap is 262144 / 8 = 32768 KB, and least recently used
            // bitmaps are evicted beyond it.
            return bitmap.getByteCount() / 1024;
        }
    };

    /**
     * Thread presets (effective at scrolling time)
     */
    private LruCache<String, LoadBitmapTask> cacheLoadTask = new LruCache<String, LoadBitmapTask>(20) {
        @Override
        protected void entryRemoved(boolean evicted, String key, LoadBitmapTask oldValue, LoadBitmapTask newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // Holds at most 20 tasks keyed by list position; when one is evicted, or replaced by
            // put, while still running it is cancelled, so rows scrolled away stop loading.
            if (null != oldValue && oldValue.getStatus() == AsyncTask.Status.RUNNING) {
                oldValue.cancel(true);
            }
        }
    };

    /**
     * Constructor
     *
     * @param activity  Parent activity
     * @param listener  Listener
     */
    public CDCreaterAdapter(Context activity, SectionAdapterListener listener) {
        super();
        mActivity = activity;
        mlistener = listener;
        // The context must supply a LayoutInflater system service; the listener may be null, which
        // turns the add buttons into no-ops.
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = mActivity.getResources();

        // Nas content DB
        mNasDB = new NasContentsDB(activity);
    }

    /**
     * Get Album Artist
     *
     * @param albumArtist
     * @param albumId
     * @return
     */
    private String getMainArtistOfAlbum(Map<Long, TrackData> albumArtist, Long albumId) {
        // Looks up the NAS album entry by album id and returns its Artist, or null when the map
        // has no entry for that id.
        TrackData data = albumArtist.get(albumId);
        return data != null ? data.Artist : null;
    }

    /**
     * Get data count
     */
    @Override
    public int getCount() {
        // Counts headers and rows alike; zero until a create or add method has built the index.
        return mIndexPathList == null ? 0 : mIndexPathList.size();
    }

    /**
     * Get data item
     */
    @Override
    public Object getItem(int position) {

        // parameter check
        if (null == mIndexPathList) {
            return null;
        }
        if (mIndexPathList.size() <= position) {
            return null;
        }

        // Get index
        IndexPath asIndex = mIndexPathList.get(position);

        // Headers resolve through mSectionList and rows through mRowList; any index outside the
        // current lists yields null instead of throwing, which the getViewOf methods treat as
        // nothing to bind.
        if (this.isHeader(asIndex)) {
            // Header

            // parameter check
            if (mSectionList.size() <= asIndex.section) {
                return null;
            }

            return mSectionList.get(asIndex.section);
        } else {
            // track

            if (mRowList.size() <= asIndex.section) {
                return null;
            }

            ArrayList<TrackData> listRow = mRowList.get(asIndex.section);
            if (listRow.size() <= asIndex.row) {
                return null;
            }

            return mRowList.get(asIndex.section).get(asIndex.row);
        }
    }

    /**
     * DataID
     */
    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids change whenever the list is rebuilt or edited.
        return position;
    }

    /**
     * get view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // parameter check
        if (mIndexPathList.size() <= position) {
            return null;
        }
        // Header positions always use the album header layout; rows pick a layout by mType, and
        // albumTrack passes isAlbum true so add mode inflates the album-track layout.
        IndexPath asIndex = mIndexPathList.get(position);

        if (this.isHeader(asIndex)) {
            // Header

            return getViewOfAlbumHeader(position, convertView, parent, asIndex);
        } else {
            // コンテンツ

            // Adapter kind
            switch (mType) {
                case none:
                    return getViewOfTrack(position, convertView, parent, asIndex, false);
                case artist:
                    return getViewOfArtist(position, convertView, parent, asIndex);
                case album:
                    return getViewOfAlbum(position, convertView, parent, asIndex);
                case track:
                    return getViewOfTrack(position, convertView, parent, asIndex, false);
                case albumTrack:
                    return getViewOfTrack(position, convertView, parent, asIndex, true);
            }
        }
        return null;
    }

    /**
     * Get item type
     */
    @Override
    public int getItemViewType(int position) {

        // Header display request
        IndexPath asIndex = mIndexPathList.get(position);
        // Headers and rows get different view types so a recycled header layout is never handed
        // back for a track row.
        if (this.isHeader(asIndex)) {
            return ITEM_VIEW_TYPE_HEADER;
        }

        return ITEM_VIEW_TYPE_ROW;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        IndexPath asIndex = mIndexPathList.get(position);

        // Header(listItem no send request)
        if (this.isHeader(asIndex)) {
            // Headers report disabled so taps on them are not delivered as item clicks.
            return false;
        }

        return super.isEnabled(position);
    }

    /**
     * Album/Artist track determine header content
     *
     * @param asIndex IndexPath
     * @return true:Album/Artist header content
     */
    private boolean isHeader(IndexPath asIndex) {
        // A row of -1 marks a header; every other value indexes into a section's row list.
        return (INDEX_PATH_ROW_HEADER == asIndex.row);
    }

    /**
     * Album header content acquisition
     */
    public View getViewOfAlbumHeader(int position, View convertView, ViewGroup parent, IndexPath asIndex) {

        // Binds a section header: album name, album artist, track count with rounded-up minutes,
        // artwork, and an add-all button for the section's tracks.
        MusicItem holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_cdcreater_album_header, parent, false);
            holder = new MusicItem();
            holder.album = (TextView) convertView.findViewById(R.id.list_album_name);
            holder.artist = (TextView) convertView.findViewById(R.id.list_track_artist);
            holder.other = (TextView) convertView.findViewById(R.id.list_track_other);
            holder.artwork = (ArtworkView) convertView.findViewById(R.id.list_track_image);
            holder.allAddButon = (Button) convertView.findViewById(R.id.list_track_all_add_button);
            // The click listener is set once, when the view is inflated; it reads the position
            // from the button tag, refreshed on every bind below, so a recycled header reports the
            // section it currently shows.
            holder.allAddButon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (null != mlistener) {
                        // Maps the tagged position back through mIndexPathList to its section and
                        // passes that section's row list itself to the listener.
                        IndexPath asIndex = mIndexPathList.get((Integer) v.getTag());
                        ArrayList<TrackData> listRow = mRowList.get(asIndex.section);
                        mlistener.onItemAllAddClick(listRow);
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (MusicItem) convertView.getTag();
        }
        // getItem returns the mSectionList entry for a header position; when it is null the
        // recycled view keeps its previous texts.
        TrackData obj = (TrackData) getItem(position);
        if (obj != null) {
            if (holder.album != null) {
                String strAlbum = obj.Album;
                // The generic unknown string is swapped for the album-specific placeholder before
                // display.
                if (strAlbum.equals(mResources.getString(R.string.unknown))) {
                    strAlbum = mResources.getString(R.string.unknown_album);
                }
                holder.album.setText(strAlbum);
            }
            if (holder.artist != null) {
                String strArtist = obj.AlbumArtist;
                // A null AlbumArtist leaves the previous text of a recycled view in place.
                if (strArtist != null) {
                    if (strArtist.equals(mResources.getString(R.string.unknown))) {
                        strArtist = mResources.getString(R.string.unknown_artist);
                    }
                    holder.artist.setText(strArtist);
                }
            }
            if (holder.other != null) {
                // Rounds the duration up to whole minutes: 185000 ms gives 185000 / 1000 / 60 = 3
                // and 185 % 60 = 5, so 4 is shown, while 180000 ms stays at 3.
                int time = obj.AlbumDuration / 1000 / 60;
                if (obj.AlbumDuration / 1000 % 60 != 0) {
                    time++;
                }
                String other = String.format(mActivity.getString(R.string.text_display_add_track_time),
                        obj.AlbumTrackCount, time);
                holder.other.setText(other);
            }

            // Jacket
            if (holder.artwork != null) {
                // The tag carries the album id so LoadBitmapTask can tell whether this view still
                // shows the album it loaded for.
                holder.artwork.setTag(obj.AlbumId);
                getArtwork(holder.artwork,obj.AlbumId,position);
            }

            // add button
            if (holder.allAddButon != null) {
                // Position tag read back by the add-all click listener.
                holder.allAddButon.setTag(position);
            }
        }

        return convertView;
    }

    /**
     * Artistcontent for acquisition processing
     */
    public View getViewOfArtist(int position, View convertView, ViewGroup parent, IndexPath asIndex) {

        // Binds an artist row: the artist name, its album and track counts, and the artwork of the
        // row's AlbumId.
        MusicItem holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_cdcreater_artist, parent, false);
            holder = new MusicItem();
            holder.artist = (TextView) convertView.findViewById(R.id.list_track_artist);
            holder.other = (TextView) convertView.findViewById(R.id.list_track_other);
            holder.artwork = (ArtworkView) convertView.findViewById(R.id.list_track_image);
            convertView.setTag(holder);
        } else {
            holder = (MusicItem) convertView.getTag();
        }

        TrackData obj = (TrackData) getItem(position);
        if (obj != null) {

            // Artist content
            if (holder.artist != null) {
                String str = obj.AlbumArtist;
                // The generic unknown string is replaced by the artist-specific placeholder.
                if (str.equals(mResources.getString(R.string.unknown))) {
                    str = mResources.getString(R.string.unknown_artist);
                }
                holder.artist.setText(str);
            }

            // Albumnumber/Tracknumber
            if (holder.other != null) {
                // Fills the template with ArtistAlbumCount then ArtistTrackCount, the totals
                // computed by createArtist or createArtist2.
                String str = String.format(mActivity.getString(R.string.text_display_album), obj.ArtistAlbumCount,
                        obj.ArtistTrackCount);
                holder.other.setText(str);
            }

            // Jacket
            if (holder.artwork != null) {
                holder.artwork.setTag(obj.AlbumId);
                getArtwork(holder.artwork,obj.AlbumId,position);
            }
        }

        return convertView;
    }

    /**
     * Albumcontent for acquisition processing
     */
    public View getViewOfAlbum(int position, View convertView, ViewGroup parent, IndexPath asIndex) {

        // Binds an album row with the same fields as the section header except the add-all button.
        MusicItem holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_cdcreater_album, parent, false);
            holder = new MusicItem();
            holder.album = (TextView) convertView.findViewById(R.id.list_album_name);
            holder.artist = (TextView) convertView.findViewById(R.id.list_track_artist);
            holder.other = (TextView) convertView.findViewById(R.id.list_track_other);
            holder.artwork = (ArtworkView) convertView.findViewById(R.id.list_track_image);
            convertView.setTag(holder);
        } else {
            holder = (MusicItem) convertView.getTag();
        }

        TrackData obj = (TrackData) getItem(position);
        if (obj != null) {

            // Album content
            if (holder.album != null) {
                String strAlbum = obj.Album;
                if (strAlbum.equals(mResources.getString(R.string.unknown))) {
                    strAlbum = mResources.getString(R.string.unknown_album);
                }
                holder.album.setText(strAlbum);
            }

            // Artist（Albumartist prefer）
            if (holder.artist != null) {
                String strArtist = obj.AlbumArtist;

                if (strArtist != null) {
                    if (strArtist.equals(mResources.getString(R.string.unknown))) {
                        strArtist = mResources.getString(R.string.unknown_artist);
                    }
                    holder.artist.setText(strArtist);
                }
            }

            // Other content
            if (holder.other != null) {
                // Same rounding as the header: whole minutes plus one for leftover seconds, so
                // 61000 ms shows 2 and 120000 ms also shows 2.
                int time = (int) Math.ceil(obj.AlbumDuration / 1000 / 60);
                if (obj.AlbumDuration / 1000 % 60 != 0) {
                    time++;
                }
                String other = String.format(mActivity.getString(R.string.text_display_add_track_time),
                        obj.AlbumTrackCount, time);
                holder.other.setText(other);
            }

            // Jacket
            if (holder.artwork != null) {
                holder.artwork.setTag(obj.AlbumId);
                getArtwork(holder.artwork,obj.AlbumId,position);
            }
        }

        return convertView;
    }

    /**
     * Song unit content for acquisition processing
     */
    public View getViewOfTrack(int position, View convertView, ViewGroup parent, IndexPath asIndex, boolean isAlbum) {

        // Binds a track row; the item is fetched first, and a null item leaves a new or recycled
        // view unbound.
        TrackData trackData = (TrackData) getItem(position);
        MusicItem holder = null;
        if (convertView == null) {
            // The layout depends on mMode and isAlbum only at inflation; a recycled convertView
            // keeps the layout it was built with.
            switch (mMode) {
                case add:
                    if (isAlbum) {
                        convertView = mInflater.inflate(R.layout.list_cdcreater_album_track, parent, false);
                    } else {
                        convertView = mInflater.inflate(R.layout.list_cdcreater_track, parent, false);
                    }
                    break;
                case normal:
                case move:
                case delete:
                default:
                    convertView = mInflater.inflate(R.layout.list_cdcreater_write_track, parent, false);
                    break;
            }
            holder = new MusicItem();
            // Each layout may lack some of these views, so findViewById can return null here and
            // every later use is guarded.
            holder.trackName = (TextView) convertView.findViewById(R.id.list_track_name);
            holder.album = (TextView) convertView.findViewById(R.id.list_track_album);
            holder.other = (TextView) convertView.findViewById(R.id.list_track_other);
            holder.artist = (TextView) convertView.findViewById(R.id.list_track_artist);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.list_track_check_box);
            holder.artwork = (ArtworkView) convertView.findViewById(R.id.list_track_image);
            holder.playmark = (ImageView) convertView.findViewById(R.id.list_track_sound_icon);
            holder.trackNo = (TextView) convertView.findViewById(R.id.list_track_no);
            holder.baseLayout = (LinearLayout) convertView.findViewById(R.id.layout_base);

            holder.addButon = (ImageButton) convertView.findViewById(R.id.list_track_add_button);
            if (holder.addButon != null) {
                // Set once per inflated view; the clicked position comes from the button tag
                // written on each bind, so a recycled row reports the track it currently shows.
                holder.addButon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (null != mlistener) {
                            TrackData obj = (TrackData) getItem((Integer) v.getTag());
                            mlistener.onItemAddClick(obj);
                        }
                    }
                });
            }

            holder.moveButon = (ImageButton) convertView.findViewById(R.id.list_track_move_button);
            holder.deleteLayout = (FrameLayout) convertView.findViewById(R.id.layout_track_check_box);
            convertView.setTag(holder);
        } else {
            holder = (MusicItem) convertView.getTag();
        }

        if (trackData != null) {

            //Track Name content
            if (holder.trackName != null) {
                // Unknown titles show the title-specific placeholder.
                String str = trackData.Title;
                if (str.equals(mResources.getString(R.string.unknown))) {
                    str = mResources.getString(R.string.unknown_title);
                }
                setText(holder.trackName, str);
            }

            // Album content
            if (trackData.Album != null) {
                String str = trackData.Album;
                if (str.equals(mResources.getString(R.string.unknown))) {
                    str = mResources.getString(R.string.unknown_album);
                }
                setText(holder.album, str);
            }

            // Artist content（Compilationperformance only display）
            if (holder.artist != null) {

                // Compilationcheck
                if (trackData.Compilation || mType == creater_adpter_type.track) {
                    // The artist line shows for compilation tracks and in the flat track list and
                    // is hidden elsewhere, but normal, move and delete modes below make it visible
                    // again.
                    holder.artist.setVisibility(View.VISIBLE);
                } else {
                    holder.artist.setVisibility(View.GONE);
                }

                // Artist information
                String artist = trackData.Artist;
                // A null or generic unknown artist is shown as the artist-specific placeholder.
                if (artist == null) {
                    artist = mResources.getString(R.string.unknown_artist);
                } else if (artist.equals(mResources.getString(R.string.unknown))) {
                    artist = mResources.getString(R.string.unknown_artist);
                }
                setText(holder.artist, artist);
            }

            // Play time information
            if (holder.other != null) {

                // Japanese
                Locale loc = Locale.getDefault();
                String lang = loc.getLanguage();
                // Japanese locales wrap DurationStrMS in a localized template; any other language
                // shows DurationStrMS2 on its own.
                if (lang.equals("ja")) {
                    String other = String.format(mActivity.getString(R.string.text_display_add_track_time3),
                            MiscFunc.DurationStrMS(trackData.Duration));
                    setText(holder.other, other);
                } else {
                    setText(holder.other, String.format("%1$s", MiscFunc.DurationStrMS2(trackData.Duration)));
                }
            }

            // track number
            if (holder.trackNo != null) {
                // Numbering by list position; add mode below overwrites it with the media track
                // number.
                setText(holder.trackNo, (position + 1) + ".");
            }

            // Jacket
            if (holder.artwork != null) {
                holder.artwork.setTag(trackData.AlbumId);
                getArtwork(holder.artwork,trackData.AlbumId,position);
                // Loaded and then hidden; each of the four modes in the switch below shows it
                // again.
                setVisibility(holder.artwork,View.GONE);
            }

            // AddButton
            if (holder.addButon != null) {
                holder.addButon.setTag(position);
            }

            // 移動ボタン
            if (holder.moveButon != null) {
                // Hidden by default; only move mode shows it.
                setVisibility(holder.moveButon,View.GONE);
            }

            // CheckBox
            if (holder.checkBox != null) {
                holder.checkBox.setTag(position);
                // The checked state lives in TrackData, so it survives view recycling, and
                // allSelectOrUnselect changes it for every row at once.
                holder.checkBox.setChecked(trackData.Checked);
            }

            // PlayIcon
            if (holder.playmark != null) {
                // getPlayIndex skips headers: with a header at position 0 and tracks at 1 to 3,
                // position 2 gives 1, so a play index of 1 marks that row.
                if (mPlayTrackPostion == getPlayIndex(position)) {
                    setVisibility(holder.playmark,View.VISIBLE);
                } else {
                    setVisibility(holder.playmark,View.INVISIBLE);
                }
            }

            switch (mMode) {
                case add:

                    // Baselayout
                    if (holder.baseLayout != null) {
                        // The path key is built the same way getCheckedList builds its data entry,
                        // so setSelectTrackList has to supply strings in that directory + "/" +
                        // file form for a match.
                        if (mSelectTrackList != null
                                && mSelectTrackList.contains(trackData.localDirPath + "/" + trackData.localFilePath)) {
                            holder.baseLayout.setBackgroundColor(Color.LTGRAY);
                        } else {
                            holder.baseLayout.setBackgroundColor(Color.WHITE);
                        }
                    }
                    setVisibility(holder.deleteLayout,View.GONE);
                    setVisibility(holder.artwork,View.VISIBLE);
                    // Add mode shows the media track number, for example 7 for a TRACK value of
                    // 2007, instead of position + 1.
                    setText(holder.trackNo, trackData.TrackNo + ".");
                    break;
                case normal:
                    // Normal mode hides both the add button and the check-box layout, leaving
                    // artwork and artist visible beside the text.
                    setVisibility(holder.addButon,View.GONE);
                    setVisibility(holder.deleteLayout,View.GONE);
                    setVisibility(holder.artwork,View.VISIBLE);
                    setVisibility(holder.artist,View.VISIBLE);
                    break;
                case move:
                    setVisibility(holder.addButon,View.GONE);
                    // Move mode is the only one that shows the move button.
                    setVisibility(holder.moveButon,View.VISIBLE);
                    setVisibility(holder.deleteLayout,View.GONE);
                    setVisibility(holder.artwork,View.VISIBLE);
                    setVisibility(holder.artist,View.VISIBLE);
                    break;
                case delete:
                    setVisibility(holder.addButon,View.GONE);
                    // Delete mode shows the check-box layout so rows can be marked for
                    // removeChecked.
                    setVisibility(holder.deleteLayout,View.VISIBLE);
                    setVisibility(holder.artwork,View.VISIBLE);
                    setVisibility(holder.artist,View.VISIBLE);
                    break;
                default:
                    break;
            }

        }

        return convertView;
    }

    /**
     * Custom class
     */
    public class IndexPath {

        /**
         * Index into both mSectionList and mRowList.
         */
        int section; // first dimension section
        /**
         * Index into the section's row list, or INDEX_PATH_ROW_HEADER for the section header.
         */
        int row; // second dimension row
    }

    /**
     * View content declaration
     */
    private class MusicItem {

        /**
         * View holder kept as the convertView tag; a field stays null when the inflated layout has
         * no such view.
         */
        TextView album;         // Albumname content
        TextView artist;        // Artist content
        TextView other;         // Other content
        ArtworkView artwork;    // Jacket image
        TextView trackName;     // Trackname content
        CheckBox checkBox;      // CheckBox
        ImageView playmark;     // Playing icon content
        TextView trackNo;       // track number
        Button allAddButon;     // add button
        ImageButton addButon;   // add button
        FrameLayout deleteLayout; // Check button
        ImageButton moveButon;  // move
        LinearLayout baseLayout;// buselayout
    }

    //=====================Generate content OutputParams ======================

    /**
     * Artistcontent generate
     */
    public void createArtist2() {
        // MediaStoreDBデータ取得
        mRowList = new ArrayList<ArrayList<TrackData>>();
        // Builds a one-section artist list from getAudioDataFromContentResolver alone: one row per
        // artist name in mapArtist that has at least one track and one album, kana-sorted at the
        // end. The three shared lists are replaced before anything is added.
        mSectionList = new ArrayList<TrackData>();
        mIndexPathList = new ArrayList<IndexPath>();
        ArrayList<TrackData> listArtist = new ArrayList<TrackData>();
        TrackData data = null;
        TrackData d = null;
        // mapArtist only holds artists named in the NAS album map, including album artists
        // credited with tracks recorded under other names.
        AudioData audioData = getAudioDataFromContentResolver(mNasDB.getAlbumArtistMap(null));
        ArrayList<Object> m_l_CAlbumIdInfo = new ArrayList<Object>();
        for (Entry<String, ArtistData> entry : audioData.mapArtist.entrySet()) {
            data = new TrackData();
            data.Artist = entry.getValue().artist;
            data.ArtistId = entry.getValue().artist_id;
            data.AlbumArtist = data.Artist;
            data.ArtistTrackCount = entry.getValue().musicCnt;
            m_l_CAlbumIdInfo.clear();
            data.AlbumId = 0;
            // AlbumId ends as the last key the HashMap yields, which picks the row's artwork; the
            // album count uses distinct names, so two album ids with the same name count once.
            for (Entry<Long, String> entryAlbum : entry.getValue().albums.entrySet()) {
                data.AlbumId = entryAlbum.getKey();
                if (!m_l_CAlbumIdInfo.contains(entryAlbum.getValue())) {
                    m_l_CAlbumIdInfo.add(entryAlbum.getValue());
                }
            }
            data.ArtistAlbumCount = m_l_CAlbumIdInfo.size();
            // The artist's album map is kept on the row for the drill-down lists, which read
            // CompilationIds.
            data.CompilationIds = entry.getValue().albums;

            if (data.ArtistTrackCount > 0 && data.ArtistAlbumCount > 0) {
                listArtist.add(data);
                IndexPath ip = new IndexPath();
                ip.section = 0;
                // Rows are numbered 0 to n-1 in section 0 as they are added, so sorting listArtist
                // later leaves the index valid.
                ip.row = mIndexPathList.size();
                mIndexPathList.add(ip);
            }
        }
        // 楽曲かなデータ取得
        CDJournalDB mCDJournalDB = new CDJournalDB(mActivity);
        // The first kana row whose Artist equals the row's AlbumArtist supplies its readings; rows
        // with no match keep their default kana fields.
        ArrayList<TrackData> lLcTrackData = mCDJournalDB.getAllArtistKanaInfo(null);
        if (listArtist != null && listArtist.size() > 0) {
            if (lLcTrackData != null && lLcTrackData.size() > 0) {
                for (int i = 0; i < listArtist.size(); i++) {
                    d = listArtist.get(i);
                    for (int b = 0; b < lLcTrackData.size(); b++) {
                        TrackData trackData1 = lLcTrackData.get(b);
                        if (d.AlbumArtist.equals(trackData1.Artist)) {
                            d.CDJorunalArtistKana = trackData1.CDJorunalArtistKana;
                            d.UserArtistKana = trackData1.UserArtistKana;
                            break;
                        }
                    }
                }
            }
        }
        // Sorting runs after the kana merge so the sorter sees the copied readings.
        TrackDataSorter.sort(listArtist, TrackDataSorter.Order.BurnArtistKana);
        mRowList.add(listArtist);
        // Setting the type before notifyDataSetChanged makes getView draw these rows with the
        // artist layout.
        mType = creater_adpter_type.artist;
        notifyDataSetChanged();
    }
    /**
     * Artistcontent generate
     */
    public void createArtist() {

        // MediaStoreDBデータ取得
        mRowList = new ArrayList<ArrayList<TrackData>>();
        // Builds the artist list in two passes: MediaStore artists with tracks on their own
        // non-compilation albums, then compilation albums credited to their album artist, either
        // merged into a matching artist row or added as a new row; the combined result is
        // kana-sorted.
        mSectionList = new ArrayList<TrackData>();
        mIndexPathList = new ArrayList<IndexPath>();
        ArrayList<TrackData> listArtist = new ArrayList<TrackData>();
        TrackData data = null;
        TrackData d = null;
        LinkedHashMap<Long, TrackData> albumList = new LinkedHashMap<Long, TrackData>();
        Cursor c;
        ContentResolver cr = mActivity.getContentResolver();
        Map<Long, TrackData> lcCDRecoAlbum = mNasDB.getAlbumArtistMap(null);
        // AudioData is used here only to decide which albums are compilations, that is, albums
        // whose matching tracks span more than one artist id.
        AudioData audioData = getAudioDataFromContentResolver(lcCDRecoAlbum);
        // Every MediaStore album is scanned, ordered by name, to collect the compilation albums
        // into albumList.
        c = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.AlbumColumns.ALBUM);
        String albumValue = null, albumArtValue = null, artistValue = null;
        Long albumId = 0L;
        int numSo = 0;
        while ((c != null) && (c.moveToNext())) {

            albumValue = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
            albumArtValue = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
            artistValue = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
            albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Albums._ID));
            numSo = c.getInt(c.getColumnIndex(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS));
            // Non-compilation albums are skipped; the first occurrence of each compilation album
            // id becomes a candidate row.
            if (isCompilationAlbum(albumId, audioData)) {
                //compilation有
                if (albumList.get(albumId) == null) {
                    //新

                    data = new TrackData();
                    data.AlbumId = albumId;
                    data.Album = albumValue;
                    data.Artwork = albumArtValue;
                    data.Artist = artistValue;
                    String albumArtistValue = getMainArtistOfAlbum(lcCDRecoAlbum, albumId);
                    // A NAS album artist that differs from the MediaStore album artist replaces
                    // it, so the compilation is credited to the NAS name.
                    if (albumArtistValue != null && artistValue != null) {
                        if (!albumArtistValue.equals(artistValue)) {
                            data.Artist = albumArtistValue;// 变更compilation的artist名
                        }
                    }
                    // For compilation rows ArtistTrackCount holds the album's NUMBER_OF_SONGS, the
                    // amount later added to the matching artist's row.
                    data.ArtistTrackCount = numSo;
                    data.Compilation = true;
                    albumList.put(albumId, data);
                }
            }

        }
        cursorClose(c);

        LinkedHashMap<Long, TrackData> artistList = new LinkedHashMap<Long, TrackData>();
        // Each artist id is kept once with its name; the LinkedHashMap preserves the ARTIST sort
        // order of the query.
        c = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.ArtistColumns.ARTIST}, null, null, MediaStore.Audio.ArtistColumns.ARTIST);
        String artist;
        long artistId;
        while ((c != null) && (c.moveToNext())) {
            artistId = c.getLong(c.getColumnIndex(MediaStore.Audio.Artists._ID));
            artist = c.getString(c.getColumnIndex(MediaStore.Audio.ArtistColumns.ARTIST));
            if (artistList.get(artistId) == null) {
                TrackData trackData = new TrackData();
                trackData.Artist = artist;
                trackData.ArtistId = artistId;
                artistList.put(artistId, trackData);
            }
        }
        cursorClose(c);

        ArrayList<Map.Entry<Long, TrackData>> listArtistId = new ArrayList<Map.Entry<Long, TrackData>>(artistList
                .entrySet());

        for (int i = 0; i < listArtistId.size(); i++) {
            TrackData uniqueKey = listArtistId.get(i).getValue();
            Long valuesList = listArtistId.get(i).getKey();
            // tem collects the distinct album names this artist has tracks on; its final size
            // becomes the row's album count.
            ArrayList<AlbumInfo> tem =
                    new ArrayList<AlbumInfo>();

            // Selects this artist id's music under the cdreco or tair path patterns, excluding
            // notification, alarm and ringtone files, ordered by album.
            c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM}, "is_music= " + "1" + " AND is_notification=" + "0" + " AND " +
                    "is_alarm=" + "0" + " AND " + "is_ringtone=" + "0" +" AND " + "(" + MediaStore.Audio.Media.DATA + " LIKE ?" +
                    " OR " + MediaStore.Audio.Media.DATA + " LIKE ?" + ")" + " AND " + MediaStore.Audio.Media
                    .ARTIST_ID + " = ? ", new String[]
                    {"%/cdreco/%", "%/tair/%", valuesList + ""}, MediaStore.Audio.Media.ALBUM);
            while ((c != null) && (c.moveToNext())) {
                boolean isSameAlbum = false;

                Long albumIds = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                String albumName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                // Albums are compared by name, so several album ids sharing one name count as a
                // single album.
                if (tem.size() != 0) {
                    for (AlbumInfo a :
                            tem) {
                        if (albumName.equals(a.getAlbumName())) {
                            isSameAlbum = true;
                        }
                    }
                }
                if (!isSameAlbum){
                    // AlbumId and Artwork follow each newly named album only while no track has
                    // been counted, so once one track counts the row's artwork album is fixed.
                    if (uniqueKey.ArtistTrackCount == 0) {
                        uniqueKey.AlbumId = albumIds;
                        // Reads the album art path for this album id from the Albums table.
                        Cursor album = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.AlbumColumns.ALBUM_ART},
                                MediaStore.Audio.Albums._ID + " = ? ", new String[]{albumIds + ""}, null);
                        while ((album != null) && (album.moveToNext())) {
                            uniqueKey.Artwork = album.getString(album.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
                        }
                        cursorClose(album);
                    }
                    tem.add(new AlbumInfo(albumIds,albumName));
                }

                // Tracks on a compilation album are handled apart from the artist's own albums.
                if (albumList != null && albumList.size() > 0 && albumList.containsKey(albumIds)) {

                    if (uniqueKey.Artist != null) {
                        String getArtist = getMainArtistOfAlbum(lcCDRecoAlbum, albumIds);
                        if(getArtist != null){
                            // When this artist is the NAS main artist of the compilation, the
                            // album leaves tem and the track is not counted; the compilation pass
                            // below adds the album's song count to the row with that artist name
                            // instead.
                            if(getArtist.equals(uniqueKey.Artist)) {
                                int a =-1;
                                // Finds the tem entry with this album id by index; it is removed
                                // only if one is found.
                                for (int b = 0; b < tem.size(); b++) {
                                    if (tem.get(b).getAlbumID() == albumIds) {
                                        a = b;
                                        break;
                                    }
                                }
                                if (a >=0 &&  tem.size() > a){
                                    tem.remove(a);
                                }
                                continue;
                            } else {
                                // Tracks by this artist on compilations credited to someone else,
                                // or with no NAS entry, count toward this artist like ordinary
                                // tracks.
                                uniqueKey.ArtistTrackCount++;
                            }
                        }else {
                            uniqueKey.ArtistTrackCount++;
                        }
                    }else {
                        uniqueKey.ArtistTrackCount++;
                    }
                } else {
                    // Tracks on non-compilation albums always count.
                    uniqueKey.ArtistTrackCount++;
                }

            }

            cursorClose(c);
            // The album count excludes compilations removed above.
            uniqueKey.ArtistAlbumCount = tem.size();
            // An artist is listed here only with at least one counted track and at least one album
            // in tem that is not a compilation; an empty tem leaves isAllCompilation true and
            // skips the artist.
            boolean isAllCompilation = true;
            for (int a = 0; a < tem.size(); a++) {
                TrackData data1 = albumList.get(tem.get(a).getAlbumID());
                if (data1 == null) {
                    isAllCompilation = false;
                    break;
                }
            }
            if (uniqueKey.ArtistTrackCount != 0 && isAllCompilation == false) {
                uniqueKey.AlbumArtist = uniqueKey.Artist;
                listArtist.add(uniqueKey);
                IndexPath ip = new IndexPath();
                ip.section = 0;
                // 全歌曲数
                ip.row = mIndexPathList.size();
                mIndexPathList.add(ip);
            }

        }
        // Second pass: each compilation album is credited to its NAS album artist, falling back to
        // the MediaStore album artist or the unknown-artist placeholder.
        if (albumList.size() != 0) {
            ArrayList<Map.Entry<Long, TrackData>> listAlbumId = new ArrayList<Map.Entry<Long, TrackData>>(albumList
                    .entrySet());
            for (int i = 0; i < listAlbumId.size(); i++) {
                data = new TrackData();
                Map<Long, String> m1 = new HashMap<Long, String>();

                Map.Entry<Long, TrackData> listKeyAlbum = listAlbumId.get(i);
                TrackData d1 = listKeyAlbum.getValue();
                data.ArtistTrackCount = d1.ArtistTrackCount;
                data.AlbumId = d1.AlbumId;
                data.Artwork = d1.Artwork;
                data.Compilation = true;
                // A null or generic unknown artist becomes the artist-specific placeholder.
                String arr = mActivity.getResources().getString(R.string.unknown_artist);
                if(d1.Artist != null){
                    if(d1.Artist.equals(mActivity.getResources().getString(R.string.unknown))){
                        data.Artist = arr;
                    } else {
                        data.Artist = d1.Artist;
                    }
                }else {
                    data.Artist = arr;
                }

                data.AlbumArtist = getMainArtistOfAlbum(lcCDRecoAlbum, data.AlbumId);
                if (TextUtils.isEmpty(data.AlbumArtist)) {
                    data.AlbumArtist = data.Artist;
                }
                String albumArtist = data.AlbumArtist;
                boolean isFlag = false;
                for (TrackData d2 : listArtist) {
                    String artist2 = d2.AlbumArtist;

                    // A row whose AlbumArtist matches absorbs the compilation: its track count
                    // grows by the album's song count, its album count by one, and the id joins
                    // CompilationIds; an artist with 12 own tracks on 2 albums plus a 15-song
                    // compilation becomes 27 tracks on 3 albums.
                    if (albumArtist != null && artist2 != null && albumArtist.equals(artist2)) {
                        // 艺术家tracknumber+ ,Album数+
                        d2.ArtistTrackCount += data.ArtistTrackCount;
                        d2.ArtistAlbumCount++;
                        if(d2.CompilationIds == null){
                            d2.CompilationIds = new HashMap<Long, String>();
                        }
                        // The map value is the album name, which createCompilationTrack later uses
                        // to order the sections.
                        d2.CompilationIds.put(d1.AlbumId,d1.Album);
                        isFlag = true;
                        break;
                    }
                }
                // No artist row shares this album artist, so the compilation becomes its own row
                // with one album and its own CompilationIds map.
                if (!isFlag) {
                    m1.put(d1.AlbumId, d1.Album);
                    data.ArtistAlbumCount = 1;
                    data.CompilationIds = m1;
                    listArtist.add(data);
                    IndexPath ip = new IndexPath();
                    ip.section = 0;
                    // 全歌曲数
                    ip.row = mIndexPathList.size();
                    mIndexPathList.add(ip);

                }
            }
        }

        // Kana is matched on AlbumArtist, which both passes set on every row they add.
        CDJournalDB mCDJournalDB = new CDJournalDB(mActivity);
        ArrayList<TrackData> lLcTrackData = mCDJournalDB.getAllArtistKanaInfo(null);
        if (listArtist != null && listArtist.size() > 0) {
            if (lLcTrackData != null && lLcTrackData.size() > 0) {
                for (int i = 0; i < listArtist.size(); i++) {
                    d = listArtist.get(i);
                    for (int b = 0; b < lLcTrackData.size(); b++) {
                        TrackData trackData1 = lLcTrackData.get(b);
                        if (d.AlbumArtist.equals(trackData1.Artist)) {
                            d.CDJorunalArtistKana = trackData1.CDJorunalArtistKana;
                            d.UserArtistKana = trackData1.UserArtistKana;
                            break;
                        }
                    }
                }
            }
        }
        // Rows from both passes are sorted together, so compilation-only artists interleave with
        // the others.
        TrackDataSorter.sort(listArtist, TrackDataSorter.Order.BurnArtistKana);
        mRowList.add(listArtist);
        mType = creater_adpter_type.artist;
        notifyDataSetChanged();

    }

    /** Album表追加及び变更 */
    /** Albumcontent generate */
    public void createAlbum2() {
        // MediaStoreDBデータ取得
        mRowList = new ArrayList<ArrayList<TrackData>>();
        // Builds the album list from AudioData totals instead of per-album queries: MediaStore
        // albums with the same name and artist merge into one row, albums without matching tracks
        // are dropped, and the result follows the album sort preference.
        mSectionList = new ArrayList<TrackData>();
        mIndexPathList = new ArrayList<IndexPath>();
        TrackData data = null;
        AlbumData albumData;

        Map<Long, TrackData> lcCDRecoAlbum = mNasDB.getAlbumArtistMap(null);
        AudioData mLAudioData = getAudioDataFromContentResolver(lcCDRecoAlbum);

        Cursor c;
        ContentResolver cr = mActivity.getContentResolver();
        ArrayList<TrackData> list = new ArrayList<TrackData>();
        c = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.AlbumColumns.ALBUM);
        while ((c != null) && (c.moveToNext())) {
            data = new TrackData();

            data.Album = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
            data.Artist = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
            data.Artwork = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
            data.AlbumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Albums._ID));
            data.AlbumTrackCount = c.getInt(c.getColumnIndex(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS));
            data.AlbumDuration = 0;
            // AlbumArtist is set here only when the NAS artist differs from the MediaStore one;
            // otherwise the fallback just below copies Artist.
            String albumArtistValue = getMainArtistOfAlbum(lcCDRecoAlbum, data.AlbumId);
            if (albumArtistValue != null && data.Artist != null) {
                if (!albumArtistValue.equals(data.Artist)) {
                    data.Artist = albumArtistValue;
                    data.AlbumArtist = data.Artist;
                }
            }
            if (TextUtils.isEmpty(data.AlbumArtist)) {
                data.AlbumArtist = data.Artist;
            }
            list.add(data);

        }
        cursorClose(c);

        ArrayList<TrackData> listAlbum = new ArrayList<TrackData>();
        TrackData d = null;
        for (int i = 0; i < list.size(); i++) {
            boolean isFlag = false;
            d = list.get(i);
            // Duration and track count come from AudioData, so they cover only tracks under the
            // cdreco or tair path patterns; albums absent from it get zeros.
            albumData = mLAudioData.mapAlbum.get(d.AlbumId);
            if (albumData != null) {
                d.AlbumDuration = albumData.musicTotalDuration;
                d.AlbumTrackCount = albumData.musicCnt;
            } else {
                d.AlbumDuration = 0;
                d.AlbumTrackCount = 0;
            }
            if (listAlbum.size() > 0) {
                // 比较名字，CDCReconameandartist都相同
                for (TrackData d2 : listAlbum) {
                    // A later album with the same name and artist folds into the first: its id is
                    // appended to mListMSAlbumId and its duration and count are added, so two
                    // discs of 45 and 50 minutes make one 95-minute row.
                    if (d2.Album.equals(d.Album) && d2.Artist.equals(d.Artist)) {
                        d2.mListMSAlbumId.add(d.AlbumId);
                        if(d.AlbumDuration != 0){
                            d2.AlbumDuration = d2.AlbumDuration + d.AlbumDuration;
                        }
                        d2.AlbumTrackCount = d2.AlbumTrackCount + d.AlbumTrackCount;
                        isFlag = true;
                        break;
                    }
                }
            }
            // Only rows with a nonzero total duration are listed; a zero-duration duplicate may
            // still have merged its count above.
            if (d.AlbumDuration != 0) {
                if (!isFlag) {
                    // Compilation here means more than one artist id among the album's matching
                    // tracks.
                    d.Compilation = isCompilationAlbum(d.AlbumId, mLAudioData);
                    // mListMSAlbumId lists every MediaStore id behind the row; createAlbumTrack
                    // walks it to gather the tracks.
                    d.mListMSAlbumId.add(d.AlbumId);
                    listAlbum.add(d);
                    IndexPath ip = new IndexPath();
                    ip.section = 0;
                    // 全歌曲数
                    ip.row = mIndexPathList.size();
                    mIndexPathList.add(ip);
                }
            }
        }
        // 楽曲かなデータ取得
        CDJournalDB mCDJournalDB = new CDJournalDB(mActivity);
        // Album kana rows must match both AlbumArtist and album name; the first match supplies the
        // release date and readings.
        ArrayList<TrackData> lLcTrackData = mCDJournalDB.getAllAlbumKanaInfo(null);
        if (listAlbum != null && listAlbum.size() > 0) {
            if (lLcTrackData != null && lLcTrackData.size() > 0) {
                for (int i = 0; i < listAlbum.size(); i++) {
                    d = listAlbum.get(i);
                    for (int b = 0; b < lLcTrackData.size(); b++) {
                        TrackData trackData1 = lLcTrackData.get(b);
                        if (d.AlbumArtist.equals(trackData1.Artist) && d.Album.equals(trackData1.Album)) {
                            d.ReleaseDate = trackData1.ReleaseDate;
                            d.Kana = trackData1.Kana;
                            d.userInputKana = trackData1.userInputKana;
                            break;
                        }
                    }
                }
            }
        }

        MyPreferences mPrefs = new MyPreferences(mActivity);
        // Preference value 2 orders albums by release date; any other value orders them by kana.
        int sortMode = mPrefs.getSortAlbum();
        if(sortMode == 2) {
            TrackDataSorter.sortByReleaseDate(listAlbum);
        }else{
            TrackDataSorter.sort(listAlbum, TrackDataSorter.Order.Kana);
        }
        // Add to arraylist
        mRowList.add(listAlbum);
        mType = creater_adpter_type.album;
        notifyDataSetChanged();
    }

    /**
     * Albumcontent generate
     */
    public void createAlbum() {
        // MediaStoreDBデータ取得
        mRowList = new ArrayList<ArrayList<TrackData>>();
        // Builds the album list like createAlbum2, but sums durations with one MediaStore query
        // per album and tests compilations with a per-album query against the album's Artist.
        mSectionList = new ArrayList<TrackData>();
        mIndexPathList = new ArrayList<IndexPath>();
        TrackData data = null;

        Map<Long, TrackData> lcCDRecoAlbum = mNasDB.getAlbumArtistMap(null);

        Cursor c;
        ContentResolver cr = mActivity.getContentResolver();
        ArrayList<TrackData> list = new ArrayList<TrackData>();
        c = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.AlbumColumns
                .ALBUM);
        while ((c != null) && (c.moveToNext())) {
            data = new TrackData();

            data.Album = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
            data.Artist = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
            data.Artwork = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
            data.AlbumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Albums._ID));
            data.AlbumTrackCount = c.getInt(c.getColumnIndex(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS));
            data.AlbumDuration = 0;
            String albumArtistValue = getMainArtistOfAlbum(lcCDRecoAlbum, data.AlbumId);
            if (albumArtistValue != null && data.Artist != null) {
                if (!albumArtistValue.equals(data.Artist)) {
                    data.Artist = albumArtistValue;
                }
            }
            list.add(data);

        }
        cursorClose(c);

        ArrayList<TrackData> listAlbum = new ArrayList<TrackData>();
        TrackData d = null;
        for (int i = 0; i < list.size(); i++) {
            boolean isFlag = false;
            d = list.get(i);
            // Sums DURATION over the album's music tracks under the cdreco or tair path patterns;
            // an album with none keeps AlbumDuration 0 and is not listed.
            Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.DURATION},
                    "is_music= " + "1" + " AND " +
                            "(" + MediaStore.Audio.Media.DATA + " LIKE ?" +
                            " OR " + MediaStore.Audio.Media.DATA + " LIKE ?" +
                            ")" + " AND " + MediaStore.Audio.Media.ALBUM_ID + " = ? ", new String[]{
                            "%/cdreco/%", "%/tair/%", d.AlbumId + ""},
                    null);


            while (cursor != null && cursor.moveToNext()) {
                d.AlbumDuration += cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            }
            cursorClose(cursor);
            if (listAlbum.size() > 0) {
                // 比较名字，CDCReconameandartist都相同
                for (TrackData d2 : listAlbum) {
                    // Rows merge on name and the NAS-adjusted Artist, the same rule as
                    // createAlbum2.
                    if (d2.Album.equals(d.Album) && d2.Artist.equals(d.Artist)) {
                        d2.mListMSAlbumId.add(d.AlbumId);
                        if(d.AlbumDuration != 0){
                            d2.AlbumDuration = d2.AlbumDuration + d.AlbumDuration;
                        }
                        d2.AlbumTrackCount = d2.AlbumTrackCount + d.AlbumTrackCount;
                        isFlag = true;
                        break;
                    }
                }
            }
            if (d.AlbumDuration != 0) {
                if (!isFlag) {
                    // Compilation here means at least one matching track has an ARTIST that is NOT
                    // LIKE the album's Artist.
                    d.Compilation = isCompilationAlbum(d.AlbumId, d.Artist);
                    d.mListMSAlbumId.add(d.AlbumId);
                    listAlbum.add(d);
                    IndexPath ip = new IndexPath();
                    ip.section = 0;
                    // 全歌曲数
                    ip.row = mIndexPathList.size();
                    mIndexPathList.add(ip);
                }
            }
        }

        if (listAlbum.size() > 0) {
            for (TrackData trackData : listAlbum) {
                // AlbumArtist is filled only after merging, from the NAS map by each row's first
                // id, falling back to Artist.
                trackData.AlbumArtist = getMainArtistOfAlbum(lcCDRecoAlbum, trackData.AlbumId);
                if (TextUtils.isEmpty(trackData.AlbumArtist)) {
                    trackData.AlbumArtist = trackData.Artist;
                }
            }
        }

        // 楽曲かなデータ取得
        CDJournalDB mCDJournalDB = new CDJournalDB(mActivity);
        ArrayList<TrackData> lLcTrackData = mCDJournalDB.getAllAlbumKanaInfo(null);
        if (listAlbum != null && listAlbum.size() > 0) {
            if (lLcTrackData != null && lLcTrackData.size() > 0) {
                for (int i = 0; i < listAlbum.size(); i++) {
                    d = listAlbum.get(i);
                    for (int b = 0; b < lLcTrackData.size(); b++) {
                        TrackData trackData1 = lLcTrackData.get(b);
                        if (d.AlbumArtist.equals(trackData1.Artist) && d.Album.equals(trackData1.Album)) {
                            d.ReleaseDate = trackData1.ReleaseDate;
                            d.Kana = trackData1.Kana;
                            d.userInputKana = trackData1.userInputKana;
                            break;
                        }
                    }
                }
            }
        }

        MyPreferences mPrefs = new MyPreferences(mActivity);
        int sortMode = mPrefs.getSortAlbum();
        if(sortMode == 2) {
            TrackDataSorter.sortByReleaseDate(listAlbum);
        }else {
            TrackDataSorter.sort(listAlbum, TrackDataSorter.Order.Kana);
        }
        // Add to arraylist
        mRowList.add(listAlbum);
        mType = creater_adpter_type.album;
        notifyDataSetChanged();
    }

    /** Track content表追加及び变更 */
    /**
     * track表追加及び变更
     */
    public void createTrack() {
        // Builds the flat track list: one row per music file under the cdreco or tair path
        // patterns, ordered by title kana.
        mSectionList = new ArrayList<TrackData>();
        mRowList = new ArrayList<ArrayList<TrackData>>();
        mIndexPathList = new ArrayList<IndexPath>();

        ArrayList<TrackData> listTrack = new ArrayList<TrackData>();
        TrackData data = null;

        ContentResolver cr = mActivity.getContentResolver();
        Map<Long, TrackData> lcCDRecoAlbum = mNasDB.getAlbumArtistMap(null);
        // checkCompilation must run first, because the loop below reads artwork and compilation
        // flags from the maps it fills.
        this.checkCompilation(lcCDRecoAlbum);

        Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + "(" + MediaStore.Audio.Media.DATA + " LIKE ?" +
                        " OR " + MediaStore.Audio.Media.DATA + " LIKE ?" + ") ", new String[]{
                        "%/cdreco/%", "%/tair/%"}, MediaStore.Audio.Media.TITLE);
        while ((c != null) && (c.moveToNext())) {
            data = new TrackData();

            data.TrackId = c.getString(c.getColumnIndex(MediaStore.Audio.Media._ID));
            data.Album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            data.Artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            data.Title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
            // Splits DATA into file name and parent directory, so /music/cdreco/A/01.flac gives
            // 01.flac and /music/cdreco/A; a null path throws inside the try and leaves both
            // fields unset.
            try {
                String localFilePath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                File localFile = new File(localFilePath);
                data.localFilePath = localFile.getName();
                data.localDirPath = localFile.getPath().substring(0,
                        localFile.getPath().length() - localFile.getName().length() - 1);
            } catch (Exception e) {
            }
            data.Duration = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION));

            // MediaStore TRACK can carry the disc number in the thousands, so 2005 for disc 2
            // track 5 becomes 5.
            data.TrackNo = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.TRACK)) % 1000;
            // Artwork and Compilation come from the maps checkCompilation just filled, keyed by
            // the track's album id.
            data.AlbumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            data.Artwork = mAlbumList.get(data.AlbumId);
            data.Compilation = mAlbumCompilationList.get(data.AlbumId);
            // AlbumArtist prefers the NAS album artist and falls back to the track artist.
            data.AlbumArtist = getMainArtistOfAlbum(lcCDRecoAlbum, data.AlbumId);
            if (TextUtils.isEmpty(data.AlbumArtist)) {
                data.AlbumArtist = data.Artist;
            }
            listTrack.add(data);

            // Add to track index row
            IndexPath ip = new IndexPath();
            ip.section = 0;
            // Position of real track
            ip.row = mIndexPathList.size();
            mIndexPathList.add(ip);
        }
        cursorClose(c);
        // 楽曲かなデータ取得
        CDJournalDB mCDJournalDB = new CDJournalDB(mActivity);
        // Song kana must match AlbumArtist, album name and title before readings are copied.
        ArrayList<TrackData> lLcTrackData = mCDJournalDB.getAllSongKanaInfo(null);
        TrackData trackData = null;
        if (listTrack != null && listTrack.size() > 0) {
            if (lLcTrackData != null && lLcTrackData.size() > 0) {
                for (int i = 0; i < listTrack.size(); i++) {
                    trackData = listTrack.get(i);
                    for (int b = 0; b < lLcTrackData.size(); b++) {
                        TrackData trackData1 = lLcTrackData.get(b);
                        if (trackData.AlbumArtist.equals(trackData1.Artist) && trackData.Album.equals(trackData1
                                .Album) && trackData
                                .Title.equals(trackData1.Title)) {
                            trackData.CDJorunalTitleKana = trackData1.CDJorunalTitleKana;
                            trackData.UserTitleKana = trackData1.UserTitleKana;
                            break;
                        }
                    }
                }
            }
        }
        // The index holds rows 0 to n-1 of section 0, so sorting afterwards does not disturb it.
        TrackDataSorter.sort(listTrack, TrackDataSorter.Order.TitleKana);

        mRowList.add(listTrack);

        mType = creater_adpter_type.track;

        notifyDataSetChanged();
    }

    /**
     * Album content<---Track content
     */
    public void createAlbumTrack(TrackData trackData) {

        // ドリルダウン用にTracklist生成
        mRowList = new ArrayList<ArrayList<TrackData>>();
        // Builds the drill-down for one album row: the given row becomes the header at position 0,
        // then every track of each MediaStore id in mListMSAlbumId is merged into section 0 and
        // ordered by track number.
        mSectionList = new ArrayList<TrackData>();
        mIndexPathList = new ArrayList<IndexPath>();

        Map<Long, TrackData> lcCDRecoAlbum = mNasDB.getAlbumArtistMap(null);
        this.checkCompilation(lcCDRecoAlbum);

        // Album content
        IndexPath ip = new IndexPath();
        ip.section = 0;
        ip.row = INDEX_PATH_ROW_HEADER;
        mIndexPathList.add(ip);
        mSectionList.add(trackData);
        // 表演者
        for (Long id : trackData.mListMSAlbumId) {
            // isSongAlbum false keeps every track of the album whatever its artist.
            ArrayList<TrackData> arrayList = getAlbumTrackByAlbumId(id, trackData.Artist, false, lcCDRecoAlbum);
            if (arrayList != null && arrayList.size() > 0) {

                // 同名Albumかな合计
                StringBuilder sb = new StringBuilder(arrayList.get(0).Album);
                // The lookup key joins the album name with each track's title and artist using
                // underscores, so album A with tracks (T1, X) and (T2, Y) gives A_T1_X_T2_Y.
                for (TrackData trackData1 : arrayList) {
                    sb.append("_");
                    sb.append(trackData1.Title);
                    sb.append("_");
                    sb.append(trackData1.Artist);
                }

                // Albumartist取得
                String albumArtist = mNasDB.getAlbumArtistEditByAlbumArtistID(null, sb.toString());
                // An edited album artist from the NAS DB wins; otherwise the first track's artist
                // becomes every track's AlbumArtist.
                for (TrackData trackData1 : arrayList) {
                    if (!TextUtils.isEmpty(albumArtist)) {
                        trackData1.AlbumArtist = albumArtist;
                    } else {
                        trackData1.AlbumArtist = arrayList.get(0).Artist;
                    }
                }
            }

            // 将查询取得track列表添加到Albumtracklist
            if (arrayList != null && arrayList.size() != 0) {
                if (mRowList.size() > 0) {
                    mRowList.get(0).addAll(arrayList);
                } else {
                    mRowList.add(arrayList);
                }
            }
        }

        // Tracks from all merged ids are ordered by TrackNo, so two discs interleave by number;
        // rows then take positions 1 to n after the header.
        Collections.sort(mRowList.get(0), new Comparator<TrackData>() {
            @Override
            public int compare(TrackData lhs, TrackData rhs) {
                return lhs.TrackNo - rhs.TrackNo;
            }
        });
        // 制作track索引
        for (int i = 0; i < mRowList.get(0).size(); i++) {
            ip = new IndexPath();
            ip.section = 0;
            // track真实位置
            ip.row = i;
            mIndexPathList.add(ip);
        }
        mType = creater_adpter_type.albumTrack;
        // 列表内容再描画
        notifyDataSetChanged();
    }

    /**
     * Artist content表演story<---Track content
     */
    public void createArtistTrack2(TrackData trackData) {

        // ドリルダウン用にTracklist生成
        mRowList = new ArrayList<ArrayList<TrackData>>();
        // Builds an artist drill-down from the row's CompilationIds alone: albums are kana-sorted,
        // each becomes a section of its tracks, and sections with the same album name and album
        // artist are merged.
        mSectionList = new ArrayList<TrackData>();
        mIndexPathList = new ArrayList<IndexPath>();

        TrackData data = null;

        ContentResolver cr = mActivity.getContentResolver();
        Cursor cursor;

        Map<Long, TrackData> lcCDRecoAlbum = mNasDB.getAlbumArtistMap(null);
        this.checkCompilation(lcCDRecoAlbum);

        // Artist
        boolean hasAlbum = trackData.Artist.equals(trackData.AlbumArtist);
        // hasAlbum is true for the artist's own row, where Artist equals AlbumArtist, or for a row
        // with no compilation ids; it makes getAlbumTrack keep only this artist's tracks, plus
        // other artists' tracks on compilations whose NAS main artist is this artist.
        if (!hasAlbum) {
            hasAlbum = null == trackData.CompilationIds || trackData.CompilationIds.size() < 1;
        }

        ArrayList<Long> ListAlId = new ArrayList<Long>();
        for (Long id : trackData.CompilationIds.keySet()) {
            if (!ListAlId.contains(id)) {
                ListAlId.add(id);
            }
        }

        ArrayList<TrackData> listAlbum = new ArrayList<TrackData>();
        for (Long id : ListAlId) {
            cursor = cr.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.Albums._ID + " = ? ", new String[]{id + ""}, MediaStore.Audio.AlbumColumns.ALBUM);
            while ((cursor != null) && (cursor.moveToNext())) {
                data = new TrackData();
                data.Album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
                data.Artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
                // 初期化
                data.Title = null;
                data.Duration = 0;
                data.TrackNo = 0;

                data.AlbumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                data.AlbumDuration = 0;
                data.AlbumTrackCount = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns
                        .NUMBER_OF_SONGS));
                data.Compilation = mAlbumCompilationList.get(data.AlbumId);
                data.Artwork = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                listAlbum.add(data);
            }
            cursorClose(cursor);
        }

        // Albumをかな順に並べる
        TrackDataSorter.sort(listAlbum, TrackDataSorter.Order.Kana);

        // Albums are visited in kana order, which fixes the order of the sections.
        for (TrackData d1 : listAlbum) {
            // Albums left with no tracks after filtering produce no section.
            ArrayList<TrackData> arrayList = getAlbumTrack(d1, trackData.Artist, hasAlbum, lcCDRecoAlbum);
            if (arrayList == null || arrayList.size() == 0) {
                continue;
            }
            if (arrayList != null && arrayList.size() > 0) {

                // 同名Albumかな合计
                StringBuilder sb = new StringBuilder(arrayList.get(0).Album);
                for (TrackData trackData1 : arrayList) {
                    sb.append("_");
                    sb.append(trackData1.Title);
                    sb.append("_");
                    sb.append(trackData1.Artist);
                }

                // Albumartist取得
                String albumArtist = mNasDB.getAlbumArtistEditByAlbumArtistID(null, sb.toString());
                for (TrackData trackData1 : arrayList) {
                    if (!TextUtils.isEmpty(albumArtist)) {
                        trackData1.AlbumArtist = albumArtist;
                    } else {
                        trackData1.AlbumArtist = arrayList.get(0).Artist;
                    }
                }
            }

            //Album名和Albumartist相同的合并
            boolean isFlag = false;
            if (mRowList.size() > 0) {
                // 比较名字，Albumnameandartist都相同
                for (ArrayList<TrackData> ms : mRowList) {
                    if (ms != null && ms.size() > 0) {
                        if (ms.get(0).Album.equals(arrayList.get(0).Album) && ms.get(0).AlbumArtist.equals
                                (arrayList.get(0).AlbumArtist)) {
                            ms.addAll(arrayList);
                            // Walks back from the end to the last header entry, stopping at
                            // position 0, keeps the index before it, and re-appends a header and
                            // one row per track of ms under section mSectionList.size() - 1.
                            int curIndex = mIndexPathList.size();
                            do {
                                curIndex--;
                            } while (mIndexPathList.get(curIndex).row != INDEX_PATH_ROW_HEADER && curIndex > 0);
                            ArrayList<IndexPath> list = new ArrayList<IndexPath>();
                            if (curIndex > 0) {
                                list.addAll(mIndexPathList.subList(0, curIndex));
                                mIndexPathList.clear();
                                mIndexPathList.addAll(list);
                            } else {
                                mIndexPathList.clear();
                            }
                            //增加header的位置
                            IndexPath ip = new IndexPath();
                            ip.section = mSectionList.size() - 1;
                            ip.row = INDEX_PATH_ROW_HEADER;
                            mIndexPathList.add(ip);
                            //添加歌曲列表的index信息
                            for (int j = 0; j < ms.size(); j++) {
                                ip = new IndexPath();
                                ip.section = mSectionList.size() - 1;
                                ip.row = j;
                                mIndexPathList.add(ip);
                            }

                            // The first header with the same album name and album artist takes the
                            // merged duration and track count, so 40 and 35 minutes become 75.
                            for (TrackData d2 : mSectionList) {
                                if (d2.Album.equals(arrayList.get(0).Album) && d2.AlbumArtist.equals(arrayList.get(0)
                                        .AlbumArtist)) {
                                    d2.AlbumDuration = d2.AlbumDuration + arrayList.get(0).AlbumDuration;
                                    d2.AlbumTrackCount = d2.AlbumTrackCount + arrayList.get(0).AlbumTrackCount;
                                    break;
                                }
                            }
                            isFlag = true;
                            break;
                        }
                    }
                }
            }
            // A new album gets the next section number, a header entry, one entry per track, and
            // its first track as the header TrackData.
            if (!isFlag) {
                // Album content
                IndexPath ip = new IndexPath();
                ip.section = mSectionList.size();
                ip.row = INDEX_PATH_ROW_HEADER;
                mIndexPathList.add(ip);

                for (int j = 0; j < arrayList.size(); j++) {
                    ip = new IndexPath();
                    ip.section = mSectionList.size();
                    ip.row = j;
                    mIndexPathList.add(ip);
                }
                mRowList.add(arrayList);
                // The header is the first track itself, carrying getAlbumTrack's totals and the
                // resolved AlbumArtist.
                mSectionList.add(arrayList.get(0));
            }
        }
        if (mRowList.size() > 0) {
            // Each section is then ordered by track number; index rows are plain 0 to n-1 per
            // section, so the index stays consistent.
            for (int k = 0; k < mRowList.size(); k++) {
                // Album毎にtrack番号順に並べる
                Collections.sort(mRowList.get(k), new Comparator<TrackData>() {
                    @Override
                    public int compare(TrackData lhs, TrackData rhs) {
                        return lhs.TrackNo - rhs.TrackNo;
                    }
                });
            }
        }

        mType = creater_adpter_type.albumTrack;
        // 列表内容再描画
        notifyDataSetChanged();
    }

    /**
     * Artist content表演story<---Track content
     */
    public void createArtistTrack(TrackData trackData) {

        // ドリルダウン用にTracklist生成
        mRowList = new ArrayList<ArrayList<TrackData>>();
        // Builds an artist drill-down with one section per album: for the artist's own row the
        // albums come from a media query on the artist name plus the row's compilation albums,
        // otherwise from the compilation albums alone; sections sharing album name and album
        // artist merge.
        mSectionList = new ArrayList<TrackData>();
        mIndexPathList = new ArrayList<IndexPath>();

        TrackData data = null;

        ContentResolver cr = mActivity.getContentResolver();
        Cursor cursor;

        Map<Long, TrackData> lcCDRecoAlbum = mNasDB.getAlbumArtistMap(null);
        this.checkCompilation(lcCDRecoAlbum);

        // Artist
        ArrayList<Long> ListAlId = new ArrayList<Long>();
        boolean hasAlbum = false;
        // For the artist's own row, or a row without compilation ids, albums come from a media
        // query on ARTIST and hasAlbum filters tracks to this artist; otherwise only
        // CompilationIds are used and every track of those albums is kept.
        if (trackData.Artist.equals(trackData.AlbumArtist) || trackData.CompilationIds == null || trackData
                .CompilationIds.size() < 1) {
            hasAlbum = true;
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.ALBUM_ID},
                    "is_music= " + "1" + " AND " + "(" + MediaStore.Audio.Media.DATA + " LIKE ?" +
                            " OR " + MediaStore.Audio.Media.DATA + " LIKE ?" + ")" + " AND " + MediaStore.Audio.Media
                            .ARTIST + " = ? ", new String[]{
                            "%/cdreco/%", "%/tair/%", trackData.Artist + ""}, MediaStore.Audio.Media.ALBUM);
            while ((cursor != null) && (cursor.moveToNext())) {
                Long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                if (!ListAlId.contains(id)) {
                    ListAlId.add(id);
                }
            }
            cursorClose(cursor);
            // Compilation albums are appended after the artist's own, skipping ids already found.
            if (trackData.CompilationIds != null) {
                for (Long id : trackData.CompilationIds.keySet()) {
                    if (!ListAlId.contains(id)) {
                        ListAlId.add(id);
                    }
                }
            }
        } else {
            for (Long id : trackData.CompilationIds.keySet()) {
                if (!ListAlId.contains(id)) {
                    ListAlId.add(id);
                }
            }
        }

        for (Long id : ListAlId) {
            cursor = cr.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.Albums._ID + " = ? ", new String[]{id + ""}, MediaStore.Audio.AlbumColumns.ALBUM);
            while ((cursor != null) && (cursor.moveToNext())) {
                data = new TrackData();
                data.Album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
                data.Artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
                // 初期化
                data.Title = null;
                data.Duration = 0;
                data.TrackNo = 0;

                data.AlbumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                data.AlbumDuration = 0;
                data.AlbumTrackCount = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns
                        .NUMBER_OF_SONGS));
                data.Compilation = mAlbumCompilationList.get(data.AlbumId);
                data.Artwork = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "is_music= " + "1" + " AND " +
                        MediaStore.Audio.Media.ALBUM_ID + " = ?", new String[]{data.AlbumId + ""}, MediaStore.Audio
                        .Media.TRACK);
                while ((c != null) && (c.moveToNext())) {
                    data.AlbumDuration = data.AlbumDuration + c.getInt(c.getColumnIndex(MediaStore.Audio.Media
                            .DURATION));
                }
                cursorClose(c);
                // 寻找Aid获取到的每个myitem与查询条件相同的元素
                ArrayList<TrackData> arrayList = new ArrayList<TrackData>();
                // getAlbumTrack reads only data.AlbumId; the returned tracks carry their own
                // filtered totals, and the first of them becomes the section header.
                arrayList = getAlbumTrack(data, trackData.Artist, hasAlbum, lcCDRecoAlbum);
                // An album with no kept tracks is skipped and the cursor moves to its next row.
                if(arrayList.size() == 0){
                    continue;
                }
                if (arrayList != null && arrayList.size() > 0) {

                    // 同名Albumかな合计
                    StringBuilder sb = new StringBuilder(arrayList.get(0).Album);
                    for (TrackData trackData1 : arrayList) {
                        sb.append("_");
                        sb.append(trackData1.Title);
                        sb.append("_");
                        sb.append(trackData1.Artist);
                    }

                    // Albumartist取得
                    String albumArtist = mNasDB.getAlbumArtistEditByAlbumArtistID(null, sb.toString());
                    for (TrackData trackData1 : arrayList) {
                        if(!TextUtils.isEmpty(albumArtist)){
                            trackData1.AlbumArtist = albumArtist;
                        }else {
                            trackData1.AlbumArtist = arrayList.get(0).Artist;
                        }
                    }
                }

                //Album名和Albumartist相同的合并
                boolean isFlag = false;
                if (mRowList.size() > 0) {
                    // 比较名字，Albumnameandartist都相同
                    for (ArrayList<TrackData> ms : mRowList) {
                        if (ms != null && ms.size() > 0) {
                            if (ms.get(0).Album.equals(arrayList.get(0).Album) && ms.get(0).AlbumArtist.equals
                                    (arrayList.get(0).AlbumArtist)) {
                                ms.addAll(arrayList);
                                Collections.sort(ms, new Comparator<TrackData>() {
                                    @Override
                                    public int compare(TrackData lhs, TrackData rhs) {
                                        return lhs.TrackNo - rhs.TrackNo;
                                    }
                                });
                                // On a merge the whole index is cleared. It is rebuilt from every
                                // section, so the other sections keep their entries.
                                mIndexPathList.clear();
                                for (int s = 0; s < mRowList.size(); s++) {
                                    //增加header的位置
                                    IndexPath ip = new IndexPath();
                                    ip.section = s;
                                    ip.row = INDEX_PATH_ROW_HEADER;
                                    mIndexPathList.add(ip);
                                    //添加歌曲列表的index信息
                                    for (int j = 0; j < mRowList.get(s).size(); j++) {
                                        ip = new IndexPath();
                                        ip.section = s;
                                        ip.row = j;
                                        mIndexPathList.add(ip);
                                    }
                                }

                                // Merged totals are added to the merged section's header.
                                int sec = mRowList.indexOf(ms);
                                mSectionList.get(sec).AlbumDuration =
                                        mSectionList.get(sec).AlbumDuration
                                                + arrayList.get(0).AlbumDuration;
                                mSectionList.get(sec).AlbumTrackCount =
                                        mSectionList.get(sec).AlbumTrackCount
                                                + arrayList.get(0).AlbumTrackCount;

                                isFlag = true;
                                break;
                            }
                        }
                    }
                }
                // A new album gets the next section number, a header entry and one entry per
                // track.
                if (!isFlag) {
                    // Album content
                    IndexPath ip = new IndexPath();
                    ip.section = mSectionList.size();
                    ip.row = INDEX_PATH_ROW_HEADER;
                    mIndexPathList.add(ip);
                    for (int j = 0; j < arrayList.size(); j++) {
                        ip = new IndexPath();
                        ip.section = mSectionList.size();
                        ip.row = j;
                        mIndexPathList.add(ip);
                    }
                    mRowList.add(arrayList);
                    mSectionList.add(arrayList.get(0));
                }

            }
            // Closed once per album id after its rows are read.
            cursorClose(cursor);
        }
        mType = creater_adpter_type.albumTrack;
        // 列表内容再描画
        notifyDataSetChanged();
    }

    /**
     * Album content表演story<---Compilation
     */
    public void createCompilationTrack(TrackData trackData) {
        // ドリルダウン用にTracklist生成
        mRowList = new ArrayList<ArrayList<TrackData>>();
        // Builds one section per compilation album in the row's CompilationIds, ordered by album
        // name, keeping every track of each album.
        mSectionList = new ArrayList<TrackData>();
        mIndexPathList = new ArrayList<IndexPath>();

        Map<Long, TrackData> lcCDRecoAlbum = mNasDB.getAlbumArtistMap(null);
        this.checkCompilation(lcCDRecoAlbum);

        List<Map.Entry<Long, String>> listAlbumId = new ArrayList<Map.Entry<Long, String>>(trackData.CompilationIds.entrySet());
        //然后通过比较器来实现排序
        Collections.sort(listAlbumId,new Comparator<Map.Entry<Long,String>>() {
            //升序排序
            public int compare(Entry<Long, String> o1,
                               Entry<Long, String> o2) {
                // Ordering compares the stored album names with String.compareTo, which is
                // case-sensitive.
                return o1.getValue().compareTo(o2.getValue());
            }

        });
        for (int i = 0; i < listAlbumId.size(); i++) {
            Long uniqueKey = listAlbumId.get(i).getKey();
            TrackData d = new TrackData();
            d.AlbumId = uniqueKey;
            d.Compilation = true;
            d.Artist = trackData.Artist;
            ArrayList<TrackData> arrayList = getAlbumTrack(d, trackData.Artist, false, lcCDRecoAlbum);
            int duration = 0;
            for (TrackData trackData1 : arrayList) {
                duration += trackData1.Duration;
            }
            // The header's count and duration are recomputed from the returned tracks: three
            // tracks of 200000, 180000 and 240000 ms give 3 tracks and 620000 ms, shown as 11
            // minutes.
            d.AlbumTrackCount = arrayList.size();
            d.AlbumDuration = duration;
            d.Album = arrayList.get(0).Album;

            // Album content
            IndexPath ip = new IndexPath();
            ip.section = mSectionList.size();
            ip.row = INDEX_PATH_ROW_HEADER;
            mIndexPathList.add(ip);
            // The header is a new TrackData marked as a compilation, carrying the selected artist
            // and named after the first track's album.
            mSectionList.add(d);
            for (int j = 0; j < arrayList.size(); j++) {
                ip = new IndexPath();
                // The header was added just before, so size - 1 is this section's number.
                ip.section = mSectionList.size() - 1;
                ip.row = j;
                mIndexPathList.add(ip);
            }
            // 将查询取得track列表添加到Albumtracklist
            mRowList.add(arrayList);
        }
        mType = creater_adpter_type.albumTrack;
        // 列表内容再描画
        notifyDataSetChanged();
    }

    /**
     * Compilationcheck
     */
    public void checkCompilation(Map<Long, TrackData> lcCDRecoAlbum) {

        // Rebuilds the three album maps from the Albums table; the compilation flag comes from
        // AudioData, so it counts only tracks under the cdreco or tair path patterns.
        mAlbumList = new HashMap<Long, String>();
        mAlbumArtistList = new HashMap<Long, String>();
        mAlbumCompilationList = new HashMap<Long, Boolean>();
        AudioData mLAudioData = getAudioDataFromContentResolver(lcCDRecoAlbum);

        Cursor a = mActivity
                .getContentResolver()
                .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio
                                .AlbumColumns.ARTIST}, null, null, null);

        // The outer loop runs once: the cursor is drained, closed, and the method returns.
        while (true) {
            while ((a != null) && (a.moveToNext())) {
                long id = a.getLong(a.getColumnIndex(MediaStore.Audio.Albums._ID));
                String albumArt = a.getString(a.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                String artist = a.getString(a.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));

                boolean value = isCompilationAlbum(id, mLAudioData);

                // Only the first row seen for each album id is stored.
                if (mAlbumList.get(id) == null) {
                    mAlbumList.put(id, albumArt);
                    mAlbumArtistList.put(id, artist);
                    mAlbumCompilationList.put(id, value);
                }
            }
            cursorClose(a);
            return;
        }
    }

    /**
     * Compilationcheck
     */
    public boolean isCompilationAlbum(Long albumId, String artist) {
        // Decides from media queries: when artist is null it is first read from the Albums table,
        // and an album with no artist at all is not treated as a compilation.
        ContentResolver cr = mActivity.getContentResolver();
        if (artist == null) {
            Cursor c = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.AlbumColumns.ARTIST},
                    MediaStore.Audio.Albums._ID + " = ?", new String[]{albumId + ""}, null);
            while (c != null && c.moveToNext()) {
                artist = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
                break;
            }
            cursorClose(c);
        }
        if (artist == null) {
            return false;
        }
        // True when any matching track of the album has an ARTIST that is NOT LIKE the given
        // artist; SQLite LIKE ignores ASCII case, so artists that differ only in case count as the
        // same.
        Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE},
                "is_music= " + "1" + " AND " +
                        "(" + MediaStore.Audio.Media.DATA + " LIKE ?" +
                        " OR " + MediaStore.Audio.Media.DATA + " LIKE ?" +
                        ")" + " AND " + MediaStore.Audio.Media.ALBUM_ID + " = ? AND " + MediaStore.Audio.Media.ARTIST + " NOT LIKE ?", new String[]{
                        "%/cdreco/%", "%/tair/%", albumId + "", artist}, null);

        boolean isCompilation = false;
        while (c != null && c.moveToNext()) {
            isCompilation = true;
            break;
        }
        cursorClose(c);

        return isCompilation;
    }

    /**
     * Compilationcheck (more than one artist in the album)
     */
    public boolean isCompilationAlbum(Long albumId, AudioData audioData) {
        // Compilation means more than one distinct artist id among the album's matching tracks; an
        // album absent from mapAlbum is not one.
        return audioData.mapAlbum.get(albumId) != null && audioData.mapAlbum.get(albumId).artists.size() > 1;
    }

    // Mediastoredataクラス
    public class AudioData {
        /**
         * mapArtist is keyed by artist name and mapAlbum by album id; both are filled by
         * getAudioDataFromContentResolver.
         */
        public Map<String, ArtistData> mapArtist = new HashMap<String, ArtistData>();
        public Map<Long, AlbumData> mapAlbum = new HashMap<Long, AlbumData>();

        AudioData() {
        }
    }

    public class AlbumData {
        public long album_id;
        public String album;
        public int musicCnt;
        public int musicTotalDuration; // 毫秒
        public Map<Long, String> artists;

        /**
         * Built from an album's first track: one song, that track's duration as the running total
         * (passed as mCont) and its artist as the first entry in artists.
         */
        public AlbumData(long album_id, String album, int mCont, long artistID, String artistValue) {
            musicCnt = 1;
            this.album_id = album_id;
            this.album = album;
            this.musicTotalDuration = mCont;
            artists = new HashMap<Long, String>();
            artists.put(artistID, artistValue);
        }

    }

    /**
     * Pairs an album id with its name so createArtist can count albums by name and remove them by
     * id.
     */
    class AlbumInfo{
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

    public class ArtistData {
        public long artist_id;
        public String artist;
        public int musicCnt;
        public Map<Long, String> albums;

        /**
         * Starts an artist with no tracks and no albums.
         */
        public ArtistData(long artist_id, String artist) {
            musicCnt = 0;
            this.artist_id = artist_id;
            this.artist = artist;
            albums = new HashMap<Long, String>();
        }

        /**
         * Built from an artist's first track, so the count starts at 1 with that track's album.
         */
        public ArtistData(long artist_id, String artist, long albumID, String album) {
            musicCnt = 1;
            this.artist_id = artist_id;
            this.artist = artist;
            albums = new HashMap<Long, String>();
            albums.put(albumID, album);
        }
    }

    /**
     * Media Contents生成
     */
    public AudioData getAudioDataFromContentResolver(Map<Long, TrackData> lcCDRecoAlbum) {
        // Scans every music file under the cdreco or tair path patterns once and aggregates per
        // album (track count, total duration, artist ids) and per artist name, limited to names
        // that appear as artists in the NAS album map.
        AudioData ad = new AudioData();

        // The list of artist
        List<String> l_q_Artist = new ArrayList<String>();
        // Distinct NAS album artists; only these names get mapArtist entries.
        for (Map.Entry<Long, TrackData> entry : lcCDRecoAlbum.entrySet()) {
            TrackData trackData = entry.getValue();
            if (!l_q_Artist.contains(trackData.Artist)) {
                l_q_Artist.add(trackData.Artist);
            }
        }
        Cursor c = mActivity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "is_music= " +
                        "1" + " AND " +
                        "(" + MediaStore.Audio.Media.DATA + " LIKE ?" +
                        " OR " + MediaStore.Audio.Media.DATA + " LIKE ?" +
                        ")", new String[]{
                        "%/cdreco/%", "%/tair/%"}, null);
        while (c != null && c.moveToNext()) {
            String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            String album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            long artist_id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
            long album_id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

            int mDuration = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
            int trackno = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.TRACK)) % 1000;
            // The first track of an album creates its AlbumData; later tracks add one to the
            // count, add their duration, and add their artist id if it is new.
            if (!ad.mapAlbum.containsKey(album_id)) {
                ad.mapAlbum.put(album_id, new AlbumData(album_id, album, mDuration, artist_id, artist));
            } else {
                AlbumData albumData = ad.mapAlbum.get(album_id);
                if (albumData != null) {
                    albumData.musicCnt++;

                    albumData.musicTotalDuration += mDuration;
                    if (!albumData.artists.containsKey(artist_id)) {
                        albumData.artists.put(artist_id, artist);
                    }
                }
            }

            // A track counts for its own artist only when that name is one of the NAS album
            // artists.
            if (l_q_Artist.contains(artist)) {
                if (!ad.mapArtist.containsKey(artist)) {
                    ArtistData data = new ArtistData(artist_id, artist, album_id, album);
                    ad.mapArtist.put(artist, data);
                } else {
                    ArtistData artistData = ad.mapArtist.get(artist);
                    artistData.musicCnt++;
                    if (!artistData.albums.containsKey(album_id)) {
                        artistData.albums.put(album_id, album);
                    }
                }
            }
            // When the NAS map credits the album to a different listed artist, the track also
            // counts for that album artist; a NAS album by X with tracks by Y gives X one track
            // per file, and Y too if Y is listed.
            TrackData cdreco = lcCDRecoAlbum.get(album_id);
            if (cdreco != null && l_q_Artist.contains(cdreco.Artist) && !cdreco.Artist.equals(artist)) {
                if (!ad.mapArtist.containsKey(cdreco.Artist)) {
                    ArtistData data = new ArtistData(cdreco.ArtistId, cdreco.Artist, album_id, album);
                    ad.mapArtist.put(cdreco.Artist, data);
                } else {
                    ArtistData artistData = ad.mapArtist.get(cdreco.Artist);
                    artistData.musicCnt++;
                    if (!artistData.albums.containsKey(album_id)) {
                        artistData.albums.put(album_id, album);
                    }
                }
            }

        }
        cursorClose(c);
        return ad;
    }

    /**
     * Jacket image 取得
     */
    public Bitmap setArtwork(Long albumId, String albumArt) {

        // Lazily creates the access-ordered map with 16 initial capacity and 0.75 load factor.
        if (mArtworkBitmap == null) {
            mArtworkBitmap = new LinkedHashMap<Long, Bitmap>(16, 0.75f, true);
        }

        Bitmap artworkBitmap = null;
        try {
            // An album already cached returns null, so callers receive a bitmap only from the call
            // that loads it.
            if (mArtworkBitmap == null || mArtworkBitmap.get(albumId) != null) {
                return artworkBitmap;
            }

            // Albumartmediafileパス
            Uri mUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);

            // albumtype選択
            artworkBitmap = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), mUri);
            if (artworkBitmap != null) {
                // bitmapサイズ取得
                int height = artworkBitmap.getHeight();
                int width = artworkBitmap.getWidth();

                // Zero-sized bitmaps skip scaling.
                if (height == 0 || width == 0) {
                    artworkBitmap = Bitmap.createBitmap(artworkBitmap);
                    return artworkBitmap;
                }

                // Integer downscale by the larger ratio: 500 x 400 gives max(3, 2) = 3 and 166 x
                // 133, while an image under 320 px on both sides keeps factor 1 and its size.
                int bitmapWScale = width / ARTWORK_SIZE;
                int bitmapHScale = height / ARTWORK_SIZE;
                bitmapWScale = Math.max(bitmapWScale, bitmapHScale);
                if (bitmapWScale <= 1) {
                    bitmapWScale = 1;
                }

                artworkBitmap = Bitmap.createScaledBitmap(artworkBitmap, width / bitmapWScale, height / bitmapWScale,
                        true);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            // Out of memory is absorbed after requesting a collection; the method still returns
            // whatever artworkBitmap holds.
            System.gc();
        } finally {
            // More than 30 entries triggers removal of the 10 least recently used, each recycled
            // before removal; a fresh entry copy is taken each round because the map changes.
            if (mArtworkBitmap != null && ARTWORK_BITMAP_MAX_COUNT < mArtworkBitmap.size()) {
                int iCount = ARTWORK_BITMAP_DELETE_COUNT;
                while (iCount-- > 0) {
                    List<Entry<Long, Bitmap>> entryList = new ArrayList<Entry<Long, Bitmap>>(mArtworkBitmap
                            .entrySet());
                    Entry<Long, Bitmap> e = entryList.get(0);
                    Long key = e.getKey();
                    e.getValue().recycle();
                    mArtworkBitmap.remove(key);
                }
            }
            // Added after trimming, so the new bitmap is never among those recycled.
            if (artworkBitmap != null) {
                mArtworkBitmap.put(albumId, artworkBitmap);
            }
        }

        return artworkBitmap;
    }

    /**
     * Jacket image 获取到
     */
    public void getArtwork(final ArtworkView artworkView,final long id,int postion) {
        // A cached bitmap for the album is shown at once and no task is started.
        if(cacheBitmap.get("" + id) != null){
            artworkView.setImageBitmap(cacheBitmap.get("" + id));
            return;
        }
        // Load tasks are keyed by list position, not by album. Rebinding a position to another
        // album starts a new load for that album.
        LoadBitmapTask oldTask = cacheLoadTask.get(postion + "");
        // A task starts only when this position has none or has one for another album; putting the
        // new task under the same key replaces the old one, whose entryRemoved cancels it if still
        // running.
        if (oldTask == null || oldTask.id != id) {
            LoadBitmapTask loadBitmapTask = new LoadBitmapTask(artworkView,id);
            loadBitmapTask.execute();
            cacheLoadTask.put(postion + "",loadBitmapTask);
        }
        // Show the default jacket until the album art is loaded
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First decodes only the placeholder's dimensions, to choose a sample size before the real
        // decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.nojacket, options);
        // Sample size is the dimension divided by 160, minus one, raised to at least 1: a 640 px
        // placeholder gives 4 - 1 = 3, which BitmapFactory rounds down to the power of two 2.
        int bitmapWScale = (int) Math.floor(options.outWidth / ARTWORK_SIZE) - 1;
        int bitmapHScale = (int) Math.floor(options.outHeight / ARTWORK_SIZE) - 1;
        bitmapWScale = Math.max(bitmapWScale,bitmapHScale);
        if (bitmapWScale <= 1) {
            bitmapWScale = 1;
        }

        options.inSampleSize = bitmapWScale;
        options.inJustDecodeBounds = false;

        mArtworkNOJacket = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.nojacket, options);
        // The placeholder shows until LoadBitmapTask sets the loaded bitmap, which replaces it
        // only if the view's tag still matches.
        artworkView.setImageBitmap(mArtworkNOJacket);
    }

    /**
     * Loads and downscales one album's art on a background thread, stores it in cacheBitmap, and
     * sets it on the view if the view still shows that album.
     */
    private class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        private ArtworkView artworkView;
        private long id;

        public LoadBitmapTask(ArtworkView artworkView, long id) {
            super();
            this.artworkView = artworkView;
            this.id = id;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Albumartmediafileパス
            Uri mUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), id);

            // albumtype選択
            Bitmap artworkBitmap = null;
            try {
                artworkBitmap = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), mUri);

                if (artworkBitmap != null) {
                    // bitmapサイズ取得
                    int height = artworkBitmap.getHeight();
                    int width = artworkBitmap.getWidth();

                    if (height == 0 || width == 0) {
                        artworkBitmap = Bitmap.createBitmap(artworkBitmap);
                        return artworkBitmap;
                    }

                    // Same whole-number downscale as setArtwork.
                    int bitmapWScale = width / ARTWORK_SIZE;
                    int bitmapHScale = height / ARTWORK_SIZE;
                    bitmapWScale = Math.max(bitmapWScale, bitmapHScale);
                    if (bitmapWScale <= 1) {
                        bitmapWScale = 1;
                    }

                    artworkBitmap = Bitmap.createScaledBitmap(artworkBitmap, width / bitmapWScale,
                            height / bitmapWScale, true);
                }
            } catch (IOException e) {
            }finally {
                if (artworkBitmap != null){
                    // Cached from the background thread in finally, so a later getArtwork for this
                    // album hits the cache even if the view has moved on.
                    cacheBitmap.put(id + "",artworkBitmap);
                }
            }
            return artworkBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if(bitmap != null){
                // Sets the bitmap only when the tag is unset or still this album id; a view
                // rebound to another album ignores it.
                if (artworkView.getTag() == null || (Long)artworkView.getTag() == id) {
                    // 防止图片的错乱
                    artworkView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * mArtworkBitmapのリーククリア
     */
    public void recycleBitmap() {

        // Frees the latest placeholder and every bitmap cached by setArtwork; cacheBitmap entries
        // are not touched here.
        if (mArtworkNOJacket != null) {
            mArtworkNOJacket.recycle();
            mArtworkNOJacket = null;
        }

        if (mArtworkBitmap != null) {
            List<Entry<Long, Bitmap>> entryList = new ArrayList<Entry<Long, Bitmap>>(mArtworkBitmap.entrySet());
            Entry<Long, Bitmap> e;

            for (int iCnt = 0; iCnt < entryList.size(); iCnt++) {
                e = entryList.get(iCnt);
                e.getValue().recycle();
            }
            mArtworkBitmap.clear();
            mArtworkBitmap = null;

        }

        // /GCアクティブ化
        System.gc();
    }

    //==================================Music listから============================

    /**
     * を取るtrack
     */
    public ArrayList<TrackData> getAlbumTrack(TrackData track, String selectArtist, boolean isSongAlbum, Map<Long,
            TrackData> lcCDRecoAlbum) {

        // Returns the album's tracks under the cdreco or tair path patterns in TRACK order,
        // optionally filtered to one artist, with each track carrying the kept tracks' total
        // duration and count.
        TrackData data;

        ArrayList<TrackData> mList = new ArrayList<TrackData>();

        ContentResolver cr = mActivity.getContentResolver();
        Cursor cursor = cr.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                "is_music= " + "1" + " AND " +
                        "(" + MediaStore.Audio.Media.DATA + " LIKE ?" +
                        " OR " + MediaStore.Audio.Media.DATA + " LIKE ?" +
                        ")" + " AND " + MediaStore.Audio.Media.ALBUM_ID + " = ?",
                new String[]{"%/cdreco/%", "%/tair/%", "" + track.AlbumId},
                MediaStore.Audio.Media.TRACK);
        int duration = 0;
        int count = 0;
        while ((cursor != null) && (cursor.moveToNext())) {
            data = new TrackData();

            // With isSongAlbum and an artist given, other artists' tracks are dropped unless the
            // album is a compilation whose NAS main artist is the selected artist;
            // mAlbumCompilationList has to be filled by checkCompilation first.
            data.Artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            //performance別表演story track列表生成時に非同時performance track自分自身する場合
            if (isSongAlbum && selectArtist != null && !selectArtist.equals(data.Artist)) {
                //fromCompilationmode場合
                boolean isCompilation = mAlbumCompilationList
                        .get(track.AlbumId);
                String mainArtist = getMainArtistOfAlbum(lcCDRecoAlbum, track.AlbumId);
                if (isCompilation && mainArtist != null && mainArtist.equals(selectArtist)) {
                } else {
                    continue;
                }
            }

            data.TrackId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            data.Album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            data.Title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            try {
                String localFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                File localFile = new File(localFilePath);
                data.localFilePath = localFile.getName();
                data.localDirPath = localFile.getPath().substring(0, localFile.getPath().length() - localFile
                        .getName()
                        .length() - 1);
            } catch (Exception e) {
            }
            data.Duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            data.TrackNo = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)) % 1000;
            // The album id is copied from the argument, not read from the row.
            data.AlbumId = track.AlbumId;
            duration = duration + data.Duration;
            count++;
            data.Artwork = mAlbumList.get(data.AlbumId);
            data.Compilation = mAlbumCompilationList.get(data.AlbumId);
            data.ArtistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));

            mList.add(data);
        }

        cursorClose(cursor);

        // Totals are written after the loop: an album with two tracks by A and one by B, filtered
        // to A, gives each kept track AlbumTrackCount 2 and the sum of those two durations.
        for(TrackData t:mList){
            t.AlbumDuration = duration;
            t.AlbumTrackCount = count;
        }

        return mList;
    }

    /**
     * を取るtrack
     */
    public ArrayList<TrackData> getAlbumTrackByAlbumId(Long albumId, String selectArtist, boolean isSongAlbum,
                                                       Map<Long, TrackData> lcCDRecoAlbum) {

        // Same as getAlbumTrack but takes the album id directly; createAlbumTrack calls it with
        // isSongAlbum false, so all tracks are kept there.
        TrackData data;

        ArrayList<TrackData> mList = new ArrayList<TrackData>();

        ContentResolver cr = mActivity.getContentResolver();
        Cursor cursor = cr.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                "is_music= " + "1" + " AND " +
                        "(" + MediaStore.Audio.Media.DATA + " LIKE ?" +
                        " OR " + MediaStore.Audio.Media.DATA + " LIKE ?" +
                        ")" + " AND " + MediaStore.Audio.Media.ALBUM_ID + " = ?",
                new String[]{"%/cdreco/%", "%/tair/%", "" + albumId},
                MediaStore.Audio.Media.TRACK);
        int duration = 0;
        int count = 0;
        while ((cursor != null) && (cursor.moveToNext())) {
            data = new TrackData();

            data.Artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            //performance別表演story track列表生成時に非同時performance track自分自身する場合
            if (isSongAlbum && selectArtist != null && !selectArtist.equals(data.Artist)) {
                //fromCompilationmode場合
                boolean isCompilation = mAlbumCompilationList
                        .get(albumId);
                String mainArtist = getMainArtistOfAlbum(lcCDRecoAlbum, albumId);
                if (isCompilation && mainArtist != null && mainArtist.equals(selectArtist)) {
                } else {
                    continue;
                }
            }

            data.TrackId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            data.Album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            data.Title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            try {
                String localFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                File localFile = new File(localFilePath);
                data.localFilePath = localFile.getName();
                data.localDirPath = localFile.getPath().substring(0, localFile.getPath().length() - localFile
                        .getName()
                        .length() - 1);
            } catch (Exception e) {
            }
            data.Duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            data.TrackNo = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)) % 1000;
            data.AlbumId = albumId;
            duration = duration + data.Duration;
            count++;
            data.Artwork = mAlbumList.get(data.AlbumId);
            data.Compilation = mAlbumCompilationList.get(data.AlbumId);
            data.ArtistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));

            mList.add(data);
        }

        cursorClose(cursor);

        // Each returned track holds the totals of the kept tracks.
        for(TrackData t:mList){
            t.AlbumDuration = duration;
            t.AlbumTrackCount = count;
        }

        return mList;
    }

    //--------------------------------リスト再生成関連--------------------------------------

    /*** 選択済みtrack一覧設定 */
    public void setSelectTrackList(ArrayList<String> mSelectTrackList) {
        // The list is stored by reference, so later changes to it show on the next redraw.
        this.mSelectTrackList = mSelectTrackList;
    }

    /*** 再生索引位置算出 */
    public int getPlayIndex(int position) {

        // Counts non-header entries before position: with headers at 0 and 4 and tracks between,
        // position 6 gives 4 (positions 1, 2, 3 and 5); without an index the position is returned
        // unchanged.
        if (mIndexPathList == null) {
            return position;
        }

        int iCnt = 0;
        for (int i = 0; i < position; i++) {
            // Positions past the end of the index add nothing to the count.
            if (mIndexPathList.size() <= i) {
                continue;
            }

            if (!isHeader(mIndexPathList.get(i))) {
                iCnt++;
            }
        }
        return iCnt;
    }

    /**
     * Null-safe helpers, since some layouts lack some of the views.
     */
    private void setVisibility(View view,int visibility) {
        if(view != null) {
            view.setVisibility(visibility);
        }
    }

    private void setText(TextView view,String text) {
        if(view != null) {
            view.setText(text);
        }
    }

    /*** MusiclistAll clear */
    public void removeAll() {
        // Replaces the lists without notifying; the list shows the change only after the next
        // notifyDataSetChanged.
        mSectionList = new ArrayList<TrackData>();
        mRowList = new ArrayList<ArrayList<TrackData>>();
        mIndexPathList = new ArrayList<IndexPath>();
    }

    /*** listItem exercise kind regime by request */
    public void setListItemMode(creater_adpter_mode mode) {
        // Takes effect on the next bind and for views inflated afterwards; recycled views keep the
        // layout they were inflated with.
        this.mMode = mode;
    }

    /*** Tracklist追加 */
    public void addTrack(String localFilePath) {

        // Ensures section 0 exists, then appends every music file whose DATA matches localFilePath
        // as a LIKE pattern; the path is passed as given, so % or _ in it act as wildcards.
        if (mRowList == null) {
            mRowList = new ArrayList<ArrayList<TrackData>>();
        }
        if (mRowList.size() == 0) {
            mRowList.add(new ArrayList<TrackData>());
        }
        if (mIndexPathList == null) {
            mIndexPathList = new ArrayList<IndexPath>();
        }
        if (mRowList.size() == 0) {
            return;
        }

        ContentResolver cr = mActivity.getContentResolver();
        ArrayList<TrackData> listTrack = mRowList.get(0);

        // 指定した音楽だけ追加
        Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.DATA + " LIKE ? ", new String[]{
                        localFilePath}, null);
        while ((c != null) && (c.moveToNext())) {
            TrackData data = new TrackData();
            data.Album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            data.Artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            data.Title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
            try {
                String localPath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                File localFile = new File(localPath);
                data.localFilePath = localFile.getName();
                data.localDirPath = localFile.getPath().substring(0,
                        localFile.getPath().length() - localFile.getName().length() - 1);
            } catch (Exception e) {
            }
            data.Duration = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
            data.TrackNo = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.TRACK)) % 1000;
            data.AlbumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

            IndexPath ip = new IndexPath();
            ip.section = 0;
            // The row index is taken before the add, so the new entry points at the appended
            // track.
            ip.row = listTrack.size();
            mIndexPathList.add(ip);
            listTrack.add(data);

            // The artwork path is read per track from the Albums table by album id.
            Cursor artCusor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.Albums._ID + " = ?", new String[]{data.AlbumId + ""}, null);
            if ((artCusor != null) && (artCusor.moveToNext())) {
                data.Artwork = artCusor.getString(artCusor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
            }
            cursorClose(artCusor);
        }
        cursorClose(c);
        if (mRowList.size() != 0) {
            // Removes the first section and appends listTrack, the same list object; with one
            // section this leaves the structure as it was.
            mRowList.remove(0);
        }
        mRowList.add(listTrack);
        // Type none makes getView draw these rows with the track layout.
        mType = creater_adpter_type.none;
        notifyDataSetChanged();
    }

    /*** Track挿入 */
    public void addTrack(String album, String artist, String title, String duration, String localFilePath, int pos) {
        // Appends one row for the first music file matching localFilePath as a LIKE pattern; with
        // no match a TrackData with default fields is still appended.
        if (mRowList == null) {
            mRowList = new ArrayList<ArrayList<TrackData>>();
        }
        if (mRowList.size() == 0) {
            mRowList.add(new ArrayList<TrackData>());
        }
        if (mIndexPathList == null) {
            mIndexPathList = new ArrayList<IndexPath>();
        }
        if (mRowList.size() == 0) {
            return;
        }

        final ArrayList<TrackData> listTrack = mRowList.get(0);

        ContentResolver cr = mActivity.getContentResolver();

        // 指定した音楽だけ追加
        Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.DATA + " LIKE ? ", new String[]{
                        localFilePath}, null);
        TrackData data = new TrackData();
        if ((c != null) && (c.moveToNext())) {
            data.Album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            data.Artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            data.Title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
            try {
                String localPath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                File localFile = new File(localPath);
                data.localFilePath = localFile.getName();
                data.localDirPath = localFile.getPath().substring(0,localFile.getPath().length()
                        - localFile.getName().length()-1);
            } catch (Exception e) {
            }
            data.Duration = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
            data.TrackNo = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.TRACK)) % 1000;
            data.AlbumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

            Cursor artCusor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Albums
                    ._ID + " = ?", new String[]{data.AlbumId + ""}, null);
            if ((artCusor != null) && (artCusor.moveToNext())) {
                data.Artwork = artCusor.getString(artCusor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
            }
            cursorClose(artCusor);
        }

        cursorClose(c);

        IndexPath ip = new IndexPath();
        ip.section = 0;
        ip.row = listTrack.size();
        mIndexPathList.add(ip);
        listTrack.add(data);

        if (mRowList.size() != 0) {
            mRowList.remove(0);
        }
        mRowList.add(listTrack);
        mType = creater_adpter_type.none;
        notifyDataSetChanged();
    }

    /** get music list */
    public ArrayList<TrackData> getMusicList() {

        // Flattens all sections into a new list in order; section 0 is created empty first when
        // missing, so the result is never null.
        if (mRowList == null) {
            mRowList = new ArrayList<ArrayList<TrackData>>();
        }
        if (mRowList.size() == 0) {
            mRowList.add(new ArrayList<TrackData>());
        }

        ArrayList<TrackData> mList = new ArrayList<TrackData>();
        for (int i = 0; i < mRowList.size(); i++) {
            mList.addAll(mRowList.get(i));
        }
        return mList;
    }

    /** set / get playing track */
    public void setPlayTrackIndexPath(int trackIndexPath) {
        // Takes a header-skipping track index, as compared in getViewOfTrack; the list redraws
        // only on the next notify.
        this.mPlayTrackPostion = trackIndexPath;
    }

    public int getPlayTrackIndexPath() {
        return mPlayTrackPostion;
    }

    /*** insert track data */
    public void insertTrack(TrackData data, int position) {

        // Inserts into section 0 at position, which must lie between 0 and its size, and appends
        // an index entry numbered by the index size; the view is not notified.
        if (mRowList == null) {
            mRowList = new ArrayList<ArrayList<TrackData>>();
        }
        if (mRowList.size() == 0) {
            mRowList.add(new ArrayList<TrackData>());
        }
        if (mIndexPathList == null) {
            mIndexPathList = new ArrayList<IndexPath>();
        }

        ArrayList<TrackData> listTrack = mRowList.get(0);

        IndexPath ip = new IndexPath();
        ip.section = 0;
        ip.row = mIndexPathList.size();
        mIndexPathList.add(ip);

        listTrack.add(position, data);

    }

    /**
     * Sets Checked on every row of section 0 and redraws; other sections are untouched.
     */
    public void allSelectOrUnselect(boolean isAll) {
        if (null == mRowList) {
            return;
        }
        if (mRowList.size() == 0) {
            return;
        }

        ArrayList<TrackData> rows = mRowList.get(0);
        for (TrackData data : rows) {
            data.Checked = isAll;
        }
        notifyDataSetChanged();
    }

    /** delete(single) */
    public TrackData remove(int position) {

        // Removes the track at position from section 0 and drops the last index entry, since rows
        // are numbered 0 to n-1; the view is not notified.
        if (mRowList == null) {
            mRowList = new ArrayList<ArrayList<TrackData>>();
        }
        if (mRowList.size() == 0) {
            mRowList.add(new ArrayList<TrackData>());
        }

        ArrayList<TrackData> listTrack = mRowList.get(0);

        TrackData data = listTrack.remove(position);
        mIndexPathList.remove(mIndexPathList.size() - 1);
        if (mRowList.size() != 0) {
            mRowList.remove(0);
        }
        mRowList.add(listTrack);

        return data;
    }

    /** remove checked tracks */
    public ArrayList<TrackData> removeChecked() {

        // Keeps the unchecked rows of section 0 in a new list, renumbers the index 0 to n-1 to
        // match, and returns the kept rows; returns null when there are no sections and does not
        // notify the view.
        ArrayList<TrackData> mList = new ArrayList<TrackData>();
        ArrayList<TrackData> list = new ArrayList<TrackData>();

        if (null == mRowList) {
            return null;
        }
        if (mRowList.size() == 0) {
            return null;
        }
        TrackData data = null;
        ArrayList<IndexPath> mlistip = new ArrayList<IndexPath>();
        for (int iCnt = 0; iCnt < mRowList.get(0).size(); iCnt++) {
            data = mRowList.get(0).get(iCnt);

            // not checked
            if (data.Checked == false) {
                mList.add(data);
                IndexPath ip = new IndexPath();
                ip.section = 0;
                ip.row = mlistip.size();
                mlistip.add(ip);
            } else {
                list.add(data);
            }
        }
        // The new index replaces the old one wholesale, so any header entries are dropped.
        mIndexPathList = mlistip;
        if (mRowList.size() != 0) {
            mRowList.remove(0);
        }
        mRowList.add(mList);
        return mList;
    }

    /** get checked list */
    public ArrayList<HashMap<String, String>> getCheckedList() {
        // Returns one map per row of section 0, checked or not, with album, artist, title and the
        // full path rebuilt as directory + "/" + file; returns null when mRowList is null.
        TrackData data = null;
        ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
        if (mRowList == null) {
            return null;
        }
        for (int i = 0; i < mRowList.get(0).size(); i++) {
            data = mRowList.get(0).get(i);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("album", data.Album);
            map.put("artist", data.Artist);
            map.put("title", data.Title);
            map.put("data", data.localDirPath + "/" + data.localFilePath);
            mList.add(map);
        }
        return mList;
    }

    /**
     * Null-safe close for the cursors these queries return.
     */
    public void cursorClose(Cursor c) {
        if (null != c) {
            c.close();
        }
    }
}
