/*
 * Records a pushed revoke in a queue kept as a JSON array string in shared preferences, then asks
 * RevokeMessageDetector to work through it. Each signal is first checked against
 * ConversationMessageHistoryUtil by message id and user id. A duplicate therefore neither
 * re-queues nor retriggers the detector. The stored queue is read, appended to and written back
 * whole on every new signal.
 */
package com.welbefen.kit.internal.core.push.handle;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.internal.core.push.PushDataReceiver;
import com.welbefen.kit.internal.im.assist.RevokeMessageDetector;
import com.welbefen.kit.internal.im.util.ConversationMessageHistoryUtil;

/**
 * A pushed revoke ("revoke_message"): the revoke (message_id, conversation_id, network_id,
 * revoker_id) is queued with the time it came, and RevokeMessageDetector applies the queue, so a
 * revoke whose message is not stored yet is applied once it is. A repeated signal is ignored.
 */
public class RevokeConversationMessageHandler implements PushDataHandler {

    @Override
    public boolean handleMessage(Context context, JSONObject message, PushDataReceiver.PushDataHandleListener listener) {
        if (!getMessageType().equals(message.getString("type"))) {
            return false;
        }
        JSONObject data = message.getJSONObject("data");
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (data != null && account != null) {
            int messageId = data.getIntValue("message_id");
            // the revoked message is keyed by the user's identity in the message's network
            String identity = account.getNetworkIdentifyMap().get(data.getString("network_id"));
            // An unmapped network id falls back to the current identity's id. For example, a
            // network_id mapped to "123" gives userId 123.
            int userId = identity != null ? Integer.parseInt(identity) : account.getCurrentIdentity().getId();
            ConversationMessageHistoryUtil history = ConversationMessageHistoryUtil.getInstace();
            // The history is checked and updated before anything is queued, so a second delivery
            // of the same revoke for the same user stops here.
            if (!history.checkRevokedSignalHistory(messageId, userId)) {
                history.addRevokedSignalHistory(messageId, userId);
                MXSharePreferenceUtils preferences = new MXSharePreferenceUtils(context);
                String stored = preferences.getString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_REVOKE_SYNC_NO_HANDLE, "");
                // An absent or empty stored value starts a fresh array. Otherwise the earlier
                // entries stay and the new one is appended after them.
                JSONArray queue = stored == null || stored.isEmpty() ? new JSONArray() : JSONArray.parseArray(stored);
                JSONObject entry = new JSONObject();
                entry.put("message_id", messageId);
                entry.put("conversation_id", data.getIntValue("conversation_id"));
                entry.put("network_id", data.getIntValue("network_id"));
                entry.put("revoker_id", data.getIntValue("revoker_id"));
                // The arrival time is kept as epoch milliseconds with each entry.
                entry.put("local_store_time", System.currentTimeMillis());
                queue.add(entry);
                // The whole queue is written back before the detector is called with only the
                // context, so the new entry is already in storage when it runs.
                preferences.saveString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_REVOKE_SYNC_NO_HANDLE, queue.toJSONString());
                RevokeMessageDetector.getIntance().handleLocalStoreRevokeMsg(context);
            }
        }
        listener.onFinish();
        return true;
    }

    @Override
    public String getMessageType() {
        return Constant.MQTT_PUSH_DATA_REVOKE_MESSAGE;
    }
}
