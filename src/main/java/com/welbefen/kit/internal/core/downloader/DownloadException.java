package com.welbefen.kit.internal.core.downloader;

/**
 * A download that could not be done; the message is what the user is shown.
 */
public class DownloadException extends Exception {

    /**
     * The message reaches the user as it is, so pass text that is fit to show.
     */
    public DownloadException(String message) {
        super(message);
    }
}
