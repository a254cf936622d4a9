/*
 * Builds and handles chat messages that record the status of a video or voice call. handleMessage
 * parses the message body as JSON, then parses its "data" string as JSON again. It marks the
 * message invalid through ConversationMessageHelper, keeps messages that carry a duration out of
 * unread counts, and swaps the sender for the call creator. getPluginView turns a data JSON string
 * into a status row: the creator decides which side the icon sits on, and the duration or a status
 * code decides the title. Tapping the row runs several checks, then sendInvitationToAVConference
 * and startChat, which sends a permission-guarded broadcast.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppConfig;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.manager.WindowManagerHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.im.assist.ConversationMessageHelper;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.UUID;

public class VideoCallStatusPlugin extends MXChatPlugin {

    /**
     * This plugin's messages never show the unread marker.
     */
    @Override
    public boolean needShowUnreadMarker() {
        return false;
    }

    @Override
    public void createPluginMessage(Context context, MXChatPluginMessageSender sender) {

    }

    /**
     * Any parse failure, a null result or an empty "data" field returns msg unchanged. The invalid
     * flag, unread flag and sender are only changed once both JSON layers have parsed.
     */
    @Override
    public ConversationMessage handleMessage(Context context, ConversationMessage msg) {
        JSONObject jsonBody;

        try {
            jsonBody = JSON.parseObject(msg.getBody_text());
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            return msg;
        }

        if (null == jsonBody) {
            return msg;
        }

        String strBodyData = jsonBody.getString("data");
        if (TextUtils.isEmpty(strBodyData)) {
            return msg;
        }

        JSONObject jsonData;
        try {
            jsonData = JSONObject.parseObject(strBodyData);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            return msg;
        }
        if (null == jsonData) {
            return msg;
        }

        String strSenderId = jsonData.getString("chat_video_creator_id");
        // The invalid check uses the full body text, not the nested data. It is set before the
        // creator id is parsed, so it applies even when that id is missing or not numeric.
        boolean isVideoMessageInvalidate = ConversationMessageHelper.getInstance().isInvalidateMessage(context, msg, msg.getBody_text());
        msg.setInvalidate(isVideoMessageInvalidate);
        MXLog.log("mxvideo", "handle message is invalidate");
        // 0 means no usable creator. Integer.parseInt throws NumberFormatException for null or
        // non-numeric text, so a missing or bad id leaves 0 and the original sender stays. For
        // example, "42" makes 42 the sender, while "abc" changes nothing.
        int senderId = 0;
        try {
            senderId = Integer.parseInt(strSenderId);
        } catch (NumberFormatException e) {
            MXLog.e("mx_app_warning", e);
        }

        // Messages with a non-empty duration are flagged so they don't add to unread totals.
        if (jsonData.containsKey("chat_video_duration") && !TextUtils.isEmpty(jsonData.getString("chat_video_duration"))) {
            msg.setIgnoreUnreadCount(true);
        }

        if (senderId != 0) {
            MXLog.log("mxvideo", "handle message id is {} and creater id is {} ", msg.getMessage_id(), senderId);
            msg.setSender_id(senderId);
        }
        return msg;
    }

    /**
     * Unlike handleMessage, jsonBody here is parsed directly as the data object, not as the
     * wrapper holding "data". Returns null if parsing fails or yields null.
     */
    @Override
    public View getPluginView(Context context, String jsonBody, int position) {
        String strAppID = null;
        JSONObject jsonData;
        try {
            jsonData = JSONObject.parseObject(jsonBody);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            jsonData = null;
        }

        if (jsonData != null) {
            View videoMessageView = LayoutInflater.from(context).inflate(R.layout.mx_video_status_from, null);
            TextView tvVideoTitle = (TextView) videoMessageView.findViewById(R.id.tv_mx_video_status_name);
            ImageView ivFrom = (ImageView) videoMessageView.findViewById(R.id.icon_mx_video_status_from);
            ImageView ivTo = (ImageView) videoMessageView.findViewById(R.id.icon_mx_video_status_to);
            // getIntValue gives 0 when the key is absent. No branch of getNameValue matches 0, so
            // the title falls back to null.
            int nameCode = jsonData.getIntValue("chat_video_code");
            String strDuration = jsonData.getString("chat_video_duration");

            int currentUserId = MXAPI.getInstance(context).currentUser().getId();
            int senderId = 0;

            // Without a creator id the icons keep their layout visibility and senderId stays 0.
            // The title branch then treats the call as self-created only when the current user's
            // id is also 0.
            if (jsonData.containsKey("chat_video_creator_id")) {
                String createrId = jsonData.getString("chat_video_creator_id");
                MXLog.log("mxvideo", "creater id is {} and currentUserId is {} ", createrId, currentUserId);
                try {
                    senderId = Integer.parseInt(createrId);
                } catch (NumberFormatException e) {
                    MXLog.e("mx_app_warning", e);
                }
                MXLog.log("mxvideo", "senderId is {} and currentUserId is {}", senderId, currentUserId);

                // current send video message, set icon to right.
                if (senderId == currentUserId) {
                    ivFrom.setVisibility(View.GONE);
                    ivTo.setVisibility(View.VISIBLE);
                } else {
                    ivFrom.setVisibility(View.VISIBLE);
                    ivTo.setVisibility(View.GONE);
                }
            }

            if (jsonData.containsKey("chat_video_app_id")) {
                strAppID = jsonData.getString("chat_video_app_id");
            }
            // A duration takes precedence over the status code. The duration text is put into the
            // localized time string.
            if (!TextUtils.isEmpty(strDuration)) {
                tvVideoTitle.setText(String.format(context.getString(R.string.chat_video_status_video_time), strDuration));
            } else {
                tvVideoTitle.setText(getNameValue(context, nameCode, senderId == currentUserId));
            }

            // If "chat_video_type" can't be read as an int, the JSONException is logged and the
            // row is returned without a click listener.
            try {
                int conferenceType = jsonData.getIntValue("chat_video_type");
                videoMessageView.setOnClickListener(new OnVideoClickListener(context, conferenceType, strAppID));
            } catch (JSONException e) {
                MXLog.e("mx_app_warning", e);
            }
            return videoMessageView;
        }
        return null;
    }

    /**
     * strServerAddress holds the launcher params JSON, which generateRoomID parses. A non-numeric
     * conversation id becomes 0 before the lookup. If the conversation can't be found, nothing is
     * sent.
     */
    private void sendInvitationToAVConference(Context context, String strServerAddress, String strConversationId, int iType, boolean isSingle, String strAppID) {
        String strRoomId = generateRoomID(strServerAddress);
        String strUserAvatar = MXAPI.getInstance(context).currentUser().getAvatarUrl();
        int iCurrentID = MXAPI.getInstance(context).currentUser().getId();

        int iConversationId = 0;
        try {
            iConversationId = Integer.parseInt(strConversationId);
        } catch (NumberFormatException e) {
            MXLog.e("mx_app_warning", e);
        }

        //check the conversation info exist or not,if the conversation is not exist, then return
        if (MXUIEngine.getInstance().getChatManager().getMXConversation(context, iCurrentID, iConversationId) == null) {
            return;
        }
        startChat(context, strServerAddress, strRoomId, iConversationId, iType, isSingle, strAppID);
    }

    /**
     * -999 means there is no current conversation. Only other ids add the room name, the other
     * party's ids, name and avatar, and the user's own avatar. The conversation returned by
     * getConversationByID is dereferenced without a null check.
     */
    private void startChat(Context context, String strServerAddress, String strRoomId, int iConversationId, int iType, boolean fromSingle, String strAppID) {
        Intent intent = new Intent();
        intent.setAction("com.welbefen.client.video.callback");
        intent.putExtra("appID", strAppID);
        intent.putExtra("video_server_address", strServerAddress);
        intent.putExtra("from_single", true);
        intent.putExtra("conversation_room_id", strRoomId);

        int iCurrentID = MXAPI.getInstance(context).currentUser().getId();

        if (iConversationId != -999) {
            intent.putExtra("conversation_room_name", String.valueOf(iConversationId));

            Conversation conversation = MXUIEngine.getInstance().getChatManager().getConversationByID(context, iConversationId, iCurrentID);
            intent.putExtra("call_in_user_id", conversation.getInterlocutor_user_ids());
            intent.putExtra("call_in_user_name", conversation.getInterlocutor_user_name());
            intent.putExtra("avatar_url", conversation.getAvatar_url());
            intent.putExtra("my_avatar_url", MXAPI.getInstance(context).currentUser().getAvatarUrl());
        }

        intent.putExtra("call_out_user_id", MXAPI.getInstance(context).currentUser().getId());
        intent.putExtra("video_or_voice", iType);
        intent.putExtra("mode", 0);
        // Only receivers holding the app signature permission from MXKit receive this broadcast.
        context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());


    }

    /**
     * Makes a random UUID, which is 36 characters with four hyphens. If the JSON has a non-null
     * "av_sdk" value, the hyphens are stripped, leaving 32 hex characters. Otherwise the UUID is
     * returned as is.
     */
    private String generateRoomID(String strJsonTemp) {
        String strRoomId = UUID.randomUUID().toString();
        JSONObject jsonObjectTemp = JSONObject.parseObject(strJsonTemp);
        String strAVSdk = jsonObjectTemp.getString("av_sdk");
        if (strAVSdk != null) {
            strRoomId = strRoomId.replace("-", "");
        }

        return strRoomId;
    }

    /**
     * A non-static inner class, so onClick can call the outer plugin's private invitation methods.
     * It keeps the conference type and app id captured when the row was built.
     */
    class OnVideoClickListener implements View.OnClickListener {
        private int mConferenceType;
        private String mStrAppID;
        public Context mContext;

        private OnVideoClickListener(Context context, int conferenceType, String strAppID) {
            mContext = context;
            mConferenceType = conferenceType;
            mStrAppID = strAppID;
        }

        @Override
        public void onClick(View v) {
            UserAccount ua = MXCacheManager.getInstance().getCurrentUser();
            if (ua == null || ua.getCurrentIdentity() == null) {
                return;
            }
            AppConfig ac = AppCenterController.getInstance().getAppConfigByScheme(mContext, "video://", ua.getCurrentIdentity().getId());
            String appLauncherParams = AppCenterManager.getAppLauncherParams(mContext);
            if (ac == null || appLauncherParams == null) {
                WBSysUtils.toast(mContext, mContext.getString(R.string.mx_app_store_app_install_alert), Toast.LENGTH_SHORT);
                return;
            }

            boolean hasOnVideo = WindowManagerHelper.getInstance().checkExistConference();
            if (hasOnVideo) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.video_conference_ongoing), Toast.LENGTH_LONG).show();
                return;
            }

            int iConversationId = MXContext.getInstance().getCurrentConversationID();
            // With no current conversation (-999) the tap does nothing. Type 0 or 1 is passed on
            // as video_or_voice; any other type sends nothing.
            if (iConversationId != -999) {
                if (mConferenceType == 0) {
                    sendInvitationToAVConference(mContext, appLauncherParams, String.valueOf(iConversationId), 0, false, mStrAppID);
                } else if (mConferenceType == 1) {
                    sendInvitationToAVConference(mContext, appLauncherParams, String.valueOf(iConversationId), 1, false, mStrAppID);
                }
            }


        }
    }

    /**
     * Maps the status code to a string from the viewer's side: isSelfCreated swaps the "others"
     * and own wording. For example, code 200 on a call the viewer started gives
     * chat_video_status_others_refused, and on a received call gives chat_video_status_refused.
     * Codes 201 and 101 give no-reply or others-canceled. Any other code returns null.
     */
    private String getNameValue(Context context, int code, boolean isSelfCreated) {
        String name = null;
        if (code == 200) {
            name = isSelfCreated ? context.getString(R.string.chat_video_status_others_refused) : context.getString(R.string.chat_video_status_refused);
        } else if (code == 100) {
            name = isSelfCreated ? context.getString(R.string.chat_video_status_canceled) : context.getString(R.string.chat_video_status_others_canceled);
        } else if (code == 201 || code == 101) {
            name = isSelfCreated ? context.getString(R.string.chat_video_status_others_no_reply) : context.getString(R.string.chat_video_status_others_canceled);
        }
        return name;
    }
}
