package com.valravik.android.service;

/**
 * The outcome of one post: the HTTP status, 0 when no answer came, and what went wrong, if anything.
 */
public class PostResult {
    private final int statusCode;
    private final String error;

    public PostResult(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean isSuccessful() {
        return error == null && statusCode >= 200 && statusCode < 300;
    }
}
