/*
 * Reloads one network's app list when an app-center change is pushed, then broadcasts a refresh
 * request to the app-center screens. It acts only when a user is cached with a current identity.
 * The identity comes from the account's network-to-identity map for the payload's network. If
 * there is no such identity, it falls back to the current identity and that identity's network.
 * Once the type matches, the listener is finished and the payload is claimed whether or not
 * anything was reloaded.
 */
package com.welbefen.kit.internal.core.push.handle;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.push.PushDataReceiver;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;

/**
 * An app-center change ("app_store"): the apps of the network it names (the current network when
 * it names none the user belongs to) are loaded again and the app center is told to reload.
 */
public class AppCenterMessageHandler implements PushDataHandler {

    @Override
    public boolean handleMessage(Context context, JSONObject message, PushDataReceiver.PushDataHandleListener listener) {
        // A payload of another type is declined so the caller can offer it to another handler, and
        // onFinish is not called in that case.
        if (!getMessageType().equals(message.getString("type"))) {
            return false;
        }
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account != null && account.getCurrentIdentity() != null) {
            JSONObject data = message.getJSONObject("data");
            String networkId = data == null ? null : data.getString("network_id");
            // The identity and the network always come from the same source: the payload's network
            // with its mapped identity, or both from the current identity. For example, with no
            // data or an unmapped network id, both are replaced, so the two never mix.
            String identity = networkId == null ? null : account.getNetworkIdentifyMap().get(networkId);
            if (identity == null) {
                identity = String.valueOf(account.getCurrentIdentity().getId());
                networkId = String.valueOf(account.getCurrentIdentity().getNetwork_id());
            }
            AppCenterController.getInstance().loadCurrentNetworkApps(context, Integer.parseInt(identity),
                    Integer.parseInt(networkId), null);
            Intent intent = new Intent("com.welbefen.appstore.refresh");
            intent.putExtra("com.welbefen.appstore.refresh.isNeedReoload", true);
            // The broadcast reaches only receivers holding the kit's signature permission, and the
            // extra asks them for a full reload.
            context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
        }
        // Also reached when no user is logged in, so the push service is released either way.
        listener.onFinish();
        return true;
    }

    @Override
    public String getMessageType() {
        return Constant.MQTT_PUSH_DATA_APPSTORE;
    }
}
