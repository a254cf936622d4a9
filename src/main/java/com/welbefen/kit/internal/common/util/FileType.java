package com.welbefen.kit.internal.common.util;

/**
 * What kind of content a file holds, as the kit sorts attachments and uploads.
 */
public enum FileType {
    /**
     * UNKNOWN covers whatever none of the other kinds fits.
     */
    IMAGE, VIDEO, AUDIO, DOC, TEXT, UNKNOWN
}
