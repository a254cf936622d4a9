package com.welbefen.kit.utils;

/**
 * Number parsing that never throws.
 */
public class NumberUtils {

    /** The decimal number in the text (surrounding spaces allowed), or 0 when there is none. */
    public static long stringToLong(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Trimmed first, so " 42 " gives 42; "3.5" or a value past the long range gives 0.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
