/*
 * Binds each track of the album given to setAlbum into a list row that shows the track number,
 * title, duration and artist, and puts an icon on the row at the playing position. The mode
 * decides what each row offers. In mode 1 an edit button opens a dialog for the title, artist and
 * kana title; in any other mode a checkbox sets the track's delete flag. Both widgets carry their
 * row position as a view tag, refreshed on every bind, and the shared listeners read that tag to
 * find the track. Edits are written straight into the album's track objects, and setAlbum must be
 * called before the list asks for its count.
 */
package com.evrenia.tageditor.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrenia.cdcreater.data.TrackDataSorter;
import com.evrenia.tageditor.source.LocalMusicSource;
import com.evrenia.util.MiscFunc;

import java.util.Locale;

import jp.wellavio.cdreco.R;

public class AlbumEditListAdapter extends BaseAdapter {
	// アクティビティ
	private Activity mActivity = null;
	// XMLレイアウトのインフレーター
	private LayoutInflater mInflater = null;
	// 定数管理
	private Resources mResources = null;
	// アルバム
	private LocalMusicSource.AlbumListData mAlbum = null;
	// 再生中トラック
	private int mPlayingTrack = -1;
	// ダイアログ
	private AlertDialog mDialog = null;
	// モード　タグ編集：1　トラック削除：２
	private int mMode = 1;

