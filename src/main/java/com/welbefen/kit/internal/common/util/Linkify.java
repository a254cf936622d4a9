package com.welbefen.kit.internal.common.util;

import android.text.Spannable;

/**
 * Finds links in text through the platform's Linkify, with the same mask bits (web 1, email 2,
 * phone 4, map 8). Street addresses are not searched for: the platform looks them up through
 * WebView, which may be missing, so bit 8 is ignored.
 */
public class Linkify {

    public static boolean addLinks(Spannable text, int mask) {
        // The map bit is cleared, not refused: a mask of 8 alone finds nothing, and the result is
        // true only if some link was added.
        return android.text.util.Linkify.addLinks(text, mask & ~android.text.util.Linkify.MAP_ADDRESSES);
    }
}
