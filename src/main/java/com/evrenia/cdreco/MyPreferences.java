/*
 * Wraps the app's default SharedPreferences in typed getters and setters for ripping, storage
 * location, playback restore, lyrics, remote link, survey answers, license agreement and privacy
 * settings. The constructor captures the Context, its Resources and the default preference file
 * once. Most reads supply a hard-coded default, and each setter writes through a fresh Editor and
 * commits. Several accessors translate between stored codes and richer values: the save device as
 * "0"/"1" strings, repeat mode as 0–2 integers, and bitrate through parallel resource arrays. A
 * few results also depend on outside sources: the OEM build check, the encrypted NAS settings
 * file, SD path detection and the Firebase collection switches.
 */
package com.evrenia.cdreco;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.evrenia.player.AudioPlayService.RepeatMode;
import com.evrenia.security.NasData;
import com.evrenia.security.NasEncryptedWrapper;
import com.evrenia.util.SDUtil;
import com.evrenia.util.UtilFunc;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import jp.wellavio.cdreco.R;

public class MyPreferences {
	
	/**
	 * Each constant's string, not its name, is the key written to disk. For example,
	 * KEY_COPYRIGHT_CONFIRM is stored as "KEY_WARNING_CONFIRM" and KEY_IOS as "boxiphone". Editing
	 * a value strands whatever was saved under the old string, and the getter then returns its
	 * default.
	 */
	private static final String KEY_FIRST_LAUNCH 				= "cdreco 1st launch";
	private static final String KEY_COPYRIGHT_CONFIRM 			= "KEY_WARNING_CONFIRM";  
	private static final String KEY_IOS							= "boxiphone";
	private static final String KEY_BOX_ROOT_PATH 				= "KEY_BOX_ROOT_PATH";
	private static final String KEY_ENCODE_BITRATE 				= "bitrate";
	private static final String KEY_ENCODE_SAVE_DEVICE 			= "savedevice";
	private static final String KEY_GRACENOTE_USER_ID			= "KEY_GRACENOTE_USER_ID";
	private static final String KEY_MUSIC_ROOT_PATH				= "KEY_MUSIC_ROOT_PATH";
	private static final String KEY_MUSIC_SDCARD_ROOT_PATH		= "KEY_MUSIC_SDCARD_ROOT_PATH";
	private static final String KEY_IS_SAVE_TO_SD_CARD			= "KEY_IS_SAVE_TO_SD_CARD";
	private static final String KEY_NORMALIZE					= "normalize";
	private static final String KEY_MEDIA_VISIBLE				= "mediavisible";
	private static final String KEY_RESTORE_FLG   				= "KEY_RESTORE_FLG";
	private static final String KEY_RESTORE_CURRENT_INDEX   	= "KEY_RESTORE_CURRENT_INDEX";
	private static final String KEY_RESTORE_ORDER_LIST   		= "KEY_RESTORE_ORDER_LIST";
	private static final String KEY_RESTORE_PLAYER_FLG			= "restore_player_setting";
	private static final String KEY_PLAYER_SHUFFLE 				= "KEY_PLAYER_SHUFFLE";
	private static final String KEY_PLAYER_REPEAT 				= "KEY_PLAYER_REPEAT";
	private static final String KEY_NAS_VISIBLE					= "nasvisible";
	private static final String KEY_LYRICS						= "lyrics_enable";
	private static final String KEY_LYRICS_ROMAJI				= "lyrics_romaji_enable";
	private static final String KEY_LYRICS_DISPLAY				= "lyrics_display";
	private static final String KEY_LYRICS_RANGE				= "lyrics_range";
	private static final String KEY_LYRICS_ALPHA				= "lyrics_alpha";
	private static final String KEY_REMOTELINK_ENABLE			= "KEY_REMOTELINK_ENABLE";
	private static final String KEY_REMOTELINK_PINCODE			= "KEY_REMOTELINK_PINCODE";
	private static final String KEY_REMOTELINK_USER				= "KEY_REMOTELINK_USER";
	private static final String KEY_REMOTELINK_PASSWORD			= "KEY_REMOTELINK_PASSWORD";
	private static final String KEY_APPLICENSE_LAST_AGREED_VERSION	= "KEY_APPLICENSE_LAST_AGREED_VERSION";
	private static final String KEY_APPLICENSE_LAST_AGREED_JA	= "KEY_APPLICENSE_LAST_AGREED_JA";
	private static final String KEY_APPLICENSE_LAST_AGREED_EN	= "KEY_APPLICENSE_LAST_AGREED_EN";
	private static final String KEY_APPLICENSE_LAST_AGREED_ES	= "KEY_APPLICENSE_LAST_AGREED_ES";
	private static final String KEY_APPLICENSE_LAST_AGREED_DE	= "KEY_APPLICENSE_LAST_AGREED_DE";
	private static final String KEY_APPLICENSE_LAST_AGREED_FR	= "KEY_APPLICENSE_LAST_AGREED_FR";
	private static final String KEY_APPLICENSE_LAST_AGREED_IT	= "KEY_APPLICENSE_LAST_AGREED_IT";
	private static final String KEY_ANALYTICS_EVENT_SUBMIT		= "KEY_ANALYTICS_EVENT_SUBMIT";	
	private static final String KEY_USERQ_APPSTART_AND_UNLOGGING = "KEY_USERQ_APPSTART_AND_UNLOGGING";
	private static final String KEY_USERQ_LAST_VERSION =		"KEY_USERQ_LAST_VERSION";
	private static final String KEY_USERQ_LAST_BIRTH_YEAR = "KEY_USERQ_LAST_BIRTH_YEAR";
	private static final String KEY_USERQ_LAST_MALE = "KEY_USERQ_LAST_MALE";
	private static final String KEY_USERQ_LAST_ADDRESS = "KEY_USERQ_LAST_ADDRESS";
	private static final String KEY_USERQ_LAST_AREA = "KEY_USERQ_LAST_AREA";
	private static final String KEY_USERQ_LAST_EMAIL = "KEY_USERQ_LAST_EMAIL";
	private static final String KEY_CONFIRM_QUESTIONNAIRE = "KEY_CONFIRM_EXP_QUESTIONNAIRE";
	private static final String KEY_ZOOMING_COMMENT_TEXT_SIZE = "KEY_ZOOMING_COMMENT_TEXT_SIZE";

