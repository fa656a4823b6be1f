/*
 * Holds the string literals shared across the package: XML element and attribute names for Raps
 * responses, the values of the type attribute that name each Getfile command, and the sort keys
 * for directory listings. The class has only public static final String fields, no methods and no
 * mutable state, so nothing depends on call order. These are compile-time constants, so Java
 * copies their values into every class that uses them, and those classes must be recompiled after
 * any value here changes. Several constants share the same text: TAG_NAME and
 * CONST_SORT_ATTRIBUTE_NAME are both "name", ATTRIBUTE_MTIME and CONST_SORT_ATTRIBUTE_MTIME are
 * both "mtime", and ATTRIBUTE_SIZE and CONST_SORT_ATTRIBUTE_SIZE are both "size". The comments
 * beside some fields call them tags when they hold attribute names, so trust the value rather than
 * the prefix.
 */
package jp.wellavio.rapscommunicate;

/**
 * Raps共通定数
 * 
 * XML文字列関連の定数を定義する
 */
public class CommonConstant {

    /*** Raps通信定数 */
    // session属性の値
    public static final String ATTRIBUTE_SESSION = "session";

    // result属性の値
    public static final String ATTRIBUTE_RESULT = "result";

    // type属性の値
    public static final String ATTRIBUTE_TYPE = "type";

    // 区切り文字
    public static final String CONST_DELIM = "feff0d0a";

    /*** Raps 共通XMLタグ定数 */
    // Response要素タグ属性の値
    public static final String TAG_RESPONSE = "response";

    // FileList要素タグ属性の値
    public static final String TAG_FILELIST = "filelist";

    // File要素タグ属性の値
    public static final String TAG_FILE = "file";

    /**
     * These five attribute names have no comments of their own. Like the other names here, each
     * value is the exact lowercase text, so any comparison against an incoming name only matches
     * if the case is identical.
     */
    public static final String ATTRIBUTE_INDEX = "index";
    public static final String ATTRIBUTE_TOTAL = "total";
    /**
     * protocol and version (the next line) are kept as two separate attributes, and
     * ATTRIBUTE_VERSION is a different constant from TAG_FIRMVERSION, which is an element name.
     */
    public static final String ATTRIBUTE_PROTOCOL = "protocol";
    public static final String ATTRIBUTE_VERSION = "version";
    public static final String ATTRIBUTE_READONLY = "readonly";

    // name属性の値
    public static final String TAG_NAME = "name";

    // size属性の値
    public static final String ATTRIBUTE_SIZE = "size";

    // mtime属性の値
    public static final String ATTRIBUTE_MTIME = "mtime";

    // isdir属性の値
    public static final String ATTRIBUTE_ISDIR = "isdir";

    // addlen属性の値
    public static final String ATTRIBUTE_ADDLEN = "addlen";

    // url要素タグ属性の値
    public static final String TAG_URL = "url";

    // Directory要素タグ属性の値
    public static final String TAG_DIRECTORY = "directory";

    // Thumbnail要素タグ属性の値
    public static final String TAG_THUMBNAIL = "thumbnail";

    // Share要素タグ属性の値
    public static final String TAG_SHARE = "share";

    // ShareList要素タグ属性の値
    public static final String TAG_SHARELIST = "sharelist";

    // ConnectInfo要素タグ属性の値
    public static final String TAG_CONNECTINFO = "connectinfo";

    // ConnectInfoList要素タグ属性の値
    public static final String TAG_CONNECTINFOLIST = "connectinfolist";

    // #text属性の値
    public static final String CONST_VALUE_TEXT = "#text";

    // ギャラリー関連
    // Series要素タグ属性の値
    public static final String TAG_SERIES = "series";

    /** ServerInfo */
    // HostName要素タグ属性の値
    public static final String TAG_HOSTNAME = "hostname";

    // ProductInfo要素タグ属性の値
    public static final String TAG_PRODUCTINFO = "productinfo";

    // FirmVersion要素タグ属性の値
    public static final String TAG_FIRMVERSION = "firmversion";

    // port要素タグ属性の値
    public static final String TAG_PORT = "port";

    // MmInfo要素タグ属性の値
    public static final String TAG_MMINFO = "mminfo";

    // ServerInfo要素タグ属性の値
    public static final String TAG_SERVERINFO = "serverinfo";

    // Exif関連
    // Exif要素タグ属性の値
    public static final String TAG_EXIF = "exif";

    // Make要素タグ属性の値
    public static final String TAG_MAKE = "make";

    // 機種
    public static final String TAG_MODEL = "model";

    // ソフトウェア
    public static final String TAG_SOFTWARE = "software";

    // 著作権
    public static final String TAG_COPYRIGHT = "copyright";

