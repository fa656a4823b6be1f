package jp.co.wellavio.touclientlibrary;

/**
 * クライアントライブラリ定数定義
 * 
 */
public class CLibConstats {

    /**
     * エラーコード : 正常
     */
    public static final int CLIB_ERR_NO = 0;
    
    /**
     * エラーコード : オフライン
     */
    public static final int CLIB_ERR_OFFLINE = 50000;
    
    /**
     * エラーコード : P2P接続時 エラー
     */
    public static final int CLIB_ERR_P2P = 50001;
    
    /**
     * エラーコード : STUN エラー
     */
    public static final int CLIB_ERR_STUN = 50100;
    
    /**
     * エラーコード : ブローカ エラー
     */
    public static final int CLIB_ERR_BROKER = 50200;
    
    /**
     * エラーコード : ブローカ 接続経路取得時 エラー
     */
    public static final int CLIB_ERR_BROKER_GET_ROUTE = 50201;
    
    /**
     * エラーコード : ブローカ P2P接続時 エラー
     */
    public static final int CLIB_ERR_BROKER_CONNECT_P2P = 50202;
    
    /**
     * エラーコード : ブローカ 通知時 エラー
     */
    public static final int CLIB_ERR_BROKER_NOTES_NOTIFICATION = 50203;
    
    /**
     * エラーコード : ドメイン エラー
     */
    public static final int CLIB_ERR_DOMAIN = 50300;
    
    
    /**
     * 接続方式判定状態 : 不明
     */
    public static final int CLIB_ROUTING_UNKNOWN = 0;
    
    /**
     * 接続方式判定状態 : DIRECT接続が可能な状態
     */
    public static final int CLIB_ROUTING_DIRECT = 1;
    
    /**
     * 接続方式判定状態 : P2P接続が可能な状態
     */
    public static final int CLIB_ROUTING_P2P = 3;
    
    /**
     * 接続方式判定状態 : DDNS接続が可能な状態
     */
    public static final int CLIB_ROUTING_DDNS = 2;
    
    
    /**
     * 現在の接続方式 : DIRECT接続
     */
    public static final int CLIB_ROUTE_DIRECT = 101;
    
    /**
     * 現在の接続方式 : DDNS接続
     */
    public static final int CLIB_ROUTE_DDNS = 102;
    
    /**
     * 現在の接続方式 : P2P接続
     */
    public static final int CLIB_ROUTE_P2P = 103;
    
    
    /**
     * P2P接続時 エラー状態 : DEVICE CONNECTION数オーバ
     */
    public static final int CLIB_P2P_ERR_CONNECT_DEVICE_OVER = 1;

    /**
     * P2P接続時 エラー状態 : ホールパンチング可否確認エラー
     */
    public static final int CLIB_P2P_ERR_HOLE_PUNCHING = 2;

    /**
     * P2P接続時 エラー状態 : オープンエラー
     */
    public static final int CLIB_P2P_ERR_OPEN = 3;
    
    
    
    /**
     * ステータスコード : 接続情報取得完了
     */
    public static final int CLIB_ST_GET_CON_INFO_OK = 10000;
    
    /**
     * ステータスコード : スタンバイ状態
     */
    public static final int CLIB_ST_STANDBY = 10001;
    
    /**
     * ステータスコード : 切断状態
     */
    public static final int CLIB_ST_DISCONNECT = 10002;
    
    /**
     * ステータスコード : STUN種別
     */
    public static final int CLIB_ST_STUN_TEST_STATE = 10100;
    
    /**
     * ステータスコード : STUN種別完了
     */
    public static final int CLIB_ST_STUN_TEST_FINISHED = 10101;
    
    /**
     * ステータスコード : UPnP外部IP取得
     */
    public static final int CLIB_ST_UPNP_COLLECT_EXTERNAL_IP = 10200;
    
    /**
     * ステータスコード : 接続経路取得完了
     */
    public static final int CLIB_ST_BROKER_GET_ROUTE_FINISHED = 10300;
    
    /**
     * ステータスコード : P2P接続完了
     */
    public static final int CLIB_ST_BROKER_CONNECT_P2P_FINISHED = 10301;
    
    
    
    

}