	private static final String KEY_SAVE_PLAY_RESTORE_PLAYLIST = "KEY_SAVE_PLAY_RESTORE_PLAYLIST";
	private static final String KEY_SAVE_PLAY_RESTORE_SEARCH_CARD_NAME = "KEY_SAVE_PLAY_RESTORE_SEARCH_CARD_NAME";
	private static final String KEY_SAVE_PLAY_RESTORE_POSITION = "KEY_SAVE_PLAY_RESTORE_POSITION";
	private static final String KEY_SAVE_PLAY_RESTORE_FLG = "KEY_SAVE_PLAY_RESTORE_FLG";

	private static final String KEY_TAIR_INTEGRATION = "KEY_TAIR_INTEGRATION";
	private static final String KEY_TAIR_INTEGRATION_SUCCESS = "KEY_TAIR_INTEGRATION_SUCCESS";
	private static final String KEY_BACKUP_RECOMMEND_RIPPING_COUNT = "KEY_BACKUP_RECOMMEND_RIPPING_COUNT";
	private static final String KEY_NEXT_BACKUP_RECOMMEND_DATE = "KEY_NEXT_BACKUP_RECOMMEND_DATE";
	private static final String KEY_SORT_ALBUM = "KEY_SORT_ALBUM";
	/**
	 * Values stored under KEY_SORT_ALBUM. Both getSortAlbum and the cursor export default to
	 * KEY_SORT_ALBUM_BY_KANA (1) when nothing was saved.
	 */
	public static final int KEY_SORT_ALBUM_BY_KANA = 1;
	public static final int KEY_SORT_ALBUM_BY_RELEASE_DATE = 2;
	private static final String KEY_AUDIO_PLAYER_ACTIVITY = "KEY_AUDIO_PLAYER_ACTIVITY";
	private static final String KEY_IS_CLICK_START_LAUNCHER_ACTIVITY = "KEY_IS_CLICK_START_LAUNCHER_ACTIVITY";
	private static final String KEY_PRIVACY_OPT_INOUT = "KEY_PRIVACY_OPT_INOUT";
	private static final String KEY_ROOM_NUMBER = "KEY_ROOM_NUMBER";
	private static final String KEY_CONNECT_DRIVE = "KEY_CONNECT_DRIVE";

	/**
	 * Fixed labels returned by GetSaveDeviceStringLabel. Unlike GetSaveDeviceString, they are not
	 * taken from localized resources, so they read the same in every locale.
	 */
	private static final String SaveDeviceLabel_Local = "CDreco";
	private static final String SaveDeviceLabel_Nas	 = "NAS";
	private static final String SaveDeviceLabel_Sd = "SD";
	/**
	 * Set once in the constructor and never reassigned. mResources feeds the bitrate and
	 * device-name lookups, and mContext feeds the NAS file read and the SD path check.
	 */
	private Context mContext = null;
	private Resources mResources = null;
	private SharedPreferences mPreferences = null;

	/**
	 * Binds to the app's default preference file, so every instance built from any of the app's
	 * Contexts reads and overwrites the same keys.
	 */
	public MyPreferences(Context context) {
		mContext = context;
		mResources = mContext.getResources();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	private static final boolean mConnectDrive = false;
	public void putConnectDrive(boolean value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_CONNECT_DRIVE, value);
		prefsEditor.commit();
	}
	public boolean isConnectDrive() {
		return true;
	}
	public boolean isCopyrightConfirm() {
		return mPreferences.getBoolean(KEY_COPYRIGHT_CONFIRM, false);
	}

	/**
	 * Falls back to the public Music directory when the stored root path does not exist. The
	 * fallback itself is not checked for existence, and no directory is created here.
	 */
	public File getCdrecoDir() {
		File file = new File(GetMusicRootPath());
		if(!file.exists())
			file = new File(GetMusicRootPathDefault());
		return file;
	}

