/*
 * Shared settings and message codes for the Wi-Fi debug link. SERVER_HOST and SERVER_PORT start
 * empty and zero, which the download manager treats as no server; the heartbeat JSON carries code
 * 4.
 */
package com.welbefen.kit.plugin.android.dev.debug.wifi.socket;

/**
 * 连接TCP服务器所需常量
 */
public class Constant {
    static public String SERVER_HOST = "";

    static public int SERVER_PORT = 0;

    static public final int MX_SYNC_START_CODE = 1;
    static public final int MX_SYNC_REPLY_CODE = 2;
    static public final int MX_SYNC_FILE_PATH_CODE = 3;
    static public final int MX_HEART_BEAT_CODE = 4;
    static public final int MX_CURRENT_PORT_CODE = 7;
    static public final int MX_SEND_LOG_CODE = 8;
    static public final int MX_SYNC_REMOTE_PAGE_CODE = 9;

    static public final String MX_WF_HEART_BEAT_CONTENT = "{\"command\":4}";

    static public int MX_SYNC_UPDATE_TYPE = 1;
    static public int MX_SYNC_UPDATE_ALL_TYPE = 1;
    /**
     * Left at the int default of 0, while the other two update types are 1.
     */
    static public int MX_SYNC_UPDATE_INCREMENT_TYPE;

    public static final String MX_DEBUG_MESSAGE_ACTION = "mx_debug_message_action";

}
