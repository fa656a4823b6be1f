/*
 * Fills song rows with a numbered title, album and artist, and separately loads album artwork into
 * image views off the main thread. getArtwork tags a view with an id and detaches it from any
 * still-loading task. It then shows a finished bitmap from the cache, attaches the view to a load
 * already running, or starts a new LoadArtworkTask. Each task reads media store album art, else
 * decodes a file, scales it and falls back to a placeholder. onPostExecute draws the result only
 * on views whose tag still equals its id. The cache and the task view lists are shared between
 * both paths under the cache's lock.
 */
package com.evrenia.searchcard.trackmovement;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Process;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrenia.cdcreater.view.ArtworkView;
import com.evrenia.network.NasContentsDB;
import com.evrenia.searchcard.SongCard;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Semaphore;

import jp.wellavio.cdreco.R;

// Viewに対する画像の設定
// AsyncTaskでbitmapを作成して非同期に表示する
// 同じボタンで処理途中のbitmapがあれば、それをViewに表示する
// bitmapの作成が終わった時点で他のViewがあれば、指定のTagを比較して同じであればViewに表示する

public class MovementAdapter extends ArrayAdapter<SongCard> {

	/**
	 * Counts finished artwork loads; onPostExecute requests a garbage collection on every tenth,
	 * e.g. after the 10th and 20th.
	 */
	private int mGcCounter = 0;

	private final int INDEX_PATH_ROW_HEADER = -1;
	private final int ITEM_VIEW_TYPE_HEADER = 0;
	private final int ITEM_VIEW_TYPE_ROW = 1;

	/**
	 * Longest side, in pixels, that loaded artwork is scaled down to and that the placeholder is
	 * sampled toward.
	 */
	private final int ARTWORK_SIZE = 160;
	private final int ARTWORK_CACHE_NUM = 32;

	private Context mContext;
	private NasContentsDB mNasDB = null;
	private ContentResolver mContentResolver = null;
	private Bitmap mArtworkNOJacket = null;
	/**
	 * Created with one permit, so only one doInBackground decodes at a time even though tasks run
	 * on the thread pool.
	 */
	private Semaphore mLoadImageSemaphore = null;

	/**
	 * Maps a row id to its task, which also holds the finished bitmap, so one entry serves as both
	 * an in-flight load and a cached result; with the default size of one per entry it keeps at
	 * most ARTWORK_CACHE_NUM tasks.
	 */
	private LruCache<String, LoadArtworkTask> mArtworkCache = new LruCache<String, LoadArtworkTask>(ARTWORK_CACHE_NUM)
	{
		@Override
		protected void entryRemoved(boolean evicted, String key, LoadArtworkTask oldValue,
				LoadArtworkTask newValue) {
			// Runs on eviction, remove and replacement; the shared placeholder is never recycled
			// because every row showing it would break, and only evicted tasks are cancelled here
			// since getArtwork cancels its own removals.
			try {
				Bitmap bitmap = oldValue.getBitmap();
				if (bitmap != null) {
					if (bitmap != mArtworkNOJacket) {
						bitmap.recycle();
					}
				}
				if (evicted) {
					oldValue.cancel(true);
				}
			} catch(Exception e) {
			}
		}
	};

	class LoadArtworkTask extends AsyncTask<Void, Void, Bitmap>
	{
		private String mId;
		private String mPath;
		private long mMsid;
		private Bitmap mBitmap;
		/**
		 * Image views waiting for this load; several rows can wait on the same id.
		 */
		private ArrayList<ImageView> mViews = new ArrayList<ImageView>();

		public LoadArtworkTask(String id, long msid, String path)
		{
			super();
			mId = id;
			mMsid = msid;
			mPath = path;
			mBitmap = null;
		}

		public void setView(ImageView view)
		{
			mViews.add(view);
		}

