package com.welbefen.kit.api;

/**
 * Marker for the factory a host app registers with MXKit.setMDMOperationManagerFactory for its
 * device-management operations; the kit only keeps it.
 */
public interface MXOperationManagerFactory {
}
