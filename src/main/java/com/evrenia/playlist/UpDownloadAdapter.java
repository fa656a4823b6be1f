/*
 * Shows albums as a sectioned list: createTrack turns the album groups of TrackData into a flat
 * list of IndexPath entries, with one header entry per album followed by one entry per track.
 * getItem, getItemViewType and getView use that list to turn a list position into the album
 * summary or a track. Header rows show album name, album artist from NasContentsDB, total minutes,
 * track count and artwork. Track rows show title, artist, duration, number, a check box and a play
 * mark. Artwork goes through getArtwork, which checks an access-ordered bitmap cache, then loads
 * and shrinks an image through setArtwork and getAlbumJacket, and falls back to a shared
 * placeholder. Check box changes write TrackData.Checked and notify the listener, and
 * recycleBitmap frees every cached bitmap and the retriever.
 */
package com.evrenia.playlist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdcreater.view.ArtworkView;
import com.evrenia.network.NasContentsDB;
import com.evrenia.util.MiscFunc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.wellavio.cdreco.R;

public class UpDownloadAdapter extends BaseAdapter {
	//ヘッダの場合
	private final int INDEX_PATH_ROW_HEADER = -1;

	/**
	 * View holder stored with setTag so recycled rows skip findViewById; header rows fill album,
	 * artist, other and artwork, and track rows fill the remaining fields.
	 */
	private class MusicItem {
		TextView	trackName; // 曲名/名前
		TextView	album; // アルバム名
		TextView	other; // 時間の表示 / フォルダの場合は曲数
		TextView	artist; // アーティスト名
		ArtworkView	artwork; // アートワーク
		CheckBox	checkBox; // 選択チェックボックス
		ImageView	playmark; // 再生アイコン用のマーク
		TextView	trackNo; // 曲順表示用
	}

	/**
	 * View type values returned by getItemViewType must stay within 0 to getViewTypeCount()-1,
	 * which is 0 and 1 here.
	 */
	private final int ITEM_VIEW_TYPE_HEADER = 0;

	private final int ITEM_VIEW_TYPE_ROW = 1;

	//アートワークHashMapの最大数
	private final int ARTWORK_BITMAP_MAX_COUNT = 30;
	//アートワークHashMapの削除数
	private final int ARTWORK_BITMAP_DELETE_COUNT = 10;

	//アートワーク画像リサイズサイズ
	private final int ARTWORK_SIZE = 80;

	//アルバムごとにまとめたすべての要素（曲数、時間などを格納しておくセクションヘッダー用）
	protected List<TrackData> mSectionList = null;
	//タイトルなどを格納しているアルバムごとにまとめた要素
	protected List<ArrayList<TrackData>> mRowList = null;
	//セクションとロウのインデックス
	public class IndexPath {
		/**
		 * The same number indexes both mSectionList and mRowList.
		 */
		int	section; // 仮のセクション番号(すべてのセクションを1次元に保存)
		int	row; // ROWでのインデックス(header = -1)
	}

	/**
	 * One entry per visible list row; for two albums of 3 and 2 tracks createTrack builds 7
	 * entries: header(0), 0, 1, 2, header(1), 0, 1.
	 */
	private List<IndexPath> mIndexPathList = null;

	/**
	 * Compared with getPlayIndex(position), so it counts tracks only and skips headers; -1 matches
	 * no row because getPlayIndex never returns a negative value.
	 */
	private int mPlayTrackPostion = -1;

	/** アクティビティ */
	private Context mActivity = null;
	/** リスナ */
	private UpDownloadAdapterListener mListener = null;

	/** インフレータ */
	private LayoutInflater	mInflater	= null;
	//アートワークデータ保持
	private LinkedHashMap<String, Bitmap> mArtworkBitmap = null;
	//アートワーク未選択時用のアートワーク
	private Bitmap mArtworkNOJacek = null;
	//リソース
	private Resources mResources = null;

	/**
	 * Used by getAlbumJacket to list the tracks of an album.
	 */
	private NasContentsDB mNasDB = null;

	/**
	 * Shared by every artwork load; released and set to null in recycleBitmap, then recreated on
	 * demand in getAlbumJacket.
	 */
	MediaMetadataRetriever mmr;

