package com.evrenia.lyrics;

/**
 * One row of LYRICS_TBL. LyricsDBManager reads and writes fileId, lyricsId and lyricsTiming only,
 * and never fills rowId.
 */
public class LyricsInfoDto {
	private String lyricsId;
	private String fileId;
	private int lyricsTiming;
	private String rowId;

	/**
	 * lyricsIdプロパティを取得します。
	 * @return lyricsId
	 */
	public String getLyricsId() {
		return lyricsId;
	}

	/**
	 * lyricsIdプロパティを設定します。
	 * @param lyricsId セットする lyricsId
	 */
	public void setLyricsId(String lyricsId) {
		this.lyricsId = lyricsId;
	}

	/**
	 * fileIdプロパティを取得します。
	 * @return fileId
	 */
	public String getFileId() {
		return fileId;
	}

	/**
	 * fileIdプロパティを設定します。
	 * @param fileId セットする fileId
	 */
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	/**
	 * lyricsTimingプロパティを取得します。
	 * @return lyricsTiming
	 */
	public int getLyricsTiming() {
		return lyricsTiming;
	}

	/**
	 * lyricsTimingプロパティを設定します。
	 * @param lyricsTiming セットする lyricsTiming
	 */
	public void setLyricsTiming(int lyricsTiming) {
		this.lyricsTiming = lyricsTiming;
	}

	/**
	 * rowIdプロパティを取得します。
	 * @return rowId
	 */
	public String getRowId() {
		return rowId;
	}

	/**
	 * rowIdプロパティを設定します。
	 * @param rowId セットする rowId
	 */
	public void setRowId(String rowId) {
		this.rowId = rowId;
	}
	
}