		/**
		 * Returns true only when the view was attached and its removal leaves none waiting,
		 * telling the caller the task can be dropped.
		 */
		public boolean removeView(ImageView view)
		{
			if (mViews.remove(view)) {
				if (mViews.size() == 0) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Stays null until onPostExecute stores the result; callers read null as still loading.
		 */
		public Bitmap getBitmap()
		{
			if (mBitmap == null) {
				return null;
			} 
			return mBitmap;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			try {
				// Blocks until the single permit is free; if interrupted, no permit was taken, so
				// the task cancels itself and returns without releasing.
				mLoadImageSemaphore.acquire();
			} catch (Exception e) {
				this.cancel(true);
				return null;
			}
			try {
				// Throwing on cancel jumps to the catch below, skipping the remaining work while
				// still reaching the release.
				if (isCancelled()) {
					throw new Exception();
				}
				Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
				// First source is system album art for a positive media store id; a failure leaves
				// bitmap null.
				if (mMsid > 0) {
					try {
						Uri uri = Uri.parse("content://media/external/audio/albumart");
						uri = ContentUris.withAppendedId(uri, mMsid);
						bitmap = MediaStore.Images.Media.getBitmap(mContentResolver, uri);
					} catch (Exception e) {
						// システムから抜けない場合
					}
				}
				if (isCancelled()) {
					throw new Exception();
				}
				// The file path is tried only when the first source gave nothing.
				if (bitmap == null && mPath != null && !mPath.isEmpty()) {
					try {
						bitmap = BitmapFactory.decodeFile(mPath);
					} catch (Exception e) {
						// ファイルが存在しないときは処理せずに抜ける
					}
				}
				if (isCancelled()) {
					throw new Exception();
				}
				if (bitmap != null) {
					int bitmapWidth = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();
					if (bitmapWidth != 0 && bitmapHeight != 0) {
						// Example: 640x480 gives ratio max(4, 3) = 4 and a 160x120 result; 100x80
						// gives 0.625, clamped to 1, so small images are never enlarged.
						double ratio = Math.max(bitmapWidth * 1.0 / ARTWORK_SIZE, bitmapHeight * 1.0
								/ ARTWORK_SIZE);
						ratio = Math.max(ratio, 1.0);
						bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmapWidth / ratio),
								(int) (bitmapHeight / ratio), true);
					} else {
						bitmap = Bitmap.createBitmap(bitmap);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} catch(OutOfMemoryError e) {
				// After running out of memory, bitmap may still be null, and then the placeholder
				// is returned.
				System.gc();
			}
			// nullの時だけnojacketを表示
			Bitmap reBitmap = null;
			if (bitmap == null) {
				reBitmap = mArtworkNOJacket;
			} else {
				reBitmap = bitmap;
			}
			// Reached on every path after a successful acquire, because exceptions and memory
			// errors are caught above.
			mLoadImageSemaphore.release();
			return reBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				// Same lock as getArtwork, which attaches views and reads mBitmap, so a view
				// cannot be added while results are handed out.
				synchronized (mArtworkCache) {
					mBitmap = result;
					int counter = 0;
					for (ImageView view : mViews) {
						// A reused row retagged with another id is skipped; if no view still
						// matches, the entry is removed and entryRemoved recycles the new bitmap
						// unless it is the placeholder.
						if (view.getTag().equals(mId)) {
							view.setImageBitmap(result);
							view.setVisibility(View.VISIBLE);
							counter++;
						}
					}
					if (counter == 0) {
						mArtworkCache.remove(mId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mGcCounter++;
				if (mGcCounter % 10 == 0) {
					System.gc();
				}
			} catch(Exception e) {
				e.printStackTrace();				
			}
		}
	}

	public MovementAdapter(Context con, ArrayList<SongCard> list) {
		super(con, R.layout.list_searchcard_edit_retrieval, list);
		mContext = con;
		mContentResolver = mContext.getContentResolver();
		mNasDB = new NasContentsDB(mContext);
		mLoadImageSemaphore = new Semaphore(1);

		try {
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(mContext.getResources(), R.drawable.nojacket, bitmapOptions);

			// Example: a 500x300 image gives max(500/160+1, 300/160+1) = max(4, 2) = 4, so it
			// decodes at one quarter size, 125x75; on failure the placeholder stays null.
			int scale = Math.max(bitmapOptions.outWidth / ARTWORK_SIZE + 1, bitmapOptions.outHeight / ARTWORK_SIZE + 1);

			if (scale <= 1) {
				scale = 1;
			}
			bitmapOptions.inJustDecodeBounds = false;
			bitmapOptions.inSampleSize = scale;
			mArtworkNOJacket = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.nojacket, bitmapOptions);
		} catch(Exception e) {
		} catch(OutOfMemoryError e) {
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SongCard cardItem = getItem(position);
		MusicItem model;
		View rowView;

		// 初回生成時のみ
		if (convertView == null) {
			model = new MusicItem();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			rowView = inflater.inflate(R.layout.list_searchcard_edit_retrieval, parent, false);
			model.trackName = (TextView) rowView.findViewById(R.id.list_sub_retrieval_name);
			model.other = (TextView) rowView.findViewById(R.id.list_sub_retrieval_other);
			model.isSelected = (CheckBox)rowView.findViewById(R.id.deletion_checkbox);
			model.handleDrag = (ImageView) rowView.findViewById(R.id.drag_handle);
			model.tvArtistInfo = (TextView) rowView.findViewById(R.id.tv_tack_artist);
			model.artworkView = (ArtworkView) rowView.findViewById(R.id.list_track_image);
			// ソートモード　ここから
			model.handleDrag.setVisibility(View.VISIBLE);
			model.isSelected.setVisibility(View.GONE);
			// ソートモード　ここまで

			rowView.setTag(model);
		} else {
			rowView = convertView;
			model = (MusicItem)convertView.getTag();
		}

		String title, album, artist;
		String defTitle = null;
		String defAlbum = null;
		String defArtist = null;

		if (cardItem != null) {

			if (model.trackName != null) {
				title = cardItem.getTrack().Title;
				// A null, empty or generic unknown title falls back to the unknown-title text; the
				// row is numbered from one, e.g. position 0 shows "1.Title".
				if (title == null || title.isEmpty() || title.equals(mContext.getString(R.string.unknown))) {
					defTitle = mContext.getString(R.string.unknown_title);
					title = defTitle;
				}
				model.trackName.setText(String.valueOf(position + 1) + "." + title);
			}

			if (model.other != null) {
				album = cardItem.getTrack().Album;
				if (album == null || album.isEmpty() || album.equals(mContext.getString(R.string.unknown))) {
					defAlbum = mContext.getString(R.string.unknown_album);
					album = defAlbum;
				}
				model.other.setText(album);
			}
			if (model.tvArtistInfo != null) {
				artist = cardItem.getArtist();
				// Unlike title and album, the artist is not compared with the generic unknown
				// string.
				if (artist == null || artist.isEmpty()) {
					defArtist = mContext.getString(R.string.unknown_artist);
					artist = defArtist;
				}
				model.tvArtistInfo.setText(artist);
			}
		}
		return rowView;
	}

	private class MusicItem
	{
		TextView trackName;
		TextView other;
		CheckBox isSelected;
		ImageView handleDrag;
		TextView tvArtistInfo;
		ArtworkView artworkView;
	}

	public void getArtwork(ImageView view, String id, long msid, String path)
	{
		try {
			// The tag is set first, so a pending task for the view's previous id no longer draws
			// on it.
			view.setTag(id);
			synchronized(mArtworkCache) {
				LoadArtworkTask checkTask;
				LoadArtworkTask task = null;

				// Iterating a snapshot lets entries be removed inside the loop; a still-loading
				// task left with no views is cancelled and removed, and the loop stops at the
				// first such task.
				for(Map.Entry<String,LoadArtworkTask> check : mArtworkCache.snapshot().entrySet()) {
					checkTask = check.getValue();
					if(checkTask.getBitmap() == null) {
						if (checkTask.removeView(view)) {
							checkTask.cancel(true);
							mArtworkCache.remove(check.getKey());
							break;
						}
					} 
				}

				// A cache hit also makes the entry most recently used, protecting it from
				// eviction.
				task = mArtworkCache.get(id);
				if (task != null) {
					Bitmap bitmap = task.getBitmap();
					if (bitmap != null) {
						// すでに読み込み済みだった場合
						view.setImageBitmap(bitmap);
						view.setVisibility(View.VISIBLE);
					} else {
						// 読み込み中だった場合
						task.setView(view);
						view.setVisibility(View.INVISIBLE);
					}
				} else {
					// 読み込んでいなかった場合
					task = new LoadArtworkTask(id, msid, path);
					task.setView(view);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					// Putting a new task may evict the least recently used entry, which
					// entryRemoved cancels.
					mArtworkCache.put(id, task);
					view.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
