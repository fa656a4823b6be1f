/*
 * Carries the room number along with everything a RegisterRequest holds, so the relay can update
 * that room's now-playing state.
 */
package com.evrenia.smq;

/** Tells a room what this player plays now. */
public class UpdateRequest extends RegisterRequest {
	final String RoomNumber;

	public UpdateRequest(String roomNumber, String uuid, int playingTime, String album, String artist, String title,
			int duration, long startTime, boolean playing, long sendTime, String lyricsId) {
		super(uuid, playingTime, album, artist, title, duration, startTime, playing, sendTime, lyricsId);
		RoomNumber = roomNumber;
	}
}
