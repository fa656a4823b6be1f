package com.valvotia.android.sdk;

/** A reply of the lyrics service: its status and what it found. */
final class ApiResponse<T> {
    final String status;
    final T result;

    ApiResponse(String status, T result) {
        this.status = status;
        this.result = result;
    }
}