	/** リスナの定義 */
	public interface UpDownloadAdapterListener {
		/** チェック属性変更時 */
		public void onCheckedChange();
	}

	/** リスナの設定 */
	public UpDownloadAdapter(Context activity, UpDownloadAdapterListener listener) {
		super();
		mActivity = activity;
		mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResources = mActivity.getResources();
		mListener = listener;
		mNasDB = new NasContentsDB(mActivity);
		mmr = new MediaMetadataRetriever();
	}

	@Override
	public int getCount(){
		// Before createTrack has run, the list shows no rows.
		if (mIndexPathList == null) return 0;
		return mIndexPathList.size();
	}

	@Override
	public Object getItem(int position){
		if (mIndexPathList == null) return null;
		// A position outside the list returns null instead of throwing.
		if (mIndexPathList.size() <= position) return null;

		IndexPath indexPath = mIndexPathList.get(position);
		// For a header, this returns the album's first track, which createTrack filled with
		// AlbumTrackCount and AlbumDuration.
		if(isHeader(indexPath)) {	// ヘッダ部(アルバム名表示) -> mSectionListのデータを返す
			if( mSectionList.size() <= indexPath.section ) return null;
			return mSectionList.get(indexPath.section);
		}else{	// 行(各曲) -> mRowListのデータを返す
			if( mRowList.size() <= indexPath.section ) return null;
			if( mRowList.get(indexPath.section).size() <= indexPath.row ) return null;
			return mRowList.get(indexPath.section).get(indexPath.row);
		}
	}

	/**
	 * Returns the same ArrayList that was passed into createTrack for that album, not a copy.
	 */
	public ArrayList<TrackData> getSectionItem(int section){
		if (mIndexPathList == null) return null;

		if( mRowList.size() <= section ) return null;

		return mRowList.get(section);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Unlike getCount, this needs createTrack to have run first, because mIndexPathList is
		// used without a null check.
		if (mIndexPathList.size() <= position) return null;

		IndexPath indexPath = mIndexPathList.get(position);
		if(isHeader(indexPath)) {			// ヘッダ部(アルバム名表示)
			return getViewOfAlbumHeader(position, convertView, parent, indexPath);
		}else{	// 行(各曲)
			return getViewOfTrack(position, convertView, parent, indexPath, true);
		}
	}

	@Override
	public int getViewTypeCount(){
		return 2;
	}

	@Override
	public int getItemViewType(int position){
		// Separate view types let ListView recycle headers and tracks apart, so each getView
		// helper only receives a convertView built from its own layout.
		IndexPath indexPath = mIndexPathList.get(position);
		if(isHeader(indexPath)){	// ヘッダ部(アルバム名表示)
			return ITEM_VIEW_TYPE_HEADER;
		}
		else {	// 行（各曲）
			return ITEM_VIEW_TYPE_ROW;
		}
	}

	/* ヘッダ部が選択されないように */
	@Override
	public boolean isEnabled(int position){
		IndexPath indexPath = mIndexPathList.get(position);
		// Headers can't be clicked or selected.
		if(isHeader(indexPath)) return false;
		return super.isEnabled(position);
	}

	private boolean isHeader(IndexPath indexPath) {
		return (INDEX_PATH_ROW_HEADER == indexPath.row);
	}

