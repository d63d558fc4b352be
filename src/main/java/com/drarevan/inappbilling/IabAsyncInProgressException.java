package com.drarevan.inappbilling;

/**
 * Exception signalling that an asynchronous operation is already in progress.
 */
public class IabAsyncInProgressException extends Exception {
    public IabAsyncInProgressException(String message) {
        super(message);
    }
}
