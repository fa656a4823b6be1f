/*
 * Runs the screen where the user builds a list of audio tracks, plays them back, saves the list as
 * a named favourite and starts writing it to a CD. The list lives in three places that the code
 * keeps in step: the CDCreaterSQLiteOpenHelper table, the CDCreaterAdapter shown in the
 * MoveListView, and the path and track lists given to LocalAudioPlayTask. Whenever the list
 * changes (refresh on resume, drag reorder, delete), the table is wiped and rewritten from the
 * adapter's music list and the player gets fresh lists. A mode field (normal, move, delete)
 * decides what a row tap does, which button bars show and whether the burn button and add-track
 * menu item are enabled. Player callbacks post their UI work to a main-looper Handler, and burning
 * runs as an AuthoringTask guarded by a busy flag.
 */
package com.evrenia.cdcreater;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evrenia.cdcreater.adapter.CDCreaterAdapter;
import com.evrenia.cdcreater.adapter.CDCreaterAdapter.SectionAdapterListener;
import com.evrenia.cdcreater.adapter.CDCreaterAdapter.creater_adpter_mode;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdcreater.sql.CDCreaterSQLiteOpenHelper;
import com.evrenia.cdcreater.sql.FavoritesSQLiteOpenHelper;
import com.evrenia.cdcreater.sql.FavoritesSQLiteOpenHelper.FavoritesDataHolder;
import com.evrenia.cdcreater.task.AuthoringTask;
import com.evrenia.cdcreater.view.CDCreaterParamView;
import com.evrenia.cdcreater.view.MoveListView;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.permission.BaseActivity;
import com.evrenia.permission.BaseActivity.PermissionResultListener;
import com.evrenia.permission.BaseActivity.PermissionType;
import com.evrenia.player.LocalAudioPlayTask;
import com.evrenia.player.LocalAudioPlayTask.ILocalAudioPlayTaskCallbackListener;
import com.evrenia.setting.SettingActivity;
import com.evrenia.util.AnalyticsEventInfo;
import com.evrenia.util.BrowserActivity;
import com.evrenia.util.MiscFunc;
import com.evrenia.util.MyUncaughtExceptionHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.wellavio.cdreco.R;

/**
 * Acts as the click listener for the bottom buttons, as the adapter's section listener and as the
 * receiver of storage permission results from BaseActivity.
 */