	public View getViewOfAlbumHeader(int position, View convertView, ViewGroup parent, IndexPath indexPath) {
		MusicItem listItem;

		if( convertView == null ) {
			convertView = mInflater.inflate(R.layout.list_box_album_header, parent, false);
			listItem = new MusicItem();
			listItem.album = (TextView)convertView.findViewById(R.id.album_info_album_text);
			listItem.artist = (TextView)convertView.findViewById(R.id.album_info_artist_text);
			listItem.other = (TextView)convertView.findViewById(R.id.list_track_other);
			listItem.artwork = (ArtworkView)convertView.findViewById(R.id.list_track_image);
			convertView.setTag(listItem);
		}else{
			listItem = (MusicItem)convertView.getTag();
		}

		TrackData obj = (TrackData)getItem(position);
		if(obj != null) {
			//アルバム名表示
			if( listItem.album != null && obj.Album != null ){
				String str = obj.Album;
				if ( str.equals("") ){
					str = mResources.getString(R.string.unknown_album);
				}
				listItem.album.setText(str);
			}
			//アーティスト名表示
			if( listItem.artist != null ){
				// The album artist is read from the database on every bind, using the album's DB
				// id and name.
				NasContentsDB nasDB = new NasContentsDB(mActivity);
				String artist = nasDB.getAlbumArtistName(null, obj.DBAlbumId, obj.Album);
				// Both an empty name and the generic unknown string are shown as unknown_artist.
				if ( artist.equals("") || artist.equals(mResources.getString(R.string.unknown)) ){
					artist = mResources.getString(R.string.unknown_artist);
				}
				listItem.artist.setText(artist);
			}
			//アルバムの再生時間と曲数を表示
			if( listItem.other != null ){
				// AlbumDuration is divided as milliseconds and rounded up to whole minutes; 125000
				// gives 2 minutes plus 5 seconds left over, so 3 is shown.
				int min = obj.AlbumDuration/1000/60;
				if( obj.AlbumDuration/1000%60 != 0 ) min++;
				// The format arguments go in this order: track count first, then minutes.
				listItem.other.setText(
					String.format(
						mActivity.getString(R.string.text_display_add_track_time),
						obj.AlbumTrackCount,
						min));
			}
			//アートワーク画像表示
			Bitmap bitmap;
			// Artwork is loaded only when both the DB album id and the artwork path are set;
			// otherwise the image is cleared so a recycled header keeps no old picture.
			if( listItem.artwork != null && obj.DBAlbumId != null && obj.Artwork != null ){
				bitmap = getArtwork(obj.DBAlbumId, obj.AlbumId, obj.Artwork);
				if(bitmap != null) {
					listItem.artwork.setImageBitmap(bitmap);
				}
			}
			else if( listItem.artwork != null ){
				listItem.artwork.setImageBitmap(null);
			}
		}
		return convertView;
	}

