package jp.welmerex.sdk;

/**
 * 歌詞種別<br>
 * <br>
 * 歌詞の再生制限の種別を表す
 */
public enum SpLyricsRestriction {
	/**
	 * 種別不正
	 */
	UNDEFINED("-1"),

	/**
	 * 制限なし
	 */
	NONE("0"),

	/**
	 * 著作権有り
	 */
	COPYRIGHT("1"),

	/**
	 * きれいでない歌詞
	 */
	NOT_CLEAN("2");

	private final String mCode;

	/**
	 * 制限種別コードから制限種別を取得
	 * 
	 * @param code 制限種別コード
	 * @return 制限種別
	 */
	static SpLyricsRestriction getInstance(String code) {
		// Matches exact strings only: null, "-1", "01" or " 1" all give UNDEFINED.
		if ("0".equals(code)) {
			return NONE;

		} else if ("1".equals(code)) {
			return COPYRIGHT;

		} else if ("2".equals(code)) {
			return NOT_CLEAN;

		} else {

			return UNDEFINED;
		}
	}

	/**
	 * @param code 制限種別コード
	 */
	private SpLyricsRestriction(String code) {
		this.mCode = code;
	}

	/**
	 * 制限種別コードを取得
	 * 
	 * @return 制限種別コード
	 */
	public String getCode() {
		return mCode;
	}
}