    // DateTime
    public static final String TAG_DATETIME = "datetime";

    // 作成日
    public static final String TAG_DATETIMEORIGINAL = "datetimeoriginal";

    // 解像度
    public static final String TAG_EXIFIMAGEWIDTH = "exifimagewidth";
    /**
     * Forms a pair with TAG_EXIFIMAGEWIDTH under the 解像度 heading above. Width and height are
     * separate element names, so each one is looked up on its own.
     */
    public static final String TAG_EXIFIMAGEHEIGHT = "exifimageheight";

    // XResolution
    public static final String TAG_XRESOLUTION = "xresolution";

    // YResolution
    public static final String TAG_YRESOLUTION = "yresolution";

    // 画像説明
    public static final String TAG_IMAGEDEZCRIPTION = "imagedezcription";

    // ExposureBiasValue
    public static final String TAG_EXPOSUREBIASVALUE = "exposurebiasvalue";

    // Orientation
    public static final String TAG_ORIENTATION = "orientation";

    // メータリングモード
    public static final String TAG_METERINGMODE = "meteringmode";

    // フラッシュ
    public static final String TAG_FLASH = "flash";

    // ResolutionUnit
    public static final String TAG_RESOLUTIONUNIT = "resolutionunit";

    // CompressedBitsPerPixel
    public static final String TAG_COMPRESSEDBITSPERPIXEL = "compressedbitsperpixel";

    // ApertureValue
    public static final String TAG_APERTUREVALUE = "aperturevalue";

    // ShutterSpeedValue
    public static final String TAG_SHUTTERSPEEDVALUE = "shutterspeedvalue";

    // BrightnessValue
    public static final String TAG_BRIGHTNESSVALUE = "brightnessvalue";

    // SubjectDistance
    public static final String TAG_SUBJECTDISTANCE = "subjectdistance";

    // MaxApertureValue
    public static final String TAG_MAXAPERTUREVALUE = "maxaperturevalue";

    // LightSource
    public static final String TAG_LIGHTSOURCE = "lightsource";

    // その他共通
    // 値が存在しない
    public static final String CONST_VALUE_BLANK = "";

    /**
     * Raps Getfile定数
     */
    // 情報取得
    public static final String ATTRIBUTE_TYPE_VALUE_GETINFO = "getinfo";

    // ディレクトリ一覧取得
    public static final String ATTRIBUTE_TYPE_VALUE_GETDIR = "getdir";

    // アップロード
    public static final String ATTRIBUTE_TYPE_VALUE_UPLOAD = "upload";

    // ダウンロード
    public static final String ATTRIBUTE_TYPE_VALUE_DOWNLOAD = "download";

    // URL取得
    public static final String ATTRIBUTE_TYPE_VALUE_GETURL = "geturl";

    // ディレクトリ作成
    public static final String ATTRIBUTE_TYPE_VALUE_MKDIR = "mkdir";

    // 移動
    public static final String ATTRIBUTE_TYPE_VALUE_MOVE = "move";

    // コピー
    public static final String ATTRIBUTE_TYPE_VALUE_COPY = "copy";

    // 削除
    public static final String ATTRIBUTE_TYPE_VALUE_DELETE = "delete";

    // 全文検索
    public static final String ATTRIBUTE_TYPE_VALUE_FIND = "find";

    // mminfo取得
    public static final String ATTRIBUTE_TYPE_VALUE_GETMMINFO = "getmminfo";

    // 認証
    public static final String ATTRIBUTE_TYPE_VALUE_AUTH = "auth";

    // 共有情報取得
    public static final String ATTRIBUTE_TYPE_VALUE_GETSHARELIST = "getsharelist";

    // セッション切断
    public static final String ATTRIBUTE_TYPE_VALUE_DISCONNECT = "disconnect";

    // URL無効化
    public static final String ATTRIBUTE_TYPE_VALUE_DISABLEURL = "disableurl";

    // getFile 一覧取得 ソートタイプ
    public static final String CONST_SORT_ATTRIBUTE_NAME = "name";
    /**
     * Each sort key holds the same text as the attribute it sorts by: "mtime" matches
     * ATTRIBUTE_MTIME, "size" matches ATTRIBUTE_SIZE, and "name" matches TAG_NAME. If one value in
     * a pair is edited without the other, they will no longer match.
     */
    public static final String CONST_SORT_ATTRIBUTE_MTIME = "mtime";
    public static final String CONST_SORT_ATTRIBUTE_SIZE = "size";
    /**
     * "none" is the only sort key that has no matching attribute constant in this class.
     */
    public static final String CONST_SORT_ATTRIBUTE_NONE = "none";

}
