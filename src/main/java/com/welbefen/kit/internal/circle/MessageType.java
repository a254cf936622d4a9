package com.welbefen.kit.internal.circle;

/**
 * Kind of a work-circle message, from the server's type string (see WBSysUtils.getMessageType):
 * "update" text, "mini_task" task, "event" activity, "poll" vote, "announcement"; anything else
 * comes from a third-party app.
 */
public enum MessageType {
    MESSAGE_TYPE_TEXT, MESSAGE_TYPE_TASK, MESSAGE_TYPE_ACTIVITY, MESSAGE_TYPE_POLL, MESSAGE_TYPE_ANNOUCEMENT,
    /**
     * The fallback for any type string that none of the other five match.
     */
    MESSAGE_TYPE_THIRDPART
}
