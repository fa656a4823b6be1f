/*
 * Runs a service request, built by a subclass, off the main thread and reports its outcome to
 * callbacks on the main thread. A builder collects string parameters into an ordered map, and the
 * request copies that map. execute() asks buildRequest() for a new task and runs it on a shared
 * pool against the Valvotia's base address. It then posts to the main looper, where
 * parseResponse() turns the reply into the value that onSuccess receives.
 */
package com.valvotia.android.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A request with its parameters: the call runs on a worker thread, and its reply is read and
 * reported on the main thread.
 */
public abstract class AbstractRequest {
    /**
     * One cached pool serves every request, so concurrent executes each get a worker thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    final Valvotia valvotia;
    final Map<String, String> params;
    private ApiTask<?> task;

    AbstractRequest(BaseBuilder builder) {
        this.valvotia = builder.valvotia;
        // A copy, so puts made on the builder after build() do not change this request.
        this.params = new LinkedHashMap<String, String>(builder.params);
    }

    abstract ApiTask<? extends ApiResponse<?>> buildRequest();

    abstract Object parseResponse(ApiResponse parsedObject);

    @SuppressWarnings("unchecked")
    public void execute(final Request.OnSuccess onSuccess, final Request.OnFailure onFailure,
            final Request.OnCancel onCancel) {
        final ApiTask<? extends ApiResponse<?>> current = buildRequest();
        // Only the task of the latest execute() is kept, and that is the only one cancel() can
        // reach.
        task = current;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ApiResponse<?> response = null;
                IOException failure = null;
                try {
                    response = current.run(valvotia.baseUrl);
                } catch (IOException e) {
                    failure = e;
                }
                final ApiResponse<?> reply = response;
                final IOException error = failure;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation is checked here, on the main thread, after the call has
                        // ended, so a cancelled task reports onCancel even if it also failed or
                        // succeeded. Every callback may be null and is then skipped.
                        if (current.isCancelled()) {
                            if (onCancel != null) {
                                onCancel.onCancel();
                            }
                        } else if (error != null) {
                            if (onFailure != null) {
                                onFailure.onFailure(error);
                            }
                        } else {
                            // Parsing runs on the main thread, only when the call threw no
                            // IOException.
                            Object result = parseResponse(reply);
                            if (onSuccess != null) {
                                onSuccess.onSuccess(result);
                            }
                        }
                    }
                });
            }
        });
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }

    /** Collects a request's parameters; the last one put can be given a match option. */
    public abstract static class BaseBuilder<T, B extends BaseBuilder<T, B>> {
        final Valvotia valvotia;
        final Map<String, String> params = new LinkedHashMap<>();
        private String lastKey;

        BaseBuilder(Valvotia valvotia) {
            this.valvotia = valvotia;
        }

        /**
         * A null value removes the key, but the key still becomes the last key. For example,
         * put("a", "1") then put("a", null) leaves no "a", and getLastKey() returns "a".
         */
        public B put(String key, String value) {
            lastKey = key;
            if (value == null) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
            return self();
        }

        public B put(String key, int value) {
            return put(key, String.valueOf(value));
        }

        public B put(String key, long value) {
            return put(key, String.valueOf(value));
        }

        /** Puts each value of the bundle as a string. */
        public B putAll(Bundle bundle) {
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    // Each value is turned into text with String.valueOf, so an int 5 becomes "5"
                    // and a boolean true becomes "true".
                    put(key, value == null ? null : String.valueOf(value));
                }
            }
            return self();
        }

        String getLastKey() {
            return lastKey;
        }

        /**
         * Returns the concrete builder so that chained puts keep the subclass type.
         */
        abstract B self();

        public abstract Request<T> build();
    }
}
