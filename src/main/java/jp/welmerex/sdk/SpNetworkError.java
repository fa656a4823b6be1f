package jp.welmerex.sdk;

/**
 * The lyrics service could not be reached (65537) or answered with an HTTP error (65539).
 */
public class SpNetworkError extends SpError {

    private static final long serialVersionUID = 4427368124505376316L;

    public SpNetworkError(Throwable throwable, int type) {
        super(throwable, type);
    }
}
