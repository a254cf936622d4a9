/*
 * Handles Huawei push callbacks. It stores the delivered token through MXAPI and logs pass-through
 * payloads. On notification events it cancels the clicked notification, saves the "pushMsg" extra
 * to shared preferences and broadcasts an action guarded by the app's signature permission so
 * another component can pick the message up. Push connection changes are rebroadcast as
 * ACTION_UPDATEUI with type 2.
 */
package com.welbefen.kit.push.assist.huawei;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;

/**
 * 华为Push透传消息和通知栏点击事件，都在此处理
 */
public class HuaweiPushReceiver extends PushReceiver {
    public static final String TAG = "MXTabActivity";

    public static final String ACTION_UPDATEUI = "action.updateUI";

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // extras is dereferenced without a check, so this callback needs a non-null Bundle.
        Log.i(TAG, "belongId为:" + extras.getString("belongId"));
        Log.i(TAG, "Token为:" + token);
        MXAPI.getInstance(context)
                .saveKeyValue(context, "MX_PUSH_ASSISTENT_PREFERENCE_TOKEN", token);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            String content = new String(msg, "UTF-8");
            Log.i(TAG, "收到PUSH透传消息,消息内容为:" + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        // Only opened and button-click events cancel a notification, but the storing and broadcast
        // below run for every event type.
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            Log.i(TAG, "收到通知栏消息点击事件,notifyId:" + notifyId);
            // getInt returns the default 0 when "pushNotifyId" is absent, so cancel is skipped
            // then.
            if (notifyId != 0) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
        }

        String message = extras.getString("pushMsg");

        MXAPI instance = MXAPI.getInstance(context);
        // With no logged-in user this returns before saving, broadcasting or calling
        // super.onEvent.
        if (instance.currentUser() == null) return;
        Log.e(TAG, "收到通知栏消息点击事件   message  ======  " + message + "----在前台---" + MXKit.getInstance().isForeground());

        // The message is saved before the broadcast so receivers reading this key find it; it is
        // null when "pushMsg" is missing.
        new MXSharePreferenceUtils(context).saveString("CUSTOM_NOTIFICATION_MSG_KEY", message);
        Intent intent = new Intent("com.welbefen.client.auto.handle.third.push_msg");
        // Only receivers holding the app's signature permission get this broadcast.
        context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        Log.i("TAG", "Push连接状态为:" + pushState);
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATEUI);
        // Listeners on ACTION_UPDATEUI receive type 2 together with the boolean pushState.
        intent.putExtra("type", 2);
        intent.putExtra("pushState", pushState);
        context.sendBroadcast(intent);
    }
}
