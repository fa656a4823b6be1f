/*
 * Wraps the mobile analytics client so the app can record named events with string attributes and
 * numeric metrics, then push them in a batch. A caller builds attribute and metric maps keyed by
 * the constants below and calls recordLog. recordLog creates and records an event and echoes it to
 * the debug log. Queued events are sent only when submitLog is later called. Both calls do nothing
 * until setLoggingFlag(true) is called, and nothing when UtilFunc.isOEMVersion() is true. Static
 * helpers blank out unknown tag text, read drive details from a UsbOdd while swallowing its
 * exceptions, and convert music list rows to TrackData.
 */
package com.evrenia.util;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.oddcore.OddException;
import com.evrenia.oddcore.UsbOdd;
import com.evrenia.tageditor.source.LocalMusicSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Each instance holds one analytics client plus a logging switch. The static helpers need no
 * instance.
 */
public class AnalyticsEventManager {

    /*アナリティクス購読イベント
     */

    //商品未起動項目
    public static final String EVENT_APP_START_MAIL = "mail"; //ユーザが入力したメールアドレス
    public static final String EVENT_APP_START_PREF = "pref"; //ユーザが選択した都道府県
    public static final String EVENT_APP_START_YOB = "yob"; //ユーザが選択した生年月日
    public static final String EVENT_APP_START_SEX = "sex"; //ユーザが選択した性別

    //商品未起動ログ
    public static final String EVENT_APP_START = "app_start"; //商品未起動ログ

    //(商品は使用しているが)起動ログ
    public static final String EVENT_MUSIC_PLAY = "music_play";
    /**
     * Keys are only unique within one event type: "title", "artist", "album" and "timestamp" are
     * reused by several events, and the event type string tells them apart.
     */
    public static final String EVENT_MUSIC_PLAY_TITLE = "title"; //利用者が再生した楽曲のタイトル
    public static final String EVENT_MUSIC_PLAY_ARTIST = "artist"; //利用者が再生した楽曲のアーティスト
    public static final String EVENT_MUSIC_PLAY_ALBUM = "album";  //利用者が再生した楽曲のアルバム
    public static final String EVENT_MUSIC_PLAY_ALBUM_ARTIST = "album_artist"; //利用者が再生した楽曲のアルバムアーティスト
    public static final String EVENT_MUSIC_PLAY_GENRE = "genre"; //利用者が再生した楽曲のジャンル
    public static final String EVENT_MUSIC_PLAY_LEN = "len"; //利用者が再生した楽曲の時間
    public static final String EVENT_MUSIC_PLAY_UI = "ui"; //利用者が再生を実行する際に選択したモード
    public static final String EVENT_MUSIC_PLAY_OPE = "ope"; //起動ログ
    public static final String EVENT_MUSIC_PLAY_PLACE = "place";  //楽曲の所在
    public static final String EVENT_MUSIC_PLAY_REPEAT = "repeat"; //リピート再生の有効/無効
    public static final String EVENT_MUSIC_PLAY_SHUFFLE = "shuffle"; //シャッフル再生の有効/無効
    public static final String EVENT_MUSIC_PLAY_WELMEREX = "welmerex"; //微電力同期の有効/無効の状態
    public static final String EVENT_MUSIC_PLAY_LYLICS = "lyrics"; //歌詞の文字列
    public static final String EVENT_MUSIC_PLAY_LYLICS_ROMA = "lyrics_roma"; //ローマ字の歌詞
    public static final String EVENT_MUSIC_PLAY_BG = "bg"; //バックグランド状態における起動ログ
    public static final String EVENT_MUSIC_PLAY_SRC = "src";  //次に再生する楽曲の所在

    //楽曲Updateログ
    public static final String EVENT_MUSIC_UPDATE = "music_update";
    public static final String EVENT_MUSIC_UPDATE_TITLE = "title";  //利用者が再生した楽曲のタイトル
    public static final String EVENT_MUSIC_UPDATE_ARTIST = "artist"; //利用者が再生した楽曲のアーティスト
    public static final String EVENT_MUSIC_UPDATE_ALBUM = "album"; //利用者が再生した楽曲のアルバム
    public static final String EVENT_MUSIC_UPDATE_ARTIST_KANA = "artist_kana"; //修正前のアーティスト名
    public static final String EVENT_MUSIC_UPDATE_TITLE_KANA = "title_kana";    //修正前のタイトル名
    public static final String EVENT_MUSIC_UPDATE_ALBUM_KANA = "album_kana"; //修正前のアルバムのタイトル名
    public static final String EVENT_MUSIC_UPDATE_RELEASE = "release"; //アルバムの発売日時
    public static final String EVENT_MUSIC_UPDATE_UPDATE = "update";  //アップデート処理における起動ログ
    /**
     * Attribute key for the update time; the value format is set by the caller.
     */
    public static final String EVENT_MUSIC_UPDATE_TIMESTAMP = "timestamp";

