package com.welbefen.kit.mail.k9.mail;

import java.util.List;

/**
 * Classes that wish to implement a pusher implementation should implement this interface.
 */
public interface Pusher {
    /**
     * Starts pushing for the named folders.
     */
    void start(List<String> folderNames);
    void refresh();
    void stop();
    int getRefreshInterval();
    /**
     * Read and written through this pair.
     */
    long getLastRefresh();
    void setLastRefresh(long lastRefresh);
}
