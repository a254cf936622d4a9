package com.welbefen.kit.internal.core.push.handle;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.core.push.PushDataReceiver;

/**
 * Handles the pushed payloads whose "type" equals getMessageType(). handleMessage returns true
 * when it took the payload; the listener's onFinish tells the push service it may stop.
 */
public interface PushDataHandler {

    /**
     * The shown handlers return false without calling the listener when the type is not theirs;
     * when they return true they have already called onFinish.
     */
    boolean handleMessage(Context context, JSONObject message, PushDataReceiver.PushDataHandleListener listener);

    String getMessageType();
}
