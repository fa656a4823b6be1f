/*
 * Loads album artwork thumbnails into ImageViews in the background, with one LoadArtworkTask per
 * albumId held in an LruCache of 32 tasks. Each task also stores its finished bitmap. getArtwork
 * tags each view with its albumId and either shows a finished bitmap, attaches the view to a
 * pending task, or starts a new task. A one-permit semaphore makes the background loads run one at
 * a time. albumArtMap remembers full-size decodes and misses per albumDbId. A small placeholder
 * decoded at construction stands in whenever no artwork is found and is never recycled.
 */
package com.evrenia.playlist.artisttabs;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.network.NasContentsDB;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import jp.wellavio.cdreco.R;

public class JacketUtil {
    /**
     * Number of tasks, not bytes: LruCache counts each entry as size 1 because sizeOf is not
     * overridden.
     */
    private static final int ARTWORK_CACHE_NUM = 32;
    public Context mContext;
    private LruCache<String, LoadArtworkTask> mArtworkCache;
    private Bitmap mArtworkNOJacket = null;
    /**
     * Longest side, in pixels, of the thumbnails and of the decoded placeholder.
     */
    private final int ARTWORK_SIZE = 160;
    /**
     * albumDbId maps to a soft reference to a Bitmap, or to "" when no artwork was found, so a miss is not looked up
     * again.
     */
    private Map albumArtMap = new HashMap();

    /**
     * One permit, so doInBackground bodies run one after another even on the thread pool executor.
     */
    private Semaphore mLoadImageSemaphore = null;
    /**
     * Counts finished loads so that onPostExecute can request a garbage collection on every tenth
     * one.
     */
    private int mGcCounter = 0;

