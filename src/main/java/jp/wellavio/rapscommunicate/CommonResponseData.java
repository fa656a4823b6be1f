package jp.wellavio.rapscommunicate;

/**
 * Rapsレスポンスを格納するための汎用クラス
 * 
 * サーバーから返却されるうち、共通のResponseスキーマを扱う
 */
public class CommonResponseData {
	/** セッションID */
	private String strSession = ""; //$NON-NLS-1$

	/** コマンド結果 */
	private int intResult = -1;

	/**
	 * @return セッションIDを返す
	 */
	public String getStrSession() {
		return strSession;
	}

	/**
	 * @param strSession
	 *            セッションIDを設定する
	 */
	public void setStrSession( final String strSession ) {
		this.strSession = strSession;
	}

	/**
	 * @return コマンド結果を返す
	 */
	public int getIntResult() {
		// This stays -1 until setIntResult is called, so a response that never set a result can be
		// told apart from one that did.
		return intResult;
	}

	/**
	 * @param intResult
	 *            コマンド実行結果を設定する
	 */
	public void setIntResult( final int intResult ) {
		this.intResult = intResult;
	}

}
