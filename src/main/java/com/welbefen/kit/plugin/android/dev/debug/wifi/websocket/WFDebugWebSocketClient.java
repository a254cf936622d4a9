/*
 * Receives WebSocket events from the debug server and relays them. Open and close go to the status
 * listener's printLog and to the sync listener held by the WFSyncManager singleton, while errors
 * are only logged. Text messages are parsed as JSON and dispatched by their "command" field:
 * command 4 is dropped and command 7 rewrites Constant.SERVER_PORT. Any other message is
 * rebroadcast whole as a local "mx_debug_message_action" intent, but only once
 * setmLocalBroadcastManager has supplied a manager.
 */
package com.welbefen.kit.plugin.android.dev.debug.wifi.websocket;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WFStatusInfoListener;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WFSyncListener;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WFSyncManager;
import com.welbefen.kit.plugin.android.dev.debug.wifi.socket.Constant;
import com.welbefen.kit.utils.logutils.MXLog;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class WFDebugWebSocketClient extends WebSocketClient {
    private static final String Tag = "app3c";
    /**
     * Stays null until setmLocalBroadcastManager is called; while it is null, messages that would
     * be rebroadcast are dropped without notice.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    public WFDebugWebSocketClient(URI serverURI) {
        super(serverURI);
    }

    public WFDebugWebSocketClient(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }

    public WFDebugWebSocketClient(URI serverUri, Draft draft, Map<String, String> headers, int connecttimeout) {
        super(serverUri, draft, headers, connecttimeout);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        MXLog.w(Tag, "WebSocket open");
        WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
        if(l!= null){
            l.printLog("WebSocket open");
        }
        WFSyncListener wfSyncListener = WFSyncManager.getInstance().getWfSyncListener();
        if(wfSyncListener != null){
            wfSyncListener.onConnect();
        }

    }

    @Override
    public void onMessage(String message) {
        MXLog.w(Tag, "server send msg:   " + message);
        WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
        if(l!= null){
            l.printLog("received msg:   " + message);
        }

        try {
            JSONObject json = JSONObject.parseObject(message);
            // getIntValue yields 0 when the key is absent, so a JSON object without "command"
            // falls through to the rebroadcast branch.
            int command = json.getIntValue("command");
            // 4 is the command the service sends as its heartbeat, so such messages are only
            // logged above and go no further.
            if(command != 4){
                if(command == 7){
                    // Only the URI built by the service's next initClient call picks this up; the
                    // open connection keeps its port.
                    Constant.SERVER_PORT = json.getIntValue("port");
                }else{
                    Intent intent = new Intent("mx_debug_message_action");
                    intent.putExtra("message",message);
                    if (mLocalBroadcastManager != null) {
                        mLocalBroadcastManager.sendBroadcast(intent);
                    }
                }

            }

        }catch (Exception e){
            // Non-JSON text makes parseObject throw, so the message is logged here and dropped.
            MXLog.e("mx_app_warning",e);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        MXLog.w(Tag, "WebSocket close");
        WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
        if(l!= null){
            l.printLog("WebSocket close");
        }
        WFSyncListener wfSyncListener = WFSyncManager.getInstance().getWfSyncListener();
        if(wfSyncListener != null){
            wfSyncListener.onClosed();
        }
    }

    /**
     * Unlike onClose, no sync listener is told here; the service notices a dead socket when its
     * heartbeat finds the client closed.
     */
    @Override
    public void onError(Exception ex) {
        MXLog.w(Tag, "WebSocket error " + ex.getMessage());
        WFStatusInfoListener l = WFSyncManager.getInstance().getWfStatusInfoListener();
        if(l!= null){
            l.printLog("WebSocket error " + ex.getMessage());
        }

    }

    public void setmLocalBroadcastManager(LocalBroadcastManager mLocalBroadcastManager) {
        this.mLocalBroadcastManager = mLocalBroadcastManager;
    }
}
