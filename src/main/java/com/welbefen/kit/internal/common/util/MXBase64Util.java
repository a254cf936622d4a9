/*
 * Converts text to and from URL-safe Base64 on a single line, using the UTF-8 bytes of the string
 * on both sides.
 */
package com.welbefen.kit.internal.common.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class MXBase64Util {

    public static String encodeUrl(String str) throws UnsupportedEncodingException {
        // URL_SAFE uses '-' and '_' in place of '+' and '/'; NO_WRAP leaves out line breaks.
        return Base64.encodeToString(str.getBytes("UTF8"), Base64.URL_SAFE | Base64.NO_WRAP);
    }


    public static String decodeUrl(String str) throws UnsupportedEncodingException {
        return new String(Base64.decode(str,Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8");
    }

}
