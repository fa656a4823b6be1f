/*
 * Body of the register call. Gson serializes these fields by name, so the field names are the JSON
 * keys sent.
 */
package com.evrenia.smq;

/** Opens a room for what this player plays. */
public class RegisterRequest {
	final String UUIDKey;
	final int PlayingTime;
	final String Album;
	final String Artist;
	final String Title;
	final int DurationTime;
	final long StartTime;
	final boolean Playing;
	final long SendTime;
	final String LyricsID;

	/**
	 * Argument order differs from field order (album comes before artist and title), so callers
	 * must match by position.
	 */
	public RegisterRequest(String uuid, int playingTime, String album, String artist, String title, int duration,
			long startTime, boolean playing, long sendTime, String lyricsId) {
		UUIDKey = uuid;
		PlayingTime = playingTime;
		Album = album;
		Artist = artist;
		Title = title;
		DurationTime = duration;
		StartTime = startTime;
		Playing = playing;
		SendTime = sendTime;
		LyricsID = lyricsId;
	}
}
