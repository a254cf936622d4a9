package com.welbefen.kit.internal.common.util;

/**
 * The network list tabs, in tab order: the user's own networks, related networks, and the ones
 * the user joined.
 */
public enum NetworkListType {
    /**
     * Declaration order is the tab order, so reordering moves tabs.
     */
    NETWORK_OURS, NETWORK_RELETAVE, NETWORK_MINE
}
