package com.welbefen.kit.internal.circle;

/**
 * What a detail or edit screen did to a work-circle message; it travels back to the list in the
 * result intent's "operator" extra so the list updates or drops the item.
 */
public enum MessageOperator {
    /**
     * Enums are Serializable, so the constant itself fits an intent extra.
     */
    UPDATE, DELETE
}
