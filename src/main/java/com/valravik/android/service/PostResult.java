package com.valravik.android.service;

/**
 * The outcome of one post: the HTTP status, 0 when no answer came. Anything but a 2xx status is an
 * error.
 */
public class PostResult {
    private final int statusCode;

    public PostResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean hasError() {
        return !isSuccessful();
    }

    public boolean isSuccessful() {
        // Only 200 to 299 succeed; 0 (no answer) and 3xx count as errors.
        return statusCode >= 200 && statusCode < 300;
    }
}
