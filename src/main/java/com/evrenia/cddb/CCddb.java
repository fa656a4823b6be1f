/*
 * Defines a disc-metadata lookup back end: set up, query candidate album names by table of
 * contents, fetch one candidate's album detail by index, then tear down.
 */
package com.evrenia.cddb;

import com.evrenia.oddcore.CddaInfo;

import java.io.IOException;

public abstract class CCddb {
	public abstract int Initialize() throws IOException;
	public abstract void Uninitialize();
	public abstract String[] QueryByTOC(String toc) throws IOException;
	public abstract String[] QueryByTOC(CddaInfo info) throws IOException;
	public abstract CddbAlbumInfo GetDetail(int index) throws IOException;
	public abstract boolean isGracenote();
}