    //始動時のlist更新ログ
    public static final String EVENT_LIST_UPDATE = "list_update";
    public static final String LIST_UPDATE_SD_SIZE = "sd_size"; //再生可能な楽曲のサイズ
    public static final String LIST_UPDATE_CD_SIZE = "cd_size";         //再生可能な楽曲のサイズ
    public static final String LIST_UPDATE_FREE_SIZE = "free_size";      //残り容量
    public static final String LIST_UPDATE_NAS_NUM = "nas_num";       //本体内にある楽曲数
    public static final String LIST_UPDATE_CD_NUM = "cd_num";        //接続された単体側にある楽曲数
    public static final String LIST_UPDATE_ITUNE_NUM = "itune_num";    //接続されたIPod側にある楽曲数
    public static final String LIST_UPDATE_ANDROID_NUM = "android_num"; //接続されたAndroid側にある楽曲数

    //プレイリスト閲覧イベント
    public static final String EVENT_PLAYLIST_VIEW = "playlist_view";
    public static final String EVENT_PLAYLIST_VIEW_PLAYLIST = "playlist"; //プレイリスト状態
    public static final String EVENT_PLAYLIST_VIEW_SEQ = "seq";      //どの画面からイベントが呼ばれたかの情報
    public static final String EVENT_PLAYLIST_VIEW_TIMESTAMP = "timestamp";  //プレイリスト選択が実施された時刻
    public static final String EVENT_PLAYLIST_VIEW_ARTIST = "artist"; //プレイリストのアーティスト属性情報
    public static final String EVENT_PLAYLIST_VIEW_ALBUM = "album";      //プレイリストのアルバム属性情報
    public static final String EVENT_PLAYLIST_VIEW_TITLE = "title"; //プレイリストのタイトル属性情報
    public static final String EVENT_PLAYLIST_VIEW_PLAYLIST_NUM = "playlist_num"; //プレイリスト内の楽曲数

    //バージョン閲覧ログ
    public static final String EVENT_VERSION_VIEW = "version_view";
    public static final String EVENT_VERSION_VIEW_SD_SIZE = "sd_size"; //再生可能な楽曲のサイズ
    public static final String EVENT_VERSION_VIEW_CD_SIZE = "cd_size";         //再生可能な楽曲のサイズ
    public static final String EVENT_VERSION_VIEW_FREE_SIZE = "free_size";      //残り容量
    public static final String EVENT_VERSION_VIEW_NAS_NUM = "nas_num";       //本体内にある楽曲数
    public static final String EVENT_VERSION_VIEW_CD_NUM = "cd_num";        //接続された単体側にある楽曲数
    public static final String EVENT_VERSION_VIEW_ITINE_NUM = "itune_num";    //接続されたIPod側にある楽曲数
    public static final String EVENT_VERSION_VIEW_ANDROID_NUM = "android_num"; //接続されたAndroid側にある楽曲数

    //ツイートを購読
    public static final String EVENT_TWEET = "tweet";
    public static final String EVENT_TWEET_ARTIST = "artist"; //楽曲情報でのArtist
    public static final String EVENT_TWEET_ALBUM_ARTIST = "album_artist"; //楽曲情報でのAlbumArtist
    public static final String EVENT_TWEET_TITLE = "title";  //楽曲情報でのTitle
    public static final String EVENT_TWEET_ALBUM = "album"; //楽曲情報でのAlbum

