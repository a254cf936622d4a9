package com.welbefen.kit.health.utils;

/**
 * The stored step count is one string "day,steps", e.g. "2024-05-01,3500".
 */
public class StringUtils {

    /** No steps yet today. */
    public static String getDefaultVal() {
        return DateUtils.getcurrentDay() + ",0";
    }

    /** Splits a stored value into {day, steps}; anything else counts as no steps today. */
    public static String[] handleSpValue(String value) {
        // split drops trailing empty parts, so "day," yields one part and falls back to no steps,
        // as null does.
        String[] values = value == null ? null : value.split(",");
        if (values == null || values.length != 2) {
            values = getDefaultVal().split(",");
        }
        return values;
    }
}
