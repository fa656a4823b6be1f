/*
 * Drives a settings screen built from a preference XML. It keeps summaries and enabled states in
 * line with stored settings by funnelling both real change events and its own direct calls through
 * onSharedPreferenceChanged. Most preference clicks go to onPreferenceClick, which either forwards
 * to the host activity or starts background tasks whose callbacks open a browser or show an error
 * dialog. A music-folder picker dialog keeps its state in fields shared by DispSelectDirDialog,
 * updateDir, UpdateSelectDirDialog and the list click listener. SD-card write access is requested
 * through the storage access framework; the result returns via onActivityResult to setSDUri, which
 * reopens the picker on the SD card.
 */
package com.evrenia.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.iofwup.OddFwupTask;
import com.evrenia.ioutil.SearchWifiOddTask;
import com.evrenia.security.NasData;
import com.evrenia.security.NasEncryptedWrapper;
import com.evrenia.setting.view.TwoLinePreference;
import com.evrenia.util.BrowserActivity;
import com.evrenia.util.HttpCheckTask;
import com.evrenia.util.MiscFunc;
import com.evrenia.util.SDUtil;
import com.evrenia.util.UtilFunc;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;

import jp.wellavio.cdreco.R;
import jp.wellavio.ioutils.DvdCtrlTask;
import jp.wellavio.sdcardlib.business.usecase.SDRead;
import jp.wellavio.sdcardlib.business.usecase.SDWritableCheck;
import jp.wellavio.sdcardlib.business.usecase.SDWrite;
import jp.wellavio.sdcardlib.data.storage.SDPreference;
import jp.wellavio.sdcardlib.presenters.dialog.SDCardListener;

/**
 * Listens for preference changes only between onResume and onPause, and handles clicks for each
 * preference that onCreate wires to it.
 */
