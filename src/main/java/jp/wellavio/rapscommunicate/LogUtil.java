package jp.wellavio.rapscommunicate;

import android.content.Context;
import android.util.Log;

/**
 * ログ出力用クラス
 * 
 */
public class LogUtil {
	//ログタグ
    private static String sTag = ""; //$NON-NLS-1$
    
    //デバッグフラグ
    public static boolean sDebugFlg;
    
    /**
     * LogUtilコンストラクタ
     * 
     * @param context The context
     */
    public LogUtil( final Context context ) {
        // sTag is static and set only here. Until a LogUtil is constructed, the one-argument d and
        // e methods log with an empty tag.
        sTag = "Raps"; //$NON-NLS-1$
    }

    /**
     * Debugログを出力する。
     * 
     * @param msg message
     */
    public static void d( final String msg ) {
        // sDebugFlg defaults to false, and while it is false every method in this class, including
        // the error ones, logs nothing.
        if ( sDebugFlg ) {
            Log.d( sTag, msg );
        }
    }

    /**
     * Debugログを出力する。
     * 
     * @param tag tag
     * @param msg message
     */
    public static void d( final String tag, final String msg ) {
        if ( sDebugFlg ) {
            Log.d( tag, msg );
        }
    }

    /**
     * Debugログを出力する。
     * 
     * @param msg message
     * @param flg If 0 msg Out. Else If 1 msg+" in" Out. Else If 2 msg+" out" Out.
     */
    public static void d( final String msg, final int flg ) {
        if ( sDebugFlg ) {
            // A flg value other than 0, 1 or 2 logs nothing, even when debugging is on.
            switch ( flg ) {
            case 0:
                Log.d( sTag, msg );
                break;
            case 1:
                Log.d( sTag, msg + " in" ); //$NON-NLS-1$
                break;
            case 2:
                Log.d( sTag, msg + " out" ); //$NON-NLS-1$
                break;
            default:
                break;
            }
        }
    }

    /**
     * Errorログを出力する。
     * 
     * @param msg message
     */
    public static void e( final String msg ) {
        if ( sDebugFlg ) {
            Log.e( sTag, msg );
        }
    }
    /**
     * Infoログを出力する。
     * 
     * @param tag tag
     * @param msg message
     */
    public static void i( final String tag, final String msg ) {
        if ( sDebugFlg ) {
            Log.i( tag, msg );
        }
    }

    /**
     * Errorログを出力する。
     * 
     * @param tag tag
     * @param msg message
     */
    public static void e( final String tag, final String msg ) {
        if ( sDebugFlg ) {
            Log.e( tag, msg );
        }
    }

    /**
     * Errorログを出力する。
     * 
     * @param tag tag
     * @param msg message
     * @param e exception
     */
    public static void e( final String tag, final String msg, final Exception e ) {
        if ( sDebugFlg ) {
            // The exception's stack trace goes to the log along with the message.
            Log.e( tag, msg, e );
        }
    }
}
