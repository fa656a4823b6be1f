/*
 * Shared constants for device discovery: the UDP receive port, the receive buffer size and wait
 * times, the APF message codes, the reply type codes for each kind of device, the setting result
 * codes and the menu IDs. ReceivePacket declares its own copies of many of these with the same
 * values, so a change made here does not reach it and the matching values must be kept equal by
 * hand.
 */
package jp.wellavio.libmagicalfinder.value;

public class SFValue {
    /** 受信ポート */
    public static final int DEFAULT_PORT = 51065;
    /** 受信バッファサイズ */
    public static final int BUFSIZE = 132;
    /** 受信待ち時間（タイムアウト）10秒 */
    public static final int WAIT_TIME = 10000;
    /** スプラッシュ表示終了後の待機時間 1.5秒 */
    public static final int SPLASH_TIME = 1500;

    /**
     * APF関連
     */
    /** APF-Discover言 */
    public static final int APF_DISCOVER = 0;
    /** APF-Reply言 */
    public static final int APF_REPLY = 1;
    /** APF-Setup言 */
    public static final int APF_SETUP = 2;
    /** APF-Auth言 */
    public static final int APF_AUTH = 3;
    /** APF-Unlock言 */
    public static final int APF_UNLOCK = 4;

    /** 簡単設定 設定結果OK */
    public static final int RESULT_SETTING_OK = 1;
    /** 簡単設定 設定結果NG */
    public static final int RESULT_SETTING_NG = 2;

    /**
     * Reply type codes 5 to 7 have no description; like the other reply codes, they are compared
     * with a reply's first byte, and the device codes below continue from 16 to 27.
     */
    public static final int APF_RR_REPLY = 5;
    public static final int APF_RA_REPLY = 6;
    public static final int APF_LANDISK_REPLY = 7;


    /** 広ネT端末 */
    public static final int APF_WRT_REPLY = 17;
    /**WAP / APG端末*/
    public static final int APF_WAP_REPLY = 16;
    /**WCB端末*/
    public static final int APF_WCB_REPLY = 18;
    /**WRP端末*/
    public static final int APF_WRP_REPLY = 19;
    /**静止画サーバ端末*/
    public static final int APF_RT_REPLY = 20;
    /** NASサーバ端末 */
    public static final int APF_NAS_REPLY = 21;
    /** IPカメラ端末 */
    public static final int APF_IPCAM_REPLY = 22;
    /**ＳＴＢ(ＳＴＢ２/ＳＭＳ)端末*/
    public static final int APF_STB_REPLY = 23;
    /**ＩＰチューナー端末*/
    public static final int APF_IPTUNER_REPLY = 24;
    /**VPNBOX（SERA）端末*/
    public static final int APF_VPNBOX_REPLY = 25;
    /**WiredDevice（SERD/SETD）端末*/
    public static final int APF_WIRED_DEVICE_REPLY = 26;
    /**WiFi.o.d.d（SEMD）端末*/
    public static final int APF_WIFIODD_REPLY = 27;

    // メニュー関連ＩＤ
    // １：簡単設定
    public static final int MANUAL_ID = 1;
    // ２：ファーム更新
    public static final int UPDATE_ID = 2;
    // ３：ＮＡＳバージョン
    public static final int VERSION_ID = 3;
    // ４：ＤＥＶＩＣＥ／ＩＰアドレス
    public static final int DEVICE_IP_ID = 4;
}
