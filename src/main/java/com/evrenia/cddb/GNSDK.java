/*
 * Loads the native libraries once when the class is first initialized and declares native calls
 * that return an int and fill a caller-supplied byte buffer.
 */
package com.evrenia.cddb;

public class GNSDK {

	static {
		System.loadLibrary("gnsdk_manager.3.2.0");
		System.loadLibrary("gnsdk_storage_sqlite.3.2.0");
		System.loadLibrary("gnsdk_musicid.3.2.0");
		System.loadLibrary("gnsdk_link.3.2.0");
		System.loadLibrary("gracenote");
	}

	public native int Initialize(String clientId);
	public native int Uninitialize();
	public native int QueryByTOC(String cddbTOC, byte[] buf);
	public native int GetDetail(int select, byte[] buf);
}
