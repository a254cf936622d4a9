package com.welbefen.kit.internal.takephoto.model;

/**
 * Why taking a picture failed, with the message that tells it.
 */
public enum TExceptionType {

    TYPE_NO_CAMERA("No app can take a picture");

    private final String stringValue;

    TExceptionType(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
