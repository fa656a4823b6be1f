package com.evrenia.smq;

/** A reply of the relay: errcode is empty or "0" when the call succeeded ("100": no such room). */
public class SmqResponce {
	public String errcode;
	public String RoomNumber;

	public boolean isErrorResponce() {
		return errcode != null && !errcode.isEmpty() && !"0".equals(errcode);
	}
}
