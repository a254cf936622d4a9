package com.welbefen.kit.internal.core.proxy;

/**
 * Marker for the SOCKS socket a host app registers with MXKit.setSocksSocket; the kit only keeps it.
 */
public interface ISocksSocket {
}
