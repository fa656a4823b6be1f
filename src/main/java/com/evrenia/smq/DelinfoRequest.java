/*
 * Carries the room number that SmqClient's delinfo call posts.
 */
package com.evrenia.smq;

/** Closes a room. */
public class DelinfoRequest {
	final String RoomNumber;

	public DelinfoRequest(String roomNumber) {
		RoomNumber = roomNumber;
	}
}
