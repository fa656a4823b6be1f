package jp.welmerex.sdk;

/**
 * The lyrics service answered with data that could not be read (196610).
 */
public class SpDataError extends SpError {

    private static final long serialVersionUID = -2290512416183386877L;

    public SpDataError(Throwable throwable, int type) {
        super(throwable, type);
    }
}
