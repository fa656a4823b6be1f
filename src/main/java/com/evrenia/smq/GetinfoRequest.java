package com.evrenia.smq;

/** Asks what is playing in a room. */
public class GetinfoRequest {
	final String RoomNumber;

	public GetinfoRequest(String roomNumber) {
		RoomNumber = roomNumber;
	}
}
