package com.foxykeep.datadroid.exception;

/**
 * Stand-in for DataDroid's DataException: the answer could not be understood; reported through
 * RequestListener.onRequestDataError.
 */
public final class DataException extends Exception {

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
