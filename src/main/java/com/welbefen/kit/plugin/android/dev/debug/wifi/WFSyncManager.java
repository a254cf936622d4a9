package com.welbefen.kit.plugin.android.dev.debug.wifi;

import android.app.Activity;
import android.webkit.ConsoleMessage;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.plugin.android.dev.debug.wifi.socket.Constant;

/**
 * Holds who listens to the Wi-Fi debug channel (the socket service, the debug screen) and the web
 * page showing the app under debug, which a new sync closes.
 */
public class WFSyncManager {

    private static WFSyncManager instance;

    /**
     * There is at most one listener of each kind. Setting one replaces the previous, and null
     * clears it; the debug screen does this in onDestroy.
     */
    private WFSyncListener wfSyncListener;

    private WFStatusInfoListener wfStatusInfoListener;

    /**
     * Held strongly, so the activity stays reachable until this is set to null.
     */
    private Activity loadingActivity;

    private WFSyncManager() {
    }

    /**
     * Made lazily under the class lock, so every thread gets one shared instance.
     */
    public static synchronized WFSyncManager getInstance() {
        if (instance == null) {
            instance = new WFSyncManager();
        }
        return instance;
    }

    public WFSyncListener getWfSyncListener() {
        return wfSyncListener;
    }

    public void setWfSyncListener(WFSyncListener wfSyncListener) {
        this.wfSyncListener = wfSyncListener;
    }

    public WFStatusInfoListener getWfStatusInfoListener() {
        return wfStatusInfoListener;
    }

    public void setWfStatusInfoListener(WFStatusInfoListener wfStatusInfoListener) {
        this.wfStatusInfoListener = wfStatusInfoListener;
    }

    public Activity getLoadingActivity() {
        return loadingActivity;
    }

    public void setLoadingActivity(Activity loadingActivity) {
        this.loadingActivity = loadingActivity;
    }

    /** A log line for the debug server: {"command":8,"level":"ERROR","content":"..."}. */
    public String mendLogInfo(String content, ConsoleMessage.MessageLevel level) {
        JSONObject json = new JSONObject();
        json.put("command", Constant.MX_SEND_LOG_CODE);
        // A null level is sent as "LOG". For example, ("x", ERROR) gives
        // "level":"ERROR","content":"x".
        json.put("level", level == null ? ConsoleMessage.MessageLevel.LOG.name() : level.name());
        json.put("content", content);
        return json.toJSONString();
    }
}
