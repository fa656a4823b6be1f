/*
 * Shows every album of a LocalMusicSource as a row with cover art, album name, artist or a
 * compilation label, track count and total time, plus a menu button. Cover art is loaded from the
 * media store the first time a row is shown, shrunk to fit a square one sixth of the screen width,
 * and cached on the album object. The menu button's tag holds the row position, and its popup
 * passes the chosen action to the listener given to the constructor: tag edit, track deletion or
 * album deletion.
 */
package com.evrenia.tageditor.adapter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evrenia.tageditor.source.LocalMusicSource;
import com.evrenia.util.MiscFunc;

import jp.wellavio.cdreco.R;

public class AlbumSelectListAdapter extends BaseAdapter {
	// アクティビティ
	private Activity mActivity = null;
	// XMLレイアウトのインフレーター
	private LayoutInflater mInflater = null;
	// リソース
	private Resources mResources = null;
	// 音楽管理部
	private LocalMusicSource mMusicSource = null;
	// デフォルトのジャケット画像用
	private Bitmap mDefaultJacketBitmap = null;
	/**
	 * リスナイベント通知リスナ
	 */
	private IAlbumSelectCallbackListener mListener = null;

	/**
	 * リスナ通知コールバック
	 */
	public interface IAlbumSelectCallbackListener {
		void onEdit(int position, int mode);

		void onDeleteAlbum(int sel);

	}
	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 *            アクティビティ
	 * @param mmSource
	 *            アルバム音楽管理部
	 * @param listener
	 *            リスナ通知
	 */
	public AlbumSelectListAdapter(Activity activity, LocalMusicSource mmSource, IAlbumSelectCallbackListener listener) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mResources = activity.getResources();
		mMusicSource = mmSource;

