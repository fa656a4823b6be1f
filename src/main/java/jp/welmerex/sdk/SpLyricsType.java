package jp.welmerex.sdk;

import com.valvotia.android.sdk.Lyrics;

/**
 * 歌詞種別<br>
 * <br>
 * 歌詞情報の種別を表す
 */
public enum SpLyricsType {
	/**
	 * 歌詞種別不正
	 */
	UNDEFINED("0"),

	/**
	 * 歌詞（テキストタイプ）
	 */
	TXT("1"),

	/**
	 * 再生用、同期用データ
	 */
	LSY("2"),

	/**
	 * 再生用データ
	 */
	WSY("3");

	private final String mValue;

	/**
	 * 種別コードから歌詞種別を取得
	 * 
	 * @param value 種別コード
	 * @return 歌詞種別
	 */
	public static SpLyricsType getInstance(String value) {
		// Matches exact strings only: null, "0", "01" or any other value give UNDEFINED.
		if ("1".equals(value)) {
			return TXT;

		} else if ("2".equals(value)) {
			return LSY;

		} else if ("3".equals(value)) {
			return WSY;

		} else {
			return UNDEFINED;
		}
	}

	/**
	 * ValvoTia SDK の種別から歌詞種別を取得
	 * 
	 * @param type ValvoTia SDK の種別
	 * @return 歌詞種別
	 */
	public static SpLyricsType from(Lyrics.Type type) {
		// Goes through the string code, so a type value of 2 gives LSY and a value outside 1 to 3
		// gives UNDEFINED. A null type throws NullPointerException.
		return getInstance(String.valueOf(type.value));
	}

	/**
	 * 種別コードを取得
	 * 
	 * @return 種別コード
	 */
	public String getValue() {
		return mValue;
	}

	/**
	 * @param value 種別コード
	 */
	private SpLyricsType(String value) {
		this.mValue = value;
	}
}