	public View getViewOfTrack(int position, View convertView, ViewGroup parent, IndexPath indexPath, boolean isDispAlbum) {
		TrackData obj = (TrackData)getItem(position);

		MusicItem listItem;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_box_album_track, parent, false);
			listItem = new MusicItem();
			listItem.trackName = (TextView)convertView.findViewById(R.id.list_track_name);
			listItem.album = (TextView)convertView.findViewById(R.id.list_track_album);
			listItem.other = (TextView)convertView.findViewById(R.id.list_track_other);
			listItem.artist = (TextView)convertView.findViewById(R.id.list_track_artist);
			listItem.checkBox = (CheckBox)convertView.findViewById(R.id.list_track_check_box);
			// The listener is attached once per inflated view; the tag is reset on every bind so
			// the listener reads the row's current position.
			listItem.checkBox.setOnCheckedChangeListener(mCheckedChangeListener);
			listItem.checkBox.setTag(position);
			listItem.playmark = (ImageView)convertView.findViewById(R.id.list_track_sound_icon);
			listItem.trackNo = (TextView)convertView.findViewById(R.id.list_track_no);
			convertView.setTag(listItem);
		} else {
			listItem = (MusicItem)convertView.getTag();
		}
		if( obj != null ){
			if( listItem.trackName != null ){
				//タイトル
				String str = obj.Title;
				if ( str.equals("") ) str = mResources.getString(R.string.unknown_title);
				setText(listItem.trackName, str);
			}
			if( obj.Album != null ){
				//アルバム
				String album = obj.Album;
				if ( album.equals("") ) {
					album = mResources.getString(R.string.unknown_album);
				}
				setText(listItem.album, album);
			}
			if( listItem.artist != null ){
				//アーティスト名
				String artist = obj.Artist;
				if ( artist.equals("") || artist.equals(mResources.getString(R.string.unknown)) ){
					artist = mResources.getString(R.string.unknown_artist);
				}
				setText(listItem.artist, artist);
				listItem.artist.setVisibility(View.VISIBLE);
			}
			if( listItem.other != null ){
				//再生時間
				if(Locale.getDefault().getLanguage().equals("ja")){
					setText(listItem.other,
						String.format(
							mActivity.getString(R.string.text_display_add_track_time3),
							MiscFunc.DurationStrMS(obj.Duration)));
				}else{
					setText(listItem.other,String.format("%1$s", MiscFunc.DurationStrMS2(obj.Duration)));
				}
			}
			if( listItem.trackNo != null ){
				//トラック番号
				setText(listItem.trackNo, obj.TrackNo + ".");
			}
			//アートワーク画像表示
			Bitmap bitmap;
			if( listItem.artwork != null ){
				bitmap = getArtwork(obj.DBAlbumId, obj.AlbumId, obj.Artwork);
				if( bitmap != null ){
					listItem.artwork.setImageBitmap(bitmap);
				}
				listItem.artwork.setVisibility(View.GONE);
			}
			//ボックスのチェック状態
			if( listItem.checkBox != null ){
				// The tag must be set before setChecked. On a recycled view, setChecked can fire
				// mCheckedChangeListener, which uses the tag to find the TrackData to update.
				listItem.checkBox.setTag(position);
				listItem.checkBox.setChecked(obj.Checked);
			}
			//i再生マーク
			if( listItem.playmark != null && listItem.playmark != null ){
				// The mark shows only when this row's track-only index equals mPlayTrackPostion.
				if(mPlayTrackPostion != getPlayIndex(position)){
					setVisibility(listItem.playmark, View.INVISIBLE);
				}else{
					setVisibility(listItem.playmark, View.VISIBLE);
				}
			}
		}
		return convertView;
	}

	/* NASから取得したセクション・ロウと、mIndexPathListのすべての要素を持った二次元配列を生成 */
	public void createTrack(ArrayList<ArrayList<TrackData>> list) {
		// All three lists are rebuilt, so positions from the earlier data no longer apply.
		mRowList = new ArrayList<ArrayList<TrackData>>();
		mSectionList = new ArrayList<TrackData>();
		mIndexPathList = new ArrayList<IndexPath>();

		for (int x = 0; x < list.size(); x++) {
			ArrayList<TrackData> section = list.get(x);
			// Each album group must hold at least one track; its first TrackData becomes the
			// header data, and its AlbumTrackCount and AlbumDuration are written over.
			TrackData trackData = section.get(0);
			int albumDuration = 0;

			IndexPath indexPath = new IndexPath();
			// mSectionList grows by one per album, so this equals x.
			indexPath.section = mSectionList.size();
			indexPath.row = INDEX_PATH_ROW_HEADER;
			mIndexPathList.add(indexPath);

			for (int y = 0; y < section.size(); y++) {
				TrackData d = section.get(y);
				albumDuration += d.Duration;

				IndexPath indexPath2 = new IndexPath();
				indexPath2.section = mSectionList.size();
				indexPath2.row = y;
				mIndexPathList.add(indexPath2);
			}
			trackData.AlbumTrackCount = section.size();
			trackData.AlbumDuration = albumDuration;

			mSectionList.add(trackData);
			mRowList.add(section);
		}
		notifyDataSetChanged();
	}

	/**
	 * Picks an image by priority. The first track with a local source and file paths wins, using
	 * its embedded picture. If none, the first media-source track is used: a path containing
	 * media_jackets is decoded as a file, otherwise its embedded picture is used. Last, the path
	 * itself is decoded.
	 */
	private Bitmap getAlbumJacket(String id, String path){
		Bitmap jacket = null;
		List<TrackData> listTrackData = mNasDB.getAlbumTrack(null, id);
		if (mmr == null) mmr = new MediaMetadataRetriever();

		// ローカルのファイルを持つ曲があれば、その埋め込み画像を使う
		for(TrackData trackData : listTrackData){
			if(trackData.sources.get(TrackData.SOURCE_LOCAL) && (trackData.localDirPath != null) &&
				(trackData.localFilePath != null)){
				mmr.setDataSource(trackData.localDirPath + "/" + trackData.localFilePath);
				byte[] art = mmr.getEmbeddedPicture();

				if (art != null)
				{
					jacket = BitmapFactory.decodeByteArray(art, 0, art.length);
				}
				// Returns after the first local track even when it has no embedded picture, so
				// media tracks are not tried.
				return jacket;
			}
		}

		// メディアサーバーの曲があれば、ジャケット画像か埋め込み画像を使う
		for(TrackData trackData : listTrackData){
			if(trackData.sources.get(TrackData.SOURCE_MEDIA)){
				if ((path != null) && !path.isEmpty() && path.contains("media_jackets")){
					jacket = BitmapFactory.decodeFile(path);
				}
				else if((trackData.mediaDirPath != null) && (trackData.mediaFilePath != null)){
					mmr.setDataSource(trackData.mediaDirPath + "/" + trackData.mediaFilePath);
					byte[] art = mmr.getEmbeddedPicture();

					if (art != null)
					{
						jacket = BitmapFactory.decodeByteArray(art, 0, art.length);
					}
				}

				return jacket;
			}
		}
		// Reached only when no track of the album has a local or media source.
		return BitmapFactory.decodeFile(path);
	}

	//HashMapにより、アートワークを取得する
	public Bitmap setArtwork(String dbAlbumId, long albumId, String path){
		Bitmap bitmap = null;

		if(mArtworkBitmap == null) {
			// Access order (true) makes get() move an entry to the end, so the first entry is the
			// one read least recently.
			mArtworkBitmap = new LinkedHashMap<String, Bitmap>(16, (float)0.75, true);
		}

		try {
			if(mArtworkBitmap != null && mArtworkBitmap.get(dbAlbumId) == null) {
				bitmap = getAlbumJacket(dbAlbumId, path);
				if(bitmap != null) {
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();

					if(width != 0 && height != 0) {
						// Integer division gives a whole divisor; 500x300 gives max(6, 3) = 6 and
						// a 83x50 thumbnail, while 100x60 gives max(1, 0) = 1 and keeps the size.
						int divisor = Math.max(width / ARTWORK_SIZE, height / ARTWORK_SIZE);
						if(divisor <= 1) {
							divisor = 1;
						}
						Bitmap thumb = Bitmap.createScaledBitmap(bitmap, width / divisor, height / divisor, true);
						bitmap = thumb;
					}
					else {
						bitmap = Bitmap.createBitmap(bitmap);
					}
				}
			}
		}
		catch(Exception e){
		}
		catch(OutOfMemoryError e){
			// Any failure leaves bitmap null, so nothing is cached and getArtwork falls back to
			// the placeholder.
			System.gc();
		}
		finally {
			//HashMapが保持できる上限より多くなったら、残りが10個未満になるまでデータをrecycle
			if(mArtworkBitmap != null && ARTWORK_BITMAP_MAX_COUNT < mArtworkBitmap.size()){
				while(ARTWORK_BITMAP_DELETE_COUNT <= mArtworkBitmap.size()) {
					List<Map.Entry<String, Bitmap>> entries = new ArrayList<Map.Entry<String, Bitmap>>(mArtworkBitmap.entrySet());
					Map.Entry<String, Bitmap> entry;
					// Because of access order, the first entry is the one least recently read or
					// added.
					entry = entries.get(0);	//最初のアイテムを取得する
					String key = entry.getKey();
					Bitmap entryBitmap = entry.getValue();
					// Evicted bitmaps are recycled as well as removed from the map.
					entryBitmap.recycle();
					mArtworkBitmap.remove(key);	//HashMapからデータを削除する
				}
			}
			// The new bitmap is added after eviction, so it is never removed in the same call.
			if(bitmap != null) {
				//HashMapにアートワークを登録
				mArtworkBitmap.put(dbAlbumId, bitmap);
			}
		}
		return bitmap;
	}

	//アートワーク取得
	public Bitmap getArtwork(String dbAlbumId, long albumId, String path){
		Bitmap bitmap;

		if(mArtworkBitmap == null) {
			mArtworkBitmap = new LinkedHashMap<String, Bitmap>(16, (float)0.75, true);
		}
		bitmap = mArtworkBitmap.get(dbAlbumId);
		if(bitmap != null) {
			return bitmap;
		}

		bitmap = setArtwork(dbAlbumId, albumId, path);
		if(bitmap != null) {
			return bitmap;
		}

		if(mArtworkNOJacek == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				options.outConfig = Bitmap.Config.RGB_565;
			}
			// Decoded once and shared by every row; it is kept outside the cache, so eviction
			// never recycles it.
			mArtworkNOJacek = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.nojacket, options);
		}
		return mArtworkNOJacek;
	}

	//終了時にアートワークをrecycle
	public void recycleBitmap() {
		if(mArtworkNOJacek != null) {
			mArtworkNOJacek.recycle();
			mArtworkNOJacek = null;
		}
		if(mArtworkBitmap != null) {
			List<Map.Entry<String, Bitmap>> entries = new ArrayList<Map.Entry<String, Bitmap>>(mArtworkBitmap.entrySet());
			for(int c = 0; c < entries.size(); c++) {
				Map.Entry<String, Bitmap> entry = entries.get(c);
				Bitmap entryBitmap = entry.getValue();
				entryBitmap.recycle();
			}
			mArtworkBitmap.clear();
			mArtworkBitmap = null;
		}
		if(mmr != null) {
			try {
				mmr.release();
			}
			catch(Exception e) {
			}
			mmr = null;
		}
		System.gc();
	}

	/**
		ListView上でのインデックスに対応したPlayListControlクラスのインデックスを取得する
	 */
	public int getPlayIndex(int position) {
		if (mIndexPathList == null) return position;

		int idx = 0;
		for (int i = 0; i < position; i++) {
			// Positions past the end of the list add nothing to the count.
			if (mIndexPathList.size() <= i) continue;

			IndexPath indexPath = mIndexPathList.get(i);
			if (!isHeader(indexPath)) {
				idx++;
			}
		}
		return idx;
	}

	/** TextViewにテキストを設定 */
	private void setText( TextView view, String text ) {
		if ( view != null ) {
			view.setText(text);
		}
	}

	/** Viewの表示状態を設定 */
	private void setVisibility(View view, int visibility) {
		if ( view != null ) {
			view.setVisibility(visibility);
		}
	}

	/**
	 曲チェック変更リスナ
	 */
	private CompoundButton.OnCheckedChangeListener
	mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag holds the list position set in getViewOfTrack, so getItem returns the track
			// itself, not the header.
			int pos= (Integer)buttonView.getTag();
			TrackData trackData = (TrackData)getItem( pos );
			trackData.Checked = isChecked;
			// The listener is the one given to the constructor.
			mListener.onCheckedChange();
		}
	};

	/** チェックツリーから曲リストを取得 */
	public ArrayList<TrackData> getCheckMusicList() {
		// Before createTrack, this creates one empty group so the result is an empty list, while
		// mIndexPathList stays null.
		if (mRowList == null) {
			mRowList = new ArrayList<ArrayList<TrackData>>();
		}
		if (mRowList.size() == 0) {
			ArrayList<TrackData> list = new ArrayList<TrackData>();
			mRowList.add(list);
		}
		ArrayList<TrackData> checkList = new ArrayList<TrackData>();
		for(int j=0; j<mRowList.size(); j++){
			ArrayList<TrackData> list = mRowList.get(j);
			for(int i=0; i<list.size(); i++){
				TrackData trackData = list.get(i);
				if(trackData.Checked){
					checkList.add(trackData);
				}
			}
		}
		return checkList;
	}

	/**
	 * Joins all groups in album order into one new list; the TrackData objects themselves are
	 * shared, not copied.
	 */
	public ArrayList<TrackData> getMusicList() {
		if (mRowList == null) {
			mRowList = new ArrayList<ArrayList<TrackData>>();
		}
		if (mRowList.size() == 0) {
			ArrayList<TrackData> list = new ArrayList<TrackData>();
			mRowList.add(list);
		}
		ArrayList<TrackData> checkList = new ArrayList<TrackData>();
		for(int j=0; j<mRowList.size(); j++){
			ArrayList<TrackData> list = mRowList.get(j);
			checkList.addAll(list);
		}
		return checkList;
	}

	/**
	 * Expects a track-only index like the ones getPlayIndex returns; the list redraws the mark
	 * only on its next bind.
	 */
	public void setPlayTrackIndexPath(int index){
		mPlayTrackPostion = index;
	}
	public int getPlayTrackIndexPath(){
		return mPlayTrackPostion;
	}

}
