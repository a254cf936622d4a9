package com.welbefen.kit.internal.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small text helpers: numbers, the first link in a text, and query parameters added to URLs.
 */
public class CommonUtils {

    /**
     * Must match the whole text: no plus sign, exponent or spaces. "1." and ".5" are false.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * Matching stops at spaces, but a trailing ',', ';' or ')' counts as part of the link.
     */
    private static final Pattern URL = Pattern.compile("(https?|ftp)://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+",
            Pattern.CASE_INSENSITIVE);

    /** True for a plain decimal number such as "23", "-4" or "1.5". */
    public static boolean isNumeric(String text) {
        return text != null && NUMBER.matcher(text).matches();
    }

    /** The first http(s) or ftp address in the text, or null. */
    public static String getFirstURLFromTextContent(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = URL.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Adds "name=value" parameters to a URL's query, before any "#fragment"; with inFragment they
     * go into the fragment instead (for pages that route by the fragment).
     */
    public static String addParamsToUrl(String url, String params, boolean inFragment) {
        // Params are appended as given; nothing here encodes them.
        if (url == null || params == null || params.isEmpty()) {
            return url;
        }
        int hash = url.indexOf('#');
        if (inFragment && hash >= 0) {
            // The fragment keeps its own query: "a#/p?x=1" with "y=2" gives "a#/p?x=1&y=2". A '?'
            // before the '#' does not count here.
            return url + (url.indexOf('?', hash) >= 0 ? "&" : "?") + params;
        }
        String base = hash >= 0 ? url.substring(0, hash) : url;
        String fragment = hash >= 0 ? url.substring(hash) : "";
        // "a?x=1#top" with "y=2" gives "a?x=1&y=2#top". This path is also taken when inFragment is
        // set but the URL has no '#'.
        return base + (base.indexOf('?') >= 0 ? "&" : "?") + params + fragment;
    }
}
