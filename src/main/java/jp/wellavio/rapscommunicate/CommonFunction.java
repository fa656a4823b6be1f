package jp.wellavio.rapscommunicate;

import java.text.SimpleDateFormat;

/**
 * 
 * 共通処理
 *
 */
public class CommonFunction {

    /**
     * 数値判定します
     *
     * @param val
     *            文字列
     * @return boolean true:数値の場合
     */
    public static boolean isNumber( String val ) {
        // Integer.parseInt accepts a leading sign. It throws for null, decimals, surrounding
        // spaces and anything outside the int range, so "3000000000" returns false.
        try {
            // 数値に変換
            Integer.parseInt( val );

            // 戻り値：数値の場合
            return true;
        }
        catch ( Exception e ) {
            // 戻り値：数値以外の場合
            return false;
        }
    }

    /**
     * 時間の形式チェックします。
     *
     * @param strDateTime
     * @return boolean
     */
    public static boolean chkDateTimeFomat( String strDateTime ) {
        SimpleDateFormat dateFormat = null;

        try {

            dateFormat = new SimpleDateFormat( "yyyyMMddHHmmss" );
            // With strict parsing, a month of 13 or a day of 32 throws instead of rolling into the
            // next month.
            dateFormat.setLenient( false );
            // The formatted string is discarded and only a parse failure matters. A null input
            // throws inside the try and returns false.
            dateFormat.format( dateFormat.parse( strDateTime ) );

            return true;
        }
        catch ( Exception e ) {
            return false;
        }
    }

    /**
     * Returns the blank string if the string object is null.
     * 
     * @param obj
     *            object being tested
     * @return trimed string if not-null, else blank string
     * @throws Exception
     *             if the conversion to string fails
     */
    public static String nullToBlank( final Object obj ) throws Exception {
        try {
            String ret = "";

            // A null input yields "" rather than "null". Other values are trimmed, so "  a "
            // becomes "a".
            if ( obj != null ) {
                ret = obj.toString().trim();
            }
            return ret;
        }
        catch ( Exception e ) {
            throw e;
        }
    }

    /**
     * Checks is null or blank
     * 
     * @param par
     *            String object being tested
     * @return true if null or blank after trimming, else false
     * @throws Exception
     *             if the check fails
     */
    public static boolean isNullOrBlank( final String par ) throws Exception {
        boolean ret;
        try {
            // A null, empty or whitespace-only string all count as blank.
            if ( par == null || ( ( par != null ) && "".equals( par.trim() ) ) ) {
                ret = true;
            }
            else {
                ret = false;
            }
            return ret;
        }
        catch ( Exception e ) {
            throw e;
        }
    }

}