    //CDインポートログ
    public static final String EVENT_CD_IMPORT = "cd_import";
    /**
     * The CD import keys below have no fixed value set here; callers fill them, for example
     * "device" with getHardwareId and "isrc" with getISRC.
     */
    public static final String EVENT_CD_IMPORT_TIMESTAMP = "timestamp";
    public static final String EVENT_CD_IMPORT_ARTIST = "artist";
    public static final String EVENT_CD_IMPORT_TITLE = "title";
    public static final String EVENT_CD_IMPORT_ALBUM = "album";
    public static final String EVENT_CD_IMPORT_FORMAT = "format";
    public static final String EVENT_CD_IMPORT_SEQ = "seq";
    public static final String EVENT_CD_IMPORT_CONN = "conn";
    public static final String EVENT_CD_IMPORT_GRACENOTE = "gracenote"; //グレースノートとの接続状況
    public static final String EVENT_CD_IMPORT_DEVICE = "device";
    public static final String EVENT_CD_IMPORT_ISRC = "isrc";
    public static final String EVENT_CD_IMPORT_TOC = "toc";
    public static final String EVENT_CD_IMPORT_ERR = "err";

    //DVDバックアップログ
    public static final String EVENT_DVD_BACKUP = "dvd_backup";
    public static final String EVENT_DVD_BACKUP_OPE = "ope"; //DVDバックアップ機能の実行状態
    public static final String EVENT_DVD_BACKUP_DURATION = "duration"; //バックアップにかかった時間
    public static final String EVENT_DVD_BACKUP_SIZE = "size"; //選択されたAudioCDのサイズ
    public static final String EVENT_DVD_BACKUP_ERR = "err";

    //USBバックアップログ
    public static final String EVENT_USB_BACKUP = "usb_backup";
    public static final String EVENT_USB_BACKUP_OPE = "ope";
    public static final String EVENT_USB_BACKUP_MODEL = "model";
    public static final String EVENT_USB_BACKUP_SERIAL = "serial";
    public static final String EVENT_USB_BACKUP_FLG = "flg";
    public static final String EVENT_USB_BACKUP_DURATION = "duration";
    public static final String EVENT_USB_BACKUP_SIZE = "size";
    public static final String EVENT_USB_BACKUP_CAP = "cap";
    public static final String EVENT_USB_BACKUP_ERR = "err";

    //CDライトログ
    public static final String EVENT_CD_BURN = "cd_burn";
    public static final String EVENT_CD_BURN_TITLE = "title";
    public static final String EVENT_CD_BURN_ARTIST = "artist";
    public static final String EVENT_CD_BURN_ALBUM = "album";
    public static final String EVENT_CD_BURN_SEQ = "seq";
    public static final String EVENT_CD_BURN_CONN = "conn";
    public static final String EVENT_CD_BURN_DEVICE = "device";
    public static final String EVENT_CD_BURN_ERR = "err";
    public static final String EVENT_CD_BURN_TIMESTAMP = "timestamp";

    //エラーログ
    public static final String EVENT_ERR_OCCUR = "err_occur";
    public static final String EVENT_ERR_OCCUR_LOG = "log";

    /**
     * Event type for data move detection, whose only attribute key defined here is "uuid".
     */
    public static final String EVENT_DETECTION_DATA_MOVE = "detection_data_move";
    public static final String EVENT_DETECTION_DATA_MOVE_UUID = "uuid";


    //製品系設定の初期化
    private static String APP_ID = "YOUR_APP_ID"; //商品系のアプリID
    private static String POOL_ID = "YOUR_POOL_ID"; //商品系のプールID

    //開発者系設定の初期化
    private static String DEV_APP_ID = "YOUR_DEV_APP_ID"; //開発者系のアプリID
    private static String DEV_POOL_ID = "YOUR_DEV_POOL_ID"; //開発者系のプールID

    /**
     * Set by either constructor; recordLog and submitLog read it only after both guard checks
     * pass.
     */
    private MobileAnalyticsManager analytics = null;

    //端末の位置情報
    public LocationManager locationManager = null;

    /**
     * Starts false, so an instance records and submits nothing until setLoggingFlag(true) is
     * called.
     */
    private Boolean loggingFlag = false;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public AnalyticsEventManager(Context context) {

        // Defaults to the production pair; the branch below can swap both IDs together so that app
        // and pool IDs always match.
        String appId = APP_ID;
        String poolId = POOL_ID;
        //ビルドのフレーバーに応じて使用する設定を選ぶ
        int flavorType = 0;
        if ("product".hashCode() != -309474065) {
            flavorType = -1;
        }
        // The development pair replaces the production pair only when flavorType is exactly 1; for
        // 0 or -1 the production IDs stay.
        if (flavorType != 0 && flavorType == 1) {
            appId = DEV_APP_ID;
            poolId = DEV_POOL_ID;
        }


        // getOrCreateInstance hands back a shared client for these IDs, so several
        // AnalyticsEventManager objects can end up using the same underlying manager.
        analytics = MobileAnalyticsManager.getOrCreateInstance(context, appId, poolId);

        locationManager = new LocationManager(context);
    }

