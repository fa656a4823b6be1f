package jp.co.wellavio.touclientlibrary;

/**
 * クライアントライブラリコールバック定義
 * 
 */
public interface CLibCallback {
    /**
     * エラー通知用コールバック
     * 
     * <p>
     * クライアントライブラリのエラー情報を通知するためのコールバックです。
     * </p>
     * 
     * @param param コールバックの返すパラメータです。エラーコードが格納されます。
     */
    public void callbackCLibError(CLibCallbackParam param);
    
    /**
     * ステータス通知用コールバック
     * 
     * <p>
     * クライアントライブラリの接続処理の中間状態を通知するためのコールバックです。
     * </p>
     * 
     * @param param コールバックの返すパラメータです。ステータスコードが格納されます。
     */
    public void callbackCLibStatus(CLibCallbackParam param);
}
