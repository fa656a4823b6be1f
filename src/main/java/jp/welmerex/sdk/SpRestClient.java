package jp.welmerex.sdk;

import android.os.Bundle;

/**
 * A request to the lyrics service, made by SpRestClientBuilder. The result reaches the listener on
 * the main thread.
 */
public interface SpRestClient {
    /** Sends the request with the given parameters; a request still running is cancelled first. */
    void execute(Bundle bundle, SpRestListener listener);

    void cancel();
}
