package com.welbefen.kit.internal.common.util;

/**
 * Where a server file stands on this device.
 */
public enum FileStatus {
    /**
     * The three steps in the order a download goes through them.
     */
    UNDOWNLOAD, DOWNLOADING, DOWNLOADED
}
