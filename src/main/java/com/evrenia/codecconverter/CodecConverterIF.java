/*
 * Callbacks a conversion uses for progress and its final status.
 */
package com.evrenia.codecconverter;

public interface CodecConverterIF {
	public void onProgress(int progress);
	public void onStatus(int status);
}
