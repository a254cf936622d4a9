package com.welbefen.kit.internal.core.push.handle;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.push.PushDataReceiver;

/**
 * A work-circle notification ("notification"): the circle of the identity it is for (the current
 * one when the payload names no known network) gets its unread mark and refresh mark, the unseen
 * counts are dispatched and an open circle screen is told to reload.
 */
public class CircleNotificationMessageHandler implements PushDataHandler {

    @Override
    public boolean handleMessage(Context context, JSONObject message, PushDataReceiver.PushDataHandleListener listener) {
        if (!getMessageType().equals(message.getString("type"))) {
            return false;
        }
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account != null && account.getCurrentIdentity() != null) {
            JSONObject data = message.getJSONObject("data");
            // With no data, or an unknown network, the current identity is used; only the identity
            // id is needed here.
            String identity = data == null ? null : account.getNetworkIdentifyMap().get(data.getString("network_id"));
            if (identity == null) {
                identity = String.valueOf(account.getCurrentIdentity().getId());
            }
            MXPreferenceEngine.getInstance(context).saveCircleTotalUnreadMark(identity);
            MXContext.getInstance().saveCircleRefreshMark();
            WBSysUtils.sendDispatchUnseen(context, false);
            // Only receivers holding the app signature permission get the refresh.
            context.sendBroadcast(new Intent("com.welbefen.refreshhome"), MXKit.getInstance().getAppSignaturePermission());
        }
        // This is called whether or not a user is signed in.
        listener.onFinish();
        return true;
    }

    @Override
    public String getMessageType() {
        return Constant.MQTT_PUSH_DATA_NOTIFICATION;
    }
}
