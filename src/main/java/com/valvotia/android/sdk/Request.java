package com.valvotia.android.sdk;

import java.io.IOException;

/**
 * A request to the lyrics service. Its outcome reaches one of the callbacks on the main thread.
 */
public interface Request<T> {
    interface OnSuccess<T> {
        void onSuccess(T result);
    }

    interface OnFailure {
        void onFailure(IOException e);
    }

    interface OnCancel {
        void onCancel();
    }

    void execute(OnSuccess<T> onSuccess, OnFailure onFailure, OnCancel onCancel);

    void cancel();

    /** What kind of failure an exception of a request is. */
    final class Failure {
        public enum Type {
            UNKNOWN, NETWORK, HTTP, CONTENT, API
        }

        public final Type type;
        /** The service's status, for an API failure. */
        public final String apiStatus;

        private Failure(Type type, String apiStatus) {
            this.type = type;
            this.apiStatus = apiStatus;
        }

        public static Failure analyze(IOException e) {
            if (e instanceof ApiStatusException) {
                return new Failure(Type.API, ((ApiStatusException) e).getStatus());
            } else if (e instanceof ApiCall.HttpStatusException) {
                return new Failure(Type.HTTP, null);
            } else if (e instanceof ResponseParser.ContentException) {
                return new Failure(Type.CONTENT, null);
            } else if (e != null) {
                return new Failure(Type.NETWORK, null);
            }
            return new Failure(Type.UNKNOWN, null);
        }
    }
}
