package com.welbefen.kit.exception;

/**
 * A kit operation that failed; the message says why.
 */
public class MXException extends Exception {

    /**
     * The message alone carries the reason; no cause is chained to it.
     */
    public MXException(String message) {
        super(message);
    }
}
