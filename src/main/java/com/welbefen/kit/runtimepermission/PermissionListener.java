package com.welbefen.kit.runtimepermission;

import java.util.List;

/**
 * The outcome of a PermissionRequest: all granted, or the refused permissions, split into those the
 * platform says to explain (onShouldShowRationale) and those refused for good (onDenied).
 */
public interface PermissionListener {

    void onGranted();

    /**
     * Refused permissions for which the platform shows no rationale.
     */
    void onDenied(List<String> deniedPermissions);

    /**
     * Refused permissions to explain. When any exist, onDenied is not called for the same request.
     */
    void onShouldShowRationale(List<String> deniedPermissions);
}
