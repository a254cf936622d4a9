package com.welbefen.kit.internal.core.downloader;

import android.content.Context;

import com.welbefen.kit.internal.common.util.WBSysUtils;

/**
 * Network checks of the downloader.
 */
public class NetworkUtils {

    /** Whether the phone has a connected network now. */
    public static boolean isNetworkAvailable(Context context) {
        // This only says a network is connected right now; a request can still fail afterwards.
        return WBSysUtils.isNetworkConnected(context);
    }
}
