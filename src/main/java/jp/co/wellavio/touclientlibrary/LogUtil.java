package jp.co.wellavio.touclientlibrary;

/**
 * アプリ用デバック　ユーティリティクラスです。
 * 
 */
public class LogUtil {

    /**
     * ログのタグ
     */
    private static String sTag = "";

    /**
     * デバックフラグ。
     * trueのとき、ログ出力する。
     * falseのとき、ログ出力しない。
     * 
     */
    public static boolean sDebugFlg = false;

    /**
     * デバックフラグがtrueのとき、引数の文字列を標準出力に出力します。
     * 
     * @param key 出力する文字列
     */
    public static void System(String key) {
        // Prints only after sDebugFlg is set true; it starts false and is shared by all callers.
        if (sDebugFlg) {
            System.out.println(key);
        }
    }

}
