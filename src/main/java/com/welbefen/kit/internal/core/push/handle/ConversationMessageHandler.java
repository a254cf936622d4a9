/*
 * Hands a pushed conversation message to ConversationMessageHelper, passing the sync-message
 * target constant so that pushed and synced messages share one handling path. Nothing is handled
 * without a data object and a cached user, but the payload is still claimed and the listener
 * finished.
 */
package com.welbefen.kit.internal.core.push.handle;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.push.PushDataReceiver;
import com.welbefen.kit.internal.im.assist.ConversationMessageHelper;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * A pushed conversation message ("private_message"): its data is stored and shown the same way
 * as a message that arrives through a sync signal.
 */
public class ConversationMessageHandler implements PushDataHandler {

    @Override
    public boolean handleMessage(Context context, JSONObject message, PushDataReceiver.PushDataHandleListener listener) {
        if (!getMessageType().equals(message.getString("type"))) {
            return false;
        }
        JSONObject data = message.getJSONObject("data");
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (data != null && account != null) {
            // getIntValue gives 0 when the id field is absent, so such a message logs id 0.
            MXLog.log("mxmessage", "[ConversationMessageHandler] message id {}", data.getIntValue("id"));
            ConversationMessageHelper.getInstance().handleConversationMsg(context, data,
                    Constant.MQTT_PUSH_DATA_SYSTEMSYNC_TARGET_MESSAGE, account, null, true);
        }
        listener.onFinish();
        return true;
    }

    @Override
    public String getMessageType() {
        return Constant.MQTT_PUSH_DATA_CONVERSATION_MESSAGE;
    }
}