	// コンストラクタ
	public AlbumEditListAdapter(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mResources = activity.getResources();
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
	 * このアダプター内のデータ数を取得する.
	 * 
	 * @return アイテム数
	 */
	@Override
	public int getCount() {
		// Requires setAlbum to have been called first; while mAlbum is still null this dereference
		// throws a NullPointerException.
		return mAlbum.mTrackList.size();
	}

	/**
	 * 指定した位置のアイテムを取得する.
	 * 
	 * @param position
	 *            アイテムの位置
	 * @return 選択したアイテム
	 */
	@Override
	public Object getItem(int position) {
		return mAlbum.mTrackList.get(position);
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
		TrackListHolder holder;
		if (convertView == null) {
			// XMLレイアウトファイルから作成する
			convertView = mInflater.inflate(R.layout.list_tageditor_track, null);
			holder = new TrackListHolder();
			// 画面部品の実体を保持しておく
			holder.trackName = (TextView) convertView.findViewById(R.id.list_track_name);
			holder.time = (TextView) convertView.findViewById(R.id.list_track_time);
			holder.artist = (TextView) convertView.findViewById(R.id.list_track_artist);
			holder.editButton = (ImageButton) convertView.findViewById(R.id.list_track_edit_button);
			holder.soundIcon = (ImageView) convertView.findViewById(R.id.list_track_sound_icon);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.list_track_check_box);
			// タグ付け
			convertView.setTag(holder);
			holder.editButton.setOnClickListener(mEditButtonListener);
			holder.editButton.setTag(Integer.valueOf(position));
			holder.checkBox.setOnCheckedChangeListener(mCheckedChangeListener);
			holder.checkBox.setTag(position);
		} else {
			holder = (TrackListHolder) convertView.getTag();
			// The tags are rewritten on every bind, not only when the view is created, because a
			// recycled row now stands for a different position and the shared listeners read the
			// track index from these tags.
			holder.editButton.setTag(Integer.valueOf(position));
			holder.checkBox.setTag(position);
		}
		LocalMusicSource.MusicListData track = (LocalMusicSource.MusicListData) getItem(position);
		if (track != null) {
			String trackname;
			// %2d pads the track number to two columns, so 3 becomes " 3." and 12 becomes "12."; a
			// null Locale formats the digits without localization.
			trackname = String.format((Locale) null, "%2d.", track.Track);
			if (!track.Title.equals("")) {
				trackname += track.Title;
			} else {
				trackname += mResources.getString(R.string.unknown_title);
			}
			holder.trackName.setText(trackname);
			String country = Locale.getDefault().getLanguage();
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.time.getLayoutParams();
			// A Japanese UI language gets the play_time label before the duration and a 10 pixel
			// left margin, while other languages get only the DurationStrMS2 text and no margin;
			// the margin is set on every bind so a recycled row does not keep the other layout.
			if (country.equals("ja")) {
				holder.time
						.setText(String.format(mResources.getString(R.string.play_time) + " %s", MiscFunc.DurationStrMS((int) track.Duration)));
				params.setMargins(10, params.topMargin, params.rightMargin, params.bottomMargin);
			} else {
				holder.time.setText(String.format("%1$s", MiscFunc.DurationStrMS2((int) track.Duration)));
				params.setMargins(0, params.topMargin, params.rightMargin, params.bottomMargin);
			}
			holder.time.setLayoutParams(params);
			if (track.Artist != null && !track.Artist.equals("")) {
				holder.artist.setText(track.Artist);
			} else {
				holder.artist.setText(R.string.unknown_artist);
			}
			// The tags were updated before this call, so if setChecked fires the shared listener
			// on a recycled row, it writes the track's own value back to that same track rather
			// than to the row's earlier track.
			holder.checkBox.setChecked(track.mDeleteCheck);
		}
		// mPlayingTrack starts at -1, which matches no position, so no icon shows until
		// setPlayingTrack is called; the else branch clears icons left on recycled rows.
		if (mPlayingTrack == position) {
			holder.soundIcon.setVisibility(View.VISIBLE);
		} else {
			holder.soundIcon.setVisibility(View.INVISIBLE);
		}
		// Mode 1 shows the edit button, and any other value, such as 2, shows the delete checkbox
		// instead.
		if (mMode == 1) {
			holder.editButton.setVisibility(View.VISIBLE);
			holder.checkBox.setVisibility(View.GONE);
		} else {
			holder.editButton.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	/**
	 * Viewの部品を保持するホルダー
	 */
	private class TrackListHolder {
		TextView trackName; // トラック名
		TextView time; // 再生時間
		TextView artist; // アーティスト名
		public ImageButton editButton;
		public ImageView soundIcon;
		public CheckBox checkBox;
	}
	/**
	 * Viewに表示するアルバムのセット
	 * 
	 * @param album
	 *            アルバム情報
	 */
	public void setAlbum(LocalMusicSource.AlbumListData album) {
		mAlbum = album;
	}
	/**
	 * Viewに表示する再生中トラックのセット
	 * 
	 * @param track
	 *            トラック
	 */
	public void setPlayingTrack(int track) {
		mPlayingTrack = track;
	}
	/**
	 * 動作モードのセット
	 * 
	 * @param mode
	 *            タグ編集=1 トラック削除 =2
	 */
	public void setMode(int mode) {
		mMode = mode;
	}
	private View.OnClickListener mEditButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			final LocalMusicSource.MusicListData track = mAlbum.mTrackList.get(position);
			if (track == null) {
				return;
			}
			// mDialog acts as a guard, so clicks are ignored while a dialog is still referenced;
			// it is cleared by the cancel button, by onCancel and after a successful save.
			if (mDialog != null) {
				return;
			}
			boolean bcompil = mAlbum.mCompilation;
			LayoutInflater inflater = mActivity.getLayoutInflater();
			final View layout = inflater.inflate(R.layout.dialog_track_edit, (ViewGroup) mActivity.findViewById(R.id.layout_dialig_track_edit));
			// トラック名
			TextView txtTrack = (TextView) layout.findViewById(R.id.txt_dialog_track_edit_title);
			EditText editTrack = (EditText) layout.findViewById(R.id.dialog_title_edit);
			editTrack.setText(track.Title);
			// アーティスト・作曲コラボのデフォルトアーティスト名
			EditText editArtist = (EditText) layout.findViewById(R.id.dialog_artist_edit);
			editArtist.setText(track.Artist);
			TextView txtArtist = (TextView) layout.findViewById(R.id.dialog_artist_caption);

			// カナ
			View view_title = layout.findViewById(R.id.txt_dialog_track_edit_title_kana);
			view_title.setVisibility(View.VISIBLE);
			EditText edit_title = (EditText) layout.findViewById(R.id.dialog_title_kana_edit);
			edit_title.setVisibility(View.VISIBLE);
			edit_title.setText(track.TitleKana);
			// location 1 のトラックはタイトル・アーティストを編集不可にする
			if (track.location == 1) {
				editArtist.setFocusable(false);
				editTrack.setFocusable(false);
				txtTrack.setTextColor(Color.GRAY);
				editTrack.setTextColor(Color.GRAY);
				editArtist.setTextColor(Color.GRAY);
				txtArtist.setTextColor(Color.GRAY);
			} else {
				editArtist.setFocusable(true);
				editTrack.setFocusable(true);
			}
			// ダイアログを表示
			AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
			dialog.setView(layout);
			dialog.setTitle(R.string.dialog_title_track_edit);
			// The OK button gets no listener here; a real one is set on the Button in onShow,
			// because a listener set that way does not dismiss the dialog automatically, which
			// keeps the dialog open after a kana error.
			dialog.setPositiveButton(android.R.string.ok, null);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mDialog = null;
				}
			});

			dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mDialog = null;
				}
			});
			// Back presses and touches outside do not close the dialog, so it ends only through
			// its buttons.
			dialog.setCancelable(false);
			mDialog = dialog.create();
			mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					Button pos = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					pos.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EditText etxt = (EditText) layout.findViewById(R.id.dialog_title_kana_edit);
							String kanaTrackName = etxt.getText().toString();

							// An empty kana title skips validation and is saved as empty; a
							// non-empty one must pass TrackDataSorter.checkKanaInfor, or else a
							// toast shows and nothing is saved.
							if (!TextUtils.isEmpty(kanaTrackName)) {
								// カナ有り＆カナ正常チェック
								boolean ret = TrackDataSorter.checkKanaInfor(kanaTrackName);
								if (!ret) {
									// ＮＧ カナ異常
									Toast toast = Toast.makeText(mActivity, mActivity.getString(R.string.error_input_kana), Toast.LENGTH_LONG);
									toast.show();
									return;
								}
							}
							// The fields are written in place to the shared track object, then
							// notifyDataSetChanged redraws the rows and mDialog is cleared so the
							// next edit click can open a new dialog.
							track.Title = ((EditText) layout.findViewById(R.id.dialog_title_edit)).getText().toString();
							track.Artist = ((EditText) layout.findViewById(R.id.dialog_artist_edit)).getText().toString();
							track.TitleKana = kanaTrackName;
							AlbumEditListAdapter.this.notifyDataSetChanged();
							mDialog.dismiss();
							mDialog = null;
						}
					});
				}
			});
			mDialog.show();
		}
	};
	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int position = (Integer) buttonView.getTag();
			final LocalMusicSource.MusicListData track = mAlbum.mTrackList.get(position);
			// Writes the checkbox state straight into the track's delete flag, and getView
			// restores the box from this flag on each bind.
			track.mDeleteCheck = isChecked;
		}
	};
}
