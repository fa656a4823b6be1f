/*
 * Backs a track list for editing a search card's contents, in one of three modes: the card's
 * tracks for viewing (retrieval), the card's tracks with check marks (deletion), or every track in
 * the database sorted by title with initial-letter headers (addition). A create method fills three
 * parallel structures: the section tracks, the row lists, and an ordered list of section/row pairs
 * that maps each adapter position to either a header or a row. getView picks a row layout by mode.
 * Album artwork loads asynchronously through an LRU cache of load tasks keyed by album id, one
 * decode at a time.
 */
package com.evrenia.searchcard.adapter;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Process;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdcreater.data.TrackDataSorter;
import com.evrenia.cdcreater.view.ArtworkView;
import com.evrenia.network.NasContentsDB;
import com.evrenia.network.ReloadTask;
import com.evrenia.util.MiscFunc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import jp.wellavio.cdreco.R;

/**
 * Implements SectionIndexer so a fast-scroll list can jump between initial-letter headers, though
 * real sections exist only in addition mode.
 */
public class SearchCardEditAdapter extends BaseAdapter implements SectionIndexer {

    private Context                          mContext             = null;

    /**
     * Row value that marks an IndexPath as a section header instead of a track row.
     */
    private final int                        INDEX_PATH_ROW_HEADER       = -1;
    private final int                        ITEM_VIEW_TYPE_HEADER       = 0;
    private final int                        ITEM_VIEW_TYPE_ROW          = 1;
    /**
     * Target edge in pixels for decoded artwork; larger images are scaled down to fit within this
     * square.
     */
    private final int                        ARTWORK_SIZE                = 160;
    /**
     * Maximum number of load tasks kept in the artwork cache; the cache counts entries, not bytes.
     */
    private final int                        ARTWORK_CACHE_NUM           = 32;

    private LayoutInflater                   mInflater           = null;
    private Handler                          mHandler            = null;
    private android.content.res.Resources     mResources          = null;
    private NasContentsDB                    mNasDB              = null;
    private ContentResolver                  mContentResolver    = null;
    /**
     * Shared placeholder shown when no artwork can be loaded; it is never recycled by the cache
     * because several tasks may hand it out.
     */
    private Bitmap                           mArtworkNOJacket    = null;
    /**
     * One permit, so background artwork decodes run one at a time across all LoadArtworkTask
     * instances.
     */
    private Semaphore                        mLoadImageSemaphore = null;

    // 絞り込み状態
    public enum creater_edit_adpter_type{
        none,
        retrieval,
        deletion,
        addition
        ;
    }

    /**
     * Chooses which row layout getView uses and whether section headers and index labels are
     * active; set only by the create methods.
     */
    private creater_edit_adpter_type         mType               = creater_edit_adpter_type.none;

    /**
     * In addition mode each entry is the first track seen for a new initial, and header IndexPaths
     * index into this list by section number.
     */
    private List<TrackData>                  mSectionList        = null; // セクションリスト
    private List<ArrayList<TrackData>>       mRowList            = null; // 行リスト(セクションごと)
    private List<IndexPath>                  mIndexPathList      = null; // セクションとインデックスのセット(表示順)

    /**
     * Must run where getMainLooper is available; mHandler posts back to that looper from
     * checkNeedCreateDB.
     */
    public SearchCardEditAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = mContext.getResources();
        mHandler = new Handler(context.getMainLooper());
        mContentResolver = context.getContentResolver();
        mNasDB = new NasContentsDB(mContext);
        mLoadImageSemaphore = new Semaphore(1);

