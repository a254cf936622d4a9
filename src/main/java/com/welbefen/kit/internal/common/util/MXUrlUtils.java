package com.welbefen.kit.internal.common.util;

import android.text.TextUtils;

import com.welbefen.kit.MXKit;

import java.io.File;

/**
 * 修改URL的工具类
 *
 */
public final class MXUrlUtils {

    private MXUrlUtils() {
        throw new AssertionError();
    }

    public static String inspectUrl(String uri) {
        // Null or empty input gives null, not the bare host.
        if (TextUtils.isEmpty(uri)) return null;

        if (uri.startsWith("file://") || uri.startsWith("http")) {
            return uri;
        } else {
            if (uri.startsWith("http")) {
                // not handle
            } else if (uri.startsWith("/")) {
                // The leading slash already separates host and path, so "/a.png" becomes host +
                // "/a.png".
                uri = MXKit.getInstance().getKitConfiguration().getServerHost() + uri;
            } else if (!uri.startsWith("http") && !uri.startsWith("/")) {
                // Adds a separator, so "a.png" becomes host + "/" + "a.png", since File.separator
                // is "/" on Android.
                uri = MXKit.getInstance().getKitConfiguration().getServerHost() + File.separator + uri;
            }
        }
        return uri;
    }

}
