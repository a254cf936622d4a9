package com.welbefen.kit.api.callback;

/**
 * Follows a download: onStart, onProgress(done, total) as it goes, then onCompelte or onError.
 */
public interface MXDownLoaderCallback {

    void onStart();

    void onProgress(long progress, long max);

    void onCompelte();

    void onError(String error);
}