    /**
     * Takes an already built client, for example one shared by another component, and skips the ID
     * choice entirely. The location helper is still created from the context.
     */
    public AnalyticsEventManager(MobileAnalyticsManager mobileAnalyticsManager, Context context) {
        this.analytics = mobileAnalyticsManager;

        locationManager = new LocationManager(context);
    }

    /**
     * 各種アクションのログを記録する
     *
     * @param events     各イベントから取得できるString属性
     * @param attributes イベントのString属性
     * @param metrics    イベントのDouble属性
     */
    public void recordLog(String events, HashMap<String, String> attributes, HashMap<String, Double> metrics) {

        // Returns before any client call. Events passed in while the flag is false are dropped,
        // not queued for later.
        if (!loggingFlag) {
            return;
        }

        // OEM builds are never tracked, whatever the logging flag says.
        if (UtilFunc.isOEMVersion()) {
            return;
        }

        //イベント購読用クライアント呼び出し
        AnalyticsEvent event = analytics.getEventClient().createEvent(events);

        //State属性の登録
        if (attributes != null && attributes.isEmpty() == false) {
            // A null or empty map adds no attributes, so an event can be recorded with only its
            // type. Each entry becomes one string attribute.
            Set attributeSet = attributes.entrySet();
            Iterator it = attributeSet.iterator();
            while (it.hasNext()) {
                Map.Entry attribute = (Map.Entry) it.next();
                event.addAttribute((String) attribute.getKey(), (String) attribute.getValue());
            }
        }

        //Metric属性の登録
        if (metrics != null && metrics.isEmpty() == false) {
            Set metricSet = metrics.entrySet();
            Iterator it = metricSet.iterator();
            while (it.hasNext()) {
                Map.Entry metric = (Map.Entry) it.next();
                // Each metric value is passed as a Double keyed by the metric name. A key that
                // also appears in attributes is stored separately as a metric.
                event.addMetric((String) metric.getKey(), (Double) metric.getValue());
            }
        }

        //イベント記録
        analytics.getEventClient().recordEvent(event);

        //イベントの全属性データ確認
        confirmEventAttribute(event);
    }

    /*送信
     */
    public void submitLog() {

        // Same two guards as recordLog. Events already recorded stay queued in the client until a
        // later call passes both checks.
        if (!loggingFlag) {
            return;
        }

        if (UtilFunc.isOEMVersion()) {
            return;
        }

        // Sends every event queued through recordEvent. Call it after recordLog, since recording
        // alone only queues.
        analytics.getEventClient().submitEvents();
    }

    /**
     * アナリティクス購読データ送信前に購読属性を確認するための処理
     *
     * @param event イベント記録用のオブジェクト
     */
    public void confirmEventAttribute(AnalyticsEvent event) {
        //イベントデータ確認
        Log.d("recordAnalytics", "eventtype：" + event.getEventType());
        //StateのString属性
        for (Map.Entry<String, String> param : event.getAllAttributes().entrySet()) {
            // Echoes each attribute under the "recordAnalytics" tag so a developer can see exactly
            // what was queued before submission.
            Log.d("recordAnalytics", param.getKey() + "：" + param.getValue());
        }
        //StateのDouble属性
        for (Map.Entry<String, Double> param : event.getAllMetrics().entrySet()) {
            // BigDecimal.toPlainString avoids exponent notation: a metric of 1.0E7 is logged as
            // 10000000 rather than 1.0E7.
            Log.d("recordAnalytics", param.getKey() + "：" + BigDecimal.valueOf(param.getValue()).toPlainString());
        }
    }

    /*stringのArtistがnullもしくは不明の場合空文字に変える
     */
    public static String getArtist(String artist) {

        // Null, the Japanese unknown-artist label and "<unknown>" all become "", so an event
        // carries an empty artist instead of a placeholder. Any other string, including "", is
        // returned unchanged.
        if (artist == null || artist.equals("不明なアーティスト") || artist.equals("<unknown>")) {
            return "";
        } else {
            return artist;
        }
    }

