package com.welbefen.kit.plugin.android.dev.debug.wifi;

/**
 * Events of the Wi-Fi debug channel: the connection to the debug server, and the download of an
 * app package it pushes.
 */
public interface WFSyncListener {

    /** A package download starts; size is its total length in bytes. */
    void startSync(int size);

    /**
     * Reports the progress of the running package download.
     */
    void onProgress(int progress, String msg);

    void onSyncComplete(String appId);

    /**
     * Called when the package download fails.
     */
    void onSyncError();

    /** Sends a message (e.g. a log line) to the debug server. */
    void sendLog(String str);

    /**
     * Called when the connection to the debug server opens.
     */
    void onConnect();

    void onClosed();

    void onConnectError();
}
