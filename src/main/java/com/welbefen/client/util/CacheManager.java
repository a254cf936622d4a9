package com.welbefen.client.util;

/**
 * Holds what another app shared with this one until it can be handed on (after login, when needed).
 */
public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    private Object holdedShareContent;

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public Object getHoldedShareContent() {
        return holdedShareContent;
    }

    public void setHoldedShareContent(Object content) {
        // Only one share is held: a new one replaces the old, and null clears it.
        this.holdedShareContent = content;
    }
}
