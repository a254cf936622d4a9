/*
 * Hashes with MD5 and renders the 16-byte digest as 32 lower-case hex digits. A string is hashed
 * from its UTF-8 bytes in one call, and a file by streaming its bytes through the same digest
 * before the one hex conversion.
 */
package com.welbefen.kit.internal.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex, of a string's UTF-8 bytes or of a file's contents.
 */
public class MD5Util {

    public static String getMD5String(String content) {
        MessageDigest md5 = md5();
        return hex(md5.digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    public static String getFileMD5String(File file) throws IOException {
        MessageDigest md5 = md5();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8 KB chunks, so a large file never has to fit in memory, and feeds in only
            // the count actually read each time.
            while ((read = in.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
        } finally {
            // Closes the stream even when a read throws; the IOException then reaches the caller.
            in.close();
        }
        return hex(md5.digest());
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must support, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x prints a byte unsigned in two digits: 0x0A gives "0a" and -1 gives "ff".
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
