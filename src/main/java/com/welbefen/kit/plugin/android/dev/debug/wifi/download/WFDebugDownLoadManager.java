/*
 * Lazily created singleton that starts one background debug file download per call. It does so
 * only after a server host and a nonzero port have been set in the shared Constant fields.
 */
package com.welbefen.kit.plugin.android.dev.debug.wifi.download;

import android.text.TextUtils;

import com.welbefen.kit.plugin.android.dev.debug.wifi.socket.Constant;

public class WFDebugDownLoadManager {
    private static WFDebugDownLoadManager instance;

    private WFDebugDownLoadManager() {
    }

    public static WFDebugDownLoadManager getInstance() {
        if (instance == null)
            instance = new WFDebugDownLoadManager();
        return instance;
    }

    //開始下載
    public void startDownloadFile(String filePath, String appId) {
        // With no server configured the call returns without any listener callback, so the caller
        // gets no error.
        if (TextUtils.isEmpty(Constant.SERVER_HOST) || Constant.SERVER_PORT == 0) {
            return;
        }
        new WFDownFileTask(filePath, appId).execute();
    }
}