    public JacketUtil(Context context) {
        // Runs on eviction, on explicit remove and on replacement. The stored bitmap is recycled
        // unless it is the shared placeholder, but only an eviction cancels the task, which is why
        // getArtwork cancels a task itself before removing it.
        mArtworkCache = new LruCache<String, LoadArtworkTask>(ARTWORK_CACHE_NUM) {
            @Override
            protected void entryRemoved(boolean evicted, String key, LoadArtworkTask oldValue, LoadArtworkTask newValue) {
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
        mContext = context;
        mLoadImageSemaphore = new Semaphore(1);
        // A single retriever shared by every task; the semaphore keeps only one task using it at a
        // time.
        mmr = new MediaMetadataRetriever();
        noJacketBitmap();
    }

    MediaMetadataRetriever mmr;

    /**
     * The boolean is not read; this constructor differs only in decoding the discography
     * placeholder instead of the default one.
     */
    public JacketUtil(Context context, boolean fromDic) {
        mArtworkCache = new LruCache<String, LoadArtworkTask>(ARTWORK_CACHE_NUM) {
            @Override
            protected void entryRemoved(boolean evicted, String key, LoadArtworkTask oldValue, LoadArtworkTask newValue) {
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
        mContext = context;
        mLoadImageSemaphore = new Semaphore(1);
        mmr = new MediaMetadataRetriever();
        noJacketDiscoGraphyBitmap();
    }

    private void noJacketBitmap() {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first decode reads only the dimensions so that a sample size can be chosen
            // before any pixels are allocated.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(mContext.getResources(), R.drawable.nojacket, opt);
            int sw = opt.outWidth / ARTWORK_SIZE + 1;
            int sh = opt.outHeight / ARTWORK_SIZE + 1;
            // Example: a 500x400 resource gives 500/160+1 = 4 and 400/160+1 = 3, so the sample is
            // 4 and the result is about 125x100; the +1 means the sample is at least 1.
            int sample = Math.max(sw, sh);
            if (sample <= 1) {
                sample = 1;
            }
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = sample;
            mArtworkNOJacket = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.nojacket, opt);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
    }

    private void noJacketDiscoGraphyBitmap() {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(mContext.getResources(), R.drawable.noimage_disco, opt);
            int sw = opt.outWidth / ARTWORK_SIZE + 1;
            int sh = opt.outHeight / ARTWORK_SIZE + 1;
            int sample = Math.max(sw, sh);
            if (sample <= 1) {
                sample = 1;
            }
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = sample;
            mArtworkNOJacket = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.noimage_disco, opt);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
    }

    public void getArtwork(ImageView view, String albumId, String albumDbId, long msid, String albumart) {
        try {
            // The tag marks which album the view currently wants, so that onPostExecute can skip
            // views recycled for another album.
            view.setTag(albumId);
            LoadArtworkTask task;
            // The lock is shared with onPostExecute, so the cache and the tasks' view lists are
            // not changed by both at once.
            synchronized (mArtworkCache) {
                Map<String, LoadArtworkTask> cacheMap = mArtworkCache.snapshot();
                Iterator<Map.Entry<String, LoadArtworkTask>> it = cacheMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, LoadArtworkTask> entry = it.next();
                    task = entry.getValue();
                    // Detaches this view from any task that is still loading; if that leaves the
                    // task with no views, the task is cancelled and dropped. At most one such task
                    // is cleared per call.
                    if (task.getBitmap() == null) {
                        if (task.removeView(view)) {
                            task.cancel(true);
                            mArtworkCache.remove(entry.getKey());
                            break;
                        }
                    }
                }

                // get also marks the entry as most recently used, which protects it from the next
                // eviction.
                task = mArtworkCache.get(albumId);

                if (task != null) {
                    Bitmap bitmap = task.getBitmap();
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                        view.setVisibility(View.VISIBLE);
                    } else {
                        // Still loading: the view is added to the task's list and stays hidden
                        // until onPostExecute shows it.
                        task.setView(view);
                        view.setVisibility(View.INVISIBLE);
                    }
                } else {
                    task = new LoadArtworkTask(albumId, albumDbId, msid, albumart);
                    task.setView(view);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // put can evict the least recently used of the 32 tasks, which cancels it and
                    // recycles its bitmap through entryRemoved.
                    mArtworkCache.put(albumId, task);
                    view.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    class LoadArtworkTask extends AsyncTask<Void, Void, Bitmap> {
        private Bitmap mBitmap;
        /**
         * Matched against each view's tag in onPostExecute.
         */
        private String mId;
        /**
         * Key for albumArtMap and for the track lookup in NasContentsDB.
         */
        private String albumDbId;
        private long mMsid;
        private String mPath;
        private ArrayList<ImageView> mViews = new ArrayList<ImageView>();

        public LoadArtworkTask(String id, String Dbid, long msid, String path) {
            mId = id;
            albumDbId = Dbid;
            mMsid = msid;
            mPath = path;
            mBitmap = null;
        }

        public void setView(ImageView view) {
            mViews.add(view);
        }

        /**
         * True only when this view was attached and was the last one, which tells getArtwork that
         * no view is waiting on the task.
         */
        public boolean removeView(ImageView view) {
            if (mViews.remove(view) && mViews.size() == 0) {
                return true;
            } else {
                return false;
            }
        }

        public Bitmap getBitmap() {
            if (mBitmap == null) {
                return null;
            } else {
                return mBitmap;
            }
        }

        private Bitmap getBitmapByAlbumId(long id) {
            Bitmap b = null;
            try {
                Uri uri = Uri.parse("content://media/external/audio/albumart");
                // The URI is built from mMsid; the id argument is not read.
                Uri albumArtUri = ContentUris.withAppendedId(uri, mMsid);
                b = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), albumArtUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return b;
        }


        /**
         * Order: cached result; else the first track with sources.get(TrackData.SOURCE_LOCAL) and both local paths
         * (embedded picture); else the first track with sources.get(TrackData.SOURCE_MEDIA) (mPath if it contains
         * "media_jackets", else the embedded picture from the media paths); else mPath itself.
         * Only that first matching track is tried.
         */
        private Bitmap getAlbumJacket() {
            Bitmap b = null;
            if (albumArtMap.containsKey(albumDbId)) {
                Object mapBitmap = albumArtMap.get(albumDbId);
                // A stored "" marks an earlier miss, so the caller falls back to the placeholder
                // without another lookup.
                if (mapBitmap instanceof String) {
                    return null;
                }
                // A soft reference can be cleared under memory pressure; a null result falls
                // through and loads the artwork again.
                b = ((SoftReference<Bitmap>) mapBitmap).get();
                if (b != null) {
                    return b;
                }
            }

            NasContentsDB nasContentsDB = new NasContentsDB(mContext);
            List<TrackData> list = nasContentsDB.getAlbumTrack(null, albumDbId);

            for (TrackData data : list) {

                if (data.sources.get(TrackData.SOURCE_LOCAL) && data.localDirPath != null && data.localFilePath != null) {
                    byte[] embedded = null;
                    try {
                        mmr.setDataSource(data.localDirPath + "/" + data.localFilePath);
                        embedded = mmr.getEmbeddedPicture();
                    } catch (Exception e) {

                    }
                    // The result is cached either way, so the next request for this albumDbId
                    // skips the retriever.
                    if (embedded != null){
                        b = BitmapFactory.decodeByteArray(embedded, 0, embedded.length);
                        albumArtMap.put(albumDbId, new SoftReference<Bitmap>(b));
                    } else {
                        albumArtMap.put(albumDbId, "");
                    }
                    return b;
                }
            }

            for (TrackData data : list) {
                if (data.sources.get(TrackData.SOURCE_MEDIA)) {
                    // A path containing "media_jackets" is decoded directly instead of reading the
                    // embedded picture.
                    if (mPath != null && !mPath.isEmpty() && mPath.contains("media_jackets")) {
                        b = BitmapFactory.decodeFile(mPath);
                        if (b != null) {
                            albumArtMap.put(albumDbId, new SoftReference<Bitmap>(b));
                        } else {
                            albumArtMap.put(albumDbId, "");
                        }
                    } else if (data.mediaDirPath != null && data.mediaFilePath != null) {
                        byte[] embedded = null;
                        try {
                            mmr.setDataSource(data.mediaDirPath + "/" + data.mediaFilePath);
                            embedded = mmr.getEmbeddedPicture();
                        } catch (Exception e) {

                        }
                        if (embedded != null){
                            b = BitmapFactory.decodeByteArray(embedded, 0, embedded.length);
                            albumArtMap.put(albumDbId, new SoftReference<Bitmap>(b));
                        } else {
                            albumArtMap.put(albumDbId, "");
                        }
                    }

                    // Also reached with b still null and nothing cached when mPath does not match
                    // and the track has no media paths.
                    return b;
                }

            }
            b = BitmapFactory.decodeFile(mPath);
            if (b != null) {
                albumArtMap.put(albumDbId, new SoftReference<Bitmap>(b));
            } else {
                albumArtMap.put(albumDbId, "");
            }
            return b;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap b = null;
            try {
                // cancel(true) can interrupt the wait; the task then returns null without a
                // permit, so there is nothing to release.
                mLoadImageSemaphore.acquire();
            } catch (Exception e) {
                cancel(true);
                return null;
            }
            try {
                if (isCancelled()) {
                    // Cancellation is signalled by throwing into the empty catch below, which
                    // leaves b null so that the placeholder is returned.
                    throw new Exception();
                }
                // Lowest priority keeps artwork decoding from competing with the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                b = getAlbumJacket();

                if (isCancelled()) {
                    throw new Exception();
                }
                if (isCancelled()) {
                    throw new Exception();
                }
                if (b != null) {
                    int w = b.getWidth();
                    int h = b.getHeight();
                    if (w != 0 && h != 0) {
                        double rateW = (double) w * 1.0 / (double) ARTWORK_SIZE;
                        double rateH = (double) h * 1.0 / (double) ARTWORK_SIZE;
                        // Example: for 600x400, rateW = 3.75 and rateH = 2.5, so rate = 3.75 and
                        // the thumbnail is 160x106. For 100x80, rate is 0.625 and is raised to
                        // 1.0, so the image is never enlarged.
                        double rate = Math.max(rateW, rateH);
                        rate = Math.max(rate, 1.0);

                        w = (int) ((double) w / rate);
                        h = (int) ((double) h / rate);
                        Bitmap scaled = Bitmap.createScaledBitmap(b, w, h, true);
                        // createScaledBitmap returns the source when the size is unchanged;
                        // copying keeps the task's bitmap separate from the one held in
                        // albumArtMap, because entryRemoved recycles the task's bitmap.
                        b = (scaled != b) ? scaled : b.copy(b.getConfig(), false);
                    } else {
                        b = Bitmap.createBitmap(b);
                    }
                }
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
                // After an OutOfMemoryError the heap is collected and the placeholder is returned.
                System.gc();
            } finally {
                if (b == null) {
                    b = mArtworkNOJacket;
                }
            }

            // Every exception is caught above, so the permit taken at the start is released on
            // each path that acquired it.
            mLoadImageSemaphore.release();
            return b;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                synchronized (mArtworkCache) {
                    mBitmap = bitmap;
                    int count = 0;
                    Iterator<ImageView> it = mViews.iterator();
                    while (it.hasNext()) {
                        ImageView view = it.next();
                        // Only views still tagged with this album get the image; views reused for
                        // another album keep waiting for their own task.
                        if (view.getTag().equals(mId)) {
                            view.setImageBitmap(mBitmap);
                            view.setVisibility(View.VISIBLE);
                            count++;
                        }
                    }

                    // When no view wants the result, the task is dropped from the cache;
                    // entryRemoved then recycles its bitmap unless it is the placeholder.
                    if (count == 0) {
                        mArtworkCache.remove(mId);
                    }
                }
            } catch (Exception e) {
            }

            try {
                mGcCounter++;
                if (mGcCounter % 10 == 0) {
                    System.gc();
                }
            } catch (Exception e) {
            }
        }
    }

}
