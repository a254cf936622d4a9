package com.welbefen.kit.mail.k9.mail.filter;

/**
 * Hexadecimal text for bytes, e.g. certificate fingerprints.
 */
public class Hex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lower-case hex digits per byte, high nibble first: {0x1f, 0xa0} gives "1fa0".
     */
    public static char[] encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0, j = 0; i < data.length; i++) {
            out[j++] = DIGITS[(data[i] >> 4) & 0x0f];
            out[j++] = DIGITS[data[i] & 0x0f];
        }
        return out;
    }
}
