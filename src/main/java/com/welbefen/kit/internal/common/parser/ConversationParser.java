/*
 * Turns fastjson objects from the chat service into Conversation, ConversationCatalog,
 * ConversationMessage and MXError beans. parseConversation takes the current user's id for the
 * conversation's network from the cached account, then hands the participant list, the
 * close-friend list and the last-message summary to private helpers; it checks the local database
 * so that a locally deleted last message is not shown and the unread count is not raised.
 * parseMessage also needs the cached account to hold an identity for the message's network,
 * branches on message_type to fill the body fields, and then writes any inline base64 image or
 * voice data to disk. The only instance state is the push flag chosen at construction, which is
 * copied onto each message that parseMessage returns.
 */
package com.welbefen.kit.internal.common.parser;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationCatalog;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class ConversationParser {
    /**
     * Compared against the payload's "code" field; parseMessage returns null for a payload that
     * carries this code, and parseConversationMsgError also checks for it.
     */
    public static final int CONVERSATION_MSG_SEND_FAIL_IS_NOT_FRIEND    = 10001;
    /**
     * Fixed for the life of the parser, so messages that arrive by push and messages from other
     * sources need separate instances.
     */
    private final       boolean mIsPushMsg;

    /**
     * Builds a parser whose messages are not flagged as push messages.
     */
    public ConversationParser() {
        this(false);
    }

    public ConversationParser(boolean isPushMsg) {
        mIsPushMsg = isPushMsg;
    }

    /**
     * Builds a comma-separated id list from user_ids.ids: every id for a multi-user conversation,
     * and only ids other than currentID otherwise. For example, ids [7, 12] with currentID 7 in a
     * one-to-one chat gives "12". The user_ids object and its ids array must be present, and the
     * multi-user flag must already be set on the conversation.
     */
    private void handleInterlocutors(Conversation conversation, JSONObject userIds, int currentID) {
        JSONArray ids       = userIds.getJSONArray("ids");
        StringBuffer userId = new StringBuffer();
        for (int i = 0; i < ids.size(); i++) {
            if (conversation.isMultiUser()) {
                userId.append(ids.getIntValue(i));
                userId.append(",");
            } else {// 获取双方聊天id
                if (currentID != ids.getIntValue(i)) {
                    userId.append(ids.getIntValue(i));
                    userId.append(",");
                }
            }
        }
        String _userIds = userId.toString();
        // Every appended id is followed by a comma, so a comma is present exactly when at least
        // one id was appended, and the last character is always that trailing comma.
        if (_userIds.indexOf(",") != -1) {
            _userIds = _userIds.substring(0, _userIds.length() - 1);
        }
        // When no id is left, for example a one-to-one chat whose ids are [7, 7] with currentID 7,
        // the current user's own id is stored so the field is never empty.
        conversation.setInterlocutor_user_ids("".equals(_userIds) ? String.valueOf(currentID) : _userIds);
    }

    /**
     * Copies the close_friends ids only for multi-user conversations; a one-to-one chat stores the
     * empty string. If close_friends is absent, the vip ids are left untouched.
     */
    private void handleVips(Conversation conversation, JSONObject object) {
        JSONArray vipIds = object.getJSONArray("close_friends");
        if (vipIds == null) {
            return;
        }
        StringBuffer vid = new StringBuffer();
        for (int i = 0; i < vipIds.size(); i++) {
            if (conversation.isMultiUser()) {
                vid.append(vipIds.getIntValue((i)));
                vid.append(",");
            }
        }
        String _vips = vid.toString();
        if (_vips.indexOf(",") != -1) {
            _vips = _vips.substring(0, _vips.length() - 1);
        }
        conversation.setVip_ids(_vips);
    }

    /**
     * Copies the last_message summary onto the conversation unless the local copy of that message
     * has status 4. In that case every last-message field keeps the value it already had. Ids of
     * zero or less skip the database lookup.
     */
    private void handleLastMsg(Context context, int currentUserId, Conversation conversation, JSONObject object) {
        if (object == null) {
            return;
        }
        int messageID = object.getIntValue("id");
        if (messageID > 0) {
            ConversationMessage queryMessage = DBStoreHelper.getInstance(context).queryMessageByID(String.valueOf(messageID), currentUserId);
            if (queryMessage != null) {
                // status 4: the message was deleted locally
                if (queryMessage.getStatus() == 4) {
                    return;
                }
            }
        }
        conversation.setLast_msg_id(object.getIntValue("id"));
        conversation.setLast_msg_system(object.getString("system"));
        conversation.setLast_msg_type(object.getString("type"));
        conversation.setLast_msg_sender_id(object.getIntValue("sender_id"));// 最后一条消息的发送者id
        conversation.setLast_msg_att_id(object.getIntValue("file_id"));
        conversation.setLast_msg_att_title(object.getString("name"));
        String messageType = object.getString("message_type");
        // Rich content and notification bodies are HTML, so they are reduced to plain text and
        // stored as the article title; any other type stores the raw body as text. The message
        // type is stored as the attachment catalog in both cases.
        if ("rich_content_message".equals(messageType) || "notification".equals(messageType)) {
            conversation.setLast_msg_article_title(Html.fromHtml(object.getString("body")).toString());
        } else {
            conversation.setLast_msg_text(object.getString("body"));
        }
        conversation.setLast_msg_att_catalog(messageType);
    }

    /**
     * Returns null when the object is null or no user is cached. The current user id starts as the
     * account's current identity and is replaced by the identity mapped to this network_id; for
     * example, network_id 3 with the map {"3":"41"} gives 41. The "stats" object must be present.
     */
    public Conversation parseConversation(Context context, JSONObject object) {
        if (object == null) {
            return null;
        }

        Conversation conversation = new Conversation();
        int networkId = object.getIntValue("network_id");
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account == null) {
            return null;
        }
        Map<String, String> networkIdentifyMap = account.getNetworkIdentifyMap();
        int currentUserId = account.getCurrentIdentity().getId();
        if (networkIdentifyMap.containsKey(String.valueOf(networkId))) {
            currentUserId = Integer.parseInt(account.getNetworkIdentifyMap().get(String.valueOf(networkId)));
        }
        conversation.setConversation_id(object.getIntValue("id"));
        // 名称为空时使用默认名称
        String conversation_name = object.getString("name");
        conversation.setConversation_name(conversation_name);
        // default_name is used only when name is empty and default_name has content; otherwise the
        // conversation derives the name itself from the context.
        if (TextUtils.isEmpty(conversation_name) && !TextUtils.isEmpty(object.getString("default_name"))) {
            conversation.setInterlocutor_user_name(object.getString("default_name"));
        } else {
            conversation.convertInterlocutor_user_name(context);
        }
        conversation.setCreator_id(object.getIntValue("creator_id"));
        conversation.setCurrent_user_id(currentUserId);
        // The multi-user flag must be set before handleInterlocutors and handleVips, because both
        // branch on isMultiUser.
        conversation.setMulti_user(object.getString("is_multi_user"));
        conversation.setNotify(object.getString("remind"));
        handleInterlocutors(conversation, object.getJSONObject("user_ids"), currentUserId);
        handleVips(conversation, object);
        handleLastMsg(context, currentUserId, conversation, object.getJSONObject("last_message"));
        JSONObject stats = object.getJSONObject("stats");
        // Takes the smaller of the server count and the stored count when a stored conversation
        // exists. For example, server 5 and stored 2 gives 2, and server 1 and stored 3 gives 1.
        int count = stats.getIntValue("unread_messages_count");
        Conversation _conv = DBStoreHelper.getInstance(context).queryConversationByID(conversation.getConversation_id(), currentUserId);
        if (_conv != null && count > _conv.getUnread_messages_count()) {
            conversation.setUnread_messages_count(_conv.getUnread_messages_count());
        } else {
            conversation.setUnread_messages_count(count);
        }
        conversation.setOcu_id(object.getIntValue("ocu_id"));
        conversation.setUpdate_at(SystemDateUtils.iso8601ToCustomerDate(object.getString("updated_at"), null));
        conversation.setType(object.getString("type"));
        conversation.setWeb_url(object.getString("web_url"));
        conversation.setApi_url(object.getString("api_url"));
        conversation.setAvatar_url(object.getString("avatar_url"));
        conversation.setFeed_id(object.getIntValue("feed_id"));
        conversation.setGraph_id(object.getString("graph_id"));
        conversation.setDisplay_order(object.getIntValue("display_order"));
        conversation.setVersion(object.getIntValue("version"));
        // Each parse resets top_at to the empty string.
        conversation.setTop_at("");
        conversation.setInvite_confirm(object.getString("invite_confirm"));
        conversation.setOnly_admin_change_name(object.getString("only_admin_change_name"));
        conversation.setForbid_exit(object.getBooleanValue("forbid_exit"));
        conversation.setIs_secret_chat(String.valueOf(object.getBooleanValue("is_secret_chat")));
        // category_id is set only when it is non-empty, so the bean's own default is kept
        // otherwise.
        if (object.getString("category_id") != null && !"".equals(object.getString("category_id"))) {
            conversation.setCategory_id(object.getString("category_id"));
        }
        String message_order = object.getString("message_order");
        // A missing or empty message_order falls back to "asc".
        conversation.setMessage_order(message_order == null || "".equals(message_order) ? "asc" : message_order);

        // fixed is stored as the string "true" or "false", and only when the key exists.
        if (object.containsKey("fixed")) {
            conversation.setFixed(String.valueOf(object.getBooleanValue("fixed")));
        }

        return conversation;
    }

    /**
     * Maps a catalog entry field by field, returning null for null input; missing numbers become
     * 0.
     */
    public ConversationCatalog parseConversationCatalog(JSONObject object) {
        if (object == null) {
            return null;
        }
        ConversationCatalog conversationCatalog = new ConversationCatalog();
        conversationCatalog.setId(object.getIntValue("id"));
        conversationCatalog.setName(object.getString("name"));
        conversationCatalog.setDisplay_type(object.getIntValue("display_type"));
        conversationCatalog.setAvatar_url(object.getString("avatar_url"));
        return conversationCatalog;
    }

    /**
     * Returns null for null input, for a payload whose code is the not-friend constant, and when
     * the cached account has no identity for the message's network_id. A cached current user is
     * required.
     */
    public ConversationMessage parseMessage(JSONObject object) {
        if (object == null) {
            return null;
        }
        if (object.containsKey("code") && object.getIntValue("code") == CONVERSATION_MSG_SEND_FAIL_IS_NOT_FRIEND) {// 请求错误
            return null;
        }
        ConversationMessage conversationMessage = new ConversationMessage();
        conversationMessage.setPushMessage(mIsPushMsg);
        int networkID = object.getIntValue("network_id");
        conversationMessage.setNetwork_id(networkID);
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        Map<String, String> map = account.getNetworkIdentifyMap();
        // Unlike parseConversation, this method does not fall back to the current identity; the
        // network map is the only source.
        int current_user_id = 0;
        if (map.containsKey(String.valueOf(networkID))) {
            current_user_id = Integer.parseInt(map.get(String.valueOf(networkID)));
        } else {
            return null;
        }
        conversationMessage.setMessage_id(object.getIntValue("id"));
        conversationMessage.setConversation_id(object.getIntValue("conversation_id"));
        conversationMessage.setCurrent_user_id(current_user_id);
        conversationMessage.setType(object.getString("type"));
        conversationMessage.setCreated_at(SystemDateUtils.iso8601ToCustomerDate(object.getString("created_at"), null));
        conversationMessage.setOriginal_image(object.getBooleanValue("original_image"));
        String messageType = object.getString("message_type");
        JSONObject body = null;
        // The body of a rich content or notification message should be a JSON object. When the
        // body is missing or cannot be read as an object (the error is logged), the message
        // becomes a text_message that holds the raw body.
        if ("rich_content_message".equals(messageType) || "notification".equals(messageType)) {
            try {
                body = object.getJSONObject("body");
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
                body = null;
            }

            if (body == null) {
                conversationMessage.setBody_text(object.getString("body"));
                messageType = "text_message";
            } else {
                conversationMessage.setArticle_count(body.getIntValue("article_count"));
                conversationMessage.setInvalid_time(body.getString("invalid_time"));
                // The body's secret flag is put on each article object before the articles array
                // is stored as a JSON string.
                boolean isSecret = body.getBooleanValue("secret");
                JSONArray array = body.getJSONArray("articles");
                for (JSONObject json : array.toJavaList(JSONObject.class)) {
                    json.put("secret", isSecret);
                }
                conversationMessage.setArticles_json(array.toJSONString());
                conversationMessage.convertArticleList();
            }
        } else if ("share_link".equals(messageType)) {
            ShareLink shareLink = new ShareLink();
            shareLink.setDesc(object.getString("description"));
            shareLink.setTitle(object.getString("title"));
            shareLink.setUrl(object.getString("url"));
            shareLink.setThumbnail(object.getString("thumbnail_url"));
            shareLink.setAppUrl(object.getString("app_url"));
            shareLink.setSource_id(object.getString("source_id"));
            shareLink.setSource_type(object.getString("source_type"));
            conversationMessage.setShareLink(shareLink);
            conversationMessage.convertShareGraphJson();
        } else if ("app_message".equals(messageType)) {
            // The raw body string is stored only when it can be read as a JSON object; otherwise
            // body text stays unset, and the message type is still app_message.
            try {
                body = object.getJSONObject("body");
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
                body = null;
            }
            if (body != null) {
                conversationMessage.setBody_text(object.getString("body"));
            }

        } else if ("plugin_message".equals(messageType)) {
            // Handled the same way as app_message: the raw body is kept only if it can be read as
            // a JSON object.
            try {
                body = object.getJSONObject("body");
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
                body = null;
            }
            if (body != null) {
                conversationMessage.setBody_text(object.getString("body"));
            }

        } else if ("interact_message".equals(messageType)) {
            // Wraps top-level fields into a JSON string whose data value is itself a JSON string,
            // such as {"key":"create_a_topic","data":"{\"body\":...}"}, so readers must parse it
            // twice.
            com.alibaba.fastjson.JSONObject objs = new com.alibaba.fastjson.JSONObject();
            objs.put("key", "create_a_topic");
            com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
            data.put("body", object.getString("description"));
            data.put("title", object.getString("title"));
            data.put("thumbnail_url", object.getString("thumbnail_url"));
            data.put("app_url", object.getString("app_url"));
            data.put("web_url", object.getString("web_url"));
            objs.put("data", data.toJSONString());
            conversationMessage.setBody_text(objs.toJSONString());
        } else {
            // Any other type, including a missing message_type, keeps the raw body and is marked
            // as a screenshot.
            conversationMessage.setScreenShot(true);
            conversationMessage.setBody_text(object.getString("body"));
        }
        conversationMessage.setSender_id(object.getIntValue("sender_id"));
        // messageType may have been changed to text_message in the rich content branch above.
        conversationMessage.setMessage_type(messageType);
        conversationMessage.setContent_type(object.getString("content_type"));
        conversationMessage.setFile_id(object.getIntValue("file_id"));
        conversationMessage.setOwa_url(object.getString("owa_url"));
        conversationMessage.setIcon(object.getString("icon"));
        conversationMessage.setName(object.getString("name"));
        conversationMessage.setSize(object.getIntValue("size"));
        // if the attachment type is voice, its unit is seconds
        conversationMessage.setDuration((int) Math.ceil(object.getDoubleValue("duration")));
        conversationMessage.setDownload_url(object.getString("download_url"));
        conversationMessage.setPreview(object.getString("preview"));// 大图显示(文件类型)
        conversationMessage.setPreview_url(object.getString("preview_url"));
        conversationMessage.setThumbnail_url(object.getString("thumbnail_url"));
        // Built from the server thumbnail URL; a base64 image handled later changes only
        // thumbnail_url, not this field.
        conversationMessage.setOpen_preview_url(object.getString("thumbnail_url") + "/1280x1280");
        conversationMessage.setSystem(object.getString("system"));
        conversationMessage.setDirect_to_user_id(object.getIntValue("direct_to_user_id"));
        conversationMessage.setGraph_id(object.getString("graph_id"));

        // These optional fields are set only when their key exists, so the bean's defaults are
        // kept otherwise.
        if (object.containsKey("mark_read_time")) {
            conversationMessage.setMarkReadTime(object.getLongValue("mark_read_time"));
        }

        if (object.containsKey("is_secret_chat")) {
            conversationMessage.setIs_secret_chat(object.getString("is_secret_chat"));
        }

        if (object.containsKey("local_id")) {
            conversationMessage.setLocal_id(object.getString("local_id"));
        }

        // Inline media is handled after name and file_id are set, because the voice file name is
        // built from both.
        handleBase64Image(conversationMessage, object.getString("image_base64"));
        handleBase64Voice(conversationMessage, object.getString("voice_base64"));

        conversationMessage.setSeq(object.getIntValue("seq"));
        // The boxed getBoolean is used because this value is read only when the key exists.
        if (object.containsKey("unread")) {
            conversationMessage.setUnread(object.getBoolean("unread"));
        }

        return conversationMessage;
    }

    public void handleBase64Image(ConversationMessage conversationMessage, String imageBase64) {
        if (imageBase64 == null || "".equals(imageBase64)) {
            return;
        }
        byte[] datas = Base64.decode(imageBase64, Base64.DEFAULT);

        File imageFile = null;
        try {
            imageFile = new File(MXKit.getInstance().getKitConfiguration().getImageEnginePath() + "/" + System.currentTimeMillis());
            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(datas);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        if (imageFile != null && imageFile.length() > 0) {
            conversationMessage.setThumbnail_url("file://" + imageFile.getAbsolutePath());
        }
    }

    /**
     * Writes the decoded voice data to the voice temp folder as file_id plus the extension of the
     * name. For example, name "rec.amr" with file_id 55 gives "55.amr", and a name with no dot
     * gives "55". The message is not changed, so readers find the file by its file_id.
     */
    private void handleBase64Voice(ConversationMessage conversationMessage, String voiceBase64) {
        if (voiceBase64 == null || "".equals(voiceBase64)) {
            return;
        }
        String fileName = conversationMessage.getName();
        // The extension includes its dot, as lastIndexOf points at the dot itself.
        String ext = (fileName == null || fileName.lastIndexOf(".") < 0) ? "" : fileName.substring(fileName.lastIndexOf("."), fileName.length());
        byte[] datas = Base64.decode(voiceBase64, Base64.DEFAULT);

        File voiceFile = null;
        try {
            voiceFile = new File(ConversationCacheUtil.getConversationVoiceTemp() + File.separator + conversationMessage.getFile_id() + ext);
            FileOutputStream fos = new FileOutputStream(voiceFile);
            fos.write(datas);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    /**
     * Returns an MXError with the code and desc when status is HTTP 200 and the code test passes,
     * and null otherwise. The object must be non-null.
     */
    public MXError parseConversationMsgError(JSONObject object) {
        MXError error = new MXError();
        if (object.containsKey("status") && object.getIntValue("status") == HttpURLConnection.HTTP_OK) {
            if (object.containsKey("code") || object.getIntValue("code") == CONVERSATION_MSG_SEND_FAIL_IS_NOT_FRIEND) {
                error.setErrorCode(object.getIntValue("code"));
                error.setMessage(object.getString("desc"));
                return error;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
