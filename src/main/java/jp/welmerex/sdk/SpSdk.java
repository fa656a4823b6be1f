package jp.welmerex.sdk;

/**
 * Class with SDK version information
 */
public final class SpSdk {
    /**
     * Public SDK version string, readable by apps at runtime.
     */
    public static final String version = "1.5.0";
    static final String LOG_TAG = "SP_SDK";
    static final boolean debug = false;

    private SpSdk() {}
}
