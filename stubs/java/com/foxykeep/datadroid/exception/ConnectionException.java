package com.foxykeep.datadroid.exception;

/**
 * Stand-in for DataDroid's ConnectionException: the web service could not be reached or
 * answered with an HTTP error; the status code (0 when there was no answer) goes to
 * RequestListener.onRequestConnectionError.
 */
public final class ConnectionException extends Exception {

    private final int mStatusCode;

    public ConnectionException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
