/*
 * Wraps android.util.Base64 so that callers get an IOException for bad input; the constructor is
 * protected so that subclasses can exist.
 */
package jp.co.wellavio.touclientlibrary.utlility;

import java.io.IOException;

/**
 * Base64の符号化・復号を行うクラスです。
 * 符号化は改行なし、復号は改行や空白を読み飛ばします。
 */
public class Base64 {

    protected Base64() {
    }

    /**
     * バイト列をBase64文字列に符号化します。
     */
    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * Base64文字列を復号します。
     * @throws IOException Base64として読めない場合
     */
    public static byte[] decode(String source) throws IOException {
        // Looking up US-ASCII by name can throw UnsupportedEncodingException, an IOException,
        // which the signature passes on.
        return decode(source.getBytes("US-ASCII"));
    }

    /**
     * Base64のバイト列を復号します。
     * @throws IOException Base64として読めない場合
     */
    public static byte[] decode(byte[] source) throws IOException {
        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad Base64 input", e);
        }
    }
}
