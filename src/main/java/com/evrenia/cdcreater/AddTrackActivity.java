/*
 * Lets the user browse local music as artist, album or track lists, preview tracks, and add them
 * to a write list kept in SQLite. onCreate checks the storage permission, and setUpActivity then
 * builds the layout, tab buttons and a LocalAudioPlayTask. On each resume, setUpFragment rebuilds
 * the AddTrackFragment list. setFragment swaps lists and locks the tabs through mUpdating until
 * the fragment calls onUpdateCompleteFragment, which hands the track paths to the player and the
 * already-added paths to the adapter. Adding tracks writes rows, then refreshes the adapter marks
 * and the total-time view. Player callbacks post their view updates through mHandler.
 */
package com.evrenia.cdcreater;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evrenia.cdcreater.adapter.CDCreaterAdapter;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdcreater.sql.CDCreaterSQLiteOpenHelper;
import com.evrenia.cdcreater.view.CDCreaterParamView;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.permission.BaseActivity;
import com.evrenia.player.LocalAudioPlayTask;
import com.evrenia.setting.SettingActivity;
import com.evrenia.util.AnalyticsEventInfo;
import com.evrenia.util.BrowserActivity;
import com.evrenia.util.MiscFunc;
import com.evrenia.util.MyUncaughtExceptionHandler;

import java.io.File;
import java.util.ArrayList;

import jp.wellavio.cdreco.R;

