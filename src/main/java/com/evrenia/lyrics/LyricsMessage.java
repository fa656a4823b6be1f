/*
 * Carries a song's now-playing state and turns it into a JSON string with Gson. The state covers
 * title, artist, album, duration, playback position, start and send times, lyrics id and room
 * number. Callers fill a message through chained setters, each returning the same instance, then
 * pass it to newNearbyMessage, which stamps the version id before serializing. createUUID supplies
 * a device id kept in SharedPreferences.
 */
package com.evrenia.lyrics;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.UUID;

public class LyricsMessage {


    private static final String VersionID = "cdreco-3-8-0-0";

    private static final String KEY_UUID = "key_uuid";

    /**
     * Shared by all calls. Gson skips static fields, so only the instance fields appear in the
     * JSON, under their m-prefixed names.
     */
    private static final Gson gson = new Gson();

    private String mVersionID;

    private String mUUID;

    private String mTitle;

    private String mArtist;

    private String mAlbum;

    private int mDuration;

    private int mPlayingTime;

	private long mStartTime;

	/* 音楽はプレイ中ですか？ */
    private boolean mPlaying;

    /* 送信時刻 */
	private long mSendTime;

    /* 歌詞ID */
	private String mLyricsID;

	/* 部屋番号 */
	private String mRoomNumber;

	/* UUIDを取得（未保存なら生成して保存） */
	public static String createUUID(SharedPreferences prefs) {
		// The first call generates a random UUID and stores it, and later calls return the stored
		// one. apply writes asynchronously, but the new value is readable from the preferences
		// right away.
		String uuid = prefs.getString(KEY_UUID, "");
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_UUID, uuid).apply();
		}
		return uuid;
	}

	/**
	 * メッセージをJSON文字列へ変換
	 */
	public static String newNearbyMessage(LyricsMessage message) {
		// Overwrites any version id the message held with the class constant, so the caller's
		// object changes as a side effect of serializing.
		message.setVersionID(VersionID);
		String newMsg = gson.toJson(message);
		newMsg = new String(newMsg.getBytes(Charset.forName("UTF-8")));
		return newMsg;
	}

	public LyricsMessage setVersionID(String versionID) {
		mVersionID = versionID;
		return this;
	}

	public String getVersionID() {
		return mVersionID;
	}

	public LyricsMessage setUUID(String uuid) {
		mUUID = uuid;
		return this;
	}

	public String getUUID() {
		return mUUID;
	}

	public LyricsMessage setTitle(String title) {
		mTitle = title;
		return this;
	}

	public String getTitle() {
		return mTitle;
	}

	public LyricsMessage setArtist(String artist) {
		mArtist = artist;
		return this;
	}

	public String getArtist() {
		return mArtist;
	}

	public LyricsMessage setAlbum(String album) {
		mAlbum = album;
		return this;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public LyricsMessage setDuration(int duration) {
		mDuration = duration;
		return this;
	}

	public int getDuration() {
		return mDuration;
	}

	public int getPlayingTime() {
		return mPlayingTime;
	}

	public LyricsMessage setPlayingTime(int playingTime) {
		mPlayingTime = playingTime;
		return this;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public LyricsMessage setStartTime(long startTime) {
		mStartTime = startTime;
		return this;
	}

	public boolean getPlaying() {
		return mPlaying;
	}

	public LyricsMessage setPlaying(boolean isPlaying) {
		mPlaying = isPlaying;
		return this;
	}

	public long getSendTime() {
		return mSendTime;
	}

	public LyricsMessage setSendTime(long startTime) {
		mSendTime = startTime;
		return this;
	}

	public String getLyricsID() {
		return mLyricsID;
	}

	public LyricsMessage setLyricsID(String lyricsID) {
		mLyricsID = lyricsID;
		return this;
	}

	public String getRoomNumber() {
		return mRoomNumber;
	}

	public LyricsMessage setRoomNumber(String roomNumber) {
		mRoomNumber = roomNumber;
		return this;
	}

}
