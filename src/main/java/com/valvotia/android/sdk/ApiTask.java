package com.valvotia.android.sdk;

import java.io.IOException;

/** The work of one request, run away from the main thread; it can be cancelled. */
abstract class ApiTask<R> {
    private volatile boolean cancelled;

    /** Runs the request against the service at the given address, unless the task names its own. */
    abstract R run(String baseUrl) throws IOException;

    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
