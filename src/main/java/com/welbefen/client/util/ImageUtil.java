package com.welbefen.client.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    /**
     * The bitmap as JPEG at the given quality (0-100), in Base64 without line breaks.
     */
    public static String bitMap2StrByBase64(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A quality outside 0-100 throws.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // No line breaks, so the text can travel as one value; it is about 4/3 the JPEG's size.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
