// Stand-in for Chinaums UnifyPay's UnifyMd5: the lower-case hex MD5 digest used to sign requests.
package com.chinaums.pppay.unify;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UnifyMd5 {

    public static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
