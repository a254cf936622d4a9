package com.welbefen.kit.internal.common.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES as the kit sends secrets: values are encrypted to Base64 text.
 * encrypt(key, content) is AES-128/ECB/PKCS5 with the key's UTF-8 bytes (the login encrypts the
 * password under a fresh getRawKey() nonce it sends alongside). encrypt/decrypt(iv, key, content)
 * are AES-128/CBC/PKCS5 with a 16-character IV and a per-user key. Keys and IVs shorter or longer
 * than 16 bytes are padded with zeros or cut to 16. A failure gives null.
 */
public class AESUtil {

    private static final String NONCE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A fresh random 16-character key (a one-off nonce). */
    public static String getRawKey() {
        // 16 characters drawn from 62 with SecureRandom. All are ASCII, so the UTF-8 key is
        // exactly 16 bytes and needs no padding.
        StringBuilder key = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            key.append(NONCE_CHARS.charAt(RANDOM.nextInt(NONCE_CHARS.length())));
        }
        return key.toString();
    }

    public static String encrypt(String key, String content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes16(key), "AES"));
            // NO_WRAP keeps the Base64 on one line with no trailing newline, so it can go into a
            // form field or JSON as it is.
            return Base64.encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    public static String encrypt(String iv, String key, String content) {
        try {
            byte[] out = cbc(Cipher.ENCRYPT_MODE, iv, key).doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    public static String decrypt(String iv, String key, String encrypted) {
        try {
            // A wrong key or IV usually fails the padding check, and malformed Base64 throws
            // IllegalArgumentException; both give null.
            byte[] out = cbc(Cipher.DECRYPT_MODE, iv, key).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static Cipher cbc(int mode, String iv, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Decrypting needs the same iv and key as encrypting; the IV is not carried in the output.
        cipher.init(mode, new SecretKeySpec(bytes16(key), "AES"), new IvParameterSpec(bytes16(iv)));
        return cipher;
    }

    private static byte[] bytes16(String value) {
        // Zero bytes are added, or the tail cut, to make 16. A 10-byte key gains 6 zeros. A
        // 16-character key with non-ASCII characters is over 16 bytes in UTF-8, so its tail is
        // lost.
        return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), 16);
    }
}