		mListener = listener;
		try {
			// If the placeholder cannot be decoded, the error is swallowed and
			// mDefaultJacketBitmap stays null.
			mDefaultJacketBitmap = BitmapFactory.decodeResource(mResources, R.drawable.nojacket);
		} catch (Exception | OutOfMemoryError e) {
		}
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Thumbnail bound in pixels, one sixth of the screen width; for example, a width of 1080
		// gives 180.
		mThumbnailSize = metrics.widthPixels / 6;
	}
	/**
	 * Viewの部品を保持するホルダー
	 */
	private class AlbumListHolder {
		ImageView jacket;
		TextView album;
		TextView artist;
		TextView time; // 合計時間
		TextView numTrack; // トラック数
		ImageButton menubutton; // アルバムメニュ
	}
	/**
	 * このアダプター内のデータ数を取得する.
	 * 
	 * @return アイテム数
	 */
	@Override
	public int getCount() {
		return mMusicSource.getAlbumCount();
	}
	/**
	 * 指定した位置のアイテムを取得する.
	 * 
	 * @param position
	 *            位置
	 * @return アイテム
	 */
	@Override
	public Object getItem(int position) {
		return mMusicSource.getAlbum(position);
	}
	/**
	 * 指定した位置のアイテムIDを取得する.
	 * 
	 * @param position
	 *            アイテムの位置
	 * @return アイテムID
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * 指定した位置に表示するビューを取得する.
	 * 
	 * @param position
	 *            表示位置
	 * @param convertView
	 * @param parent
	 *            親
	 * @return 表示するビュー
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumListHolder holder;
		if (convertView == null) {
			// XMLレイアウトファイルから作成する
			convertView = mInflater.inflate(R.layout.list_tageditor_album, parent, false);
			holder = new AlbumListHolder();
			// 画面部品の実体を保持しておく
			holder.jacket = (ImageView) convertView.findViewById(R.id.jacket);
			holder.album = (TextView) convertView.findViewById(R.id.album);
			holder.artist = (TextView) convertView.findViewById(R.id.artist);
			holder.numTrack = (TextView) convertView.findViewById(R.id.num_track);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.menubutton = (ImageButton) convertView.findViewById(R.id.menubutton);
			// タグ付け
			convertView.setTag(holder);
			// 画像のリソースIDを取得する
			int nResourceID = mResources.getIdentifier("@*android:drawable/ic_menu_moreoverflow_normal_holo_light", null, null);
			holder.menubutton.setImageResource(nResourceID);
			// One listener serves every row and finds its album from the position tag set during
			// binding.
			holder.menubutton.setOnClickListener(mAlbumSelectMenuClickListener);
		} else {
			holder = (AlbumListHolder) convertView.getTag();
		}
		LocalMusicSource.AlbumListData data = (LocalMusicSource.AlbumListData) getItem(position);
		if (data != null) {
			holder.album.setText(data.mAlbum);
			// Compilations always show the artist_compilation string, and other albums fall back
			// to unknown_artist when the artist is empty.
			if (data.mCompilation == false) {
				if (!data.mArtist.isEmpty()) {
					holder.artist.setText(data.mArtist);
				} else {
					holder.artist.setText(R.string.unknown_artist);
				}
			} else {
				holder.artist.setText(R.string.artist_compilation);
			}
			// The track count is joined with the song_track string, so 12 tracks gives "12"
			// followed by that suffix.
			holder.numTrack.setText(String.valueOf(data.mTrackList.size() + mActivity.getString(R.string.song_track)));
			holder.time.setText(MiscFunc.DurationStrMS((int) data.mTotalTime));
			// The tag is rewritten on each bind so that a recycled row's menu acts on its current
			// album.
			holder.menubutton.setTag(Integer.valueOf(position));

			// Art is loaded only while the album has none cached, so each album object is decoded
			// at most once.
			if (data.mAlbumArtBmp == null) {
				Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
				Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, data.mAlbumId);
				Bitmap bmp = null;
				try {
					bmp = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), albumArtUri);
					// リサイズ
					int width = bmp.getWidth();
					int height = bmp.getHeight();
					if (width != 0 && height != 0) {
						// The smaller ratio keeps the aspect ratio, capped at 1 so small art is
						// never enlarged; with a 180 pixel bound, 500x400 art gives a rate of 0.36
						// and becomes 180x144.
						double rateX = (mThumbnailSize * 1.0) / (double) width;
						double rateY = (mThumbnailSize * 1.0) / (double) height;
						double rate = Math.min(rateX, rateY);
						if (rate > 1.0) {
							rate = 1.0;
						}
						width *= rate;
						height *= rate;
						bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
					}
				} catch (Exception | OutOfMemoryError e) {
				}
				// On failure the default image is cached, so that album is not retried while its
				// data object lives.
				if (bmp != null) {
					data.mAlbumArtBmp = bmp;
				} else {
					data.mAlbumArtBmp = mDefaultJacketBitmap;
				}
			}
			holder.jacket.setImageBitmap(data.mAlbumArtBmp);
		}
		return convertView;
	}
	private int mThumbnailSize;

	private View.OnClickListener mAlbumSelectMenuClickListener = new View.OnClickListener() {
		// アルバムメニュ
		@Override
		public void onClick(View view) {
			final int pos = (Integer) view.getTag();
			PopupMenu popup = new PopupMenu(mActivity, view);
			MenuInflater MenuInflate = popup.getMenuInflater();
			MenuInflate.inflate(R.menu.albumedit, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Mode values 1 for tag editing and 2 for track deletion follow the same
					// numbering as AlbumEditListAdapter's mode.
					if (item.getItemId() == R.id.action_edit) {
						// タグ編集モード
						mListener.onEdit(pos, 1);
						return true;
					} else if (item.getItemId() == R.id.action_delete_album) {
						// アルバム削除
						mListener.onDeleteAlbum(pos);
						return true;
					} else if (item.getItemId() == R.id.action_delete_track) {
						// トラック削除モード
						mListener.onEdit(pos, 2);
						return true;
					}
					// Any other menu item is left unhandled and returns false.
					return false;
				}
			});
			popup.show();
		}
	};
}