public class CDCreaterActivity extends BaseActivity implements
		OnClickListener, SectionAdapterListener, PermissionResultListener {

	/**
	 * burnTrack refuses a list with more tracks than this.
	 */
	private final int CDDA_MAX_COUNT = 99;					// ＣＤ　ＤＡの最大曲数
	/**
	 * setFavorites refuses a new name once this many favourites exist; overwriting an existing
	 * name skips the check.
	 */
	private final int FAVOLITE_MAX_COUNT = 20;				// お気に入りの登録最大数

	/**
	 * Held so anonymous listeners and dialog callbacks, where this means the listener, can still
	 * pass the activity as a Context.
	 */
	private CDCreaterActivity mActivity = null;				// アクティベートタスク保持
	/**
	 * updateAddTrackSQL replaces this with a new instance, so callbacks read the field each time
	 * rather than keeping a reference.
	 */
	private CDCreaterAdapter mAdapter = null;				// 書き込むアダプター
	/**
	 * Read by the row click handler and onPrepareOptionsMenu; changed only through
	 * selectActionMenu.
	 */
	private creater_adpter_mode mMode = creater_adpter_mode.normal;	// 書き込むモード
	/**
	 * Stays null until a name is loaded from the table or saved; while null, favoritesSave
	 * suggests a date-based name.
	 */
	private String mFavoritesName = null;						// お気に入り名前保持

	/**
	 * Set in onStartDrag when the row is taken out of the adapter, put back by index in
	 * onStopDrag, then cleared.
	 */
	private TrackData mDraggingTrackData = null;			// ドラッグ中の楽曲を記憶（ＤＢに登録する際に使用）

	// ＣＤライティング関連
	private AuthoringTask mAuthoringTask = null;			// 書き込み処理
	/**
	 * Set by the burn button before burnTrack runs; every early return in burnTrack clears it, and
	 * the task's onFinish clears it once writing ends.
	 */
	private boolean mAuthoring = false;						// 書き込み中フラグ

	// 音楽再生関連
	private LocalAudioPlayTask mAudioPlayTask = null;		// 音楽再生タスク
	/**
	 * Bound to the main looper so player callbacks can post view updates to the UI thread.
	 */
	private Handler mHandler = null;						// ハンドラ
	private View mAudioController = null;					// コントローラ

	/**
	 * True while the user drags the seek bar; onAudioTick then leaves the bar and time labels
	 * alone so the drag is not overwritten.
	 */
	private boolean mSeekBarTracking = false;				// シークバ動作フラグ
	/**
	 * Length of the current track as given by onAudioNewTrack; used as the seek bar maximum and to
	 * work out the remaining time shown with a leading minus.
	 */
	private int mDuration = 0;								// 全体時間保持

	/**
	 * アクティビティ初期化
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The stored write list and name are wiped on a fresh start (no saved state) and also
		// whenever storage read permission is missing, so a restored screen keeps its list only
		// when it can still read the files.
		super.onCreate(savedInstanceState);

		// 確認するパーミッション
		String permission = Build.VERSION.SDK_INT < 16 ?
				Manifest.permission.WRITE_EXTERNAL_STORAGE :
				Manifest.permission.READ_EXTERNAL_STORAGE;

		// ＤＢ処理
		if ((savedInstanceState == null) || (ContextCompat.checkSelfPermission(this, permission)
				!= PackageManager.PERMISSION_GRANTED)) {

			// 初回起動時
			CDCreaterSQLiteOpenHelper helper = new CDCreaterSQLiteOpenHelper(this);
			// The table is cleared with a null filter here and in every later rewrite of the list,
			// so the null argument is taken to remove all tracks.
			SQLiteDatabase db = helper.getWritableDatabase();
			helper.removeTrack(db, null); // トラックデータを削除
			helper.removeName(db); // 名前データ削除
			db.close();
		}

		// クラッシュ時のハンドラを設定
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication)getApplication()));

		setContentView(R.layout.activity_cdcreater);

		// タイトルバーの戻り処理を有効化
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// ボタンにリスナーを設定
		Button button = (Button)findViewById(R.id.button_burn);
		// One onClick handles all of the following mode and action buttons; the player controls
		// get their own listener below.
		button.setOnClickListener(this);

		ImageButton imageButton = (ImageButton)findViewById(R.id.move_button);
		imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.delete_button);
		imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.save_button);
		imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.favorites_button);
		imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.all_selsect_button);
		imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.action_all_unselect);
		imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.delete_completion_button);
		imageButton.setOnClickListener(this);

		button = (Button)findViewById(R.id.completion_button);
		button.setOnClickListener(this);

		mActivity = this;
		// Player callbacks run their view updates through this handler.
		mHandler = new Handler(getMainLooper());

		// コントローラ初期化
		mAudioController = findViewById(R.id.audiocontroller);
		findViewById(R.id.prevcontrol).setOnClickListener(mControllerListener);	//　コントローラ操作イベント登録
		findViewById(R.id.nextcontrol).setOnClickListener(mControllerListener);	//　コントローラ操作イベント登録
		findViewById(R.id.playcontrol).setOnClickListener(mControllerListener);	//　コントローラ操作イベント登録

		((SeekBar)findViewById(R.id.seekbar)).setOnSeekBarChangeListener(mSeekControlListener);

		// 音楽再生初期化
		mAudioPlayTask = new LocalAudioPlayTask(this, mAudioPlayTaskCallbackListener);
		// The player is started and then stopped at once with playstop2, so it sits idle until a
		// row is tapped; the same call is used in onPause.
		mAudioPlayTask.start();
		mAudioPlayTask.playstop2();

		// アダプタ生成
		mAdapter = new CDCreaterAdapter(this, null);

		// リスト操作クラスを取得
		MoveListView listView = (MoveListView) findViewById(R.id.author_track_list);

		// リストのクリックイベント登録
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// In normal mode a tap on the row that is already the current track toggles it through
			// playstop, and any other row starts that track. Taps are ignored while a burn is
			// running. In delete mode a tap flips the row's Checked flag for removeChecked, and in
			// move mode taps do nothing.
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				switch (mMode) {
				case normal: {
					if (mAuthoring) {
						return;
					}

					if (mAudioPlayTask.getCurTrack() == position) {
						mAudioPlayTask.playstop();
					} else {
						mAudioPlayTask.play(position);
					}
					break;
				}

				case delete: {
					TrackData tracktdata = (TrackData) mAdapter.getItem(position);
					tracktdata.Checked = !tracktdata.Checked;
					mAdapter.notifyDataSetChanged();
					break;
				}

				case move:
				default:
					break;
				}
			};
		});
		// Reordering is driven by DragListener, but setSortable(false) keeps it off until move
		// mode turns it on.
		listView.setDragListener(new DragListener());
		listView.setSortable(false);
		// This first adapter is empty; onResume fills the list through updateAddTrackSQL, which
		// sets a new adapter.
		listView.setAdapter(mAdapter);
	}

	/**
	 * オプションメニュー生成
	 * @param menu
	 * @return
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cdcreater, menu);
		return true;
	}

	/**
	 * アクティビティ開始
	 */
	@Override
	protected void onResume() {
		// When the application-wide finish flag is set, the screen closes before touching the
		// database.
		super.onResume();

		if (((MyApplication)this.getApplication()).getFinishEditFlag()) {
			finish();
			return;
		}

		// The loop runs at most once, since each pass either breaks or returns. If any stored path
		// no longer exists, a dialog is shown and the list refresh waits until the user presses
		// OK. Otherwise the list refreshes at once.
		SQLiteDatabase db = null;
		// 書き込みリストライトの存在確認
		while (true) {
			CDCreaterSQLiteOpenHelper helper = new CDCreaterSQLiteOpenHelper(this);
			db = helper.getWritableDatabase();
			ArrayList<CDCreaterSQLiteOpenHelper.WriteListData> list = helper.cursorWriteTrack(db);
			boolean notOpenFlag = false;
			for (CDCreaterSQLiteOpenHelper.WriteListData data: list) {
				File file = new File(data.Path);
				// A single missing file is enough; the flag is never reset within the pass.
				if (!file.exists()) {
					notOpenFlag = true;
				}
			}
			if (!notOpenFlag) {
				break;
			}
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_title_confirmation)
			.setMessage(R.string.msg_cd_wirte_list_not_file)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					updateAddTrackSQL();
					updateAddTrackParamView();
				}})
				.show();
			if (db != null) {
				db.close();
			}
			// The method returns here, so the analytics state below is only updated when every
			// file was found.
			return;
		}
		if (db != null) {
			db.close();
		}
		// リストに書き込む
		updateAddTrackSQL();
		// パラメーター更新
		updateAddTrackParamView();
		((MyApplication)this.getApplication()).analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.none); // ＧＡ用情報保持
	}

	/**
	 * パラメーター情報の更新
	 */
	public void updateAddTrackParamView() {
		// 書き込みリストの表示と時間の再設定
		long totalTime = 0;
		// Sums the Duration of each track in milliseconds, sets the progress value on the
		// parameter view, writes the track count and rounded-up minutes into the text, and shows
		// the empty-list image and message only when the adapter has no rows.
		ArrayList<String> trackPaths = new ArrayList<String>();
		for (TrackData track : mAdapter.getMusicList()) {
			trackPaths.add(track.localDirPath + "/" + track.localFilePath);
			totalTime += track.Duration;
		}
		CDCreaterParamView view = (CDCreaterParamView)findViewById(R.id.track_param_view);
		// totalTime is in milliseconds. totalTime / 1000 / 60 is long division, so Math.ceil sees
		// a whole number and progress is rounded down; 125000 ms gives 2.
		if ((long)1000 < totalTime) {
			// Totals of 1000 ms or less show no progress at all.
			view.progress = (int)Math.ceil(totalTime / 1000 / 60);
		} else {
			view.progress = 0;
		}
		view.invalidate();

		TextView text = (TextView)findViewById(R.id.track_param_text);
		long sec = totalTime / 1000;
		// sec / 60 is already truncated, so the cir check supplies the round-up. 125 s gives cnt 2
		// and cir 5, and is shown as 3 minutes, while progress above holds 2.
		int cnt = (int)Math.ceil(sec / 60);
		// cir is the leftover seconds after whole minutes; Math.ceil of an integer has no effect,
		// so any leftover from 1 to 59 adds one minute.
		int cir = (int)Math.ceil(sec % 60);
		if (cir != 0) {
			cnt++;
		}
		// The format string gets the adapter's row count and the rounded minutes, in that order.
		text.setText(String.format(getString(R.string.text_display_add_track_time), mAdapter.getCount(), cnt));

		// The empty-list picture and message are shown only when the adapter holds no rows.
		ImageView img_imagezero = (ImageView)findViewById(R.id.track_zero_img);
		TextView img_texteZero = (TextView)findViewById(R.id.track_zero_msg);
		if (mAdapter.getCount() == 0) {
			img_texteZero.setVisibility(View.VISIBLE);
			img_imagezero.setVisibility(View.VISIBLE);
		} else {
			img_texteZero.setVisibility(View.GONE);
			img_imagezero.setVisibility(View.GONE);
		}
	}

	/**
	 * ＳＱＬデータからリストを更新
	 */
	public void updateAddTrackSQL() {

		// Rebuilds the adapter from the paths stored in the table, reapplies the current mode,
		// then rewrites the table from the adapter's music list so the table matches exactly what
		// the adapter built.
		CDCreaterSQLiteOpenHelper helper = new CDCreaterSQLiteOpenHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();

		ArrayList<CDCreaterSQLiteOpenHelper.WriteListData> list = helper.cursorWriteTrack(db);

		// 追加されたパスリストからデータリストを更新
		mAdapter = new CDCreaterAdapter(this, null);
		for (CDCreaterSQLiteOpenHelper.WriteListData data : list) {
			// The adapter builds each TrackData from the stored path alone; album, artist, title
			// and duration come from the adapter, not from the table row.
			mAdapter.addTrack(data.Path);
		}

		// A new adapter starts in its own default mode, so the screen's current mode must be
		// applied to it here.
		mAdapter.setListItemMode(mMode); // アイテムモードを現在の状態で生成

		// ＳＱＬにトラックを登録
		helper.removeTrack(db, null);
		for (TrackData data : mAdapter.getMusicList()) {
			helper.addTrack(db, data.Album, data.Artist, data.Title, data.localDirPath + "/" + data.localFilePath, data.Duration);
		}
		// The result of this re-read is not used further.
		list = helper.cursorWriteTrack(db);
		String curname = helper.getName(db);
		// A null stored name keeps whatever name this activity already holds.
		if (curname != null) {
			mFavoritesName = curname; // お気に入り名を更新
		}
		db.close();

		((ListView) findViewById(R.id.author_track_list)).setAdapter(mAdapter);

		ArrayList<String> trackPaths = new ArrayList<String>();
		for (TrackData track : mAdapter.getMusicList()) {
			trackPaths.add(track.localDirPath + "/" + track.localFilePath);
		}
		// The player gets both the joined paths and the TrackData list, in adapter order, so a row
		// index means the same track to both.
		mAudioPlayTask.setTrackList(trackPaths);
		mAudioPlayTask.setTrackDataList(mAdapter.getMusicList());
	}

	/**
	 * アクティベートタスク一時停止
	 */
	@Override
	protected void onPause() {
		// Playback stops whenever the screen leaves the foreground.
		super.onPause();
		if (mAudioPlayTask == null) {
			return;
		}
		mAudioPlayTask.playstop2();
	}

	/**
	 * アクティベートタスク停止
	 */
	@Override
	protected void onDestroy() {
		// When the player exists, it is halted and the RAW.dat and CUE.dat files in the app's
		// external files directory are deleted. Any exception from that cleanup, for example a
		// null directory, is swallowed.
		if (mAudioPlayTask == null) {
			return;
		}
		mAudioPlayTask.halt();

		try {
			String filename = mActivity.getExternalFilesDir(null).getAbsolutePath() + "/RAW.dat";
			File file = new File(filename);
			file.delete();
			filename = mActivity.getExternalFilesDir(null).getAbsolutePath() + "/CUE.dat";
			file = new File(filename);
			file.delete();
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	/**
	 * アクションバーアイテム状態　※呼ばれるたびに状態更新
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called again after each invalidateOptionsMenu from selectActionMenu, so adding tracks is
		// only possible in normal mode; the other three items stay visible and enabled in every
		// mode.
		if (mMode == creater_adpter_mode.normal) {
			menu.findItem(R.id.action_addtrack).setEnabled(true);
		} else {
			menu.findItem(R.id.action_addtrack).setEnabled(false);
		}
		menu.findItem(R.id.action_addtrack).setVisible(true);
		menu.findItem(R.id.action_setting).setVisible(true);
		menu.findItem(R.id.action_help).setVisible(true);
		menu.findItem(R.id.action_version).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Before leaving, the list is brought back to normal mode with no rows checked and sorting
	 * off, so the list is not left half edited.
	 */
	private void moveToAddTrackActivity()
	{
		//  遷移の終了
		MoveListView listView = (MoveListView) findViewById(R.id.author_track_list);
		listView.setSortable(false);
		mAdapter.allSelectOrUnselect(false);
		selectActionMenu(creater_adpter_mode.normal);

		// (AddTrackActivity)遷移
		Intent intent = new Intent(this, AddTrackActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	/**
	 * アクションバーアイテムクリック
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each choice that leaves the screen (settings, help, version) first resets the list to
		// normal mode with nothing checked, as moveToAddTrackActivity does.
		MoveListView listView = (MoveListView) findViewById(R.id.author_track_list);
		switch (item.getItemId()) {
		case android.R.id.home:
			// With an empty list the screen closes without asking; otherwise the user must
			// confirm, because leaving discards the write list.
			if (mAdapter.getCount() == 0) {
				finish();
				return false;
			}
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_title_confirmation)
			.setMessage(R.string.msg_write_list_erase)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}})
				.setNegativeButton(android.R.string.cancel, null).show();
			break;
		case R.id.action_addtrack: { // AddTrackActivity遷移
			// パーミッション取得依頼
			String permission = Build.VERSION.SDK_INT < 16 ?
					Manifest.permission.WRITE_EXTERNAL_STORAGE :
					Manifest.permission.READ_EXTERNAL_STORAGE;

			// Without the permission the request goes through BaseActivity, and the screen change
			// is finished in onPermissionResult.
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				requestPermission(PermissionType.EXTERNAL_STORAGE, this);
			} else {
				moveToAddTrackActivity();
			}
			break;
		}
		case R.id.action_setting: { // 設定画面表示
			listView.setSortable(false);
			mAdapter.allSelectOrUnselect(false);
			selectActionMenu(creater_adpter_mode.normal);
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.action_help: { // ヘルプ画面表示
			listView.setSortable(false);
			mAdapter.allSelectOrUnselect(false);
			selectActionMenu(creater_adpter_mode.normal);
			Intent intent = new Intent(this, BrowserActivity.class);
			intent.putExtra("URL", "file:///android_asset/help/index.html");
			// 指定 URL を WebView に表示
			intent.putExtra("BACK", false);
			startActivity(intent);
			break;
		}
		case R.id.action_version: { // バージョン画面表示
			listView.setSortable(false);
			mAdapter.allSelectOrUnselect(false);
			selectActionMenu(creater_adpter_mode.normal);
			Intent intent = new Intent(this, BrowserActivity.class);
			intent.putExtra("URL", "file:///android_asset/version/index.html");
			// 指定 URL を WebView に表示
			startActivity(intent);
			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 物理キー
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in move or delete mode only returns the list to normal mode and consumes the key.
		// In normal mode an empty list lets the platform handle back, and a non-empty list asks
		// before finishing.
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:

			if (mMode != creater_adpter_mode.normal) {
				MoveListView listView = (MoveListView) findViewById(R.id.author_track_list);
				listView.setSortable(false);
				mAdapter.allSelectOrUnselect(false);
				selectActionMenu(creater_adpter_mode.normal);
				break;
			}

			if (mAdapter.getCount() == 0) {
				return super.onKeyDown(keyCode, event);
			}
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_title_confirmation)
			.setMessage(R.string.msg_write_list_erase)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}})
				.setNegativeButton(android.R.string.cancel, null).show();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	/**
	 * ボタン押下のリスナ
	 */
	public void onClick(View v) {

		// The row view is looked up up front because the move and completion buttons change its
		// sortable state.
		MoveListView listView = (MoveListView) findViewById(R.id.author_track_list);

		switch (v.getId()) {

		case R.id.prevcontrol:  //　前曲
			mAudioPlayTask.prev();
			break;

		case R.id.nextcontrol:  //　次曲
			mAudioPlayTask.next();
			break;

		case R.id.playcontrol:  //　再生停止
			mAudioPlayTask.pauseplay();
			break;

		case R.id.button_burn://書き込み
			// Playback is stopped before the guard, so pressing burn during a running burn still
			// stops any audio.
			mAudioPlayTask.playstop();
			if (mAuthoring) {
				return;
			}
			// Setting the flag before burnTrack stops a second press from starting another burn;
			// burnTrack must clear it on every path that does not start a task.
			mAuthoring = true;
			burnTrack();
			break;

		case R.id.move_button://移動ボタン
			listView.setSortable(true);
			selectActionMenu(creater_adpter_mode.move);
			break;

		case R.id.completion_button://移動完了ボタン
			listView.setSortable(false);
			mAdapter.allSelectOrUnselect(false);
			selectActionMenu(creater_adpter_mode.normal);
			break;

		case R.id.delete_button://削除ボタン
			selectActionMenu(creater_adpter_mode.delete);
			break;

		case R.id.all_selsect_button://全選択ボタン
			mAdapter.allSelectOrUnselect(true);
			break;

		case R.id.delete_completion_button://削除完了ボタン
			// Removes the checked rows but leaves delete mode on; the completion button returns to
			// normal mode.
			deleteTrack();
			break;

		case R.id.save_button://保存ボタン
			favoritesSave();
			break;
		case R.id.favorites_button: { //お気に入り呼び出しボタン
			// FavoriteListActivity遷移
			Intent intent = new Intent(this, FavoritesListActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			break;
		}
		case R.id.action_all_unselect://全選択解除ボタン
			mAdapter.allSelectOrUnselect(false);
			break;
		default:
			break;
		}
	}

	/**
	 * ＣＤ書き込み処理
	 */
	public void burnTrack() {
		// Checks run in a fixed order and each failure shows a dialog, clears mAuthoring and
		// returns: missing files, empty list, more than 99 tracks, more than 4,798,000 ms in total
		// (79 min 58 s), and too little free space for the temporary audio. Over 4,440,000 ms (74
		// min) the user must confirm first. The checked rows are then passed to an AuthoringTask
		// on the thread pool.
		ArrayList<TrackData> list = mAdapter.getMusicList();
		for (TrackData track : list) {
			File file = new File(track.localDirPath + "/" + track.localFilePath);
			if (!file.exists()) {//ファイルが存在しているかチェック（大丈夫か）
				new AlertDialog.Builder(this)
				.setTitle(R.string.alert_title_confirmation)
				.setMessage(R.string.msg_cd_wirte_list_not_file)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK on the missing-file dialog reloads the list from the table and
						// refreshes the totals.
						updateAddTrackSQL();
						updateAddTrackParamView();
					}})
					.show();
				mAuthoring = false;
				return;
			}
		}
		// The loop above runs over an empty list without effect, so an empty list first reaches
		// this check.
		if (list == null || list.size() <= 0) {//選択曲数0(大丈夫か)
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_title_confirmation)
			.setMessage(R.string.msg_no_write_track)
			.setPositiveButton(android.R.string.ok, null)
			.show();
			mAuthoring = false;
			return;
		}
		for (TrackData track : mAdapter.getMusicList()) {
			File file = new File(track.localDirPath + "/" + track.localFilePath);
			if (!file.exists()) {//ファイルが存在しているかチェック（大丈夫か）
				new AlertDialog.Builder(this)
				.setTitle(R.string.alert_title_confirmation)
				.setMessage(R.string.msg_cd_wirte_list_not_file)
				.setPositiveButton(android.R.string.ok, null)
				.show();
				mAuthoring = false;
				return;
			}
		}
		int cdda_count = mAdapter.getCount();
		if (CDDA_MAX_COUNT < cdda_count) {
			new AlertDialog.Builder(this)//99曲を超えて選択されているか（大丈夫か）
			.setTitle(R.string.alert_title_confirmation)
			.setMessage(R.string.msg_cd_wirte_not_cdda_max_count_over)
			.setPositiveButton(android.R.string.ok, null)
			.show();
			mAuthoring = false;
			return;
		}
		long totalDuration = 0;//CDの空き容量の計画
		for (TrackData track : mAdapter.getMusicList()) {
			totalDuration += track.Duration;
		}
		if (4798000L < totalDuration) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_title_confirmation)
			.setMessage(R.string.msg_cd_wirte_not_enouch_media)
			.setPositiveButton(android.R.string.ok, null)
			.show();
			mAuthoring = false;
			return;
		}
		long freeSize = MiscFunc.GetStorageFreeSize(getExternalFilesDir(null).getAbsolutePath());
		// The size of 16-bit stereo PCM at 44,100 Hz, computed from whole seconds: 60,000 ms gives
		// 60 × 2 × 16 × 44100 / 8 = 10,584,000 bytes.
		long tempFileSize = (totalDuration / 1000 * 2 * 16 * 44100 / 8);
		if (freeSize < tempFileSize) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_title_confirmation)
			.setMessage(R.string.msg_cd_wirte_not_enough_strage)
			.setPositiveButton(android.R.string.ok, null)
			.show();
			mAuthoring = false;
			return;
		}
		if (4440000L < totalDuration) { 		// 74分を超える場合、警告
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_title_confirmation)
			.setMessage(R.string.msg_cd_wirte_change_media)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Only OK on this warning starts the burn; the flag is cleared right after the
				// dialog is shown, and the OK handler sets it again when it starts the task.
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<HashMap<String, String>> tracklist = mAdapter.getCheckedList();
					// An empty or null checked list starts nothing, and the busy flag stays
					// cleared.
					if (tracklist == null) {
						return;
					}
					if (tracklist.size() == 0) {
						return;
					}
					mAuthoring = true;
					mAuthoringTask = new AuthoringTask(mActivity, tracklist, mAuthoringTaskCallbackListener);
					mAuthoringTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}})
				.setNegativeButton(android.R.string.cancel, null).show();
			mAuthoring = false;
			return;
		}

		// The task gets the adapter's checked list, not the whole music list, so only checked rows
		// are passed on.
		ArrayList<HashMap<String, String>> tracklist = mAdapter.getCheckedList();
		if (tracklist == null) {
			mAuthoring = false;
			return;
		}
		if (tracklist.size() == 0) {
			mAuthoring = false;
			return;
		}
		mAuthoringTask = new AuthoringTask(this, tracklist, mAuthoringTaskCallbackListener);
		mAuthoringTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * お気に入り保存
	 */
	public void favoritesSave() {
		// The dialog text starts as the held favourite name, or a date formatted with a resource
		// pattern when there is none. The same text is set as the hint, so a field emptied by the
		// user still saves under that default. Names are capped at 50 characters.
		if (mAdapter.getCount() <= 0) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_title_confirmation)
			.setMessage(R.string.msg_no_write_track)
			.setPositiveButton(android.R.string.ok, null)
			.show();
			return;
		}
		EditText editView = new EditText(this);
		editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
		if (mFavoritesName == null) {
			Date date = new Date();
			editView.setText(new SimpleDateFormat(getString(R.string.text_add_favolite_new_name_format)).format(date));
		} else {
			editView.setText(mFavoritesName);
		}
		editView.setSelection(editView.length());
		editView.setHint(editView.getText().toString());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alert_title_favolite_save);
		builder.setMessage(R.string.alert_msg_favolite_name_input);
		builder.setView(editView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = editView.getText().toString();
				if (name.length() == 0) {
					name = editView.getHint().toString();
				}
				setFavorites(name);
			}});
		builder.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * トラックをデータベースから削除(全てのトラックをＳＱＬ登録)
	 */
	public void deleteTrack() {
		// A null result from removeChecked leaves the table and player untouched.
		ArrayList<TrackData> deletedlist = mAdapter.removeChecked();
		if (deletedlist == null) {
			return;
		}
		mAdapter.notifyDataSetChanged();

		CDCreaterSQLiteOpenHelper helper = new CDCreaterSQLiteOpenHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		// The table is wiped and refilled from the list that removeChecked returned, and the
		// player then gets the adapter's current music list.
		helper.removeTrack(db, null);
		for (TrackData data : deletedlist) {
			helper.addTrack(db, data.Album, data.Artist, data.Title, data.localDirPath + "/" + data.localFilePath, data.Duration);
		}
		db.close();

		ArrayList<String> trackPaths = new ArrayList<String>();
		for (TrackData track : mAdapter.getMusicList()) {
			trackPaths.add(track.localDirPath + "/" + track.localFilePath);
		}
		mAudioPlayTask.setTrackList(trackPaths);
		mAudioPlayTask.setTrackDataList(mAdapter.getMusicList());

		// The count and total time are recalculated so the text and zero-track image match the
		// shorter list.
		updateAddTrackParamView();
	}

	/**
	 * お気に入りデータベースに登録
	 * @param name
	 */
	public void setFavorites(final String name) {
		// An existing name leads to an overwrite prompt instead of the limit check. Yes deletes
		// that entry by id and stores the current paths under the same name. Otherwise a new entry
		// is added only while fewer than 20 exist. On success the name is also stored in the
		// write-list table and held in mFavoritesName.
		FavoritesSQLiteOpenHelper helper = new FavoritesSQLiteOpenHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();

		final FavoritesDataHolder holder = helper.isFavoritesName(db, name);
		if (holder != null) { // 名前重複
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_title_favolite_save);
			builder.setMessage(R.string.alert_msg_favolite_name_overrap);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The dialog runs after the outer database has been closed, so this handler
					// opens its own helper and connection.
					FavoritesSQLiteOpenHelper helper = new FavoritesSQLiteOpenHelper(mActivity);
					SQLiteDatabase db = helper.getWritableDatabase();
					helper.removeFavorites(db, holder.id);
					ArrayList<String> trackPaths = new ArrayList<String>();
					for (TrackData track : mAdapter.getMusicList()) {
						trackPaths.add(track.localDirPath + "/" + track.localFilePath);
					}
					helper.addFavorites(db, name, trackPaths);
					db.close();

					CDCreaterSQLiteOpenHelper helper2 = new CDCreaterSQLiteOpenHelper(mActivity);
					SQLiteDatabase db2 = helper2.getWritableDatabase();
					helper2.setName(db2, name);
					db2.close();

					mFavoritesName = name;
				}})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}}).show();
			// Closing here is safe because the dialog has not been answered yet and its handler
			// opens its own connection.
			db.close();
			return;
		}

		ArrayList<String> trackPaths;
		// The limit counts every stored favourite name: with 20 already saved, the save is refused
		// and the database closed.
		if (FAVOLITE_MAX_COUNT <= helper.cursorFavoritesName(db).size()) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_title_confirmation)
			.setMessage(R.string.msg_favolite_list_max_over)
			.setPositiveButton(android.R.string.ok, null)
			.show();
			db.close();
			return;
		}

		trackPaths = new ArrayList<String>();
		for (TrackData track : mAdapter.getMusicList()) {
			trackPaths.add(track.localDirPath + "/" + track.localFilePath);
		}
		helper.addFavorites(db, name, trackPaths);
		db.close();

		CDCreaterSQLiteOpenHelper helper2 = new CDCreaterSQLiteOpenHelper(mActivity);
		SQLiteDatabase db2 = helper2.getWritableDatabase();
		// The name goes into the write-list table too, so updateAddTrackSQL can restore it into
		// mFavoritesName later.
		helper2.setName(db2, name);
		db2.close();
		mFavoritesName = name;
	}

	/**
	 * アクションメニューの表示切り替え
	 * @param modeCreater_adpter
	 */
	public void selectActionMenu(creater_adpter_mode modeCreater_adpter) {
		// Stops playback, hides all eight button bars and disables burn, then shows the bars for
		// the new mode. Burn is enabled again only in normal mode. The adapter gets the same mode,
		// and the options menu is rebuilt so the add-track item follows the mode.
		mAudioPlayTask.playstop();
		//各ボタンレイアウトを閉じる
		((LinearLayout)findViewById(R.id.ctrl_move)).setVisibility(LinearLayout.GONE);//移動ボタン
		((LinearLayout)findViewById(R.id.ctrl_delete)).setVisibility(LinearLayout.GONE);//削除ボタン
		((LinearLayout)findViewById(R.id.ctrl_save)).setVisibility(LinearLayout.GONE);//保存ボタン
		((LinearLayout)findViewById(R.id.ctrl_favorites)).setVisibility(LinearLayout.GONE);//お気に入りルード
		((LinearLayout)findViewById(R.id.ctrl_all_select)).setVisibility(LinearLayout.GONE);//全選択ボタン
		((LinearLayout)findViewById(R.id.ctrl_all_unselect)).setVisibility(LinearLayout.GONE);//全選択解除ボタン
		((LinearLayout)findViewById(R.id.ctrl_delete_completion)).setVisibility(LinearLayout.GONE);//削除レイアウトボタン
		((LinearLayout)findViewById(R.id.ctrl_completion)).setVisibility(LinearLayout.GONE);//完了レイアウトを閉じる
		Button button = (Button)findViewById(R.id.button_burn);
		button.setEnabled(false);

		// The field is set before the switch, and any value that is not delete or move takes the
		// normal branch.
		mMode = modeCreater_adpter;

		switch (mMode) {
		case normal: //普通モード
		default:
			((LinearLayout)findViewById(R.id.ctrl_move)).setVisibility(LinearLayout.VISIBLE);//移動ボタンレイアウト
			((LinearLayout)findViewById(R.id.ctrl_delete)).setVisibility(LinearLayout.VISIBLE);//削除ボタンレイアウト
			((LinearLayout)findViewById(R.id.ctrl_save)).setVisibility(LinearLayout.VISIBLE);//保存ボタンレイアウト
			((LinearLayout)findViewById(R.id.ctrl_favorites)).setVisibility(LinearLayout.VISIBLE);//お気に入りルード
			button.setEnabled(true);
			mAdapter.setListItemMode(creater_adpter_mode.normal);
			mAdapter.notifyDataSetChanged();
			break;
		case delete: //削除モード
			((LinearLayout)findViewById(R.id.ctrl_all_select)).setVisibility(LinearLayout.VISIBLE);//全選択ボタンレイアウト
			((LinearLayout)findViewById(R.id.ctrl_all_unselect)).setVisibility(LinearLayout.VISIBLE);//全選択解除ボタンレイアウト
			((LinearLayout)findViewById(R.id.ctrl_delete_completion)).setVisibility(LinearLayout.VISIBLE);//削除レイアウトボタン
			((LinearLayout)findViewById(R.id.ctrl_completion)).setVisibility(LinearLayout.VISIBLE);//完了レイアウト
			mAdapter.setListItemMode(creater_adpter_mode.delete);
			mAdapter.notifyDataSetChanged();
			break;
		case move: //順番移動モード
			((LinearLayout)findViewById(R.id.ctrl_completion)).setVisibility(LinearLayout.VISIBLE);//完了レイアウト
			mAdapter.setListItemMode(creater_adpter_mode.move);
			mAdapter.notifyDataSetChanged();
			break;
		}

		invalidateOptionsMenu();
	}

	/**
	 * Request code 0 goes on to the add-track screen; any other code is ignored.
	 */
	@Override
	public void onPermissionResult(int requestCode, PermissionType permissionType) {
		switch (requestCode) {
			case 0:
				moveToAddTrackActivity();
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemAddClick(TrackData track) {
	}

	@Override
	public void onItemAllAddClick(ArrayList<TrackData> musicList) {
	}

	/* ドラッグイベント用リスナ */
	class DragListener extends MoveListView.SimpleDragListener {

		/**
		 *　ドラッグ開始の処理
		 */
		@Override
		public int onStartDrag(int itemIndex) {
			// ドラッグ元のデータを対処して保持、リストから削除
			mDraggingTrackData = mAdapter.remove(itemIndex);
			// リストの再生成(ドラッグ中の処理はグラフィカル制御のみ なのでここで一旦リスト外へ出す)
			mAdapter.notifyDataSetChanged();
			// The row was taken out of the adapter just above, so during the drag the list shows
			// one row fewer, and the dragged track lives only in mDraggingTrackData.
			return itemIndex;
		}

		/**
		 * 　ドラッグ中の処理
		 */
		@Override
		public int onDuringDrag(int sourceIndex, int destineIndex) {
			// A target is accepted only when both indexes are not negative and they differ;
			// otherwise the source index is kept.
			if (0 <= sourceIndex && 0 <= destineIndex && sourceIndex != destineIndex) {
				// ドラッグ中の処理はグラフィカル制御のみ
				return destineIndex;
			}
			return sourceIndex;
		}

		/**
		 * ドラッグ終了時の処理(リストにデータを挿入)
		 */
		@Override
		public boolean onStopDrag(int sourceIndex, int destineIndex) {
			// Clamps the drop index, puts the held track back at that index, then rewrites the
			// table and the player's lists in the new order. An index past the end, or a negative
			// one other than -1, puts the track last: in a list of 4, a drop at 7 goes to index 4.
			// A drop of -1 returns it to sourceIndex.
			ArrayList<TrackData> musicList = mAdapter.getMusicList();
			// 移動先が後ろのインデックスを超えた場合は、最後に入れる
			if (musicList.size() <= destineIndex) {
				destineIndex = musicList.size();
			}
			if (destineIndex < 0) {
				if (destineIndex == -1) {
					destineIndex = sourceIndex;
				} else {
					destineIndex = musicList.size();
				}
			}
			// データチェンジ
			mAdapter.insertTrack(mDraggingTrackData, destineIndex);
			// リストの再生成
			mAdapter.notifyDataSetChanged();
			// ＳＱＬにトラックを登録
			CDCreaterSQLiteOpenHelper helper = new CDCreaterSQLiteOpenHelper(mActivity);
			SQLiteDatabase db = helper.getWritableDatabase();
			helper.removeTrack(db, null);
			for (TrackData data : mAdapter.getMusicList()) {
				helper.addTrack(db, data.Album, data.Artist, data.Title, data.localDirPath + "/" + data.localFilePath, data.Duration);
			}
			ArrayList<String> trackPaths = new ArrayList<String>();
			for (TrackData track : mAdapter.getMusicList()) {
				trackPaths.add(track.localDirPath + "/" + track.localFilePath);
			}
			db.close();

			mAudioPlayTask.setTrackList(trackPaths);
			mAudioPlayTask.setTrackDataList(mAdapter.getMusicList());

			// Cleared so a later drop cannot insert the same track again.
			mDraggingTrackData = null;

			return super.onStopDrag(sourceIndex, destineIndex);
		}
	}

	/**
	 * 書き込み完了
	 */
	private AuthoringTask.IAuthoringTaskCallbackListener mAuthoringTaskCallbackListener = new AuthoringTask.IAuthoringTaskCallbackListener() {
		// Runs when the AuthoringTask finishes, which lets the burn button start a new burn.
		@Override
		public void onFinish() {
			mAuthoring = false;
		}
	};

	/**
	 * Play/pause also swaps the button icon to match isPause after the toggle; previous and next
	 * only move the player.
	 */
	private OnClickListener mControllerListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.playcontrol) {
				mAudioPlayTask.pauseplay();
				int icon = mAudioPlayTask.isPause() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause;
				((ImageButton)findViewById(R.id.playcontrol)).setImageResource(icon);
			}
			if (v.getId() == R.id.prevcontrol) {
				mAudioPlayTask.prev();
			}
			if (v.getId() == R.id.nextcontrol) {
				mAudioPlayTask.next();
			}
		}
	};

	/**
	 * The seek bar's progress is used directly as the position passed to seek, in the same units
	 * as the duration from onAudioNewTrack.
	 */
	private OnSeekBarChangeListener mSeekControlListener = new OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mSeekBarTracking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeking happens only when the finger lifts, not while dragging.
			int ms = ((SeekBar)findViewById(R.id.seekbar)).getProgress();
			mAudioPlayTask.seek(ms);
			mSeekBarTracking = false;
		}

		/**
		 * progress .. シークバーの進捗
		 *
		 * fromUser .. ユーザによる変更の場合は true、ユーザ以外による変更の場合は false
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only the labels change during a drag: with mDuration 200,000 and progress 50,000 the
			// labels show the elapsed time for 50,000 and the remaining time for 150,000 with a
			// leading minus.
			if (mSeekBarTracking) {
				int ms = ((SeekBar)findViewById(R.id.seekbar)).getProgress();
				((TextView)findViewById(R.id.curtime)).setText(MiscFunc.DurationStrMS(ms));
				ms = mDuration - ms;
				((TextView)findViewById(R.id.totaltime)).setText("-" + MiscFunc.DurationStrMS(ms));
			}
		}
	};

	/**
	 * 音楽再生リスナの設定
	 */
	private ILocalAudioPlayTaskCallbackListener mAudioPlayTaskCallbackListener = new ILocalAudioPlayTaskCallbackListener() {
		// Each callback posts to mHandler before touching views, so it works whichever thread the
		// player calls from.
		@Override
		public void onAudioStart() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The controller is made visible from the animation's start, so it is shown
					// during the slide-in rather than only after it.
					Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.controllerdisp);
					anim.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mAudioController.setVisibility(View.VISIBLE);
								}
							});
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}
					});
					mAudioController.startAnimation(anim);
					((ImageButton)findViewById(R.id.playcontrol)).setImageResource(android.R.drawable.ic_media_pause);
				}
			});
		}

		@Override
		public void onAudioEnd(final boolean fastmode) {
			// fastmode sets the hide animation's duration to zero. The controller is set to GONE
			// only in onAnimationEnd, and the adapter's playing index is reset to -1 so no row
			// stays marked.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.controllerhide);
					if (fastmode) {
						anim.setDuration(0);
					}
					anim.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mAudioController.setVisibility(View.GONE);
								}
							});
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}

					});
					mAudioController.startAnimation(anim);

					if(mAdapter!=null){
						mAdapter.setPlayTrackIndexPath(-1);
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onAudioNewTrack(final int _trackNo,final int _duration) {

			// Marks the new row as playing, sets the seek bar maximum and the remaining time to
			// the track length, and resets the position to 0. The drag flag is also cleared here.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mAdapter!=null){
						mAdapter.setPlayTrackIndexPath(_trackNo);
						mAdapter.notifyDataSetChanged();
					}

					((TextView)findViewById(R.id.totaltime)).setText("-" + MiscFunc.DurationStrMS(_duration));
					mDuration = _duration;
					((SeekBar)findViewById(R.id.seekbar)).setMax(_duration);

					((TextView)findViewById(R.id.curtime)).setText(MiscFunc.DurationStrMS(0));
					((SeekBar)findViewById(R.id.seekbar)).setProgress(0);

					mSeekBarTracking = false;
				}
			});
		}

		@Override
		public void onAudioTick(final int _position) {
			// Skipped while the user is dragging; otherwise updates the elapsed time, the time
			// left (mDuration minus the position) and the seek bar position.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!mSeekBarTracking) {
						((TextView)findViewById(R.id.curtime)).setText(MiscFunc.DurationStrMS(_position));
						int rest = mDuration - _position;
						((TextView)findViewById(R.id.totaltime)).setText("-" + MiscFunc.DurationStrMS(rest));
						((SeekBar)findViewById(R.id.seekbar)).setProgress(_position);
					}
				}
			});
		}
	};
}
