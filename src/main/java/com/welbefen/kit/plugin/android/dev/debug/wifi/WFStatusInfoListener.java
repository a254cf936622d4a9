package com.welbefen.kit.plugin.android.dev.debug.wifi;

/**
 * What the Wi-Fi debug screen shows: the channel's log lines and its connection state.
 */
public interface WFStatusInfoListener {

    /**
     * May be called off the main thread. The debug screen moves each call to its UI thread.
     */
    void printLog(String log);

    void connected();

    void disconnect();

    void reconnect();
}
