package com.welbefen.kit.internal.common.util;

import java.nio.charset.Charset;
import java.text.Collator;
import java.util.Locale;

/**
 * Pinyin-order helpers for sorting names: Chinese characters sort by their pinyin (the platform's
 * Chinese collation), names starting with a digit before the rest, and digit runs by value.
 */
public class GetPYUntl {

    /**
     * The collator compares one character at a time below, never whole names.
     */
    private static final Collator PINYIN = Collator.getInstance(Locale.CHINA);

    /** GB2312 area-position codes where each pinyin initial starts (level-1 characters). */
    private static final int[] GB_STARTS = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212,
            3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    /**
     * Twenty-three letters for twenty-four starts: the last start only closes the final range, so
     * this string must stay one shorter than GB_STARTS.
     */
    private static final String GB_LETTERS = "abcdefghjklmnopqrstwxyz";

    /**
     * The index letter of a name: the pinyin initial of a leading Chinese character, else the
     * first character itself ("" for an empty name).
     */
    public static String getFristWord(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        String first = name.trim().substring(0, 1);
        // A character GB2312 cannot encode becomes a one-byte replacement, so it skips the lookup
        // and is returned as it is.
        byte[] gb = first.getBytes(Charset.forName("GB2312"));
        if (gb.length == 2) {
            // Area and position are each stored as byte minus 0xA0; bytes 0xB0 0xA1 give 16 * 100
            // + 1 = 1601, the first start.
            int code = ((gb[0] & 0xff) - 160) * 100 + ((gb[1] & 0xff) - 160);
            for (int i = 0; i < GB_LETTERS.length(); i++) {
                // Codes at or past the last start match no range, so such characters are returned
                // as they are.
                if (code >= GB_STARTS[i] && code < GB_STARTS[i + 1]) {
                    return String.valueOf(GB_LETTERS.charAt(i));
                }
            }
        }
        return first;
    }

    /** Compares two names in pinyin order, numbers by value ("2" before "10"). */
    public static int compareDistinguishNumbers(String first, String second) {
        // Null is read as "", so it sorts before every non-empty name.
        String a = first == null ? "" : first;
        String b = second == null ? "" : second;
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int endA = digitsEnd(a, i);
                int endB = digitsEnd(b, j);
                int byValue = compareNumbers(a.substring(i, endA), b.substring(j, endB));
                if (byValue != 0) {
                    return byValue;
                }
                i = endA;
                j = endB;
            } else if (Character.isDigit(ca) != Character.isDigit(cb)) {
                // A digit sorts before any other character, so "9a" comes before "a9".
                return Character.isDigit(ca) ? -1 : 1;
            } else {
                int byPinyin = PINYIN.compare(String.valueOf(ca), String.valueOf(cb));
                if (byPinyin != 0) {
                    return byPinyin;
                }
                i++;
                j++;
            }
        }
        // The name with less left over comes first: "ab" before "abc".
        return (a.length() - i) - (b.length() - j);
    }

    private static int digitsEnd(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static int compareNumbers(String a, String b) {
        // The lookahead keeps one digit, so "000" becomes "0", not "".
        String x = a.replaceFirst("^0+(?=.)", "");
        String y = b.replaceFirst("^0+(?=.)", "");
        // A longer digit string is the larger number, and no parsing means no overflow. "007"
        // against "10" is 1 against 2 digits, so negative; "007" and "7" are equal and comparing
        // goes on.
        return x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
    }
}
