// Stand-in for Play services' ConnectionResult: the outcome of a failed client connection.
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
