package com.welbefen.kit.permission.listener;

/**
 * Told when the app may draw over other apps.
 */
public interface AppPermissionListener {

    /**
     * Called at once when the permission is already held.
     */
    void handleOverLaySuccess();
}
