/*
 * Lists the tracks passed in by intent, grouped by album and sorted by track number, and lets the
 * user tick tracks and then either upload them to a NAS or download them from it through
 * SmbManager; the "download" extra picks the direction. A LocalAudioPlayTask previews tracks, and
 * its callbacks post to a main-looper handler that slides the controller in and out and updates
 * the seek bar and time labels. Pressing start sets mStarted and calls the transfer method. That
 * method first checks storage permission, keeping the request for onPermissionResult to retry. It
 * then shows a progress dialog and runs a worker thread that may scan for duplicates and ask for
 * confirmation, then transfers. SmbManager callbacks post progress and a final dialog that
 * finishes the activity, and a cancel button sets the volatile updownCancel flag that the worker
 * and the callbacks read.
 */
package com.evrenia.playlist;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.NasContentsDB;
import com.evrenia.permission.BaseActivity;
import com.evrenia.player.LocalAudioPlayTask;
import com.evrenia.samba.SmbManager;
import com.evrenia.setting.SettingActivity;
import com.evrenia.util.BrowserActivity;
import com.evrenia.util.MiscFunc;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.util.SDUtil;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.wellavio.cdreco.R;

public class UpDownloadActivity extends BaseActivity
		implements BaseActivity.PermissionResultListenerWithRequestCode {

	/**
	 * Request codes that tell onPermissionResult which transfer to retry: code 1 goes with
	 * download, and code 2 goes with upload.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;
	/**
	 * Set to this in onCreate only after a track list has loaded. It is used as the Context for
	 * dialogs, preferences and the NAS database.
	 */
	private UpDownloadActivity mActivity = null;
	private UpDownloadAdapter mAdapter = null;
	/**
	 * Read from the "download" extra. It picks the start button label, which transfer runs, and
	 * how checkTrack pre-ticks each track.
	 */
	boolean mIsDownload = false;
	/**
	 * Set when a transfer is started and cleared when the duplicate dialog is cancelled or
	 * permission is denied; while it is true, further start presses are ignored.
	 */
	boolean mStarted = false;
	private LocalAudioPlayTask mAudioPlayTask = null;
	private View mAudioController = null;
	private ListView mListViewLayout = null;
	/**
	 * Both heights are measured in onWindowFocusChanged, and onAudioStart subtracts the controller
	 * height from the list height.
	 */
	private int mListViewHeight = 0;
	private int mAudioCtrlHeight = 0;
	private Handler mHandler = null;
	/**
	 * True while the user drags the seek bar. Tick updates are skipped during the drag so they
	 * don't move the thumb away from the finger.
	 */
	private boolean mSeekBarTracking = false;
	/**
	 * Length of the current track as reported by onAudioNewTrack, used to compute the remaining
	 * time label.
	 */
	private int mDuration = 0;
	/**
	 * A copy of the pending request's track list and overwrite flag, kept while a permission
	 * dialog is open so onPermissionResult can rerun the same call.
	 */
	private ArrayList<TrackData> backupTracks;
	private boolean overWriteCheckBackup;
	/**
	 * The cancel button swaps this for a new "request cancel" dialog, so later code always cancels
	 * whichever dialog is current.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Each tick change in the adapter re-evaluates whether the start button should be enabled.
	 */
	private UpDownloadAdapter.UpDownloadAdapterListener mAdapterListener = new UpDownloadAdapter.UpDownloadAdapterListener() {
		@Override
		public void onCheckedChange() {
			UpdateStartButton();
		}
	};

	private View.OnClickListener mOnStartButtonClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			MyPreferences myPreferences = new MyPreferences(mActivity);
			// If output goes to an SD card, either by preference or because the music root path is
			// external, and no card is present, show an error and return before mStarted is set so
			// the user can try again.
			if ((myPreferences.isSaveToSDCard() || SDUtil.isPathExternal(myPreferences.GetMusicRootPath(), UpDownloadActivity.this)) &&
					!SDUtil.checkSDExist(getApplicationContext())) {

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.dialog_error);
				builder.setMessage(R.string.error_sdcard_not_found);
				builder.setPositiveButton(R.string.dialog_ok, null);
				builder.show();

				return;
			}
			ArrayList<TrackData> checkMusicList = mAdapter.getCheckMusicList();
			// Ignores repeat presses until mStarted is cleared by a cancelled duplicate dialog or
			// a denied permission.
			if (mStarted)
				return;
			mStarted = true;
			if (mIsDownload) {
				onItemDownloadClick(checkMusicList, true);
			} else {
				onItemUploadClick(checkMusicList, true);
			}
		}
	};

	/**
	 * Time the cancel button was pressed, with 0 meaning no cancel is pending. managerCancelCheck
	 * uses it to keep the cancel dialog up for at least two seconds.
	 */
	private long startCancelDialogTime = 0;
	/**
	 * Written by the cancel button on the main thread and polled by the transfer worker thread, so
	 * it is volatile to make the write visible across threads.
	 */
	private volatile boolean updownCancel = false;

	private View.OnClickListener mControllerListener = new View.OnClickListener() {
		public void onClick(View v) {
			// After pausing or resuming, the icon shows the play image when paused, so the button
			// always shows the action the next tap will take.
			if (v.getId() == R.id.playcontrol) {
				mAudioPlayTask.pauseplay();
				int images = mAudioPlayTask.isPause() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause;
				ImageButton ib = (ImageButton) findViewById(R.id.playcontrol);
				ib.setImageResource(images);
			}
			if (v.getId() == R.id.prevcontrol) {
				mAudioPlayTask.prev();
			}
			if (v.getId() == R.id.nextcontrol) {
				mAudioPlayTask.next();
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekControlListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mSeekBarTracking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The seek happens only when the thumb is released. Tracking is cleared afterwards so
			// tick updates resume.
			int progress = ((SeekBar) findViewById(R.id.seekbar)).getProgress();
			mAudioPlayTask.seek(progress);
			mSeekBarTracking = false;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// While dragging, the labels preview the thumb position. For example, with mDuration
			// 240 and cur 60, the total label shows "-" followed by the string for 180.
			if (mSeekBarTracking) {
				int cur = ((SeekBar) findViewById(R.id.seekbar)).getProgress();
				TextView textView = (TextView) findViewById(R.id.curtime);
				textView.setText(MiscFunc.DurationStrMS(cur));
				TextView totaltextView = (TextView) findViewById(R.id.totaltime);
				int leftTime = mDuration - cur;
				totaltextView.setText("-" + MiscFunc.DurationStrMS(leftTime));
			}
		}
	};

	/**
	 * Each callback posts its view work through mHandler, which runs on the main looper, before
	 * touching any view.
	 */
	private LocalAudioPlayTask.ILocalAudioPlayTaskCallbackListener mAudioPlayTaskCallbackListener = new LocalAudioPlayTask.ILocalAudioPlayTaskCallbackListener() {
		public void onAudioStart() {
			mHandler.post(new Runnable() {
				public void run() {
					Animation anime = AnimationUtils.loadAnimation(mActivity, R.anim.controllerdisp);
					anime.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// Visibility is switched on when the slide-in starts, so the
							// controller is visible for the whole animation.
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
					mAudioController.startAnimation(anime);
					// Shrinks the list by the controller height so the two don't overlap, using
					// the heights captured in onWindowFocusChanged.
					mListViewLayout.getLayoutParams().height = mListViewHeight - mAudioCtrlHeight;
					ImageButton ib = (ImageButton) findViewById(R.id.playcontrol);
					ib.setImageResource(android.R.drawable.ic_media_pause);
				}
			});
		}

		public void onAudioEnd(boolean isFast) {
			mHandler.post(new Runnable() {
				public void run() {
					Animation anime = AnimationUtils.loadAnimation(mActivity, R.anim.controllerhide);
					// A fast end sets the animation duration to 0, so the controller hides at
					// once.
					if (isFast) {
						anime.setDuration(0);
					}
					anime.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The list gets its full height back only after the hide animation
							// ends, so it doesn't jump under a controller that is still showing.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mListViewLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
									mAudioController.setVisibility(View.GONE);
								}
							});
						}
					});
					mAudioController.startAnimation(anime);
					if (mAdapter != null) {
						// Index -1 clears the highlighted row.
						mAdapter.setPlayTrackIndexPath(-1);
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		// On each new track, the method highlights the row, sets the seek bar range to the track
		// duration, and resets the current time and progress to zero.
		public void onAudioNewTrack(int curtrack, int duration) {
			mHandler.post(new Runnable() {
				public void run() {
					if (mAdapter != null) {
						mAdapter.setPlayTrackIndexPath(curtrack);
						mAdapter.notifyDataSetChanged();
					}
					TextView totaltextView = (TextView) findViewById(R.id.totaltime);
					totaltextView.setText("-" + MiscFunc.DurationStrMS(duration));

					mDuration = duration;
					SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
					seekBar.setMax(duration);

					TextView textView = (TextView) findViewById(R.id.curtime);
					textView.setText(MiscFunc.DurationStrMS(0));

					SeekBar seekBarPlay = (SeekBar) findViewById(R.id.seekbar);
					seekBarPlay.setProgress(0);
					mSeekBarTracking = false;
				}
			});
		}

		public void onAudioTick(int position) {
			mHandler.post(new Runnable() {
				public void run() {
					// Skipped while the user drags, so onProgressChanged owns the labels during a
					// drag.
					if (mSeekBarTracking == false) {
						TextView textView = (TextView) findViewById(R.id.curtime);
						textView.setText(MiscFunc.DurationStrMS(position));
						SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
						seekBar.setProgress(position);
						TextView totaltextView = (TextView) findViewById(R.id.totaltime);
						int leftTime = mDuration - position;
						totaltextView.setText("-" + MiscFunc.DurationStrMS(leftTime));
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed before anything else in onCreate, so failures during setup also reach the
		// app's handler.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication) this.getApplication()));

		Intent intent = getIntent();
		mIsDownload = intent.getBooleanExtra("download", false);
		// Takes the list from the "trackList" extra. If that is absent, it deserializes an
		// ArrayList from the file named by "trackListFile". Any read failure is swallowed and
		// leaves tracks null.
		ArrayList<TrackData> tracks = (ArrayList<TrackData>) intent.getSerializableExtra("trackList");
		if (tracks == null) {
			String listFile = intent.getStringExtra("trackListFile");
			if (listFile != null) {
				try {
					ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(listFile));
					tracks = (ArrayList<TrackData>) objectInputStream.readObject();
					try {
						objectInputStream.close();
					} catch (Exception exception_close) {
					}
				} catch (Exception exception) {
				}
			}
		}
		// Without a track list the activity finishes before inflating its layout, so the later
		// fields stay null.
		if (tracks == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_box_up_down);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mActivity = this;

		// Bound to the main looper; worker-thread and player callbacks use it to reach the UI.
		mHandler = new Handler(getMainLooper());

		ProgressBar progress = (ProgressBar) findViewById(R.id.prepare_wait_cd_spin);
		progress.setVisibility(View.VISIBLE);

		mAdapter = new UpDownloadAdapter(this, mAdapterListener);
		Button start_button = (Button) findViewById(R.id.button_start);
		start_button.setOnClickListener(mOnStartButtonClickListener);
		if (mIsDownload) {
			start_button.setText(R.string.box_download_start);
		} else {
			start_button.setText(R.string.box_upload_start);
		}
		// Groups tracks by DBAlbumId by comparing each track with the first track of each existing
		// group, appending it to the first match or opening a new group. For example, album ids A,
		// B, A give [A(1), A(3)] and [B(2)], and groups stay in order of first appearance. Each
		// track passes through checkTrack as it is added.
		ArrayList<ArrayList<TrackData>> albums = new ArrayList();
		for (int i = 0; i < tracks.size(); i++) {
			TrackData newtd = tracks.get(i);
			if (albums.size() == 0) {
				ArrayList<TrackData> newmusiclist = new ArrayList();
				newmusiclist.add(checkTrack(newtd, mIsDownload));
				albums.add(newmusiclist);
			} else {
				boolean match = false;

				for (int albindex = 0; albindex < albums.size(); albindex++) {
					ArrayList<TrackData> musiclist = albums.get(albindex);

					if (musiclist.size() != 0) {
						TrackData td = musiclist.get(0);
						if (td.DBAlbumId.equals(newtd.DBAlbumId)) {
							musiclist.add(checkTrack(newtd, mIsDownload));
							match = true;
							break;
						}
					}
				}
				if (match == false) {
					ArrayList<TrackData> newmusiclist = new ArrayList();
					newmusiclist.add(checkTrack(newtd, mIsDownload));
					albums.add(newmusiclist);
				}
			}
		}
		// Sorts each group by TrackNo ascending, using subtraction as the comparator.
		for (ArrayList<TrackData> albumTracks : albums) {
			Collections.sort(albumTracks,new Comparator<TrackData>(){
				@Override
				public int compare(TrackData o1, TrackData o2) {
					return o1.TrackNo - o2.TrackNo;
				}
			});
		}
		mAdapter.createTrack(albums);

		mListViewLayout = (ListView) findViewById(R.id.album_info_track_list);
		mListViewLayout.setAdapter(mAdapter);
		mListViewLayout.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Rows do nothing until the play task exists. Tapping the row that is already
				// playing stops playback and clears the highlight, and tapping any other row plays
				// it.
				if (mAudioPlayTask == null) {
					return;
				}
				// The adapter maps the list row position to the index the play task uses.
				int _track = mAdapter.getPlayIndex(position);
				if (mAudioPlayTask.getCurTrack() == _track) {
					if (mAdapter != null) {
						mAdapter.setPlayTrackIndexPath(-1);
						mAdapter.notifyDataSetChanged();
					}
					mAudioPlayTask.playstop();
				} else {
					mAudioPlayTask.play(_track);
				}
			}
		});
		mAudioController = findViewById(R.id.audiocontroller);
		findViewById(R.id.prevcontrol).setOnClickListener(mControllerListener);
		findViewById(R.id.nextcontrol).setOnClickListener(mControllerListener);
		findViewById(R.id.playcontrol).setOnClickListener(mControllerListener);
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(mSeekControlListener);

		mAudioPlayTask = new LocalAudioPlayTask(this, mAudioPlayTaskCallbackListener);
		MyPreferences myPreferences = new MyPreferences(this);
		String boxPath = myPreferences.GetBoxRootPath();
		// Rebuilds the box root path without its first component, then appends "/cdreco". For
		// example, "/share/Music/box" splits into "", "share", "Music", "box"; index 0 is skipped,
		// index 1 is dropped, and the result is "/Music/box/cdreco".
		String[] boxPathDir = boxPath.split("/");
		String boxPathToRooxDir = "";
		for (int i = 0; i < boxPathDir.length; i++) {
			if (i == 1) {
				String rootpath = boxPathDir[i];
			} else {
				if (i == 0)
					continue;
				boxPathToRooxDir = boxPathToRooxDir + "/" + boxPathDir[i];
			}
		}
		boxPathToRooxDir = boxPathToRooxDir + "/" + "cdreco";
		ArrayList<String> stringList = new ArrayList();
		// Paths are built in the same group and track order that was given to createTrack, so a
		// path index matches the track data list passed to the play task.
		for (ArrayList<TrackData> musicList : albums) {
			for (TrackData trackData : musicList) {
				// Later checks override earlier ones. A local file that exists beats a media file
				// that exists, which beats the NAS URL on 127.0.0.1. A track with none of these
				// gets an empty string.
				String path = "";
				if (trackData.sources.get(TrackData.SOURCE_NAS)) {
					path = "http://127.0.0.1" + boxPathToRooxDir + trackData.nasDirPath + "/" + trackData.nasFilePath;
				}
				if (trackData.sources.get(TrackData.SOURCE_MEDIA) && SDUtil.checkFileExist(trackData.mediaDirPath + "/" + trackData.mediaFilePath)) {
					path = trackData.mediaDirPath + "/" + trackData.mediaFilePath;
				}
				if (trackData.sources.get(TrackData.SOURCE_LOCAL) && SDUtil.checkFileExist(trackData.localDirPath + "/" + trackData.localFilePath)) {
					path = trackData.localDirPath + "/" + trackData.localFilePath;
				}
				stringList.add(path);
			}
		}
		mAudioPlayTask.setTrackList(stringList);
		mAudioPlayTask.setTrackDataList(mAdapter.getMusicList());
		mAudioPlayTask.start();
		mAudioPlayTask.playstop2();

		progress.setVisibility(View.GONE);
		// Sets the initial enabled state from the tracks that checkTrack pre-ticked.
		UpdateStartButton();
	}

	/**
	 * Enables start only when at least one track is ticked. It tolerates being called before the
	 * button or the adapter exists.
	 */
	private void UpdateStartButton() {
		Button start_button = (Button) findViewById(R.id.button_start);
		if (start_button != null && mAdapter != null) {
			int select_num = mAdapter.getCheckMusicList().size();
			start_button.setEnabled(select_num != 0);
		}
	}

	/**
	 * Pre-ticks only the tracks that still need moving: on download, tracks already held locally
	 * are unticked, and on upload, tracks already on the NAS are unticked. It changes the passed
	 * object and returns that same object.
	 */
	private TrackData checkTrack(TrackData td, boolean down) {
		if ((down && td.sources.get(TrackData.SOURCE_LOCAL)) ||
				(!down && td.sources.get(TrackData.SOURCE_NAS))) {
			td.Checked = false;
		} else {
			td.Checked = true;
		}
		return td;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops playback whenever the activity leaves the foreground.
		if (mAudioPlayTask != null) {
			mAudioPlayTask.playstop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAudioPlayTask != null) {
			// The null check covers the early finish in onCreate, when no play task was created.
			mAudioPlayTask.halt();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Measured here because the views have been laid out by the time the window gains focus.
		mListViewHeight = mListViewLayout.getHeight();
		mAudioCtrlHeight = mAudioController.getHeight();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.box_updownload, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only home finishes the activity. The other items open settings or the bundled help and
		// version pages, and every path still returns the superclass result.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_setting: {
				Intent settingIntent = new Intent(mActivity, SettingActivity.class);
				startActivity(settingIntent);
				break;
			}
			case R.id.action_help: {
				Intent intent = new Intent(mActivity, BrowserActivity.class);
				intent.putExtra("URL", "file:///android_asset/help/index.html");
				intent.putExtra("BACK", false);
				startActivity(intent);
				break;
			}
			case R.id.action_version: {
				Intent intent = new Intent(mActivity, BrowserActivity.class);
				intent.putExtra("URL", "file:///android_asset/version/index.html");
				startActivity(intent);
				break;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ignored until the play task exists. Unlike mControllerListener, the play/pause branch here
	 * leaves the button icon unchanged.
	 */
	public void onClick(View v) {
		if (mAudioPlayTask == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.prevcontrol:
				mAudioPlayTask.prev();
				break;
			case R.id.nextcontrol:
				mAudioPlayTask.next();
				break;
			case R.id.playcontrol:
				mAudioPlayTask.pauseplay();
				break;
			default:
				break;
		}
	}

	/**
	 * Used when a cancel is seen before the transfer starts. On the main thread it waits out the
	 * cancel dialog's minimum time, closes the progress dialog, and shows a failure dialog whose
	 * OK button or cancellation finishes the activity.
	 */
	private void showPopupZero(final boolean isUpload) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onResume();
				managerCancelCheck();
				mProgressDialog.cancel();

				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
				if (isUpload) {
					dialog.setTitle(R.string.upload_failed_title);
					dialog.setMessage(getString(R.string.upload_failure));
				} else {
					dialog.setTitle(R.string.download_failed_title);
					dialog.setMessage(getString(R.string.download_failure));
				}
				dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int id) {
						finish();
					}
				});

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * If cancel was pressed less than 2000 ms ago, the method sleeps for the rest of that time;
	 * for example, a press 500 ms ago gives a 1500 ms sleep. It then resets the time to 0 so later
	 * calls don't wait. Every call shown is inside a runnable posted to mHandler, so the sleep
	 * runs on the main thread.
	 */
	private void managerCancelCheck() {
		if (startCancelDialogTime != 0) {
			long nowTime = System.currentTimeMillis();
			long diffTime = nowTime - startCancelDialogTime;
			if (diffTime < 2000) {
				try {
					Thread.sleep(2000 - diffTime);
				} catch (InterruptedException exception) {
				}
			}
			startCancelDialogTime = 0;
		}
	}

	/**
	 * Below Jelly Bean it checks write permission, and otherwise read permission. Without
	 * permission it requests access and stores a new list holding the same tracks, plus the flag,
	 * for onPermissionResult to replay; with permission it resets the cancel state, shows progress
	 * and starts the worker.
	 */
	public void onItemUploadClick(final ArrayList<TrackData> tracks, final boolean overWriteCheck) {
		int permissionCheck;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			permissionCheck = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			permissionCheck = ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			PermissionType permissionType =
					PermissionType.EXTERNAL_STORAGE;
			requestPermissionWithRequestCode(permissionType, this,
					MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
			backupTracks = new ArrayList<>();
			backupTracks.addAll(tracks);
			overWriteCheckBackup = overWriteCheck;
		} else {
			startCancelDialogTime = 0;
			updownCancel = false;

			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setTitle(getString(R.string.upload_title));
			mProgressDialog.setMessage(mActivity.getString(R.string.upload_ready));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMax(100);
			mProgressDialog.incrementProgressBy(30);
			mProgressDialog.incrementSecondaryProgressBy(70);
			mProgressDialog.setCancelable(false);
			// Cancel records the press time, raises updownCancel, replaces the progress dialog
			// with a non-cancelable "request cancel" spinner, and posts cancelUploadMusicFiles to
			// the main thread.
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel_message), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startCancelDialogTime = System.currentTimeMillis();
					updownCancel = true;
					ProgressDialog _mProgressDialog = new ProgressDialog(mActivity);
					mProgressDialog = _mProgressDialog;
					_mProgressDialog.setMessage(mActivity.getString(R.string.request_cancel));
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
					mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							SmbManager.cancelUploadMusicFiles();
						}
					});
				}
			});

			mProgressDialog.show();
			mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// With overWriteCheck, the worker scans for duplicates. A track counts if it
					// already has a NAS source, or if iOS compatibility is on and its local file
					// has a "flac" suffix. The database is closed on each exit from the scan.
					if (overWriteCheck) {
						MyPreferences preferences = new MyPreferences(mActivity);
						boolean addItunes = preferences.GetiOSCompatibility();
						NasContentsDB nasContentsDB = new NasContentsDB(mActivity);
						SQLiteDatabase db = nasContentsDB.getDB();
						boolean exist = false;
						for (int i = 0; i < tracks.size(); i++) {
							// Cancel is checked before each track. On cancel, the worker closes
							// the database, sleeps 2 seconds on the worker thread, then shows the
							// failure popup.
							if (updownCancel) {
								db.close();
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								showPopupZero(true);
								return;
							}

							TrackData trackData = tracks.get(i);
							if (trackData.sources.get(TrackData.SOURCE_NAS)) {
								exist = true;
								break;
							}
							if (addItunes && trackData.localFilePath != null
									&& CdrecoUtil.getSuffix(trackData.localFilePath).equals("flac")) {
								exist = true;
								break;
							}
						}
						db.close();
						if (updownCancel) {
							showPopupZero(true);
							return;
						}
						// When a duplicate is found, the dialog's OK reruns the upload with
						// overWriteCheck false, which skips this scan. Its Cancel button or a back
						// press clears mStarted so start works again.
						if (exist) {
							mProgressDialog.cancel();
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
										dialog.setTitle(R.string.duplicate_confirm_title);
										dialog.setMessage(getString(R.string.box_duplicate_nas));
										dialog.setCancelable(true);
										dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dlg, int id) {
												onItemUploadClick(tracks,false);
											}
										});
										dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dlg, int id) {
												mStarted = false;
											}
										});
										dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												mStarted = false;
											}
										});
										dialog.show();
									}
								});
							return;
						}
					}
					// A last cancel check before the transfer begins, which also covers the path
					// where no scan ran.
					if (updownCancel) {
						showPopupZero(true);
						return;
					}
					SmbManager.RequestProcessStatus request_result = SmbManager.uploadMusicFiles(mActivity, tracks, null, new SmbManager.UploadMusicFilesCallback() {
						@Override
						public void UploadFinish(final SmbManager.LockFileState lockFileState,
												 final ArrayList<String> uploadPaths) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									onResume();
									managerCancelCheck();
									mProgressDialog.cancel();

									AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
									// Picks the message. A lock held by another device wins first,
									// then a cancel, which reports the total and uploaded counts.
									// Otherwise the count decides: for 10 tracks and 7 paths,
									// transport_failed shows 10 and 3, and 0 paths gives
									// transport_failed_all with 10.
									if (lockFileState == SmbManager.LockFileState.Lockd) {
										dialog.setTitle(getString(R.string.upload_failed_title));
										dialog.setMessage(getString(R.string.upload_other_device_lock));
									} else {
										if (updownCancel) {
											dialog.setTitle(R.string.cancel_message);
											dialog.setMessage(String.format(getString(R.string.transport_cancel)
													, tracks.size(), uploadPaths.size()));
										} else {
											dialog.setTitle(getString(R.string.upload_complete_title));
											String message;
											if (uploadPaths.size() != tracks.size()) {
												if (uploadPaths.size() == 0) {
													message = String.format(getString(R.string.transport_failed_all)
															, tracks.size());
												} else {
													message = String.format(getString(R.string.transport_failed)
															, tracks.size(), tracks.size() - uploadPaths.size());
												}
											} else {
												message = String.format(getString(R.string.transport_complete)
														, tracks.size());
											}
											dialog.setMessage(message);
										}
									}
									dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dlg, int id) {
											finish();
										}
									});
									dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											finish();
										}
									});
									dialog.show();
								}
							});
						}

						@Override
						public void UploadStatus(final int complete, final int percentage) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Progress text is updated only before a cancel, so the
									// "request cancel" message stays on screen afterwards.
									if (updownCancel == false) {
										managerCancelCheck();
										mProgressDialog.setMessage(String.format(getString(R.string.upload_message), complete, tracks.size(), percentage));
									}
								}
							});
						}
					});
					// A status other than Success shows a failure dialog, with the storage message
					// only for OverStorage, and closing it finishes the activity.
					if (request_result != SmbManager.RequestProcessStatus.Success) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								managerCancelCheck();
								mProgressDialog.cancel();

								AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
								dialog.setTitle(getString(R.string.upload_failed_title));
								if (request_result == SmbManager.RequestProcessStatus.OverStorage) {
									dialog.setMessage(R.string.upload_storage_error);
								} else {
									dialog.setMessage(R.string.upload_failure);
								}
								dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg, int id) {
										finish();
									}
								});
								dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								});
								dialog.show();
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Download needs only write permission, on every API level, with request code 1.
	 */
	public void onItemDownloadClick(final ArrayList<TrackData> tracks, final boolean overWriteCheck) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			PermissionType permissionType =
					PermissionType.EXTERNAL_STORAGE;
			requestPermissionWithRequestCode(permissionType, this,
					MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			backupTracks = new ArrayList<>();
			backupTracks.addAll(tracks);
			overWriteCheckBackup = overWriteCheck;
		} else {

			startCancelDialogTime = 0;
			updownCancel = false;

			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setTitle(getString(R.string.download_title));
			mProgressDialog.setMessage(mActivity.getString(R.string.download_ready));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMax(100);
			mProgressDialog.incrementProgressBy(30);
			mProgressDialog.incrementSecondaryProgressBy(70);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_message), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startCancelDialogTime = System.currentTimeMillis();
					updownCancel = true;
					ProgressDialog _mProgressDialog = new ProgressDialog(mActivity);
					mProgressDialog = _mProgressDialog;
					_mProgressDialog.setMessage(mActivity.getString(R.string.request_cancel));
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
					mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							SmbManager.cancelDownloadMusicFiles();
						}
					});
				}
			});

			mProgressDialog.show();
			mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (overWriteCheck) {
						MyPreferences preferences = new MyPreferences(mActivity);
						boolean addItunes = preferences.GetiOSCompatibility();
						NasContentsDB nasContentsDB = new NasContentsDB(mActivity);
						SQLiteDatabase db = nasContentsDB.getDB();
						boolean exist = false;
						for (int i = 0; i < tracks.size(); i++) {
							if (updownCancel) {
								db.close();
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								showPopupZero(false);
								return;
							}

							TrackData trackData = tracks.get(i);
							// A track is a duplicate if any of three checks holds. It has a local
							// source and its NAS-relative path already exists, or mIsDownload is
							// false and it has a NAS source. Or iOS compatibility is on, its local
							// file ends in "flac", and the path exists with every "flac" in the
							// NAS file path replaced by "m4a".
							if ((trackData.sources.get(TrackData.SOURCE_LOCAL) && SDUtil.checkFileBeforeDownloadExist(getApplicationContext(), trackData.nasDirPath + "/" + trackData.nasFilePath)) ||
									(mIsDownload == false && trackData.sources.get(TrackData.SOURCE_NAS)) ||
									(addItunes && trackData.localFilePath != null
											&& CdrecoUtil.getSuffix(trackData.localFilePath).equals("flac")
										&& SDUtil.checkFileBeforeDownloadExist(getApplicationContext(), trackData.nasDirPath + "/" + trackData.nasFilePath.replace("flac", "m4a") ))) {
								exist = true;
								break;
							}
							// Also look for the same track already registered locally in the NAS contents DB
							String songArtist = nasContentsDB.getAlbumArtistFromAlbumId(db, trackData.DBAlbumId);
							// The database lookup matches on the album artist found for the
							// track's DBAlbumId, plus artist, album, title and track number given
							// as a string. A null result means no match.
							TrackData dbTrackData = nasContentsDB.getTrackDataFromDB(db, songArtist,
									trackData.Artist, trackData.Album, trackData.Title, "" + trackData.TrackNo);
							if (dbTrackData != null && dbTrackData.sources.get(TrackData.SOURCE_LOCAL) && SDUtil.checkFileBeforeDownloadExist(getApplicationContext(),
									trackData.nasDirPath + "/" + trackData.nasFilePath)) {
								exist = true;
								break;
							}
						}
						db.close();
						if (updownCancel) {
							showPopupZero(false);
							return;
						}
						if (exist) {
							mProgressDialog.cancel();

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
									dialog.setTitle(R.string.duplicate_confirm_title);
									dialog.setMessage(getString(R.string.box_duplicate_local));
									dialog.setCancelable(true);
									dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dlg, int id) {
											// A confirmed overwrite reruns the download with
											// overWriteCheck false, so the same tracks aren't
											// scanned again.
											onItemDownloadClick(tracks, false);
										}
									});
									dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dlg, int id) {
											mStarted = false;
										}
									});
									dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											mStarted = false;
										}
									});
									dialog.show();
								}
							});
							return;
						}
					}
					if (updownCancel) {
						showPopupZero(false);
						return;
					}
					SmbManager.RequestProcessStatus request_result = SmbManager.downloadMusicFiles(mActivity, tracks, new SmbManager.DownloadMusicFilesCallback() {
						@Override
						public void DownloadFinish(final ArrayList<String> downloadPaths) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									onResume();
									managerCancelCheck();
									mProgressDialog.cancel();

									AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
									// Uses the same message rules as upload: a cancel reports
									// total and downloaded counts; otherwise it reports complete,
									// partly failed with the failed count, or all failed when no
									// paths came back.
									if (updownCancel) {
										dialog.setTitle(R.string.cancel_message);
										dialog.setMessage(String.format(getString(R.string.transport_cancel)
												, tracks.size(), downloadPaths.size()));
									} else {
										dialog.setTitle(R.string.download_complete_title);
										String message;
										if (downloadPaths.size() != tracks.size()) {
											if (downloadPaths.size() == 0) {
												message = String.format(getString(R.string.transport_failed_all)
														, tracks.size());
											} else {
												message = String.format(getString(R.string.transport_failed)
														, tracks.size(), tracks.size() - downloadPaths.size());
											}
										} else {
											message = String.format(getString(R.string.transport_complete)
													, tracks.size());
										}
										dialog.setMessage(message);
									}
									dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dlg, int id) {
											finish();
										}
									});
									dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											finish();
										}
									});
									dialog.show();
								}
							});
						}

						@Override
						public void DownloadStatus(final int complete, final int percentage) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (updownCancel == false) {
										managerCancelCheck();
										mProgressDialog.setMessage(String.format(getString(R.string.download_message), complete, tracks.size(), percentage));
									} else {
										// After a cancel, each further status callback sends the
										// cancel request to SmbManager again.
										SmbManager.cancelDownloadMusicFiles();
									}
								}
							});
						}
					});
					if (request_result != SmbManager.RequestProcessStatus.Success) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								managerCancelCheck();
								mProgressDialog.cancel();

								AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
								dialog.setTitle(getString(R.string.download_failed_title));
								if (request_result == SmbManager.RequestProcessStatus.OverStorage) {
									dialog.setMessage(R.string.download_storage_error);
								} else {
									dialog.setMessage(R.string.download_failure);
								}
								dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg, int id) {
										finish();
									}
								});
								dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								});
								dialog.show();
							}
						});
					}
				}
			}).start();
		}
	}

	@Override
	public void onPermissionResult(int result, PermissionType type, int requestCode) {
		// Matches the request code to replay the stored download or upload with its saved flag. A
		// denial clears mStarted; for any other code, mStarted is cleared only on an explicit
		// denial.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE :
			{
				if (result == PackageManager.PERMISSION_GRANTED) {
					onItemDownloadClick(backupTracks,overWriteCheckBackup);
				} else {
					mStarted = false;
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE :
			{
				if (result == PackageManager.PERMISSION_GRANTED) {
					onItemUploadClick(backupTracks,overWriteCheckBackup);
				} else {
					mStarted = false;
				}
				break;
			}
			default:
			{
				if (result == PackageManager.PERMISSION_DENIED) {
					mStarted = false;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode,data);

		switch(requestCode) {
			// Request code 10 restarts this activity with its own intent, by finishing it and
			// starting it again.
			case 10:
			{
				Intent intent = getIntent();
				finish();
				startActivity(intent);
				break;
			}
		}
	}

}
