/*
 * Hashes the UTF-8 bytes of a string with SHA-1 and returns the 20-byte digest as 40 lowercase hex
 * characters. Each byte gives two characters.
 */
package com.welbefen.kit.internal.common.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Util {
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // The high nibble is written first and the low nibble on the loop's second pass, so
            // the byte 0x3F gives "3f". The mask keeps negative bytes in the range 0 to 15.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        md.update(text.getBytes("UTF-8"));
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }
}
