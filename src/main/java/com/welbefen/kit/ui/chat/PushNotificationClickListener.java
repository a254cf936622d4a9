/*
 * Handles a tap on a third-party push notification by reading the pushed payload stored in shared
 * preferences under CUSTOM_NOTIFICATION_MSG_KEY. The payload is a JSON array. An app_url in it
 * launches an app by URL; otherwise an mId is looked up as a chat message and its conversation is
 * entered. When a gesture or password check is active, the target goes to the password entry
 * screen instead. The stored payload is cleared after a handled target, so the same tap is not
 * replayed.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.internal.screenlock.PasswordEntryHelper;
import com.welbefen.kit.utils.logutils.MXLog;

public class PushNotificationClickListener implements MXKit.MXCustomPushNotificationClickListener {

    /**
     * Per-instance monitor, so taps on the same listener are handled one at a time and two cannot
     * act on one stored payload at once.
     */
    private Object lock = new Object();

    @Override
    public void handleNotificationClick(Context context) {
        synchronized (lock) {
            MXLog.e("MXTabActivity", "[PushNotificationClickListener] start handle third push notification");
            MXSharePreferenceUtils preferenceUtils = new MXSharePreferenceUtils(context);
            String localPushMsgString = preferenceUtils.getString("CUSTOM_NOTIFICATION_MSG_KEY");
            MXLog.e("MXTabActivity", "[PushNotificationClickListener] from local store message is " + localPushMsgString);
            // This marker value ends the handling and is left in place.
            if (TextUtils.equals(localPushMsgString, "NO_UNIQUE_IDENTIFIER")) {
                return;
            }
            if (!MXKit.getInstance().isClientTabIsExist()) {
                MXLog.e("MXTabActivity", "[PushNotificationClickListener] ClientTabActivity is not exist, so return");
                return;
            }

            try {
                JSONArray values = JSONArray.parseArray(localPushMsgString);
                // An empty or unparseable payload, a missing client tab, no current user, no mId
                // or an unknown message each return before the payload is cleared. Parse errors
                // land in the catch.
                if (values == null || values.size() == 0)
                    return;
                MXCurrentUser current_user = MXAPI.getInstance(context).currentUser();
                if (current_user == null) {
                    return;
                }

                String mId = null;
                String thirdMessageUrl = null;
                // Later entries overwrite earlier ones, so the last mId and the last app_url win.
                // For example, [{"mId":"a"},{"app_url":"u"}] yields both, and the URL branch runs.
                for (int i = 0; i < values.size(); i++) {
                    JSONObject jsonObject = values.getJSONObject(i);
                    if (jsonObject.containsKey("mId")) {
                        mId = jsonObject.getString("mId");
                    }
                    if (jsonObject.containsKey("app_url")) {
                        thirdMessageUrl = jsonObject.getString("app_url");
                    }
                }

                if (!TextUtils.isEmpty(thirdMessageUrl)) {
                    // The URL is passed on to the password screen with -999 where a conversation
                    // id would go. The payload is then cleared so it is not used again.
                    if (MXKit.getInstance().isGesturePwdViewEnabled(context) || MXKit.getInstance().isPasswordCheckActive()) {
                        MXLog.e("MXTabActivity", "[PushNotificationClickListener] pass check page is show, return this handler");
                        PasswordEntryHelper.getInstance().showPasswordEntry(context, current_user.getLoginName(), MXConstants.MXScreenlock.PWD_SCREEN_MODE_BACKGROUND, -1, true,
                                -999, thirdMessageUrl);
                        preferenceUtils.saveString("CUSTOM_NOTIFICATION_MSG_KEY", "");
                        return;
                    }
                    MXUIEngine.getInstance().getAppCenterManager().launchAppByUrl(context, thirdMessageUrl);
                } else {
                    if (TextUtils.isEmpty(mId)) {
                        MXLog.e("MXTabActivity", "[PushNotificationClickListener] mId is null, return this handler");
                        return;
                    } else {
                        ConversationMessage message = MXUIEngine.getInstance().getChatManager().getConversationMessageById(context, mId, current_user.getId());
                        if (message == null) {
                            MXLog.e("MXTabActivity", "[PushNotificationClickListener] message is null, return this handler");
                            return;
                        }

                        if (MXKit.getInstance().isGesturePwdViewEnabled(context) || MXKit.getInstance().isPasswordCheckActive()) {
                            MXLog.e("MXTabActivity", "[PushNotificationClickListener] pass check page is show, return this handler");
                            // Same check as the URL branch, but the conversation id is passed
                            // instead of a URL.
                            PasswordEntryHelper.getInstance().showPasswordEntry(context, current_user.getLoginName(), MXConstants.MXScreenlock.PWD_SCREEN_MODE_BACKGROUND, -1, true,
                                    message.getConversation_id(), null);
                            preferenceUtils.saveString("CUSTOM_NOTIFICATION_MSG_KEY", "");
                            return;
                        }
                        MXUIEngine.getInstance().getChatManager().autoEnterChat(context, message.getConversation_id());
                    }
                }

                // Reached only after a launch or a chat entry returns without throwing.
                preferenceUtils.saveString("CUSTOM_NOTIFICATION_MSG_KEY", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
