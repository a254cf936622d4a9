/*
 * Callbacks for a download: start, progress as current and total, completion, and an error
 * message.
 */
package com.welbefen.kit.internal.core.downloader;

public interface DownloaderListener {
    public void start();

    public void progress(long current, long total);

    public void completed();

    public void error(String message);
}
