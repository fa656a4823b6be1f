/*
 * Reports a server-side error together with a numeric type. The constants below are the type codes
 * SpRestClientBuilder picks from an API status string. Every constructor simply passes its
 * arguments on to SpError.
 */
package jp.welmerex.sdk;

public class SpServerError extends SpError {

    private static final long serialVersionUID = -7128865138151558879L;

    /**
     * The codes run consecutively from LICENSE to ARTIST_NOT_FOUND. When no status matches, the
     * builder passes -1, which is none of these.
     */
    public static final int LICENSE = 131073;
    public static final int PARAMETERS = 131074;
    public static final int DATABASE = 131075;
    public static final int MAINTENANCE = 131076;
    public static final int DUPLICATE = 131077;
    public static final int ALREADY_EXISTS = 131078;
    public static final int LYRICS_NOT_FOUND = 131079;
    public static final int ARTIST_NOT_FOUND = 131080;

    public SpServerError() {
        super();
    }

    public SpServerError(int type) {
        super(type);
    }

    public SpServerError(String detailMessage) {
        super(detailMessage);
    }

    public SpServerError(String detailMessage, int type) {
        super(detailMessage, type);
    }

    public SpServerError(Throwable throwable) {
        super(throwable);
    }

    public SpServerError(Throwable throwable, int type) {
        super(throwable, type);
    }

    public SpServerError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SpServerError(String detailMessage, Throwable throwable, int type) {
        super(detailMessage, throwable, type);
    }
}
