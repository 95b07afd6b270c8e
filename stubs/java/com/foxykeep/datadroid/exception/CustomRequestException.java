package com.foxykeep.datadroid.exception;

/**
 * Stand-in for DataDroid's CustomRequestException: an operation's own failure; reported through
 * RequestListener.onRequestCustomError with the exception's message.
 */
public class CustomRequestException extends Exception {

    public CustomRequestException(String message) {
        super(message);
    }
}
