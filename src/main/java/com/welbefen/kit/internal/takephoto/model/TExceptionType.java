package com.welbefen.kit.internal.takephoto.model;

/**
 * Why taking a picture failed, with the message that tells it.
 */
public enum TExceptionType {

    /**
     * Each constant's text becomes the message of a TException made from it.
     */
    TYPE_NO_CAMERA("No app can take a picture"),
    TYPE_URI_PARSE_FAIL("The picture's Uri gives no file path");

    private final String stringValue;

    TExceptionType(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