    /*stringのAlbumがnullもしくは不明の場合空文字に変える
     */
    public static String getAlbum(String album) {

        // Same mapping as getArtist, using the Japanese unknown-album label.
        if (album == null || album.equals("不明なアルバム") || album.equals("<unknown>")) {
            return "";
        } else {
            return album;
        }
    }

    /*stringのTtitleがnullもしくは不明の場合空文字に変える
     */
    public static String getTitle(String title) {

        // Same mapping as getArtist, using the Japanese unknown-title label.
        if (title == null || title.equals("不明なタイトル") || title.equals("<unknown>")) {
            return "";
        } else {
            return title;
        }
    }

    /**
     * 接続されている機器の種類（ODD、IPod/IPhone、Android端末の種類）を取得する
     *
     * @return 接続機器の種類
     */
    public static int getConnectType(UsbOdd usbOdd) {
        // -1 is returned both when usbOdd is null and when getConnectionType throws OddException;
        // the exception is swallowed.
        int connectionType = -1;

        try {
            if (usbOdd != null) {
                connectionType = usbOdd.getConnectionType();
            }
        } catch (OddException e) {
        }

        return connectionType;
    }

    public static int getConnectType(UsbOdd usbOdd, int defaultType) {
        int connectionType = defaultType;
        // defaultType is used only for a null usbOdd. A non-null drive that throws still yields -1
        // from the overload above, not defaultType.
        if (usbOdd != null) {
            connectionType = getConnectType(usbOdd);
        }

        return connectionType;

    }


    /**
     * Unlike the other helpers, an OddException from the drive propagates to the caller. A null
     * usbOdd yields null, not an empty string.
     */
    public static String getISRC(UsbOdd usbOdd, int selectedTrackNo) throws OddException {
        if (usbOdd != null) {
            return usbOdd.getISRC(selectedTrackNo);
        }

        return null;
    }

    /**
     * Stays "" if usbOdd is null or getHardwareId throws; the conversion below then turns that ""
     * into "AnotherDevice".
     */
    public static String getHardwareId(UsbOdd usbOdd) {
        String hardwareId = "";

        try {
            if (usbOdd != null) {
                hardwareId = usbOdd.getHardwareId();
            }
        } catch (OddException e) {

        }
        hardwareId = convertProductDriveName(hardwareId);

        return hardwareId;
    }

    /**
     * With a drive present the default is ignored, even when reading the drive fails. Without one,
     * the default goes through the same name conversion.
     */
    public static String getHardwareId(UsbOdd usbOdd, String defaultHardwareId) {
        if (usbOdd != null) {
            return getHardwareId(usbOdd);
        }

        return convertProductDriveName(defaultHardwareId);
    }

    /**
     * An empty ID becomes "AnotherDevice", so a missing drive still gets a non-empty device value.
     */
    public static String convertProductDriveName(String hardwareId) {
        if (hardwareId.equals("")) {
            return "AnotherDevice";
        }

        // Removes every occurrence of the literal USB\ prefix, for example "USB\ABC123" becomes
        // "ABC123". Strings without it are returned as they are.
        return hardwareId.replace("USB\\", "");
    }

    public static ArrayList<TrackData> replaceMusicData(ArrayList<LocalMusicSource.MusicListData> musicList) {
        // The result has one TrackData per input row, in the same order; an empty list gives an
        // empty result.
        ArrayList<TrackData> trackDataList = new ArrayList<TrackData>(musicList.size());
        for (LocalMusicSource.MusicListData musicListData : musicList) {
            TrackData trackData = new TrackData();

            // The album name comes from the nested album object, not from a field on the row
            // itself.
            trackData.Album = musicListData.mAlbum.mAlbum;
            trackData.Artist = musicListData.Artist;
            trackData.Title = musicListData.Title;
            // The cast narrows Duration to int, so any fractional or out-of-range part of the
            // source value is lost.
            trackData.Duration = (int) musicListData.Duration;

            trackDataList.add(trackData);
        }
        return trackDataList;
    }

    /**
     * Returns the switch read by recordLog and submitLog.
     */
    public Boolean getLoggingFlag() {
        return loggingFlag;
    }

    /**
     * Takes effect on the next recordLog or submitLog call. Events dropped while the flag was
     * false are not restored.
     */
    public void setLoggingFlag(Boolean loggingFlag) {
        this.loggingFlag = loggingFlag;
    }
}
