package com.welbefen.kit.internal.core.downloader;

import com.welbefen.kit.api.bean.MXError;

/**
 * The listener interface for receiving downloadTask events.
 */
public interface DownloadTaskListener {

    /**
     * This method will call before download task begin.
     *
     * @param task
     *            the task
     */
    void preDownload(DownloadTask task);

    /**
     * This method will call when download cancelled.
     *
     * @param task
     *            the task
     */
    void cancelDownload(DownloadTask task);

    /**
     * This method will call when download finished successful.
     *
     * @param task
     *            the task
     */
    void finishDownload(DownloadTask task);

    /**
     * This method will call when download finished with error.
     *
     * @param task
     *            the task
     * @param error
     *            the error
     */
    void errorDownload(DownloadTask task, MXError error);

    /**
     * This method will call when download progress is updated.
     *
     * @param task
     *            the task
     */
    void updateProcess(DownloadTask task);

}