        // ノージャケットを取得
        try {
            // First pass reads only the placeholder's dimensions so a power-of-two style sample
            // size can be picked before decoding pixels.
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(mResources, R.drawable.nojacket, ops);
            // Example: a 500x300 image gives scaleW 500/160+1 = 4 and scaleH 300/160+1 = 2, so it
            // is decoded at a quarter size; even an exact 160-pixel edge yields 2.
            int scaleW = ops.outWidth/ARTWORK_SIZE + 1;
            int scaleH = ops.outHeight/ARTWORK_SIZE + 1;
            int scale = Math.max(scaleW, scaleH);
            // Keeps the sample size at least 1, also when the bounds pass fails and reports a
            // negative size.
            if(scale <= 1) scale = 1;

            ops.inJustDecodeBounds = false;
            ops.inSampleSize = scale;
            // If decoding throws or runs out of memory, the placeholder stays null and the
            // no-artwork fallback in LoadArtworkTask becomes null too.
            mArtworkNOJacket = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.nojacket, ops);
        }catch(Exception e) {
        }catch(OutOfMemoryError e){
        }
    }

    /*
     * プレフィックス検索する
     * @Params prefix : 検索するプレフィックス文字列
     * @Return 行のインデックス
     */
    public int prefixSearch(String prefix) {
        // Returns 0 outside addition mode; in addition mode returns the adapter position of the
        // match, -1 when the sorter finds nothing, or the index reached when an exception stops
        // the scan.
        int i = 0;
        if(mType == creater_edit_adpter_type.addition) {
            try {
                TrackDataSorter.Order order = TrackDataSorter.Order.Title;
                // The sorter searches the title-sorted row list of section 0, so the result is a
                // row index, not an adapter position.
                int row = TrackDataSorter.prefixSearch(mRowList.get(0), prefix, order);
                if(row < 0) return -1;
                // Converts the row index to an adapter position by finding its IndexPath; for the
                // list [header A, row 0, row 1, header B, row 2], row 2 maps to position 4. If no
                // entry matches, the loop ends at the list size.
                for(; i<mIndexPathList.size(); i++) {
                    IndexPath indexPath = mIndexPathList.get(i);
                    if(indexPath.row == row && indexPath.section == 0) {
                        return i;
                    }
                }
            } catch(Exception e) {
            }
        }
        return i;
    }

    @Override
    public int getCount() {
        // Requires a create method or removeAll to have run first, since the index list starts out
        // null.
        return mIndexPathList.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing, and getView callers treat a null
        // item as nothing to draw.
        if(position >= mIndexPathList.size()) {
            return null;
        }
        IndexPath indexPath = mIndexPathList.get(position);
        // Headers resolve through mSectionList by section number; rows resolve through mRowList by
        // section and row.
        if(indexPath.isHeader()) {
            if(mSectionList.size() <= indexPath.section) return null;
            return mSectionList.get(indexPath.section);
        } else {
            if (mRowList.size() <= indexPath.section) return null;
            if (mRowList.get(indexPath.section).size() <= indexPath.row) return null;
            return mRowList.get(indexPath.section).get(indexPath.row);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(mIndexPathList.size() <= position) return null;
        IndexPath indexPath = mIndexPathList.get(position);
        // Headers get their own layout only in none and addition modes; in retrieval and deletion
        // a header position falls through to that mode's row layout.
        if(indexPath.isHeader()) {
            switch (mType) {
                case none:
                case addition:
                    return getViewOfSectionHeader(position, convertView, parent, indexPath);
                case retrieval:
                case deletion:
                default:
                    break;
            }
        }
        switch(mType) {
            case none:
            case retrieval:
                return getViewOfRetrieval(position, convertView, parent, indexPath);
            case deletion:
                return getViewOfDeletion(position, convertView, parent, indexPath);
            case addition:
                return getViewOfAddition(position, convertView, parent, indexPath);
            default:
                break;
        }

        return null;

    } // public View getView(int position, View convertView, ViewGroup parent) {

    @Override
    public boolean isEnabled(int position) {
        if (mIndexPathList == null || mIndexPathList.isEmpty()) {
            return super.isEnabled(position);
        }
        // Header positions cannot be clicked or selected; an empty or null index list defers to
        // the base class.
        return (!mIndexPathList.get(position).isHeader()) && super.isEnabled(position);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, header and row, so the list recycles header views only for headers;
        // getItemViewType returns one of these two constants.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        IndexPath indexPath = mIndexPathList.get(position);
        if(indexPath.isHeader()) {
            return ITEM_VIEW_TYPE_HEADER;
        }
        return ITEM_VIEW_TYPE_ROW;
    }

    /**
     * Counts the track rows before a position, turning an adapter position into a row index that
     * skips headers. For [header, row, row, header, row], position 4 gives 2.
     */
    public int getPlayIndex(int position){
        if (mIndexPathList == null)
            return position;

        int num = 0;
        for (int i = 0; i < position; i++) {
            if (mIndexPathList.size() <= i)
                continue;

            if (!mIndexPathList.get(i).isHeader())
                num++;
        }
        return num;
    }

    /**
     * Loads the tracks stored on the given card into section 0 with one IndexPath per track and no
     * headers, so adapter position equals row index. mSectionList is left as it was.
     */
    public void createDeletion(TrackData searchCardData) {
        mType = creater_edit_adpter_type.deletion;
        mIndexPathList = new ArrayList<>();
        mRowList = new ArrayList<>();
        ArrayList<TrackData> list = mNasDB.getSearchCardTrack(searchCardData.DBSearchCardId);
        int row = 0;
        for(TrackData track : list) {
            mIndexPathList.add(new IndexPath(0, row));
            row++;
        }
        mRowList.add(list);
    }

    /**
     * Same list building as createDeletion; only the mode differs, which switches getView to the
     * read-only layout.
     */
    public void createRerieval(TrackData searchCardData) {
        mType = creater_edit_adpter_type.retrieval;
        mIndexPathList = new ArrayList<>();
        mRowList = new ArrayList<>();
        ArrayList<TrackData> list = mNasDB.getSearchCardTrack(searchCardData.DBSearchCardId);
        int row = 0;
        for(TrackData track : list) {
            mIndexPathList.add(new IndexPath(0, row));
            row++;
        }
        mRowList.add(list);
    }

    /**
     * Builds the full title-sorted library. checkNeedCreateDB may block until the database is
     * rebuilt; its false return would leave the previous contents and mode in place.
     */
    public void createAddition() {
        if(!checkNeedCreateDB()) return;
        mType = creater_edit_adpter_type.addition;
        mIndexPathList = new ArrayList<>();
        mRowList = new ArrayList<>();
        mSectionList = new ArrayList<>();
        ArrayList<TrackData> list = mNasDB.getTrackList(null);
        TrackDataSorter.sort(list, TrackDataSorter.Order.Title);
        // 頭文字が変わるごとにセクションヘッダを追加(行はすべてセクション0に属する)
        char prevInitial = '-';
        // Starts at -1 so the first header gets section 0, matching its index in mSectionList.
        int section = -1;
        int row = 0;
        for(TrackData track : list) {
            // Stores the initial on each track so section headers can display it later through
            // getItem.
            char initial = TrackDataSorter.InitialCharacter(track.Title);
            track.SectionName = initial;
            if(prevInitial != initial) {
                section++;
                // Headers number sections in order while rows all stay in section 0 with a running
                // row count. Titles Apple, Avocado, Banana give [header 0, row 0, row 1, header 1,
                // row 2].
                mIndexPathList.add(new IndexPath(section, INDEX_PATH_ROW_HEADER));
                mSectionList.add(track);
                prevInitial = initial;
            }
            mIndexPathList.add(new IndexPath(0, row));
            row++;
        }
        mRowList.add(list);
    }

    /**
     * One task per album id: it decodes the artwork once, remembers the result, and delivers it to
     * every ImageView that asked for that album while it was pending.
     */
    class LoadArtworkTask extends AsyncTask<Void, Void, Bitmap> {
        private ArrayList<ImageView> mViews = new ArrayList<ImageView>();
        private String mId = null;
        /**
         * A value above zero is tried first as a MediaStore album id; the file path is the
         * fallback.
         */
        private long mMsid = 0;
        private String mPath = null;
        private Bitmap mBitmap = null;

        public LoadArtworkTask(String id, long msid, String path) {
            super();
            mId = id;
            mMsid = msid;
            mPath = path;
            mBitmap = null;
        }

        public void setView(ImageView v) {
            mViews.add(v);
            return;
        }
        /**
         * Returns true only when the view was in the list and was the last one waiting, which
         * tells getArtwork the task can be cancelled.
         */
        public boolean removeView(ImageView v) {
            if(mViews.remove(v)) {
                return mViews.size() == 0 ? true : false;
            } else {
                return false;
            }
        }

        /**
         * Null while the task is pending; getArtwork relies on this to tell finished tasks from
         * pending ones.
         */
        public Bitmap getBitmap(){
            if(mBitmap == null) return null;
            return mBitmap;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap artworkBitmap = null;

            try{
                // An interrupted wait for the decode permit cancels the task without taking the
                // permit, so nothing needs releasing on this path.
                mLoadImageSemaphore.acquire();
            } catch (Exception e) {
                this.cancel(true);
                return null;
            }
            try {
                // Cancellation is checked between each costly step, and throwing jumps to the
                // fallback in finally.
                if(this.isCancelled()) throw new Exception();
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

                if(mMsid > 0) {
                    try {
                        // Asks MediaStore's album art provider for the art of this album id; any
                        // failure leaves the bitmap null so the file path is tried.
                        Uri msBitmap = ContentUris.withAppendedId(
                                Uri.parse("content://media/external/audio/albumart"), mMsid);
                        artworkBitmap = MediaStore.Images.Media.getBitmap(mContentResolver, msBitmap);
                    } catch(Exception ex) {
                    }
                }
                if(this.isCancelled()) throw new Exception();
                if(artworkBitmap == null && mPath != null && !mPath.isEmpty()) {
                    try {
                        artworkBitmap = BitmapFactory.decodeFile(mPath);
                    } catch(Exception e) {
                    }
                }

                if(this.isCancelled()) throw new Exception();
                if(artworkBitmap != null) {
                    int w = artworkBitmap.getWidth();
                    int h = artworkBitmap.getHeight();
                    // Zero-size bitmaps are copied instead of scaled.
                    if(w == 0 || h == 0) {
                        artworkBitmap = Bitmap.createBitmap(artworkBitmap);
                    } else {
                        // Scales to fit within the 160-pixel square while keeping the aspect ratio
                        // and never enlarging. For 640x480, scales are 4 and 3, so the result is
                        // 160x120; a 100x80 image keeps its size.
                        double scaleW = w*1.0/(double)ARTWORK_SIZE;
                        double scaleH = h*1.0/(double)ARTWORK_SIZE;
                        double scale = Math.max(Math.max(scaleW, scaleH), 1);
                        w = (int)(w/scale);
                        h = (int)(h/scale);
                        artworkBitmap = Bitmap.createScaledBitmap(artworkBitmap,w,h,true);
                    }
                }
            } catch(Exception e) {
            } catch(OutOfMemoryError e) {
                // After an out-of-memory error, asks for a collection and falls back to the
                // placeholder.
                System.gc();
            } finally {
                // Every exit through this block returns a bitmap, the placeholder when nothing was
                // decoded or the task was cancelled.
                if(artworkBitmap == null) {
                    artworkBitmap = mArtworkNOJacket;
                }
            }
            // Reached on every path that acquired the permit, since both catch blocks fall through
            // to it.
            mLoadImageSemaphore.release();

            return artworkBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try{
                synchronized(mArtworkCache) {
                    mBitmap = result;

                    int count = 0;
                    for(ImageView view : mViews) {
                        // Recycled list views get new tags, so only views still tagged with this
                        // album id receive the image; the rest were reassigned to other albums.
                        if(view.getTag().equals(mId)) {
                            count++;
                            view.setImageBitmap(result);
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    // When no view still wants this album, the entry is dropped; entryRemoved then
                    // recycles the new bitmap unless it is the placeholder.
                    if(count == 0) {
                        mArtworkCache.remove(mId);
                    }
                }
            } catch(Exception e) {
            }
            try {
                // Requests a garbage collection after every tenth completed load.
                mGcCounter++;
                if(mGcCounter%10 == 0) System.gc();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Holds load tasks, not bitmaps, so a pending load and a finished one share one entry per
     * album id. Without an overridden size, each entry counts as 1, giving a 32-album limit.
     */
    private LruCache<String,LoadArtworkTask>   mArtworkCache = new LruCache<String,LoadArtworkTask>(ARTWORK_CACHE_NUM) {
        @Override
        protected void entryRemoved(boolean evicted, String key, LoadArtworkTask oldValue, LoadArtworkTask newValue) {
            try {
                Bitmap b = oldValue.getBitmap();
                if(b != null && b != mArtworkNOJacket) b.recycle();
                if(evicted) {
                    oldValue.cancel(true);
                }
            } catch(Exception e) {
            }
        }
    };
    /**
     * Shared count of finished artwork loads, read in onPostExecute to space out garbage
     * collections.
     */
    private int                         mGcCounter = 0;

    /**
     * Uses the holder's album field for the header label and shows the initial stored on the
     * section's first track.
     */
    public View getViewOfSectionHeader(int position, View convertView, ViewGroup parent, IndexPath indexPath) {
        View v = convertView;
        MusicItem item;

        if (v == null) {
            v = mInflater.inflate(R.layout.list_playlist_section, parent, false);
            item = new MusicItem();
            item.album = (TextView)v.findViewById(R.id.list_section_name);
            v.setTag(item);
        } else {
            item = (MusicItem)v.getTag();
        }

        TrackData track = (TrackData)getItem(position);
        if(track != null) {
            if(item.album != null) item.album.setText(String.valueOf(track.SectionName));
        }

        return v;
    }

    public View getViewOfAddition(int position, View convertView, ViewGroup parent, IndexPath indexPath) {
        View v = convertView;
        MusicItem item;
        // Looked up before inflating so a null item still returns a reusable, empty view.
        TrackData track = (TrackData)getItem(position);

        if (v == null) {
            v = mInflater.inflate(R.layout.list_playlist_track, parent, false);
            item = new MusicItem();
            item.trackName = (TextView)v.findViewById(R.id.list_track_name);
            item.album = (TextView)v.findViewById(R.id.list_track_album);
            item.other = (TextView)v.findViewById(R.id.list_track_other);
            item.artist = (TextView)v.findViewById(R.id.list_track_artist);
            item.artwork = (ArtworkView)v.findViewById(R.id.list_track_image);
            item.trackNo = (TextView)v.findViewById(R.id.list_track_no);
            item.label_format = (TextView)v.findViewById(R.id.list_label_format);
            item.label_local = (TextView)v.findViewById(R.id.list_label_local);
            item.label_nas = (TextView)v.findViewById(R.id.list_label_nas);
            item.label_media = (TextView)v.findViewById(R.id.list_label_media);
            item.menuButton = (ImageButton)v.findViewById(R.id.list_menu_button);
            // The row menu button is hidden here.
            if(item.menuButton.getVisibility() == View.VISIBLE) item.menuButton.setVisibility(View.GONE);
            v.setTag(item);
        } else {
            item = (MusicItem)v.getTag();
        }

        if(track != null) {
            if(item.trackName != null) {
                String trackName = track.Title;
                // Null, empty or the generic unknown string all show the title-specific
                // placeholder; album and artist follow the same rule below.
                if(trackName == null || trackName.isEmpty() || trackName.equals(mContext.getString(R.string.unknown))) {
                    trackName = mResources.getString(R.string.unknown_title);
                }
                item.trackName.setText(trackName);
            }
            if(item.album != null) {
                String albumName = track.Album;
                if(albumName == null || albumName.isEmpty() || albumName.equals(mContext.getString(R.string.unknown))) {
                    albumName = mResources.getString(R.string.unknown_album);
                }
                item.album.setText(albumName);
            }
            if(item.artist != null) {
                // getView calls this method only in addition mode, so on that path the artist line
                // is always shown.
                if(track.Compilation || mType == creater_edit_adpter_type.addition) {
                    item.artist.setVisibility(View.VISIBLE);
                } else {
                    item.artist.setVisibility(View.GONE);
                }
                String artistName = track.Artist;
                if(artistName == null || artistName.isEmpty() || artistName.equals(mContext.getString(R.string.unknown))) {
                    artistName = mResources.getString(R.string.unknown_artist);
                }
                item.artist.setText(artistName);
            }
            if(item.other != null) {
                // Japanese locales format the duration through a string resource; other locales
                // show the alternative duration string alone.
                if(Locale.getDefault().getLanguage().equals("ja")) {
                    item.other.setText(String.format(mContext.getString(R.string.text_display_add_track_time3),
                            MiscFunc.DurationStrMS(track.Duration)));
                } else {
                    item.other.setText(String.format("%1$s", MiscFunc.DurationStrMS2(track.Duration)));
                }
            }
            if(item.trackNo != null) {
                item.trackNo.setText(track.TrackNo+".");
            }
            if(item.artwork != null) {
                // Artwork is keyed by the database album id, so tracks from one album share a
                // single cache entry and load.
                getArtwork(item.artwork, track.DBAlbumId, track.AlbumId, track.Artwork);
            }
            if(item.menuButton != null) {
                // Tags the menu button with the adapter position so a click handler can find the
                // row.
                item.menuButton.setTag(position);
            }
            if(item.label_format != null) {
                // The local path is checked before the NAS path, so a local file decides the
                // format even when the NAS copy differs.
                if(track.localFilePath != null && track.localFilePath.toLowerCase(Locale.getDefault()).endsWith(".m4a")) {
                    item.label_format.setText(R.string.format_aac);
                } else if(track.localFilePath != null && track.localFilePath.toLowerCase(Locale.getDefault()).endsWith(".flac")) {
                    item.label_format.setText(R.string.format_flac);
                } else if(track.nasFilePath != null && track.nasFilePath.toLowerCase(Locale.getDefault()).endsWith(".m4a")) {
                    item.label_format.setText(R.string.format_aac);
                } else if(track.nasFilePath != null && track.nasFilePath.toLowerCase(Locale.getDefault()).endsWith(".flac")) {
                    item.label_format.setText(R.string.format_flac);
                } else {
                    item.label_format.setText(R.string.format_unknown);
                }
            }
            if(item.label_local != null) {
                // Each source label gets its own color when that source holds the track and the
                // off color otherwise; the codes 0, 1 and 2 match setLabelColor.
                if(track.sources.get(TrackData.SOURCE_LOCAL)) {
                    setLabelColor(item.label_local, 0, true);
                } else {
                    setLabelColor(item.label_local, 0, false);
                }
            }
            if(item.label_nas != null) {
                if(track.sources.get(TrackData.SOURCE_NAS)) {
                    setLabelColor(item.label_nas, 1, true);
                } else {
                    setLabelColor(item.label_nas, 1, false);
                }
            }
            if(item.label_media != null) {
                if(track.sources.get(TrackData.SOURCE_MEDIA)) {
                    setLabelColor(item.label_media, 2, true);
                } else {
                    setLabelColor(item.label_media, 2, false);
                }
            }
        }
        return v;
    }

    /**
     * Only the section 0 list is touched, which holds every row in all three modes.
     */
    public void setCheckAll(boolean checked){
        for (TrackData data : mRowList.get(0)) {
            data.Checked = checked;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the song card ids of checked rows in list order; an empty list means nothing is
     * checked.
     */
    public ArrayList<String> getIdChecked(){
        ArrayList<String> trackIdList = new ArrayList<>();
        for (TrackData data : mRowList.get(0)) {
            if (data.Checked)
                trackIdList.add(data.SongCardID);
        }
        return trackIdList;
    }

    public View getViewOfRetrieval(int position, View convertView, ViewGroup parent, IndexPath indexPath) {
        View v = convertView;
        MusicItem item;

        if (v == null) {
            v = mInflater.inflate(R.layout.list_searchcard_edit_retrieval, parent, false);
            item = new MusicItem();
            item.trackName = (TextView)v.findViewById(R.id.list_sub_retrieval_name);
            item.other = (TextView)v.findViewById(R.id.list_sub_retrieval_other);
            // The checkbox view exists in this shared layout but is hidden in read-only mode.
            item.isSelected = (CheckBox)v.findViewById(R.id.deletion_checkbox);
            item.playIndicator = (ImageView) v.findViewById(R.id.list_track_sound_icon);
            item.tvArtistInfo = (TextView)v.findViewById(R.id.tv_tack_artist);
            item.artworkView = (ArtworkView)v.findViewById(R.id.list_track_image);
            item.isSelected.setVisibility(View.GONE);
            v.setTag(item);
        } else {
            item = (MusicItem)v.getTag();
        }

        TrackData track = (TrackData)getItem(position);
        if(track != null) {
            if(item.trackName != null) {
                String trackName = track.Title;
                if(trackName == null || trackName.isEmpty() || trackName.equals(mContext.getString(R.string.unknown))) {
                    trackName = mResources.getString(R.string.unknown_title);
                }
                // Retrieval has no headers, so position+1 is the track's 1-based number on the
                // card.
                item.trackName.setText(String.valueOf(position+1)+"."+trackName);
            }
            if(item.other != null) {
                String albumName = track.Album;
                if(albumName == null || albumName.isEmpty() || albumName.equals(mContext.getString(R.string.unknown))) {
                    albumName = mResources.getString(R.string.unknown_album);
                }
                item.other.setText(albumName);
            }
            if (item.tvArtistInfo != null) {
                String artistName = track.Artist;
                // Unlike the other fields, only null or empty artists are replaced here.
                if(artistName == null || artistName.isEmpty()) {
                    artistName = mContext.getString(R.string.unknown_artist);
                }
                item.tvArtistInfo.setText(artistName);
            }
        }

        // Read-only rows never show the playing indicator.
        item.playIndicator.setVisibility(View.GONE);
        return v;
    }

    public View getViewOfDeletion(int position, View convertView, ViewGroup parent, IndexPath indexPath) {
        View v = convertView;
        MusicItem item;

        if (v == null) {
            // Uses the same layout as retrieval; the visible checkbox marks deletion.
            v = mInflater.inflate(R.layout.list_searchcard_edit_retrieval, parent, false);
            item = new MusicItem();
            item.trackName = (TextView)v.findViewById(R.id.list_sub_retrieval_name);
            item.other = (TextView)v.findViewById(R.id.list_sub_retrieval_other);
            item.isSelected = (CheckBox)v.findViewById(R.id.deletion_checkbox);
            item.playIndicator = (ImageView) v.findViewById(R.id.list_track_sound_icon);
            item.tvArtistInfo = (TextView)v.findViewById(R.id.tv_tack_artist);
            item.artworkView = (ArtworkView)v.findViewById(R.id.list_track_image);
            item.isSelected.setVisibility(View.VISIBLE);
            v.setTag(item);
        } else {
            item = (MusicItem)v.getTag();
        }

        final TrackData track = (TrackData)getItem(position);
        // The checkbox shows the track's Checked flag on every bind and is disabled so it cannot
        // change on its own; taps go to the row listener instead.
        item.isSelected.setChecked(track.Checked);
        item.isSelected.setEnabled(false);
        // A new listener is set on every bind so a recycled view toggles the track it now shows;
        // redrawing then refreshes the checkbox.
        v.setOnClickListener(new View.OnClickListener(){
            public void onClick(View vv) {
                boolean c = !track.Checked;
                track.Checked = c;
                notifyDataSetChanged();
            }
        });

        if(track != null) {
            if(item.trackName != null) {
                String trackName = track.Title;
                if(trackName == null || trackName.isEmpty() || trackName.equals(mContext.getString(R.string.unknown))) {
                    trackName = mResources.getString(R.string.unknown_title);
                }
                item.trackName.setText(String.valueOf(position + 1) + "." + trackName);
            }
            if(item.other != null) {
                String albumName = track.Album;
                if(albumName == null || albumName.isEmpty() || albumName.equals(mContext.getString(R.string.unknown))) {
                    albumName = mResources.getString(R.string.unknown_album);
                }
                item.other.setText(albumName);
            }
            if (item.tvArtistInfo != null) {
                item.tvArtistInfo.setText(track.Artist);
            }
        }

        // Only the row matching the position set by updatePlayIndicatorPosition shows the
        // indicator; in deletion mode the others are removed from layout instead of left blank.
        if(playPosition != -1 && playPosition == position) {
            item.playIndicator.setVisibility(View.VISIBLE);
        } else {
            item.playIndicator.setVisibility(View.INVISIBLE);
            if (mType == creater_edit_adpter_type.deletion)
                item.playIndicator.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * One adapter position: a header when row is the sentinel, with section giving its index in
     * mSectionList; otherwise a row at row within mRowList.get(section), where section is always 0
     * in the create methods.
     */
    public class IndexPath {
        int section = 0;
        int row;
        IndexPath() {
        }
        IndexPath(int s, int r) {
            section = s;
            row = r;
        }
        boolean isHeader() {
            return row == INDEX_PATH_ROW_HEADER ? true : false;
        }
    }

    /**
     * View holder stored as the tag of each inflated row, so recycled views skip findViewById;
     * each layout fills only the fields it has, the rest stay null.
     */
    private class MusicItem {
        TextView album;
        TextView artist;
        TextView trackName;
        TextView other;
        ArtworkView artwork;
        ArtworkView artworkView;
        TextView trackNo;
        TextView label_format;
        TextView label_local;
        TextView label_nas;
        TextView label_media;
        ImageButton menuButton;
        CheckBox isSelected;
        TextView edit;
        ImageView playIndicator;
        TextView tvArtistInfo;
    }

    /**
     * Returns at once if the database already exists; otherwise starts a reload on the main looper
     * and blocks the calling thread until the reload finishes. Both paths return true. The wait
     * completes only if the posted runnable can run while this thread waits, so the caller must be
     * off the main looper.
     */
    private boolean checkNeedCreateDB() {
        final Object waitObject = new Object();
        // One-element array, so the anonymous callback can change a flag that the waiting thread
        // reads.
        final boolean[] finished = {false};

        NasContentsDB nasDB = new NasContentsDB(mContext);
        if(nasDB.doesDatabaseExist()) return true;

        mHandler.post(new Runnable(){
            @Override
            public void run() {
                ReloadTask task = new ReloadTask(mContext, new ReloadTask.ReloadCallback(){
                    @Override
                    public void onFinish(boolean hasError, boolean cancelled) {
                        // The flag is set and waiters notified before the dialog is posted, so the
                        // waiting caller is released regardless of the reload's outcome.
                        synchronized(waitObject) {
                            finished[0] = true;
                            waitObject.notifyAll();
                        }
                        // The dialog is posted only when the reload ended with neither an error
                        // nor a cancel.
                        if(!hasError && !cancelled) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                                    dialog.setTitle(R.string.dialog_error);
                                    dialog.setMessage(R.string.dialog_db_faild);
                                    dialog.setPositiveButton(R.string.dialog_ok, null);
                                    dialog.show();
                                }
                            });
                        }
                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        synchronized(waitObject) {
            try {
                // Loops on the flag so a spurious wakeup cannot end the wait early; an interrupt
                // ends it without the flag set.
                while (!finished[0]) {
                    waitObject.wait();
                }
            } catch (InterruptedException e) {
            }
        }

        return true;
    }

    /**
     * Tags the view with the album id first, so a pending load that finishes later updates this
     * view only if the tag still matches. All cache access happens under the cache lock, shared
     * with onPostExecute.
     */
    public void getArtwork(ImageView view, String dbAlbumId, long msid, String path) {
        try{
            view.setTag(dbAlbumId);

            synchronized(mArtworkCache) {
                // 読み込み中のタスクからこのビューを外し、待つビューがなくなればキャンセル
                Map<String, LoadArtworkTask> cachemap = mArtworkCache.snapshot();
                // Works on a snapshot because removing entries while iterating the live cache is
                // not allowed. Only pending tasks can hold waiting views, and the scan stops after
                // the first task it cancels.
                for (Map.Entry<String, LoadArtworkTask> entry : cachemap.entrySet()) {
                    LoadArtworkTask t = entry.getValue();
                    if(t.getBitmap() == null) {
                        if(t.removeView(view)) {
                            t.cancel(true);
                            mArtworkCache.remove(entry.getKey());
                            break;
                        }
                    }
                }
                // This get also marks the entry as recently used. A finished task fills the view
                // at once; a pending one gets the view added and keeps it hidden until
                // onPostExecute.
                LoadArtworkTask task = mArtworkCache.get(dbAlbumId);
                if(task != null) {
                    Bitmap bitmap = task.getBitmap();
                    if(bitmap != null) {
                        view.setImageBitmap(bitmap);
                        view.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        task.setView(view);
                        view.setVisibility(View.INVISIBLE);
                        return;
                    }
                } else {
                    // The task starts before it is cached. A put past 32 entries evicts the least
                    // recently used task, which entryRemoved cancels and whose bitmap it recycles.
                    LoadArtworkTask newtask = new LoadArtworkTask(dbAlbumId, msid, path);
                    newtask.setView(view);
                    newtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    mArtworkCache.put(dbAlbumId, newtask);
                    view.setVisibility(View.INVISIBLE);
                    return;
                }
            }
        } catch(Exception ex){
        }
    }

    /**
     * Source codes are 0 local, 1 NAS and 2 media. The off state gives background and text the
     * same color.
     */
    private void setLabelColor(TextView view, int source, boolean on) {

        if(view == null) return;

        if(on) {
            if (source == 0) {
                view.setBackgroundResource(R.drawable.border_local);
                view.setTextColor(mResources.getColor(R.color.label_local));
            }

            if (source == 1) {
                view.setBackgroundResource(R.drawable.border_nas);
                view.setTextColor(mResources.getColor(R.color.label_nas));
            }

            if (source == 2) {
                view.setBackgroundResource(R.drawable.border_media);
                view.setTextColor(mResources.getColor(R.color.label_media));
            }
        } else {
            view.setBackgroundColor(mResources.getColor(R.color.label_off));
            view.setTextColor(mResources.getColor(R.color.label_off));
        }

    }

    /**
     * Empties the lists but keeps the current mode. evictAll sends every cached task to
     * entryRemoved as evicted, so pending loads are cancelled and decoded bitmaps recycled.
     */
    public void removeAll() {
        mSectionList = new ArrayList<>();
        mRowList = new ArrayList<>();
        mIndexPathList = new ArrayList<>();
        synchronized(mArtworkCache) {
            try {
                mArtworkCache.evictAll();
            } catch(Exception e){
            }
        }
        System.gc();
    }

    /**
     * Returns the live list, not a copy, so changes by the caller change what the adapter shows.
     */
    public List<ArrayList<TrackData>> getTrackList(){
        return mRowList;
    }

    /**
     * Adapter position of the playing track, or -1 for none; compared directly with positions in
     * getViewOfDeletion.
     */
    private int playPosition = -1;
    public void updatePlayIndicatorPosition(int position) {
        playPosition = position;
        notifyDataSetChanged();
    }

    // --------------------------------------------------------------------------------------------
    // セクション管理
    // --------------------------------------------------------------------------------------------
    private boolean isDispIndexLabel() {
        // Index labels and real sections exist only in addition mode.
        if(mType == creater_edit_adpter_type.addition ) return true;
        return false;
    }
    @Override
    public Object[] getSections() {
        // In addition mode the sections are the first track of each initial; other modes offer one
        // empty label so the indexer always has a section 0.
        if(isDispIndexLabel()) {
            return mSectionList.toArray();
        } else {
            String[] emptyStringArray = new String[1];
            emptyStringArray[0] = "";
            return emptyStringArray;
        }
    }
    @Override
    public int getPositionForSection(int sectionIndex) {
        try {
            // Without sections, section 0 maps to the top and any other index to one past the last
            // position.
            if(!isDispIndexLabel()) return sectionIndex != 0 ? mIndexPathList.size() : 0;
            for(int i=0; i < mIndexPathList.size(); i++) {
                IndexPath indexPath = mIndexPathList.get(i);
                // Finds the header IndexPath for the section. For [header 0, row, row, header 1,
                // row], section 1 maps to position 3; an unknown section falls through to the list
                // size.
                if (indexPath.isHeader() && indexPath.section == sectionIndex) {
                    return i;
                }
            }
        } catch(Exception e) {
        }
        return mIndexPathList.size();
    }
    @Override
    public int getSectionForPosition(int position) {
        int s = 0;
        try {
            if(!isDispIndexLabel()) return 0;
            for(int i=0; i <= position; i++) {
                IndexPath indexPath = mIndexPathList.get(i);
                if (indexPath.isHeader()) {
                    s = indexPath.section;
                }
            }
        } catch(Exception e) {
        }
        return s;
    }


}
