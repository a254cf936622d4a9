/*
 * Dispatches a pushed JSON message to the first registered handler whose getMessageType equals the
 * message's "type" field. The handler list is filled once in the constructor, so registration
 * order decides which handler wins if two report the same type. getInstance returns a lazily
 * created shared instance, and the listener is passed through unchanged to the chosen handler.
 */
package com.welbefen.kit.internal.core.push;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.core.push.handle.AppCenterMessageHandler;
import com.welbefen.kit.internal.core.push.handle.CircleNotificationMessageHandler;
import com.welbefen.kit.internal.core.push.handle.ConversationMessageHandler;
import com.welbefen.kit.internal.core.push.handle.PushDataHandler;
import com.welbefen.kit.internal.core.push.handle.RevokeConversationMessageHandler;
import com.welbefen.kit.internal.core.push.handle.SystemMasterClearMessageHandler;
import com.welbefen.kit.internal.core.push.handle.SystemResetTokenMessageHandler;
import com.welbefen.kit.internal.core.push.handle.SystemSyncMessageHandler;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class PushDataReceiver {

    private List<PushDataHandler> dataHandlerList = new ArrayList<>();
    private static Object lock = new Object();

    private static PushDataReceiver instance;

    public static PushDataReceiver getInstance() {
        // Creation happens under a static lock, so concurrent first calls share one instance; the
        // public constructor still allows separate instances.
        synchronized (lock) {
            if (instance == null) {
                instance = new PushDataReceiver();
            }
        }
        return instance;
    }

    public PushDataReceiver() {
        dataHandlerList.add(new ConversationMessageHandler());
        dataHandlerList.add(new SystemSyncMessageHandler());
        dataHandlerList.add(new SystemMasterClearMessageHandler());
        dataHandlerList.add(new SystemResetTokenMessageHandler());
        dataHandlerList.add(new CircleNotificationMessageHandler());
        dataHandlerList.add(new AppCenterMessageHandler());
        dataHandlerList.add(new RevokeConversationMessageHandler());
        dataHandlerList.add(new ActionDataHandler());
    }

    /**
     * Returns true as soon as a handler's type matches, whatever that handler's own result; a
     * message whose type matches no handler, or is absent, gives false, and a null message throws.
     */
    public boolean handleMessage(Context context, JSONObject messageJSON, PushDataHandleListener pushDataHandleListener) {
        for (PushDataHandler mpushDataHandler : dataHandlerList) {
            String messageType = messageJSON.getString("type");
            MXLog.log("mxmessage", "[push] [handleMessage]messageType  is {}", messageType);
            if (mpushDataHandler.getMessageType().equals(messageType)) {
                mpushDataHandler.handleMessage(context, messageJSON, pushDataHandleListener);
                return true;
            }
        }
        return false;
    }

    public interface PushDataHandleListener {
        public void onFinish();
    }

}
