/*
 * Reuses the client library's static Base64 methods under this package and cannot be instantiated.
 */
package jp.wellavio.QRRev4C;

/**
 * QRコードのデータに使うBase64です。処理はクライアントライブラリのBase64と同じです。
 */
public class Base64 extends jp.co.wellavio.touclientlibrary.utlility.Base64 {

    private Base64() {
    }
}
