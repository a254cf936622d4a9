package com.welbefen.kit.internal.core.push.handle;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.core.PushConnectService;
import com.welbefen.kit.internal.core.push.PushDataReceiver;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * The server reset the user's token ("reset_token"), as after a password change elsewhere: the
 * local session ends, push stops, and the host hears of it through the user-conflict listener's
 * onUserChangePassword, so it can send the user back to the login screen.
 */
public class SystemResetTokenMessageHandler implements PushDataHandler {

    @Override
    public boolean handleMessage(Context context, JSONObject message, PushDataReceiver.PushDataHandleListener listener) {
        if (!getMessageType().equals(message.getString("type"))) {
            return false;
        }
        MXLog.log("mxpush", "[SystemResetTokenMessageHandler] token reset by server");
        MXError error = new MXError();
        // 401, the HTTP code for unauthorised, is what the host's onUserChangePassword receives.
        error.setErrorCode(401);
        // The session is cleared and push stopped before the callback, so the host finds no live
        // session when it reacts.
        MXKit.getInstance().clear(context);
        PushConnectService.startServiceToStopMqtt(context);
        MXKit.getInstance().callbackUserChangePsd(error);
        listener.onFinish();
        return true;
    }

    @Override
    public String getMessageType() {
        return Constant.MQTT_PUSH_DATA_RESET_TOKEN;
    }
}
