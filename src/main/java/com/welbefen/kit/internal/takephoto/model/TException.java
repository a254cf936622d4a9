package com.welbefen.kit.internal.takephoto.model;

/**
 * Taking a picture failed; the detail message tells why.
 */
public class TException extends Exception {

    private String detailMessage;

    public TException(TExceptionType exceptionType) {
        super(exceptionType.getStringValue());
        // The detail message and the Exception message are both the type's text.
        this.detailMessage = exceptionType.getStringValue();
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
