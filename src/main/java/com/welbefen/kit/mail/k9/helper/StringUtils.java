package com.welbefen.kit.mail.k9.helper;

/**
 * Text helpers.
 */
public class StringUtils {
    /**
     * White space counts as content; only null and "" give true.
     */
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
