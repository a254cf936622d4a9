// Stand-in for Xiaomi MiPush's PushMessageReceiver: the push client's broadcasts (command results,
// pass-through and notification messages), each handed to its callback.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_MESSAGE_KIND = "kind";

    @Override
    public void onReceive(Context context, Intent intent) {
        Object command = intent.getSerializableExtra(EXTRA_COMMAND);
        if (command instanceof MiPushCommandMessage) {
            MiPushCommandMessage message = (MiPushCommandMessage) command;
            if ("register".equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            }
            onCommandResult(context, message);
            return;
        }
        Object pushed = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (pushed instanceof MiPushMessage) {
            String kind = intent.getStringExtra(EXTRA_MESSAGE_KIND);
            if ("arrived".equals(kind)) {
                onNotificationMessageArrived(context, (MiPushMessage) pushed);
            } else if ("clicked".equals(kind)) {
                onNotificationMessageClicked(context, (MiPushMessage) pushed);
            } else {
                onReceivePassThroughMessage(context, (MiPushMessage) pushed);
            }
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