	/**
	 * commit writes synchronously on the calling thread, so the new value is persisted when this
	 * returns; the setters below follow the same pattern.
	 */
	public void putCopyrightConfirm(boolean value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_COPYRIGHT_CONFIRM, value);
		prefsEditor.commit();
	}

	/**
	 * Only two devices are modelled. SD storage is not a separate value but Local combined with
	 * the SD flag or an external root path, as GetSaveDeviceStringLabel shows.
	 */
	public enum SaveDevice {
		SaveDevice_Local,
		SaveDevice_Nas
	}

	/**
	 * The bitrate is stored as a string, so getBitrateSetting must parse it. A non-numeric value
	 * would make that parse throw NumberFormatException.
	 */
	public void putBitrateSetting(String param) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(KEY_ENCODE_BITRATE, param);
		prefsEditor.commit();
	}
	public int getBitrateSetting() {
		return Integer.parseInt(mPreferences.getString(KEY_ENCODE_BITRATE, "128000"));
	}
	/**
	 * Finds the stored bitrate in bitrate_value_list and returns the entry at the same index of
	 * bitrate_name_list, so the two arrays must stay parallel. If no entry matches, the result is
	 * an empty string. For example, the default 128000 only gets a name if "128000" appears in the
	 * value list.
	 */
	public String getBitrateString(){
		String[] values = mResources.getStringArray(R.array.bitrate_value_list);
		int value = getBitrateSetting();
		for(int i=0; i<values.length; i++){
			if(value == Integer.parseInt(values[i])) {
				String[] names = mResources.getStringArray(R.array.bitrate_name_list);
				return names[i];
			}
		}
		return "";
	}
	public String GetGracenoteUserID() {
		return mPreferences.getString(KEY_GRACENOTE_USER_ID, null);
	}
	public void PutGracenoteUserID(String ClientID) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(KEY_GRACENOTE_USER_ID, ClientID);
		prefsEditor.commit();
	}
	/**
	 * The default is recomputed from the public Music directory on each call, so an unset key
	 * follows whatever the platform reports at that moment.
	 */
	public String GetMusicRootPath() {
		return mPreferences.getString(KEY_MUSIC_ROOT_PATH, GetMusicRootPathDefault());
	}
	public void PutMusicRootPath(String param) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(KEY_MUSIC_ROOT_PATH, param);
		prefsEditor.commit();
	}
	/**
	 * When no SD root has been saved, this falls back to the same public Music directory as
	 * GetMusicRootPath, not to an SD card path.
	 */
	public String getMusicSDCardRootPath() {
		return mPreferences.getString(KEY_MUSIC_SDCARD_ROOT_PATH, GetMusicRootPathDefault());
	}
	public void putMusicSDCardRootPath(String path) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(KEY_MUSIC_SDCARD_ROOT_PATH, path);
		prefsEditor.commit();
	}
	public boolean isSaveToSDCard() {
		return mPreferences.getBoolean(KEY_IS_SAVE_TO_SD_CARD, false);
	}
	public void saveToSDCard(boolean value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_IS_SAVE_TO_SD_CARD, value);
		prefsEditor.commit();
	}

	public String GetMusicRootPathDefault() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}
	public Boolean GetNormalize() {
		return mPreferences.getBoolean(KEY_NORMALIZE, false);
	}
	/**
	 * Defaults to true, unlike most flags here, so a fresh install reports this setting as on.
	 */
	public Boolean GetiOSCompatibility() {
		return mPreferences.getBoolean(KEY_IOS, true);
	}
	public void PutiOSCompatibility(Boolean flag) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_IOS, flag);
		prefsEditor.commit();
	}
	/**
	 * Does not read SharedPreferences. It decrypts and deserializes the NAS settings file and
	 * treats any non-null result as enabled. The result is cast to NasData, so an object of
	 * another type would throw ClassCastException.
	 */
	public boolean GetIsNasEnabled() {
		return (NasData) CdrecoUtil.ByteToObject(NasEncryptedWrapper.nasReadEncryption(mContext, "/nassetting.dat")) != null;
	}
	public String GetBoxRootPath() {
		return mPreferences.getString(KEY_BOX_ROOT_PATH, "");
	}
	public void PutBoxRootPath(String param) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(KEY_BOX_ROOT_PATH, param);
		prefsEditor.commit();
	}
	/**
	 * Writes the codes that GetSaveDevice parses: "0" for Local and "1" for NAS. A null argument
	 * matches neither branch, so nothing is put and the commit leaves the old value in place.
	 */
	public void PutSaveDevice( final SaveDevice dev ) {
		Editor prefsEditor = mPreferences.edit();
		if( dev == SaveDevice.SaveDevice_Local ){
			prefsEditor.putString(KEY_ENCODE_SAVE_DEVICE, "0");			// save to the local drive
		}
		if( dev == SaveDevice.SaveDevice_Nas ){
			prefsEditor.putString(KEY_ENCODE_SAVE_DEVICE, "1");			// save to the network attached disk
		}
		prefsEditor.commit();
	}
	/**
	 * Only "0" maps to Local. Any other numeric string, such as "1" or "2", becomes NAS, and a
	 * non-numeric string throws NumberFormatException from parseInt.
	 */
	public SaveDevice GetSaveDevice() {
		int device = Integer.parseInt(mPreferences.getString(KEY_ENCODE_SAVE_DEVICE, "0"));
		if( device == 0)
			return SaveDevice.SaveDevice_Local;
		else
			return SaveDevice.SaveDevice_Nas;
	}
	/**
	 * Returns the localized device name from resources. GetSaveDevice never returns null and both
	 * enum values are handled, so the empty initial value is always replaced.
	 */
	public String GetSaveDeviceString() {
		String strDevice = "";
		SaveDevice dev = GetSaveDevice();
		switch (dev) {
		case SaveDevice_Local:
			strDevice = mResources.getString(R.string.device_local);
			break;
		case SaveDevice_Nas:
			strDevice = mResources.getString(R.string.device_nas);
			break;
		}
		return strDevice;
	}
	/**
	 * For Local, reports "SD" when the SD flag is set or SDUtil.isPathExternal accepts the stored
	 * music root, and "CDreco" otherwise. NAS always yields "NAS".
	 */
	public String GetSaveDeviceStringLabel() {
		String strDevice = "";
		SaveDevice dev = GetSaveDevice();
		switch (dev) {
		case SaveDevice_Local:
			if( isSaveToSDCard() || SDUtil.isPathExternal(GetMusicRootPath(), mContext) ) {
				strDevice = SaveDeviceLabel_Sd;
			}else{
				strDevice = SaveDeviceLabel_Local;
			}
			break;
		case SaveDevice_Nas:
			strDevice = SaveDeviceLabel_Nas;
			break;
		}
		return strDevice;
	}
	public boolean LoadShuffleMode() {
		return mPreferences.getBoolean(KEY_PLAYER_SHUFFLE, false);
	}
	public void SaveShuffleMode(boolean shuffle) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_PLAYER_SHUFFLE, shuffle);
		prefsEditor.commit();
	}
	public boolean getIsRestore() {
		return mPreferences.getBoolean(KEY_RESTORE_FLG, false);
	}
	public void setIsResore(boolean isRestore) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_RESTORE_FLG, isRestore);
		prefsEditor.commit();
	}
	/**
	 * Returns -1 when no index was saved, so callers can tell "nothing to restore" apart from
	 * index 0.
	 */
	public int getCurrentIndex() {
		return mPreferences.getInt(KEY_RESTORE_CURRENT_INDEX, -1);
	}
	public void saveCurrentIndex(int currentIndex) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putInt(KEY_RESTORE_CURRENT_INDEX, currentIndex);
		prefsEditor.commit();
	}
	/**
	 * Returns null when no order list was ever saved.
	 */
	public String getOrderList() {
		return mPreferences.getString(KEY_RESTORE_ORDER_LIST, null);
	}
	public void saveOrderList(String orderList) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(KEY_RESTORE_ORDER_LIST, orderList);
		prefsEditor.commit();
	}
	/**
	 * This class only reads the "restore_player_setting" key; it has no writer for it.
	 */
	public Boolean getRestorePlayerFlg() {
		return mPreferences.getBoolean(KEY_RESTORE_PLAYER_FLG, false);
	}
	/**
	 * Decodes the stored codes 0, 1 and 2 as None, All and Track. Any other stored integer falls
	 * through the switch and yields None.
	 */
	public RepeatMode LoadRepeatMode() {
		int repeat = mPreferences.getInt(KEY_PLAYER_REPEAT, 0);
		RepeatMode mode = RepeatMode.None;
		switch(repeat){
		case 0:
			mode = RepeatMode.None;
			break;
		case 1:
			mode = RepeatMode.All;
			break;
		case 2:
			mode = RepeatMode.Track;
			break;
		}
		return mode;
	}
	/**
	 * Encodes the inverse of LoadRepeatMode. A null mode matches no branch, so the stored code
	 * stays unchanged.
	 */
	public void SaveRepeatMode(RepeatMode mode) {
		Editor prefsEditor = mPreferences.edit();
		if( mode == RepeatMode.None )
			prefsEditor.putInt(KEY_PLAYER_REPEAT, 0);
		if( mode == RepeatMode.All )
			prefsEditor.putInt(KEY_PLAYER_REPEAT, 1);
		if( mode == RepeatMode.Track )
			prefsEditor.putInt(KEY_PLAYER_REPEAT, 2);
		prefsEditor.commit();
	}
	/**
	 * A second integer view of the same key, with 1 and 2 swapped: stored 1 (All) returns 2 and
	 * stored 2 (Track) returns 1. Callers of this method therefore use 2 for All and 1 for Track.
	 * Unknown stored values return 0.
	 */
	public int getRepeatMode() {
		int repeat = mPreferences.getInt(KEY_PLAYER_REPEAT, 0);
		int mode = 0;
		switch(repeat){
		case 0:
			mode = 0;
			break;
		case 1:
			mode = 2;
			break;
		case 2:
			mode = 1;
			break;
		}
		return mode;
	}
	// inverse of getRepeatMode: mode 2 is stored as 1 and mode 1 as 2
	public void setRepeatMode(int mode) {
		Editor prefsEditor = mPreferences.edit();
		// Any mode other than 0, 1 or 2 puts nothing, so the earlier stored code survives the
		// commit.
		if(mode == 0) 
			prefsEditor.putInt(KEY_PLAYER_REPEAT, 0);
		else if(mode == 2)
			prefsEditor.putInt(KEY_PLAYER_REPEAT, 1);
		else if(mode == 1)
			prefsEditor.putInt(KEY_PLAYER_REPEAT, 2);
		prefsEditor.commit();
	}

	/**
	 * Defaults to false. setAndroidDataInclude writes this same key.
	 */
	public Boolean GetMediaVisible() {
		return mPreferences.getBoolean(KEY_MEDIA_VISIBLE, false);
	}
	public void putMediaVisible(boolean mediaVisible) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_MEDIA_VISIBLE, mediaVisible);
		prefsEditor.commit();
	}
	public Boolean GetNasVisible() {
		return mPreferences.getBoolean(KEY_NAS_VISIBLE, false);
	}
	public void putNasVisible(boolean nasVisible) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_NAS_VISIBLE, nasVisible);
		prefsEditor.commit();
	}
	/**
	 * Identical to putNasVisible: both write KEY_NAS_VISIBLE.
	 */
	public void SetNasVisible(boolean nasVisible) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_NAS_VISIBLE, nasVisible);
		prefsEditor.commit();
	}

	/**
	 * Lyrics default to enabled, while the romaji and display flags default to off.
	 */
	public Boolean getLyrics() {
		return mPreferences.getBoolean(KEY_LYRICS, true);
	}
	public void setLyrics(Boolean en){
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_LYRICS, en);
		prefsEditor.commit();
	}
	public Boolean getLyricsRomaji() {
		return mPreferences.getBoolean(KEY_LYRICS_ROMAJI, false);
	}
	public void setLyricsRomaji(Boolean en){
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_LYRICS_ROMAJI, en);
		prefsEditor.commit();
	}
	public Boolean getLyricsDisplay() {
		return mPreferences.getBoolean(KEY_LYRICS_DISPLAY, false);
	}
	public void setLyricsDisplay(Boolean en){
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_LYRICS_DISPLAY, en);
		prefsEditor.commit();
	}
	/**
	 * The defaults are 42 for range and 30 for alpha. getAllPreferenceDataToCursor repeats these
	 * numbers, so a change here must be mirrored there.
	 */
	public int getLyricsRange(){
		return mPreferences.getInt(KEY_LYRICS_RANGE, 42);
	}
	public void SetLyricsRange(int lyricsRange){
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putInt(KEY_LYRICS_RANGE, lyricsRange);
		prefsEditor.commit();
	}
	public int getLyricsAlpha(){
		return mPreferences.getInt(KEY_LYRICS_ALPHA, 30);
	}
	public void setLyricsAlpha(int alpha){
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putInt(KEY_LYRICS_ALPHA, alpha);
		prefsEditor.commit();
	}
	/**
	 * On OEM builds this returns false whatever is stored. Enabling the link through
	 * SetRemoteLinkEnable or setRemoteLink therefore has no visible effect there.
	 */
	public Boolean GetRemoteLinkEnable() {
		boolean enable = mPreferences.getBoolean(KEY_REMOTELINK_ENABLE, false);
		if (UtilFunc.isOEMVersion()) {
			return false;
        } else {
			return enable;
		}
	}
	public String GetRemoteLinkPin() {
		return mPreferences.getString(KEY_REMOTELINK_PINCODE, "");
	}
	/**
	 * Defaults to the user name "remote", while the PIN and password default to empty strings.
	 */
	public String GetRemoteLinkUser() {
		return mPreferences.getString(KEY_REMOTELINK_USER, "remote");
	}
	public String GetRemoteLinkPassword() {
		return mPreferences.getString(KEY_REMOTELINK_PASSWORD, "");
	}
	/**
	 * Removes all four remote-link keys in one commit. Afterwards every getter falls back to its
	 * default: disabled, "", "remote" and "".
	 */
	public void clearRemoteLink() {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.remove(KEY_REMOTELINK_ENABLE);
		prefsEditor.remove(KEY_REMOTELINK_PINCODE);
		prefsEditor.remove(KEY_REMOTELINK_USER);
		prefsEditor.remove(KEY_REMOTELINK_PASSWORD);
		prefsEditor.commit();
	}
	public void SetRemoteLinkEnable(boolean enable) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_REMOTELINK_ENABLE, enable);
		prefsEditor.commit();
	}
	/**
	 * Writes all four values in a single commit, so readers never see a new PIN paired with an old
	 * user or password.
	 */
	public void setRemoteLink(boolean enable, String pin, String user, String password) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_REMOTELINK_ENABLE, enable);
		prefsEditor.putString(KEY_REMOTELINK_PINCODE, pin);
		prefsEditor.putString(KEY_REMOTELINK_USER, user);
		prefsEditor.putString(KEY_REMOTELINK_PASSWORD, password);
		prefsEditor.commit();
	}
	/**
	 * Returns 0 when no license version has been agreed yet.
	 */
	public long getAppLicenseVersion() {
		return mPreferences.getLong(KEY_APPLICENSE_LAST_AGREED_VERSION, 0);
	}
	public void setAppLicenseVersion(long v) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putLong(KEY_APPLICENSE_LAST_AGREED_VERSION, v);
		prefsEditor.commit();		
	}
	/**
	 * Applies the same OEM override as GetRemoteLinkEnable: false on OEM builds, otherwise the
	 * stored flag, which defaults to false.
	 */
	public boolean getAnalyticsEventSubmit() {
		boolean enable = mPreferences.getBoolean(KEY_ANALYTICS_EVENT_SUBMIT, false);
		if (UtilFunc.isOEMVersion()) {
			return false;
		} else {
			return enable;
		}
	}
	public void setAnalyticsEventSubmit(boolean b) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_ANALYTICS_EVENT_SUBMIT, b);
		prefsEditor.commit();		
	}
	public boolean getUserqAppStartAndUnlogging() {
		return mPreferences.getBoolean(KEY_USERQ_APPSTART_AND_UNLOGGING, false);
	}
	public void setUserqAppStartAndUnlogging(boolean b) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_USERQ_APPSTART_AND_UNLOGGING, b);
		prefsEditor.commit();		
	}
	public long getKeyUserqLastVersion() {
		return mPreferences.getLong(KEY_USERQ_LAST_VERSION, 0);
	}
	public void setKeyUserqLastVersion(long v) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putLong(KEY_USERQ_LAST_VERSION, v);
		prefsEditor.commit();		
	}
	/**
	 * Survey answers use sentinel defaults: 0 for the birth year and version, -1 for the next
	 * value, and null for the text fields.
	 */
	public int getKeyUserqBirthYear() {
		return mPreferences.getInt(KEY_USERQ_LAST_BIRTH_YEAR, 0);
	}
	public void setKeyUserqLastBirthYear(int v) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putInt(KEY_USERQ_LAST_BIRTH_YEAR, v);
		prefsEditor.commit();		
	}	
	/**
	 * Returns -1 when never stored, so 0 remains a real stored answer.
	 */
	public int getKeyUserqLastMale() {
		return mPreferences.getInt(KEY_USERQ_LAST_MALE, -1);
	}
	public void setKeyUserqLastMale(int v) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putInt(KEY_USERQ_LAST_MALE, v);
		prefsEditor.commit();		
	}	
	public String getKeyUserqLastAddress() {
		return mPreferences.getString(KEY_USERQ_LAST_ADDRESS, null);
	}
	public void setKeyUserqLastAddress(String v) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(KEY_USERQ_LAST_ADDRESS,v);
		prefsEditor.commit();		
	}		
	public String getKeyUserqLastArea() {
		return mPreferences.getString(KEY_USERQ_LAST_AREA, null);
	}
	public void setKeyUserqLastArea(String v) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(KEY_USERQ_LAST_AREA,v);
		prefsEditor.commit();		
	}
	public String getKeyUserqLastEmail() {
		return mPreferences.getString(KEY_USERQ_LAST_EMAIL, null);
	}
	public void setKeyUserqLastEmail(String v) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(KEY_USERQ_LAST_EMAIL, v);
		prefsEditor.commit();
	}
	/**
	 * Returns true until setAppLaunched writes false. Nothing in this class sets it back to true.
	 */
	public boolean isFirstLaunch() {
		return mPreferences.getBoolean(KEY_FIRST_LAUNCH, true);
	}
	public void setAppLaunched() {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_FIRST_LAUNCH, false);
		prefsEditor.commit();
	}
	/**
	 * Writes KEY_MEDIA_VISIBLE, the same key as putMediaVisible, so the two setters overwrite each
	 * other and GetMediaVisible reads either one.
	 */
	public void setAndroidDataInclude(boolean value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_MEDIA_VISIBLE, value);
		prefsEditor.commit();
	}

	/**
	 * A read-once value: it returns the stored string and then clears it. A second call returns
	 * null until setConfirmExpQuestionnaireFrom stores a new value. Passing null to putString
	 * removes the key, per the SharedPreferences Editor contract.
	 */
	public String confirmExpQuestionnaireFrom() {
		String postfix = mPreferences.getString(KEY_CONFIRM_QUESTIONNAIRE, null);
		setConfirmExpQuestionnaireFrom(null);
		return postfix;
	}
	public void setConfirmExpQuestionnaireFrom(String value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(KEY_CONFIRM_QUESTIONNAIRE, value);
		prefsEditor.commit();
	}

	public void storeZoomingTextSize(float size) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putFloat(KEY_ZOOMING_COMMENT_TEXT_SIZE, size);
		prefsEditor.commit();
	}
	/**
	 * The caller supplies the fallback, so any read before storeZoomingTextSize has run returns
	 * whatever size the caller passes.
	 */
	public float getZoomingTextSize(float def) {
		return mPreferences.getFloat(KEY_ZOOMING_COMMENT_TEXT_SIZE,def );
	}
	/**
	 * Defaults to an empty string, whereas the search card name defaults to null and the position
	 * to -1. Callers have to check each value against its own sentinel.
	 */
	public String getRestorePlayList() {
		return mPreferences.getString(KEY_SAVE_PLAY_RESTORE_PLAYLIST, "");
	}
	public void setRestorePlayList(String value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(KEY_SAVE_PLAY_RESTORE_PLAYLIST, value);
		prefsEditor.commit();
	}

	public String getRestoreSearchCardName() {
		return mPreferences.getString(KEY_SAVE_PLAY_RESTORE_SEARCH_CARD_NAME, null);
	}
	public void setRestoreSearchCardName(String value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(KEY_SAVE_PLAY_RESTORE_SEARCH_CARD_NAME, value);
		prefsEditor.commit();
	}
	public int getRestorePlayPosition() {
		return mPreferences.getInt(KEY_SAVE_PLAY_RESTORE_POSITION, -1);
	}
	public void setRestorePlayPosition(int value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putInt(KEY_SAVE_PLAY_RESTORE_POSITION, value);
		prefsEditor.commit();
	}
	public boolean getRestorePlayFlg() {
		return mPreferences.getBoolean(KEY_SAVE_PLAY_RESTORE_FLG, false);
	}
	public void setRestorePlayFlg(boolean value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_SAVE_PLAY_RESTORE_FLG, value);
		prefsEditor.commit();
	}
	/**
	 * setRestorePlayFlg commits the cleared flag through its own editor before this editor's
	 * removals are committed, so the two changes land as separate writes. Between them, the flag
	 * is already false while the position, card name and playlist still exist.
	 */
	public void removeRestorePlayerInfo() {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.remove(KEY_SAVE_PLAY_RESTORE_POSITION);
		prefsEditor.remove(KEY_SAVE_PLAY_RESTORE_SEARCH_CARD_NAME);
		prefsEditor.remove(KEY_SAVE_PLAY_RESTORE_PLAYLIST);
		setRestorePlayFlg(false);
		prefsEditor.commit();
	}

	public Boolean getTairIntegration() {
		return mPreferences.getBoolean(KEY_TAIR_INTEGRATION, false);
	}
	public void setKeyTairIntegration(Boolean value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_TAIR_INTEGRATION, value);
		prefsEditor.commit();
	}
	public Boolean getTairIntegrationSuccess() {
		return mPreferences.getBoolean(KEY_TAIR_INTEGRATION_SUCCESS, false);
	}
	public void setKeyTairIntegrationSuccess(Boolean value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_TAIR_INTEGRATION_SUCCESS, value);
		prefsEditor.commit();
	}
	
	/**
	 * Resets the saved return and restore state in one commit. It removes
	 * "PREF_SAVE_RETURN_SCREEN", stores a fixed "PREF_SAVE_RETURN_INFO2" string and turns off both
	 * KEY_RESTORE_FLG and KEY_SAVE_PLAY_RESTORE_FLG. The two PREF_ keys are literals rather than
	 * constants from the list above.
	 */
	public void initRestoreArtist() {
		Editor prefsEditor = mPreferences.edit();
		String delimited = ",";
		//지정된 문자열을 기준으로 구분된 키 값을 하나의 문자열로 합칩니다.
        String key = "";
        key += "2"+delimited;
        // String concatenation turns each null into the text "null", so key ends up as
        // "2,null,null,null".
        key += (null)+delimited;
        key += (null)+delimited;
        key += (null);
        prefsEditor.remove("PREF_SAVE_RETURN_SCREEN");
        prefsEditor.putString("PREF_SAVE_RETURN_INFO2", key);
        prefsEditor.putBoolean(KEY_RESTORE_FLG, false);
        prefsEditor.putBoolean(KEY_SAVE_PLAY_RESTORE_FLG, false);
		prefsEditor.commit();
	}
	public int getBackupRecommendRippingCount() {
		return mPreferences.getInt(KEY_BACKUP_RECOMMEND_RIPPING_COUNT, 0);
	}
	public void setBackupRecommendRippingCount(int value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putInt(KEY_BACKUP_RECOMMEND_RIPPING_COUNT, value);
		prefsEditor.commit();
	}
	/**
	 * Returns 0 when no date was ever set.
	 */
	public int getNextBackupRecommendDateInt() {
		return mPreferences.getInt(KEY_NEXT_BACKUP_RECOMMEND_DATE, 0);
	}
	public void setNextBackupRecommendDateInt(int value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putInt(KEY_NEXT_BACKUP_RECOMMEND_DATE, value);
		prefsEditor.commit();
	}
	public void putSortAlbum(int value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putInt(KEY_SORT_ALBUM, value);
		prefsEditor.commit();
	}
	/**
	 * Defaults to KEY_SORT_ALBUM_BY_KANA. putSortAlbum does not check its argument, so values
	 * other than the two constants are stored and returned as given.
	 */
	public int getSortAlbum() {
		return mPreferences.getInt(KEY_SORT_ALBUM, KEY_SORT_ALBUM_BY_KANA);
	}
	
	/**
	 * Uses the literal key "KEY_SAVE_STEP_IN_WIZARD" rather than a constant. getStepInWizardScreen
	 * defaults the step to 1.
	 */
	public void putStepInWizardScreen(int value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putInt("KEY_SAVE_STEP_IN_WIZARD", value);
		prefsEditor.commit();
	}
	public int getStepInWizardScreen() {
		return mPreferences.getInt("KEY_SAVE_STEP_IN_WIZARD", 1);
	}
	
	public void putRoomNumber(String value){
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putString(KEY_ROOM_NUMBER, value);
		prefsEditor.commit();
	}
	
	public String getRoomNumber(){
		return mPreferences.getString(KEY_ROOM_NUMBER, "");
	}
	
	public void putAudioPlayerActivity(boolean value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_AUDIO_PLAYER_ACTIVITY, value);
		prefsEditor.commit();
	}
	
	public boolean getAudioPlayerActivity(){
		return mPreferences.getBoolean(KEY_AUDIO_PLAYER_ACTIVITY, false);
	}
	
	public void setOnClickStartLauncher(boolean value) {
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_IS_CLICK_START_LAUNCHER_ACTIVITY, value);
		prefsEditor.commit();
	}
	public boolean getIsClickStartLauncher(){
		return mPreferences.getBoolean(KEY_IS_CLICK_START_LAUNCHER_ACTIVITY, false);
	}
	
	/**
	 * Any language other than ja, de, es, fr or it is recorded as English agreement. A null lang
	 * throws NullPointerException from equals. Flags are only ever set to true here, never
	 * cleared.
	 */
	public void setAppLicenseLang(String lang) {
		Editor prefsEditor = mPreferences.edit();
		if(lang.equals("ja")) {
			prefsEditor.putBoolean(KEY_APPLICENSE_LAST_AGREED_JA, true);
		} else if (lang.equals("de")) {
			prefsEditor.putBoolean(KEY_APPLICENSE_LAST_AGREED_DE, true);
		} else if (lang.equals("es")) { 
			prefsEditor.putBoolean(KEY_APPLICENSE_LAST_AGREED_ES, true);
		} else if (lang.equals("fr")) {
			prefsEditor.putBoolean(KEY_APPLICENSE_LAST_AGREED_FR, true);
		} else if (lang.equals("it")) {
			prefsEditor.putBoolean(KEY_APPLICENSE_LAST_AGREED_IT, true);
		} else {
			prefsEditor.putBoolean(KEY_APPLICENSE_LAST_AGREED_EN, true);
		}
		prefsEditor.commit();
	}
	/**
	 * Mirrors setAppLicenseLang's mapping, so an unrecognized code such as "ko" reads the English
	 * flag.
	 */
	public boolean getAppLicenseLang(String lang) {
		boolean ret = false;
		if(lang.equals("ja")) {
			ret = mPreferences.getBoolean(KEY_APPLICENSE_LAST_AGREED_JA, false);
		} else if (lang.equals("de")) {
			ret = mPreferences.getBoolean(KEY_APPLICENSE_LAST_AGREED_DE, false);
		} else if (lang.equals("es")) { 
			ret = mPreferences.getBoolean(KEY_APPLICENSE_LAST_AGREED_ES, false);
		} else if (lang.equals("fr")) {
			ret = mPreferences.getBoolean(KEY_APPLICENSE_LAST_AGREED_FR, false);
		} else if (lang.equals("it")) {
			ret = mPreferences.getBoolean(KEY_APPLICENSE_LAST_AGREED_IT, false);
		} else {
			ret = mPreferences.getBoolean(KEY_APPLICENSE_LAST_AGREED_EN, false);
		}
		return ret;
	}
	/**
	 * Builds an in-memory two-column cursor (key, value) from a subset of settings. Booleans
	 * become "1" or "0", ints become decimal strings, and several rows use export names such as
	 * "music_root_path" instead of the stored keys. The defaults are copied from the getters, so
	 * changing a getter's default means updating the matching row. String rows can hold null when
	 * the key was never set.
	 */
	public Cursor getAllPreferenceDataToCursor() {
		MatrixCursor mc = new MatrixCursor(new String[]{"key","value"});
		mc.addRow(new String[]{KEY_ENCODE_BITRATE , mPreferences.getString(KEY_ENCODE_BITRATE, "128000")});
		mc.addRow(new String[]{"music_root_path" , mPreferences.getString(KEY_MUSIC_ROOT_PATH, GetMusicRootPathDefault())});
		mc.addRow(new String[]{"music_sdcard_root_path" , mPreferences.getString(KEY_MUSIC_SDCARD_ROOT_PATH, GetMusicRootPathDefault())});
		mc.addRow(new String[]{"is_save_to_sd_card" , mPreferences.getBoolean(KEY_IS_SAVE_TO_SD_CARD, false) ? "1":"0"});
		mc.addRow(new String[]{KEY_ENCODE_SAVE_DEVICE, mPreferences.getString(KEY_ENCODE_SAVE_DEVICE, "0")});
		mc.addRow(new String[]{"box_root_path", mPreferences.getString(KEY_BOX_ROOT_PATH, "")});
		mc.addRow(new String[]{KEY_NORMALIZE, mPreferences.getBoolean(KEY_NORMALIZE, false) ? "1":"0"});
		mc.addRow(new String[]{KEY_IOS, mPreferences.getBoolean(KEY_IOS, true) ? "1":"0"});
		mc.addRow(new String[]{"remotelink_enable", mPreferences.getBoolean(KEY_REMOTELINK_ENABLE, false) ? "1":"0"});
		mc.addRow(new String[]{"remotelink_pincode", mPreferences.getString(KEY_REMOTELINK_PINCODE, "")});
		mc.addRow(new String[]{"remotelink_user", mPreferences.getString(KEY_REMOTELINK_USER, "remote")});
		mc.addRow(new String[]{"remotelink_password", mPreferences.getString(KEY_REMOTELINK_PASSWORD, "")});
		mc.addRow(new String[]{"sort_album", String.valueOf(mPreferences.getInt(KEY_SORT_ALBUM, KEY_SORT_ALBUM_BY_KANA))});
		mc.addRow(new String[]{"media_visible", mPreferences.getBoolean(KEY_MEDIA_VISIBLE, false) ? "1":"0"});
		mc.addRow(new String[]{"nas_visible", mPreferences.getBoolean(KEY_NAS_VISIBLE, false) ? "1":"0"});
		mc.addRow(new String[]{KEY_LYRICS, mPreferences.getBoolean(KEY_LYRICS, true) ? "1":"0"});
		mc.addRow(new String[]{KEY_LYRICS_ROMAJI, mPreferences.getBoolean(KEY_LYRICS_ROMAJI, false) ? "1":"0"});
		mc.addRow(new String[]{KEY_LYRICS_DISPLAY, mPreferences.getBoolean(KEY_LYRICS_DISPLAY, false) ? "1":"0"});
		mc.addRow(new String[]{KEY_LYRICS_RANGE, String.valueOf(mPreferences.getInt(KEY_LYRICS_RANGE, 42))});
		mc.addRow(new String[]{KEY_LYRICS_ALPHA, String.valueOf(mPreferences.getInt(KEY_LYRICS_ALPHA, 30))});
		mc.addRow(new String[]{"userq_last_birth_year", String.valueOf(mPreferences.getInt(KEY_USERQ_LAST_BIRTH_YEAR, 0))});
		mc.addRow(new String[]{"userq_last_male", String.valueOf(mPreferences.getInt(KEY_USERQ_LAST_MALE, -1))});
		mc.addRow(new String[]{"userq_last_address", mPreferences.getString(KEY_USERQ_LAST_ADDRESS, null)});
		mc.addRow(new String[]{"userq_last_area", mPreferences.getString(KEY_USERQ_LAST_AREA, null)});
		mc.addRow(new String[]{"restore_flg", mPreferences.getBoolean(KEY_RESTORE_FLG, false) ? "1":"0"});
		mc.addRow(new String[]{KEY_RESTORE_PLAYER_FLG, mPreferences.getBoolean(KEY_RESTORE_PLAYER_FLG, false) ? "1":"0"});
		mc.addRow(new String[]{"restore_current_index", String.valueOf(mPreferences.getInt(KEY_RESTORE_CURRENT_INDEX, -1))});
		mc.addRow(new String[]{"restore_order_list", mPreferences.getString(KEY_RESTORE_ORDER_LIST, null)});
		mc.addRow(new String[]{"player_shuffle", mPreferences.getBoolean(KEY_PLAYER_SHUFFLE, false) ? "1":"0"});
		// Exports the raw stored repeat code (0 None, 1 All, 2 Track), not the swapped scale
		// returned by getRepeatMode.
		mc.addRow(new String[]{"player_repeat", String.valueOf(mPreferences.getInt(KEY_PLAYER_REPEAT, 0))});
		return mc;
	}
	
	/**
	 * Persists the choice, then switches Firebase Analytics and Crashlytics collection to match.
	 * Writing the flag by any other route would not change collection, because only this method
	 * calls the Firebase switches.
	 */
	public void putPrivacyOptInOut(Context context, boolean value){
		Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(KEY_PRIVACY_OPT_INOUT, value);
		prefsEditor.commit();
		FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(value);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(value);
	}
	
	/**
	 * Defaults to false. This reads the stored flag only and does not query Firebase for its
	 * current collection state.
	 */
	public boolean getPrivacyOptInOut(){
		return mPreferences.getBoolean(KEY_PRIVACY_OPT_INOUT, false); 
	}	
}
