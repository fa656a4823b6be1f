package com.evrenia.smq;

/**
 * What is playing in a room: the song, the position when it was sent (PlayingTime, ms), when
 * playback started and when it was sent (NTP time, ms), and the lyrics' id.
 */
public class GetinfoResponce extends SmqResponce {
	public String UUIDKey;
	public String Title;
	public String Artist;
	public String Album;
	public int DurationTime;
	public int PlayingTime;
	public long StartTime;
	public long SendTime;
	public boolean Playing;
	public String LyricsID;
}
