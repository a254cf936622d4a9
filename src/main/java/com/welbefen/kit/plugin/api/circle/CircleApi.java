/*
 * Exposes group ("circle") actions to a Cordova-style callback: posting a text message to a group,
 * switching the UI to a group, and remembering the group last posted to. sendTextMessage hands the
 * text to WBMessageService with a progress-dialog callback. On success it shows a toast, stores
 * the group for the current identity and returns the created object as JSON. On failure it passes
 * back the error message. Results reach the caller only when the generic callback is a
 * CallbackContext, and any other type gets nothing.
 */
package com.welbefen.kit.plugin.api.circle;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import org.apache.cordova.CallbackContext;

public class CircleApi {
    private static CircleApi instance;

    private CircleApi() {
    }

    /**
     * Creates the single instance on the first call; every later call returns that same object.
     */
    public static CircleApi getInstance() {
        if (instance == null) {
            instance = new CircleApi();
        }

        return instance;
    }

    public <T> void sendTextMessage(final Context context, final int groupId, String content, final T callBack) {
        WBMessageService messageService = new WBMessageService();

        messageService.createTextMessage(groupId, null, null, content, null, null, new WBViewCallBack(context, false, context.getString(R.string.mx_warning_dialog_title), context.getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object obj) {
                WBSysUtils.toast(context, R.string.mx_message_create_complete_toast_text, Toast.LENGTH_SHORT);
                // The group is stored only after a successful send, so a failed send leaves the
                // earlier selection as it was.
                CircleApi.this.storeSelectedGroup(context, groupId);
                // The created object is serialized with fastjson before it is handed to the
                // callback.
                if (callBack instanceof CallbackContext) {
                    ((CallbackContext) callBack).success(JSON.toJSONString(obj));
                }
            }

            @Override
            public void failure(MXError error) {
                CircleApi.this.handleError(error.getMessage(), callBack);
            }
        });
    }

    public void switchToGroup(Context context, int groupId) {
        MXUIEngine.getInstance().switchToCircle(context, groupId);
        // After the UI switch, a broadcast with the exact action "com.welbefen.forcerefresh" goes
        // out, so receivers must register for that string to react.
        Intent brocast = new Intent();
        brocast.setAction("com.welbefen.forcerefresh");
        context.sendBroadcast(brocast);
    }

    protected void storeSelectedGroup(Context context, int groupId) {
        // Needs a cached user with a current identity; the identity's id is the key the group is
        // saved under.
        MXPreferenceEngine.getInstance(context).saveUserSelectedGroup(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId(), groupId);
    }

    private <T> void handleError(String errorString, T callBack) {
        // Error text is forwarded only to a CallbackContext.
        if (callBack instanceof CallbackContext) {
            ((CallbackContext) callBack).mxError(errorString);
        }
    }
}