public class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	/**
	 * Request code for the storage-access intent started from the picker's SD switch;
	 * onActivityResult acts only on this code.
	 */
	private static final int REQUEST_GET_PERMISSION = 241;
	/**
	 * Kept so updateSortChoice can rewrite its summary, even after an OEM build has removed it
	 * from the screen.
	 */
	private TwoLinePreference prefSort;

	/**
	 * Callbacks the host activity must implement; onAttach throws if it does not.
	 */
	public interface OnSettingFragmentListener {
		public void onQRConnectStart();
		public void onQRRemoteLinkStart();
		public void onRestartThis();
		public void onNasSelectStart();
		public void onRemoteLinkSettingStart();
		public void onSettingLyricsStart();
		public void onSettingUserQStart();
		public void onSortClick();
		public void onBackupStart();
		public void onRestoreStart();
		public void onRemoteLinkOff();
	}

	/**
	 * Set in onAttach; every call site still checks it for null before use.
	 */
	private OnSettingFragmentListener mListener;

	private Activity mMe = null;
	private Resources mResource = null;
	/**
	 * Bound to the main looper so task callbacks can post dialog creation onto the UI thread.
	 */
	private Handler mHandler = null;

	private MyPreferences		mMyPref = null;
	/**
	 * Holds the latest firmware-update task so isFirmwareUpdating can query it; each click
	 * replaces it.
	 */
	private OddFwupTask         mOddFwupTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any findPreference call, since those look up keys defined in this XML.
		addPreferencesFromResource(R.xml.setting);
        mMe = getActivity();
        mResource = mMe.getResources();
		mHandler = new Handler(mMe.getMainLooper());
		mMyPref = new MyPreferences(mMe);
		mSdRead = new SDRead();
		mSDPref = new SDPreference(mMe.getApplicationContext());
		mSDWritableCheck = new SDWritableCheck(mMe.getApplicationContext());
		// Calling the listener with null preferences fills in the initial summaries; the null
		// argument also suppresses the bitrate alert, which needs a non-null argument.
		onSharedPreferenceChanged(null, "bitrate");
		((TwoLinePreference)findPreference("musicroot")).setOnPreferenceClickListener(this);
		onSharedPreferenceChanged(null, "musicroot");
		onSharedPreferenceChanged(null, "savedevice");
		((PreferenceScreen)findPreference("qrconnect")).setOnPreferenceClickListener(this);
		((PreferenceScreen)findPreference("wifioddsetting")).setOnPreferenceClickListener(this);
		((PreferenceScreen)findPreference("boxsetting")).setOnPreferenceClickListener(this);
		// Also sets the initial enabled state of the NAS-dependent preferences.
		onSharedPreferenceChanged(null, "boxsetting");

		((PreferenceScreen)findPreference("boxwebsetting")).setOnPreferenceClickListener(this);
		((PreferenceScreen)findPreference("remotelink")).setOnPreferenceClickListener(this);
		((PreferenceScreen)findPreference("lyricssetting")).setOnPreferenceClickListener(this);
		((TwoLinePreference)findPreference("wifioddfirmwareupdate")).setOnPreferenceClickListener(this);
		((PreferenceScreen)findPreference("userquestionsetting")).setOnPreferenceClickListener(this);

		prefSort = (TwoLinePreference)findPreference("sortsetting");
		prefSort.setOnPreferenceClickListener(this);
		updateSortChoice();

		PreferenceScreen backup = (PreferenceScreen)findPreference("backup");
		// Backup and restore may be absent from the XML, so they are null-checked; the other
		// lookups are cast and used without a check.
		if(null != backup) {
			backup.setOnPreferenceClickListener(this);
		}

		PreferenceScreen restore = (PreferenceScreen)findPreference("restore");
		if(null != restore) {
			restore.setOnPreferenceClickListener(this);
		}

		// OEM builds strip network, lyrics, survey, Wi-Fi drive setup, remote link and sort
		// entries; this is why later code null-checks the "remotelink" lookup.
		if(UtilFunc.isOEMVersion()){
			PreferenceScreen screen = getPreferenceScreen();
			//「ネットワーク」非表示
			screen.removePreference(findPreference("network"));
			//「歌詞表示」非表示
			screen.removePreference(findPreference("lyricssetting_category"));
			//ユーザーアンケート非表示
			screen.removePreference(findPreference("userquestionsetting_category"));
			PreferenceCategory wifiODDPreference = (PreferenceCategory)findPreference("wifiodd");
			wifiODDPreference.removePreference(findPreference("wifioddsetting"));
			PreferenceCategory musicNetworkPreference = (PreferenceCategory)findPreference("box_category");
			musicNetworkPreference.removePreference(findPreference("remotelink"));
			PreferenceCategory sortPreference = (PreferenceCategory)findPreference("music_list_category");
			sortPreference.removePreference(findPreference("sortsetting"));
		}

	}
	
	/**
	 * Each key updates only its own preference. The nasvisible branch reads the new value from
	 * sharedPreferences, so it is reached only through the registered listener and never through
	 * this class's null-argument calls.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference	pref = getPreferenceScreen().findPreference(key);
		Preference	prefRemoteLink = getPreferenceScreen().findPreference("remotelink");
		if (key.equals("bitrate")) {
			pref.setSummary(mMyPref.getBitrateString());
			
			// The alert appears only for a real change to a value above 500000; for example,
			// 320000 just updates the summary.
			if (sharedPreferences != null && mMyPref.getBitrateSetting() > 500000) {
				AlertDialog.Builder alertdiagbuilder = new AlertDialog.Builder(mMe);
				alertdiagbuilder.setIconAttribute(android.R.attr.alertDialogIcon);
				alertdiagbuilder.setTitle(android.R.string.dialog_alert_title);
				alertdiagbuilder.setMessage(R.string.setting_flac_alert);
				alertdiagbuilder.setCancelable(true);
				alertdiagbuilder.setPositiveButton(android.R.string.ok, null);
				alertdiagbuilder.show();
			}
		}
		if (key.equals("musicroot")) {
			String musicPath;

			// The SD-card flag decides which of the two stored roots appears in the summary.
			if(mMyPref.isSaveToSDCard()){
				musicPath = mMyPref.getMusicSDCardRootPath();
			}else{
				musicPath = mMyPref.GetMusicRootPath();
			}
			pref.setSummary(String.format(mResource.getString(R.string.setting_musicroot_summary), musicPath));
		}
		if (key.equals("savedevice")) {
			pref.setSummary(String.format(mResource.getString(R.string.setting_savedevice_summary), mMyPref.GetSaveDeviceString()));
		}
		if (key.equals("boxsetting")) {
			// NAS counts as configured only when the decrypted settings object has a name and a
			// non-empty IP. Otherwise every NAS-dependent preference is disabled and the summary
			// shows "not set".
			NasData nd = (NasData)CdrecoUtil.ByteToObject(NasEncryptedWrapper.nasReadEncryption(mMe, "/nassetting.dat"));
			if (nd != null  && nd.nasName != null && nd.nasIp != null && !nd.nasIp.isEmpty()) {
				pref.setSummary(nd.nasName + " (" + mMyPref.GetBoxRootPath() + ")");
				getPreferenceScreen().findPreference("boxwebsetting").setEnabled(true);
				// The save-device choice is enabled only while NAS is visible, so a hidden NAS
				// cannot be chosen as destination.
				if (mMyPref.GetNasVisible() == true) {
					getPreferenceScreen().findPreference("savedevice").setEnabled(true);
				} else {
					getPreferenceScreen().findPreference("savedevice").setEnabled(false);
				}
				getPreferenceScreen().findPreference("boxiphone").setEnabled(true);
				getPreferenceScreen().findPreference("nasvisible").setEnabled(true);
				if (prefRemoteLink != null)
					prefRemoteLink.setEnabled(mMyPref.GetNasVisible());
			} else {
				pref.setSummary(R.string.setting_not_set);
				getPreferenceScreen().findPreference("boxwebsetting").setEnabled(false);
				getPreferenceScreen().findPreference("savedevice").setEnabled(false);
				getPreferenceScreen().findPreference("boxiphone").setEnabled(false);
				getPreferenceScreen().findPreference("nasvisible").setEnabled(false);
				if (prefRemoteLink != null)
					prefRemoteLink.setEnabled(false);
			}
		}
		if (key.equals("mediavisible")) {
			AlertDialog.Builder alertdiagbuilder = new AlertDialog.Builder(mMe);
			alertdiagbuilder.setIconAttribute(android.R.attr.alertDialogIcon);
			alertdiagbuilder.setTitle(android.R.string.dialog_alert_title);
			alertdiagbuilder.setMessage(R.string.setting_change_visible_alert);
			alertdiagbuilder.setCancelable(true);
			alertdiagbuilder.setPositiveButton(android.R.string.ok, null);
			alertdiagbuilder.show();
		}
		if (key.equals("nasvisible")) {
			// Turning NAS visibility off also clears the stored remote link before disabling its
			// entry.
			if (sharedPreferences.getBoolean(key, false) == true) {
				if (prefRemoteLink != null)
					prefRemoteLink.setEnabled(true);
			} else {
				mMyPref.clearRemoteLink();
				if (prefRemoteLink != null)
					prefRemoteLink.setEnabled(false);
			}

			AlertDialog.Builder alertdiagbuilder = new AlertDialog.Builder(mMe);
			alertdiagbuilder.setIconAttribute(android.R.attr.alertDialogIcon);
			alertdiagbuilder.setTitle(android.R.string.dialog_alert_title);
			alertdiagbuilder.setMessage(R.string.setting_change_visible_alert);
			alertdiagbuilder.setCancelable(true);
			// OK and cancel run the same step: refresh NAS state and, if NAS is hidden while the
			// save device is not local, fall back to local and ask the host to restart. The
			// fallback therefore happens however the dialog is closed.
			alertdiagbuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onSharedPreferenceChanged(null, "boxsetting");
					if (!mMyPref.GetNasVisible() && mMyPref.GetSaveDevice() != MyPreferences.SaveDevice.SaveDevice_Local) {
						mMyPref.PutSaveDevice(MyPreferences.SaveDevice.SaveDevice_Local);
						if (mListener != null)
							mListener.onRestartThis();
					}
				}
			});
			// Mirrors the OK handler so dismissing by back or outside touch still applies the
			// fallback.
			alertdiagbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onSharedPreferenceChanged(null, "boxsetting");
					if (!mMyPref.GetNasVisible() && mMyPref.GetSaveDevice() != MyPreferences.SaveDevice.SaveDevice_Local) {
						mMyPref.PutSaveDevice(MyPreferences.SaveDevice.SaveDevice_Local);
						if (mListener != null)
							mListener.onRestartThis();
					}
				}
			});
			alertdiagbuilder.show();
		}
	}
	
	/**
	 * Returns true for handled keys. The firmware-update branch starts its task but still falls
	 * through to return false.
	 */
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("qrconnect")) {
			if (mListener != null)
				mListener.onQRConnectStart();
			return true;
		}
		// Handled only when the host's permission check with request code 2 passes; otherwise the
		// key matches no later branch and the method returns false.
		if (preference.getKey().equals("musicroot") && ((SettingActivity) getActivity()).checkPermisstion(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2)) {
			if (SDUtil.checkSDExist(mMe)) {
				// Opens on the SD side when already saving to SD or when the current root lies on
				// external storage.
				DispSelectDirDialog(mMyPref.isSaveToSDCard() || SDUtil.isPathExternal(mMyPref.GetMusicRootPath(),getActivity()));
			} else {
				DispSelectDirDialog(false);
			}

			return true;
		}
		if (preference.getKey().equals("wifioddsetting")) {
			// Chains three steps: this task, then SearchWifiOddTask in its callback, then a
			// browser or a "not found" dialog.
			DvdCtrlTask dvdCtrlTask = new DvdCtrlTask(mMe, mDvdCtrlCallbackListener);
			dvdCtrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			return true;
		}
		if (preference.getKey().equals("boxsetting")) {
			if (mListener != null)
				mListener.onNasSelectStart();
			return true;
		}
		if (preference.getKey().equals("boxwebsetting")) {
			// If the saved NAS file yields nothing, the same callback is invoked with false so the
			// "no NAS" dialog is shown.
			NasData nd = (NasData)CdrecoUtil.ByteToObject(NasEncryptedWrapper.nasReadEncryption(mMe, "/nassetting.dat"));
			if (nd != null) {
				String url = "http://" + nd.nasIp + "/";
				HttpCheckTask httpTask = new HttpCheckTask(mMe, url,
						mResource.getString(R.string.setting_search_nas), mHttpCheckCallbackListener);
				httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else {
				mHttpCheckCallbackListener.onFinish(null, false);
			}

			return true;
		}
		if (preference.getKey().equals("remotelink")) {
			// Remote link is refused below API 16 with an OS error dialog.
			if (Build.VERSION.SDK_INT < 16) {
				AlertDialog.Builder alertdiagbuilder = new AlertDialog.Builder(mMe);
				alertdiagbuilder.setMessage(R.string.os_err);
				alertdiagbuilder.setCancelable(true);
				alertdiagbuilder.setPositiveButton(android.R.string.ok, null);
				alertdiagbuilder.show();

				return true;
			}

			if (mListener != null)
				mListener.onRemoteLinkSettingStart();
			return true;
		}
		if (preference.getKey().equals("lyricssetting")) {
			if (mListener != null)
				mListener.onSettingLyricsStart();
			return true;
		}
		if (preference.getKey().equals("userquestionsetting")) {
			if (mListener != null)
				mListener.onSettingUserQStart();
			return true;
		}
		if(preference.getKey().equals("sortsetting")) {
			if (mListener != null) {
				mListener.onSortClick();
			}
			return true;
		}
		if(preference.getKey().equals("backup")) {
			if (mListener != null) {
				mListener.onBackupStart();
			}
			return true;
		}
		if(preference.getKey().equals("restore")) {
			if (mListener != null) {
				mListener.onRestoreStart();
			}
			return true;
		}

		if(preference.getKey().equals("wifioddfirmwareupdate")){
			// A new task on every click; the field always points to the most recent one.
			mOddFwupTask = new OddFwupTask(mMe);
			mOddFwupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		return false;
	}

	/**
	 * Reports false until a firmware-update task has been started.
	 */
	public boolean isFirmwareUpdating(){
		if(mOddFwupTask != null) return mOddFwupTask.isUpdating();
		else return false;
	}

	/**
	 * Opens the folder picker. updateDir sets mCurrentDir first; the dialog is shown before its
	 * views are looked up; UpdateSelectDirDialog fills the list last, once every field it touches
	 * is set. The OK handler reads mSwitchBtn and mCurrentDir at click time.
	 */
	private void DispSelectDirDialog(boolean defaultSD) {
		updateDir(defaultSD);
		View layout = mMe.getLayoutInflater().inflate(R.layout.dialog_select_dir,
				(ViewGroup) mMe.findViewById(R.id.layout_dialog_select_dir));

		LinearLayout llayoutSdcard = (LinearLayout) layout.findViewById(R.id.llayout_dialog_select_dir_sdcard);
		llayoutSdcard.setVisibility(LinearLayout.VISIBLE);

		AlertDialog.Builder b = new AlertDialog.Builder(mMe);
		b.setView(layout);
		b.setTitle(R.string.setting_dialog_select_dir);
		b.setCancelable(true);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// On Lollipop and later, an SD choice is stored as a separate SD root with the SD
				// flag set; before Lollipop it is stored as the normal root.
				if (mSwitchBtn.isChecked()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mMyPref.putMusicSDCardRootPath(mCurrentDir.getAbsolutePath());
						mMyPref.saveToSDCard(true);
					} else {
						mMyPref.PutMusicRootPath(mCurrentDir.getAbsolutePath());
						mMyPref.saveToSDCard(false);
					}
				} else {
					mMyPref.PutMusicRootPath(mCurrentDir.getAbsolutePath());
					mMyPref.saveToSDCard(false);
				}
				onSharedPreferenceChanged(null, "musicroot");
				// Warns whenever the chosen folder differs from the default root.
				if (mCurrentDir.getAbsolutePath().equals(mMyPref.GetMusicRootPathDefault()) == false) {
					AlertDialog.Builder alertdiagbuilder = new AlertDialog.Builder(mMe);
					alertdiagbuilder.setIconAttribute(android.R.attr.alertDialogIcon);
					alertdiagbuilder.setTitle(android.R.string.dialog_alert_title);
					alertdiagbuilder.setMessage(R.string.setting_musicroot_alert);
					alertdiagbuilder.setCancelable(true);
					alertdiagbuilder.setPositiveButton(android.R.string.ok, null);
					alertdiagbuilder.show();
				}
			}
		});
		b.setNegativeButton(android.R.string.cancel, null);
		// Held as final so the switch listener can dismiss it before launching the storage-access
		// request.
		final AlertDialog dialog = b.show();
		
		mCurrentDirText = (TextView)layout.findViewById(R.id.select_dir_current);
		mListView = (ListView)layout.findViewById(R.id.select_dir_list);
		
		Button b2 = (Button)layout.findViewById(R.id.select_dir_default_button);
		b2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Unchecking first fires the switch listener, if the state changes, which resets
				// to internal storage; the default folder then overwrites mCurrentDir and the list
				// is rebuilt.
				mSwitchBtn.setChecked(false);
				mCurrentDir = new File(mMyPref.GetMusicRootPathDefault());
				UpdateSelectDirDialog(false);
			}
		});

		mSwitchBtn = (Switch) layout.findViewById(R.id.switch_dialog_sdcard);
		mSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				// Unchecked means internal storage: recompute the folder and refresh with SD mode
				// off.
				if (!b) {
					updateDir(false);
					UpdateSelectDirDialog(false);
					return;
				}

				//目的地をSDCARDの音楽フォルダに設定
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// With SD access already granted, switch straight to the SD folder; otherwise
					// close the picker and request access, and the picker reopens from setSDUri.
					if (mSDWritableCheck != null && mSDWritableCheck.accessCheck(mMe.getApplicationContext())) {
						updateDir(true);
						UpdateSelectDirDialog(true);
					} else {
						// SDカード内ルートパス参照用ストレージアクセスフレームワークの設定を行う。
						dialog.dismiss();

						// A local instance shadows the field of the same name.
						SDWritableCheck mSDWritableCheck = new SDWritableCheck(mMe.getApplicationContext());

						// API levels below 24 or above 28 use the library's request flow. Levels
						// 24 to 28 build the intent for the first mount directory; with no mount
						// directory nothing is launched, although the picker is already closed.
						if (Build.VERSION.SDK_INT < 24 || Build.VERSION.SDK_INT > 28) {
							mSDWritableCheck.requiredWriteSDPermission(mMe, "", new SDCardListener() {
								@Override
								public void onSDWriteRequireOverLollipop(Intent intent) {
									startActivityForResult(intent, REQUEST_GET_PERMISSION);
								}
							});
						} else {
							SDRead sdRead = new SDRead();
							ArrayList<String> arrExternalRoot = sdRead.getSDMountDirs(mMe.getApplicationContext());
							if (arrExternalRoot != null && arrExternalRoot.size() > 0) {
								Intent intent = mSDWritableCheck.getRequiredWriteSDPermissionIntentOverN(arrExternalRoot.get(0));
								startActivityForResult(intent, REQUEST_GET_PERMISSION);
							}
						}
					}
				} else {
					// 目的地が外部メモリの場合
					if (SDUtil.isPathExternal(mMyPref.GetMusicRootPath(),getActivity())) {
						// Before Lollipop, keep the current root if it is already external;
						// otherwise use the SD mount's Music folder.
						mCurrentDir = new File(mMyPref.GetMusicRootPath());
					} else {
						mCurrentDir = new File(mSdRead.getSDMountDir(mMe) + "/Music");
					}
					UpdateSelectDirDialog(true);
				}
			}
		});

		mTxtPermisstion = (TextView) layout.findViewById(R.id.txt_set_permisstion);
		mListView.setOnItemClickListener(mSelectDirClickListener);
		mAdapter = new DirListAdapter(mMe);
		// The listener is attached by now, so setChecked inside this call fires it whenever it
		// changes the switch state.
		UpdateSelectDirDialog(defaultSD);
	}

	/**
	 * Chooses the picker's starting folder. On Lollipop and later in SD mode, a stored SD root
	 * that equals the default or does not exist through the saved URI is reset to the mount's
	 * Music folder, then created if missing. Any result that still does not exist falls back to
	 * the default root.
	 */
	private void updateDir(boolean defaultSD) {
		if (defaultSD) {
			//目的地をSDCARDに設定
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				if (mMyPref.getMusicSDCardRootPath().equals(mMyPref.GetMusicRootPathDefault()) ||
						!new SDWrite(mMe.getApplicationContext(), mSDPref.loadUri()).exists(mMyPref.getMusicSDCardRootPath())) {
					if (mSdRead.getSDMountDir(mMe) != null) {
						String path = mSdRead.getSDMountDir(mMe) + "/Music";
						mMyPref.putMusicSDCardRootPath(path);
					}
				}
				mCurrentDir = new File(mMyPref.getMusicSDCardRootPath());
				if(!mCurrentDir.exists()){
					mSDWrite =  new SDWrite(mMe.getApplicationContext(), mSDPref.loadUri());
					mSDWrite.mkdirs(mCurrentDir.getAbsolutePath());
				}
			}else if (SDUtil.checkSDExist(mMe)) {
				// SDカード有の場合
				mCurrentDir = new File(mMyPref.GetMusicRootPath());
			} else {
				// SDカード無の場合、目的地を初期値にする
				mCurrentDir = new File(mMyPref.GetMusicRootPathDefault());
			}
		} else {
			// For internal mode, an external current root is replaced by the default so the picker
			// never starts on the SD card.
			if (SDUtil.isPathExternal(mMyPref.GetMusicRootPath(),getActivity())) {
				// 目的地が外部メモリの場合、目的地を初期値にする
				mCurrentDir = new File(mMyPref.GetMusicRootPathDefault());
			} else {
				// 内部メモリの場合、現在の目的地を使う
				mCurrentDir = new File(mMyPref.GetMusicRootPath());
			}
		}

		if (!mCurrentDir.exists()) {
			mCurrentDir = new File(mMyPref.GetMusicRootPathDefault());
		}
	}

	/**
	 * Syncs the switch, the permission notice and the folder list with mCurrentDir. defaultSD
	 * tells whether the list is in SD mode.
	 */
	private void UpdateSelectDirDialog(boolean defaultSD) {
		//SDCARD認識.有
		if (mSdRead.getSDMountDir(mMe) != null) {
			mSwitchBtn.setEnabled(true);
			mSwitchBtn.setChecked(defaultSD);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				// The permission notice is hidden when access is granted or the picker is already
				// in SD mode.
				if (mSDWritableCheck.accessCheck(getActivity()) || defaultSD) {
					mTxtPermisstion.setVisibility(View.GONE);
				} else {
					mTxtPermisstion.setVisibility(View.VISIBLE);
				}
			} else {
				// On KitKat the switch stays visible but cannot be toggled.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
					mSwitchBtn.setEnabled(false);
				}
				mTxtPermisstion.setVisibility(View.GONE);
			}
		}

		//SDCARD認識.無
		else {
			mTxtPermisstion.setVisibility(View.GONE);
			mSwitchBtn.setEnabled(false);
			mSwitchBtn.setChecked(false);
		}
		
		mCurrentDirText.setText(mCurrentDir.getAbsolutePath());
		
		ArrayList<Object> dirList = new ArrayList<Object>();

		//SDCARDのルートパスではない
		if (mCurrentDir.getParent() != null && !(defaultSD && mSdRead.getSDMountDir(mMe).equals(mCurrentDir.getAbsolutePath()))) {
			dirList.add("Up");
		}

		try {
			// Only subdirectories are listed; listFiles returns null for an unreadable folder,
			// leaving just the Up and NewDir entries.
			File[] files = mCurrentDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}
			});
			if (files != null) {
				for (File f: files) {
					dirList.add(f);
				}
			}
		} catch (Exception ex) {
		}
		
		// The new-folder entry always comes last, after the subdirectories.
		dirList.add("NewDir");
		
		mAdapter.setDirList(dirList);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Collects the public Music directory and, on Lollipop and later, the SD mount directory when
	 * it does not lie under the primary external root.
	 */
	private ArrayList<String> getMountedStoragePath() {
		ArrayList<String> pathList = new ArrayList<String>();
		String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		pathList.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String sdMountDir = mSdRead.getSDMountDir(mMe);
			if (sdMountDir != null && !sdMountDir.contains(externalRoot)) {
				pathList.add(sdMountDir);
			}
		}
		return pathList;
	}
	
	/**
	 * List items are either the strings "Up" and "NewDir" or File objects, told apart by their
	 * class.
	 */
	AdapterView.OnItemClickListener mSelectDirClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Object item = mAdapter.getItem(position);
			if (item.getClass() == String.class && ((String)item).equalsIgnoreCase("Up")) {
				File parent = mCurrentDir.getParentFile();
				if (parent != null) {
					mCurrentDir = parent;
					UpdateSelectDirDialog(mSwitchBtn.isChecked());
				}
			}
			if (item.getClass() == String.class && ((String)item).equalsIgnoreCase("NewDir")) {
				final View layout = mMe.getLayoutInflater().inflate(R.layout.dialog_new_dir,
						(ViewGroup) mMe.findViewById(R.id.layout_dialog_new_dir));
				AlertDialog.Builder b = new AlertDialog.Builder(mMe);
				b.setTitle(mResource.getText(R.string.select_dir_newdir));
				b.setView(layout);
				b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = ((EditText) layout.findViewById(R.id.dialog_new_dir_edit)).getText().toString();
						// A slash is swapped for a full-width one so the name stays a single path
						// segment; an empty name does nothing.
						value = value.replace("/", "／");
						if (!value.equalsIgnoreCase("")) {
							File newFolder = new File(mCurrentDir, value);
							// Internal folders are made with File.mkdir; SD folders go through
							// SDWrite with the saved URI. A failure shows a dialog, and the list
							// is refreshed either way.
							if (!mSwitchBtn.isChecked()) {
								if(!newFolder.mkdir()) {
									AlertDialog.Builder b = new AlertDialog.Builder(mMe);
									b.setMessage(R.string.select_dir_newdir_failed);
									b.setPositiveButton(android.R.string.ok, null);
									b.show();
								}
								UpdateSelectDirDialog(false);
							} else {
								if (mSDPref != null) {
									mSDWrite =  new SDWrite(mMe.getApplicationContext(), mSDPref.loadUri());
									if (!mSDWrite.mkdirs(newFolder.getAbsolutePath())) {
										AlertDialog.Builder b = new AlertDialog.Builder(mMe);
										b.setMessage(R.string.select_dir_newdir_failed);
										b.setPositiveButton(android.R.string.ok, null);
										b.show();
									}
									UpdateSelectDirDialog(true);
								}

							}
						}
					}
				});
				b.setNegativeButton(android.R.string.cancel, null);
				b.show();

			}
			if (item.getClass() == File.class) {
				File newDir = (File)item;
				// Folders whose path contains emoji cannot be entered; the click is ignored.
				if (MiscFunc.IsEmojiContain(newDir.getAbsolutePath())) { //絵文字を含んだフォルダ名の場合
					return;
				}
				mCurrentDir = newDir;
				UpdateSelectDirDialog(mSwitchBtn.isChecked());
			}
		}
	};

    private DvdCtrlTask.IDvdCtrlCallbackListener mDvdCtrlCallbackListener = new DvdCtrlTask.IDvdCtrlCallbackListener() {
        @Override
        public void onFinish(int ret) {
            SearchWifiOddTask searchWifiOddTask = new SearchWifiOddTask(mMe, mSerchWifiCallbackListener);
            searchWifiOddTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };


    private SearchWifiOddTask.ISearchWifiOddCallbackListener mSerchWifiCallbackListener = new SearchWifiOddTask.ISearchWifiOddCallbackListener() {

        @Override
        public void onFinish(String ipAddress) {
            // An empty address means no drive was found.
            if(!ipAddress.isEmpty()) {
                String strUrl = String.format(Locale.getDefault(),"http://" + ipAddress + "/");
                Intent intent = new Intent(mMe , BrowserActivity.class);
                intent.putExtra("URL" , strUrl);
                intent.putExtra("RELOAD" , true);
                intent.putExtra("BACK" , false);
                intent.putExtra("LOCAL" , true);
                startActivity(intent);
            } else {
                // The dialog is posted to the main looper because the callback's thread is not
                // fixed here.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mMe);
                        builder.setMessage(R.string.setting_nowifiodd);
                        builder.setPositiveButton(mResource.getString(android.R.string.ok), null);
                        builder.setCancelable(true);
                        builder.show();
                    }
                });
            }
        }
    };

	HttpCheckTask.IHttpCheckCallbackListener mHttpCheckCallbackListener = new HttpCheckTask.IHttpCheckCallbackListener() {

		@Override
		public void onFinish(String strUrl, boolean ret) {
			// A reachable NAS page opens in an external viewer; otherwise a "no NAS" dialog is
			// posted to the main thread.
			if(ret) {
				Uri uri = Uri.parse(strUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else {
				mHandler.post(new Runnable() {

	                public void run() {
	            		AlertDialog.Builder builder = new AlertDialog.Builder(mMe);
                	    builder.setMessage(R.string.setting_nonas);
                	    builder.setPositiveButton(mResource.getString(android.R.string.ok), null);
                	    builder.setCancelable(true);
                	    builder.show();
	                }
	            });
			}
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, paired with unregistering in onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast when the host does not implement the callback interface.
		if (!(activity instanceof OnSettingFragmentListener)) {
			throw new ClassCastException(getString(R.string.not_implement));
		}
		mListener = (OnSettingFragmentListener) activity;
	}
	
	private DirListAdapter mAdapter = null;
	
	/**
	 * Current folder shared by every picker method and by the OK handler that saves it.
	 */
	private File         mCurrentDir;
	private TextView     mCurrentDirText;
	private ListView     mListView;
	private SDRead       mSdRead;
	private Switch mSwitchBtn;

	private TextView    mTxtPermisstion;
	private SDPreference mSDPref;
	private SDWritableCheck mSDWritableCheck;
	private SDWrite mSDWrite;


	public void updateSortChoice() {
		// A sort value of 1 picks the first description; any other value picks the second.
		if(mMyPref.getSortAlbum() == 1) {
			prefSort.setSummary(getString(R.string.sort_setting_description1));
		} else {
			prefSort.setSummary(getString(R.string.sort_setting_description2));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQUEST_GET_PERMISSION) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// setSDUri also covers a cancelled request, where data is null and nothing
				// happens.
				setSDUri(data);
			}
		}
	}



	private void setSDUri(Intent data) {
		if (data != null) {
			Uri uri = data.getData();
			DocumentFile file = DocumentFile.fromTreeUri(mMe.getApplicationContext(), uri);

			try {
				// Accepted only when the user picked the card's root. The URI permission is made
				// persistable and saved before the picker reopens on the SD card; any exception is
				// printed and ignored.
				if (mSDWritableCheck !=null && mSDWritableCheck.isSelectedRoot(file.getUri())) {
					getActivity().getContentResolver().takePersistableUriPermission(uri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					mSDPref.saveUri(file.getUri());
					showDialogSettingExternal();
				} else {
					Toast.makeText(mMe.getApplicationContext(), getString(R.string.grant_permission_fail), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showDialogSettingExternal() {
		String path = mSdRead.getSDMountDir(mMe) + "/Music";
		mSDWrite = new SDWrite(mMe.getApplicationContext(), mSDPref.loadUri());

		// Reuses the SD Music folder or creates it, stores it as the SD root and reopens the
		// picker in SD mode; a toast reports failure.
		if (mSDWrite.exists(path)) {
			mMyPref.putMusicSDCardRootPath(path);
			DispSelectDirDialog(true);
		} else {
			if (mSDWrite.mkdirs(path)) {
				mMyPref.putMusicSDCardRootPath(path);
				DispSelectDirDialog(true);
				return;
			}

			Toast.makeText(mMe.getApplicationContext(), getString(R.string.grant_permission_fail), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Runs the same choice as the musicroot click, but without the permission check.
	 */
	public void clickChangeDestination() {
		if (SDUtil.checkSDExist(mMe)) {
			DispSelectDirDialog(mMyPref.isSaveToSDCard() || SDUtil.isPathExternal(mMyPref.GetMusicRootPath(),getActivity()));
		} else {
			DispSelectDirDialog(false);
		}
	}
}
