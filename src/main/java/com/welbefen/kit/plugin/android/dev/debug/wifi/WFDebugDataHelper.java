/*
 * Turns each JSON message from the Wi-Fi debug server into an action on the phone, through one
 * lazily created shared instance that dispatches on the command field. A sync start stores the
 * requested update mode and is answered through the sync listener that WFSyncManager holds. A
 * package message goes to WFDebugDownLoadManager, and a page message opens MXWebActivity in a new
 * task.
 */
package com.welbefen.kit.plugin.android.dev.debug.wifi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.plugin.android.dev.debug.wifi.download.WFDebugDownLoadManager;
import com.welbefen.kit.plugin.android.dev.debug.wifi.socket.Constant;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * Acts on the debug server's messages: a sync start is answered, a package path is downloaded
 * into the debug apps folder, and a remote page is opened for debugging.
 */
public class WFDebugDataHelper {

    private static final String TAG = "app3c";

    private static WFDebugDataHelper instance;

    private WFDebugDataHelper() {
    }

    /**
     * Synchronized so that two threads asking at the same moment cannot each create their own
     * instance.
     */
    public static synchronized WFDebugDataHelper getInstance() {
        if (instance == null) {
            instance = new WFDebugDataHelper();
        }
        return instance;
    }

    /**
     * {"command":1,"type":1} starts a sync (type 1 all files, 0 changed ones) and is answered with
     * {"command":2}; {"command":3,"path":"app.zip","appId":"demo"} downloads the package;
     * {"command":9,"url":"http://..."} opens the page.
     */
    public void handleBackMessage(Context context, String message) {
        JSONObject json;
        // Malformed text is logged and dropped here, so it never throws back into the socket code
        // that delivers it.
        try {
            json = JSONObject.parseObject(message);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            return;
        }
        if (json == null) {
            return;
        }
        WFSyncListener syncListener = WFSyncManager.getInstance().getWfSyncListener();
        // getIntValue reads a missing or null command as 0, so such a message takes whichever case
        // matches 0, or else the default.
        switch (json.getIntValue("command")) {
            case Constant.MX_SYNC_START_CODE:
                if (json.containsKey("type")) {
                    // The mode is kept in a shared static, so later download code sees the value
                    // the server last sent. A start without a type key leaves the previous mode in
                    // place.
                    Constant.MX_SYNC_UPDATE_TYPE = json.getIntValue("type");
                }
                // With no sync listener registered, the server gets no reply, but the mode above
                // is still stored.
                if (syncListener != null) {
                    JSONObject reply = new JSONObject();
                    reply.put("command", Constant.MX_SYNC_REPLY_CODE);
                    syncListener.sendLog(reply.toJSONString());
                }
                break;
            case Constant.MX_SYNC_FILE_PATH_CODE:
                String path = json.getString("path");
                String appId = json.getString("appId");
                // The download needs both the package path and its app id, so an incomplete
                // message is logged and skipped.
                if (TextUtils.isEmpty(path) || TextUtils.isEmpty(appId)) {
                    MXLog.w(TAG, "sync message without path or appId: " + message);
                    return;
                }
                WFDebugDownLoadManager.getInstance().startDownloadFile(path, appId);
                break;
            case Constant.MX_SYNC_REMOTE_PAGE_CODE:
                String url = json.getString("url");
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                Intent intent = new Intent(context, MXWebActivity.class);
                intent.putExtra("debug", true);
                intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
                // NEW_TASK is needed because the context passed in need not be an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            default:
                MXLog.w(TAG, "unhandled debug message: " + message);
        }
    }
}
