package com.evrenia.utility;

public class StringUtils {

	private StringUtils() {
	}

	/** A PIN code may hold only letters A to Z (either case) and digits. */
	public static boolean isPinCodeCharaterValid(String pin) {
		return pin != null && pin.matches("[0-9A-Za-z]*");
	}
}