public class AddTrackActivity extends BaseActivity implements
		View.OnClickListener, AddTrackFragment.AddTrackFragmentListener, BaseActivity.PermissionResultListener {

	private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_ONCREATE = 1;
	private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_ONRESUME = 2;

	/**
	 * Set in setUpActivity and used as the Context for menu intents and controller animations, so
	 * it is null until the permission is granted.
	 */
	private AddTrackActivity mActivity = null;
	private CDCreaterAdapter mAdapter = null;
	/**
	 * Load lock: set by setFragment and cleared by onUpdateCompleteFragment or by the pop-only
	 * branch of setFragment; while true, further list switches are ignored.
	 */
	private boolean mUpdating = false;
	private LocalAudioPlayTask mAudioPlayTask = null;
	private View mAudioController = null;
	/**
	 * Both heights are captured in onWindowFocusChanged and used in onAudioStart to shrink the
	 * list by the controller's height.
	 */
	private int mFragmentHeight = 0;
	private int mAudioCtrlHeight = 0;
	private FrameLayout mFragmentLayout = null;
	/**
	 * Main-looper handler built in setUpActivity; every player callback posts its work here.
	 */
	private Handler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance is not rebuilt in place: the activity finishes and restarts with its
		// original intent, so setup always runs from a fresh launch.
		if (savedInstanceState != null) { //回転したとき
		    Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
		else
		{
			// Replaces the default handler for every thread in the process, not just this
			// activity.
			Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication)getApplication()));

		    //パーミッションの確認
		    String permission;
		    // READ_EXTERNAL_STORAGE was introduced in API 16, so older releases check the write
		    // permission instead.
		    if (Build.VERSION.SDK_INT < 16) {
				permission = "android.permission.WRITE_EXTERNAL_STORAGE";
			} else {
				permission = "android.permission.READ_EXTERNAL_STORAGE";
			}
			if (ContextCompat.checkSelfPermission(this, permission)
					!= PackageManager.PERMISSION_GRANTED) //許可されていない
			{
				// The outcome arrives in onPermissionResult, which runs setUpActivity and
				// setUpFragment or finishes.
				requestPermission(PermissionType.EXTERNAL_STORAGE, this);
			}
			else //許可されている
			{
				setUpActivity();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// View heights are 0 until layout has run, so they are read once the window gains focus
		// rather than in onCreate.
		if(mFragmentLayout!=null)
			mFragmentHeight = mFragmentLayout.getHeight();
		if(mAudioController!=null)
			mAudioCtrlHeight = mAudioController.getHeight();
	}

	@Override
	protected void onResume() {
		super.onResume();

		//パーミッションの確認
		String permission;
		if (Build.VERSION.SDK_INT < 16) {
			permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		} else {
			permission = "android.permission.READ_EXTERNAL_STORAGE";
		}
		if (ContextCompat.checkSelfPermission(this, permission)
				== PackageManager.PERMISSION_GRANTED) //許可されている
		{
			// Runs on every resume with the permission held; on the first grant,
			// onPermissionResult calls it instead because onResume has already passed.
			setUpFragment();
		}
	}

	private void setUpFragment()
	{
		AddTrackFragment f = (AddTrackFragment)getFragmentManager()
				.findFragmentById(R.id.song_list_fragment);

		// A fragment still of type none has not been given a list yet, so the artist list is
		// loaded and this call returns before the param view refresh.
		if (f.mType == AddTrackFragment.fragment_type.none) {
			//アーティスト一覧表示
			setFragment(true, false, AddTrackFragment.fragment_type.artist, null);
			return;
		}

		TrackData albumData = null;
		TrackData artistData = null;
		AddTrackFragment.fragment_type type = AddTrackFragment.fragment_type.artist;
		if (f != null) {
			type = f.mType;
			albumData = f.mAlbumData;
			artistData = f.mArtistData;
		}

		// Drill-down lists are reloaded with pushStack and their source album or artist so Back
		// still returns to the parent list; top-level lists are reloaded without the back stack.
		switch (type) {
			case albumTrack:
				setFragment(true, true, type, albumData);
				break;
			case artistTrack:
				setFragment(true, true, type, artistData);
				break;
			default:
				setFragment(true, false, type, null);
				break;
		}

		//CDCreaterParamView更新
		updateAddTrackParamView();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 色々開放
		if (mAdapter != null) {
			// Bitmaps are released and preview playback stopped whenever the activity leaves the
			// foreground.
			mAdapter.recycleBitmap();
		}
		if (mAudioPlayTask != null) {
			mAudioPlayTask.playstop2();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(mAudioPlayTask != null)
				mAudioPlayTask.playstop2();

			FragmentManager fragmentManager = getFragmentManager();
			// With nothing on the back stack, Back falls through to the default handling, which
			// leaves the activity.
			if (fragmentManager.getBackStackEntryCount() == 0) {
				return super.onKeyDown(keyCode, event);
			}

			AddTrackFragment f = (AddTrackFragment) fragmentManager.findFragmentById(R.id.song_list_fragment);
			// Back inside a drill-down pops to the parent list and detaches the adapter of the
			// list being left.
			fragmentManager.popBackStack();
			f.setListAdapter(null);
			return false; // スーパークラスを呼ばず、親ActivityのonKeyDownも呼ばない
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cdcreater_add, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Every branch still falls through to super; home and completion both just finish.
			case R.id.action_setting:
				Intent intent_s = new Intent(mActivity, SettingActivity.class);
				startActivity(intent_s);
				break;
			case R.id.action_completion:
				finish();
				break;
			case android.R.id.home:
				finish();
				break;
			case R.id.action_version:
				Intent intent_v = new Intent(mActivity, BrowserActivity.class);
				intent_v.putExtra("URL", "file:///android_asset/version/index.html");
				startActivity(intent_v);
				break;
			case R.id.action_help:
				Intent intent_h = new Intent(mActivity, BrowserActivity.class);
				intent_h.putExtra("URL", "file:///android_asset/help/index.html");
				intent_h.putExtra("BACK", false);
				startActivity(intent_h);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Tab buttons pass forceReload false, so tapping the tab already shown does nothing;
			// pushStack false also clears any drill-down entries.
			case R.id.artist_button:
				setFragment(false, false, AddTrackFragment.fragment_type.artist, null);
				return;
			case R.id.album_button:
				setFragment(false, false, AddTrackFragment.fragment_type.album, null);
				return;
			case R.id.song_button:
				setFragment(false, false, AddTrackFragment.fragment_type.track, null);
				return;
		}

		if(mAudioPlayTask==null)
			return;

		switch (v.getId()) {
			case R.id.playcontrol:
				mAudioPlayTask.pauseplay();
				break;
			case R.id.prevcontrol:
				mAudioPlayTask.prev();
				break;
			case R.id.nextcontrol:
				mAudioPlayTask.next();
				break;
		}
	}

	/**
	 * Attached to the player control buttons in setUpActivity; it assumes mAudioPlayTask is set,
	 * which setUpActivity does before wiring it.
	 */
	private View.OnClickListener mControllerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.playcontrol){
				mAudioPlayTask.pauseplay();
				int resid;
				// The icon reflects the state after the toggle: while playing it shows pause,
				// while paused it shows play.
				if(mAudioPlayTask.isPause()==false)
					resid = android.R.drawable.ic_media_pause; //再生中
				else
					resid = android.R.drawable.ic_media_play; //停止中
				ImageButton btn = (ImageButton)findViewById(R.id.playcontrol);
				btn.setImageResource(resid);
			}
			if(v.getId() == R.id.prevcontrol){
				mAudioPlayTask.prev();
			}
			if(v.getId() == R.id.nextcontrol){
				mAudioPlayTask.next();
			}
		}
	};

	/**
	 * Shows a list of the given type; data is the artist or album for the two drill-down types.
	 * The tabs stay disabled from here until onUpdateCompleteFragment re-enables them, or until
	 * the pop-only branch below does.
	 */
	public void setFragment(boolean forceReload, boolean pushStack, AddTrackFragment.fragment_type museumtype, TrackData data) {
		FragmentManager manager = getFragmentManager();

		AddTrackFragment f = (AddTrackFragment)getFragmentManager()
				.findFragmentById(R.id.song_list_fragment);
		// Example: the album list is showing and the album tab is tapped with forceReload false,
		// so nothing changes.
		if ((f != null) && (f.mType == museumtype) && !forceReload) {
			return;
		}
		// Prevents a second load from starting before the first one reports back.
		if (mUpdating) { //取得中
			return;
		}
		mUpdating = true;

		ImageButton btnArtist = (ImageButton)findViewById(R.id.artist_button);
		btnArtist.setEnabled(false);
		ImageButton btnAlbum = (ImageButton)findViewById(R.id.album_button);
		btnAlbum.setEnabled(false);
		ImageButton btnSong = (ImageButton)findViewById(R.id.song_button);
		btnSong.setEnabled(false);

		//ビットマップ開放
		if(mAdapter!=null) {
			mAdapter.recycleBitmap();
		}

		//再生停止
		if(mAudioPlayTask!=null) {
			mAudioPlayTask.playstop2();
		}

		//すでにFragmentがあってそのタイプで戻りの場合は、更新不要なのでpopStackのみ
		if((f != null) &&
				(((f.mType == AddTrackFragment.fragment_type.artistTrack) && (museumtype == AddTrackFragment.fragment_type.artist)) ||
				((f.mType == AddTrackFragment.fragment_type.albumTrack) && (museumtype == AddTrackFragment.fragment_type.album)))) {
			// Going from a drill-down back to its own parent type, such as albumTrack to album,
			// pops to the list underneath instead of reloading. No completion callback is expected
			// on this path, so the tabs and the lock are released here.
			manager.popBackStack();

			btnArtist.setEnabled(true);
			btnAlbum.setEnabled(true);
			btnSong.setEnabled(true);

			mUpdating = false;
			return;
		}

		System.gc();

		AddTrackFragment newFragment = new AddTrackFragment();
		// The chosen tab gets its "on" image; in drill-down lists the other two tabs get "off"
		// images instead of their normal ones.
		switch(museumtype) {
			case artist:
				newFragment.initialization(this, AddTrackFragment.fragment_type.artist);
				btnArtist.setImageResource(R.drawable.artist_on);
				btnAlbum.setImageResource(R.drawable.button_album);
				btnSong.setImageResource(R.drawable.button_music);
				break;
			case album:
				newFragment.initialization(this, AddTrackFragment.fragment_type.album);
				btnArtist.setImageResource(R.drawable.button_artist);
				btnAlbum.setImageResource(R.drawable.album_on);
				btnSong.setImageResource(R.drawable.button_music);
				break;
			case track:
				newFragment.initialization(this, AddTrackFragment.fragment_type.track);
				btnArtist.setImageResource(R.drawable.button_artist);
				btnAlbum.setImageResource(R.drawable.button_album);
				btnSong.setImageResource(R.drawable.music_on);
				break;
			case artistTrack:
				newFragment.initializationWithArtist(this, data);
				btnArtist.setImageResource(R.drawable.artist_on);
				btnAlbum.setImageResource(R.drawable.album_off);
				btnSong.setImageResource(R.drawable.music_off);
				break;
			case albumTrack:
				newFragment.initializationWithAlubum(this, data);
				btnArtist.setImageResource(R.drawable.artist_off);
				btnAlbum.setImageResource(R.drawable.album_on);
				btnSong.setImageResource(R.drawable.music_off);
				break;
		}

		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Drill-downs are added on top and recorded on the back stack so Back or the parent tab
		// can pop them.
		if(pushStack) {
			f = (AddTrackFragment)getFragmentManager()
					.findFragmentById(R.id.song_list_fragment);
			// If the top is already the same drill-down type, for example one artist's tracks
			// replaced by another's, it is popped first so only one level is stacked.
			if(f.mType == museumtype)
				manager.popBackStack();

			transaction.add(R.id.song_list_fragment, newFragment);
			transaction.addToBackStack(null);
		}
		else {
			// Top-level switches replace the list and clear the whole back stack, so Back
			// afterwards leaves the activity.
			transaction.replace(R.id.song_list_fragment, newFragment);

			transaction.disallowAddToBackStack();
			manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		transaction.commit();
	}

	@Override
	public void onItemClick(int pos, AddTrackFragment.fragment_type fragment, TrackData data) {
		// Artist and album rows open a drill-down; rows of any other list type control playback.
		switch(fragment) {
			case artist://アーティストをクリックしたら曲一覧の表示
				setFragment(false, true, AddTrackFragment.fragment_type.artistTrack, data);
				return;

			case album://アルバムをクリックしたら曲一覧の表示
				setFragment(false, true, AddTrackFragment.fragment_type.albumTrack, data);
				return;
		}

		if(mAudioPlayTask==null)
			return;

		int playTrack = mAudioPlayTask.getCurTrack();
		// Tapping the row that is playing stops playback and clears the highlight (-1); any other
		// row starts playing at pos. pos is passed straight to the player, so it must follow the
		// order given in onUpdateCompleteFragment.
		if(playTrack==pos) {
			if (mAdapter != null) {
				mAdapter.setPlayTrackIndexPath(-1);
				mAdapter.notifyDataSetChanged();
			}
			mAudioPlayTask.playstop();
		}
		else
		{
			mAudioPlayTask.play(pos);

			MyApplication application = (MyApplication) this.getApplication();
			// Records which list started playback; the plain album and artist types have returned
			// above and are not reached here.
			switch (fragment) {
				case albumTrack:
					application.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.albumTrack);
					break;
				case artistTrack:
					application.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.artistTrack);
					break;
				case track:
					application.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.track);
					break;
			}
		}
	}

	@Override
	public void onUpdateCompleteFragment(AddTrackFragment.fragment_type fragment, CDCreaterAdapter adapter) {
		// The lock is cleared before the checks below. The tabs, however, are re-enabled only when
		// the player exists, the fragment type matches and the adapter is non-null.
		mUpdating = false;

		AddTrackFragment f = (AddTrackFragment)getFragmentManager()
				.findFragmentById(R.id.song_list_fragment);
		if(mAudioPlayTask==null || f.mType != fragment)
			return;

		if(adapter==null)
			return;

		// Paths are built as directory + "/" + file in adapter order, so a row index maps to the
		// same track in the player.
		ArrayList<String> list = new ArrayList<String>();
		for( TrackData elem : adapter.getMusicList() )
		{
			list.add(elem.localDirPath+"/"+elem.localFilePath);
		}
		mAudioPlayTask.setTrackList(list);
		mAudioPlayTask.setTrackDataList(adapter.getMusicList());

		ImageButton btnArtist = (ImageButton)findViewById(R.id.artist_button);
		btnArtist.setEnabled(true);
		ImageButton btnAlbum = (ImageButton)findViewById(R.id.album_button);
		btnAlbum.setEnabled(true);
		ImageButton btnSong = (ImageButton)findViewById(R.id.song_button);
		btnSong.setEnabled(true);

		// Reads the paths already on the write list so the adapter can mark those rows as added.
		AddTrackActivity activity = this;
		CDCreaterSQLiteOpenHelper helper = new CDCreaterSQLiteOpenHelper(activity.getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		ArrayList <CDCreaterSQLiteOpenHelper.WriteListData> DatalistAtCompare = helper.cursorWriteTrack(db);
		db.close();
		ArrayList<String> selectTrackList = new ArrayList<String>();
		for( CDCreaterSQLiteOpenHelper.WriteListData elem : DatalistAtCompare )
		{
			selectTrackList.add(elem.Path);
		}

		// Kept for later add refreshes, bitmap recycling and playing-row highlights.
		mAdapter = adapter;
		if(mAdapter!=null) {
			mAdapter.setSelectTrackList(selectTrackList);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemAddClick(AddTrackFragment.fragment_type fragment, TrackData data) {
		ArrayList<TrackData> trackDatas = new ArrayList<TrackData>();
		trackDatas.add(data);
		// A single add is wrapped in a one-element list so it shares the duplicate check and the
		// confirmation dialog.
		WriteListAddTrack(R.string.msg_write_list_add_overrap, trackDatas);
	}

	@Override
	public void onItemAllAddClick(AddTrackFragment.fragment_type fragment, ArrayList<TrackData> datas) {
		WriteListAddTrack(R.string.msg_write_list_add_overrap_all, datas);
	}

	/**
	 * Scans items for a path already on the write list and stops at the first hit. Any hit shows a
	 * confirmation with resId as the message, and OK adds every item, duplicates included.
	 * Example: 3 items where 1 is already listed show the dialog; OK adds all 3, Cancel adds none.
	 */
	public void WriteListAddTrack(int resId, final ArrayList<TrackData> items) {
		AddTrackActivity activity = this;
		CDCreaterSQLiteOpenHelper helper = new CDCreaterSQLiteOpenHelper(activity.getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean isDuplication = false;
		for (TrackData item : items) {
			if(helper.isTrack(db,item.localDirPath+"/"+item.localFilePath)!=null)
			{
				isDuplication = true;
				break;
			}
		}
		db.close();

		if(isDuplication==true) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.alert_title_confirmation)
					.setMessage(resId)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WriteListAddTrack(items);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
		else {
			WriteListAddTrack(items);
		}
	}

	/**
	 * Adds every item without checking, then rereads the write list so the adapter marks and the
	 * total time match the database. An empty list only refreshes.
	 */
	public void WriteListAddTrack(final ArrayList<TrackData> items) {
		AddTrackActivity activity = this;
		CDCreaterSQLiteOpenHelper helper = new CDCreaterSQLiteOpenHelper(activity.getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		for (TrackData item : items) {
			helper.addTrack(db, item.Album, item.Artist, item.Title,
					item.localDirPath+"/"+item.localFilePath, item.Duration);
		}
		ArrayList <CDCreaterSQLiteOpenHelper.WriteListData> DatalistAtCompare = helper.cursorWriteTrack(db);
		db.close();

		ArrayList<String> selectTrackList = new ArrayList<String>();
		for( CDCreaterSQLiteOpenHelper.WriteListData elem : DatalistAtCompare )
		{
			selectTrackList.add(elem.Path);
		}
		if(mAdapter!=null) {
			mAdapter.setSelectTrackList(selectTrackList);
			mAdapter.notifyDataSetChanged();
		}

		updateAddTrackParamView();
	}

	/**
	 * Called after setup, on fragment rebuilds and after each add. It drops write-list rows whose
	 * file no longer exists before totalling, so the count and time cover only files on disk.
	 */
	public void updateAddTrackParamView() {
		AddTrackActivity activity = this;
		CDCreaterSQLiteOpenHelper helper = new CDCreaterSQLiteOpenHelper(activity);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Rows are removed while looping over the in-memory list, not a live cursor; the second
		// read below reflects the removals.
		ArrayList <CDCreaterSQLiteOpenHelper.WriteListData> DatalistAtCompare = helper.cursorWriteTrack(db); {
			//存在しないファイルはリストから削除
			for( CDCreaterSQLiteOpenHelper.WriteListData elem : DatalistAtCompare )
			{
				File file = new File(elem.Path);
				if(file.exists()==false)
				{
					helper.removeTrack(db, elem.id);
				}
			}
		}
		ArrayList <CDCreaterSQLiteOpenHelper.WriteListData> list = helper.cursorWriteTrack(db);
		double Duration = 0;
		for(CDCreaterSQLiteOpenHelper.WriteListData data : list)
		{
			// Each duration is rounded up on its own before summing, so the total can exceed the
			// sum of the raw values.
			Duration+= (int)Math.ceil(data.Duration);
		}
		db.close();

		CDCreaterParamView avcTrackParam = (CDCreaterParamView)findViewById(R.id.track_param_view);
		// progress is only updated once the total passes 1000 ms, so with an empty or near-empty list
		// the view keeps its previous value. The minutes are rounded up: 3 entries of 200000.4 ms
		// become 200001 each, 600003 in total, 10.00005 minutes, shown as 11.
		if(1000.0 < Duration) {
			avcTrackParam.progress = (int) Math.ceil(Duration / 1000 / 60);
			avcTrackParam.invalidate();
		}

		TextView textview = (TextView) findViewById(R.id.track_param_text);
		// The text is always updated, unlike the progress: an empty list shows 0 entries and
		// ceil(0) = 0 minutes.
		textview.setText(String.format(this.getString(R.string.text_display_add_track_time),
				list.size(), (int)Math.ceil(Duration/1000/60)));
	}

	@Override
	public void onPermissionResult(int requestCode, PermissionType type) {
		// The value passed in is compared with PERMISSION_GRANTED; any other value finishes the
		// activity.
		if(requestCode==PackageManager.PERMISSION_GRANTED) //許可時
		{
			setUpActivity();
			setUpFragment();
		}
		else //不許可時
		{
			finish();
		}
	}

	//音楽に関する権限がOK→セットアップ処理
	private void setUpActivity() {
		// Must run before any findViewById in this class; every field used by the listeners and
		// callbacks is assigned here.
		setContentView(R.layout.activity_cdcreater_add);
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		mActivity = this;
		mHandler = new Handler(this.getMainLooper());

		ImageButton btnArtist = (ImageButton)findViewById(R.id.artist_button);
		btnArtist.setOnClickListener(this);
		ImageButton btnAlbum = (ImageButton)findViewById(R.id.album_button);
		btnAlbum.setOnClickListener(this);
		ImageButton btnSong = (ImageButton)findViewById(R.id.song_button);
		btnSong.setOnClickListener(this);

		mFragmentLayout = (FrameLayout)findViewById(R.id.song_list_framelayout2);

		//コントローラの設定
		mAudioController = findViewById(R.id.audiocontroller);
		View btn = findViewById(R.id.prevcontrol);
		btn.setOnClickListener(mControllerListener);
		btn = findViewById(R.id.nextcontrol);
		btn.setOnClickListener(mControllerListener);
		btn = findViewById(R.id.playcontrol);
		btn.setOnClickListener(mControllerListener);

		SeekBar seekbar_seek = (SeekBar)findViewById(R.id.seekbar);
		seekbar_seek.setOnSeekBarChangeListener(mSeekControlListener);
		//タスク開始
		mAudioPlayTask = new LocalAudioPlayTask(this, mAudioPlayTaskCallbackListener);
		mAudioPlayTask.start();
		mAudioPlayTask.playstop2();

		//CDCreaterParamView更新
		updateAddTrackParamView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A result for request code 10 restarts the activity with its original intent, rebuilding
		// the layout and the player.
		if(requestCode == 10)
		{
			Intent intentref = getIntent();
			finish();
			startActivity(intentref); //アクティビティを再起動する
		}
	}
	/**
	 * True while the user drags the seek bar. Ticks then leave the bar and times alone; the flag
	 * is cleared on release and on each new track.
	 */
	private boolean mSeekBarTracking = false;
	private SeekBar.OnSeekBarChangeListener mSeekControlListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mSeekBarTracking = true;
		}
		;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			//シークバー中
			if (mSeekBarTracking) {
				//表示更新
				int time = ((SeekBar) findViewById(R.id.seekbar)).getProgress();
				// Shows the dragged position and the time remaining, which is mDuration minus
				// progress. Example: mDuration 240000, thumb at 60000, remaining 180000, shown
				// after a leading "-".
				TextView textview_playtime = (TextView) findViewById(R.id.curtime);
				String strTime = MiscFunc.DurationStrMS(time);
				textview_playtime.setText(strTime);
				int nokori = mDuration - time;
				strTime = MiscFunc.DurationStrMS(nokori);
				TextView textview_duration = (TextView) findViewById(R.id.totaltime);
				textview_duration.setText("-" + strTime);
			}
		}
		;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			//シーク実行
			int time = ((SeekBar) findViewById(R.id.seekbar)).getProgress();
			// Seeking happens only on release, so intermediate drag positions are only displayed.
			mAudioPlayTask.seek(time);
			//シークバー→再生に戻す
			mSeekBarTracking = false;
		}
		;
	};

	/**
	 * Length of the current track from onAudioNewTrack; it is also the seek bar's maximum.
	 */
	private int mDuration = 0;
	/**
	 * Every callback posts to mHandler on the main looper, so views change only on the UI thread
	 * whichever thread calls.
	 */
	private LocalAudioPlayTask.ILocalAudioPlayTaskCallbackListener mAudioPlayTaskCallbackListener = new LocalAudioPlayTask.ILocalAudioPlayTaskCallbackListener() {
		@Override
		public void onAudioStart() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					//コントローラ表示
					Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.controllerdisp);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// The controller becomes visible as its show animation begins rather
							// than after it ends.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mAudioController.setVisibility(View.VISIBLE);
								}
							});
						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
					// The list height is then set to the measured list height minus the controller
					// height; for example, 1200 and 200 give 1000.
					mAudioController.startAnimation(anim);

					//フラグメントのサイズを小さくしないとコントローラーが隠れる
					mFragmentLayout.getLayoutParams().height = mFragmentHeight - mAudioCtrlHeight;
					ImageButton btn = (ImageButton)findViewById(R.id.playcontrol);
					btn.setImageResource(android.R.drawable.ic_media_pause); //再生中
				}
			});
		}

		@Override
		public void onAudioEnd(final boolean fastmode) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					//コントローラ非表示
					Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.controllerhide);
					// fastmode hides the controller with a zero-length animation.
					if(fastmode)
						anim.setDuration(0); //アニメーション無し
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The full list height and the hidden controller are restored only
							// once the hide animation ends; the row highlight is cleared at once
							// below.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									//フレームレイアウトサイズ戻す
									mFragmentLayout.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
									mAudioController.setVisibility(View.GONE);
								}
							});
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
					mAudioController.startAnimation(anim);

					if (mAdapter != null) {
						mAdapter.setPlayTrackIndexPath(-1);
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onAudioNewTrack(final int curTrack, final int duration) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAdapter != null) {
						// Highlights the new row, sets the seek bar range to the track length and
						// resets the shown position to 0. It also ends any drag tracking left over
						// from the previous track.
						mAdapter.setPlayTrackIndexPath(curTrack);
						mAdapter.notifyDataSetChanged();
					}

					String strTime;

					TextView textview_duration = (TextView) findViewById(R.id.totaltime);
					textview_duration.setText("-" + MiscFunc.DurationStrMS(duration));
					SeekBar seekbar_duration = (SeekBar) findViewById(R.id.seekbar);
					seekbar_duration.setMax(duration);

					mDuration = duration;
					TextView textview_playtime = (TextView) findViewById(R.id.curtime);
					strTime = MiscFunc.DurationStrMS(0);
					textview_playtime.setText(strTime);
					seekbar_duration.setProgress(0);
					mSeekBarTracking = false;
				}
			});
		}

		@Override
		public void onAudioTick(final int position) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Ticks are ignored during a drag so the player does not pull the thumb away
					// from the user's finger.
					if (mSeekBarTracking == false) {
						TextView textview = (TextView) findViewById(R.id.curtime);
						String strTime;
						strTime = MiscFunc.DurationStrMS(position);
						textview.setText(strTime);

						int nokori = mDuration - position;
						strTime = MiscFunc.DurationStrMS(nokori);
						TextView textview_duration = (TextView) findViewById(R.id.totaltime);
						textview_duration.setText("-" + strTime);
						SeekBar seekbar_seek = (SeekBar) findViewById(R.id.seekbar);
						seekbar_seek.setProgress(position);
					}
				}
			});
		}
	};
}
