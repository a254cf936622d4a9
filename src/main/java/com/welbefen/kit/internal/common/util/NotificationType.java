package com.welbefen.kit.internal.common.util;

/**
 * What a notification is about: a message, a pending request, or something else (e.g. being added
 * to a group).
 */
public enum NotificationType {

    /**
     * OTHERS covers every kind that is neither a message nor a request.
     */
    NOTIFICATION_MESSAGE, NOTIFICATION_REQUEST, NOTIFICATION_OTHERS
}
