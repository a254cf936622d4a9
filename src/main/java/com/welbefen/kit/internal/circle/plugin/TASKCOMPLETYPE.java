package com.welbefen.kit.internal.circle.plugin;

/**
 * Completion filter of a task list request: finished only, unfinished only, or both.
 */
public enum TASKCOMPLETYPE {
    /**
     * YES means finished only, NO means unfinished only, and ALL means both.
     */
    TASK_COMPLETION_YES, TASK_COMPLETION_NO, TASK_COMPLETION_ALL
}
