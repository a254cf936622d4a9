package com.welbefen.kit.internal.im.assist;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.parser.ConversationParser;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.internal.common.util.AESUtil;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.push.MessageRepairer;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.util.ConversationMessageHistoryUtil;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Incoming chat data: messages pushed one by one or brought by a sync, and the push's sync
 * signals about conversations and messages. A message is stored once, shown in the open
 * conversation, counted as unread elsewhere and announced; a signal re-reads the conversation or
 * applies a message's new read state. Also builds the safety deposit box's sealed message lists.
 */
public class ConversationMessageHelper {

    private static ConversationMessageHelper instance;

    private ConversationMessageHelper() {
    }

    /**
     * A lazily made single instance; synchronized so two threads cannot each create one.
     */
    public static synchronized ConversationMessageHelper getInstance() {
        if (instance == null) {
            instance = new ConversationMessageHelper();
        }
        return instance;
    }

    /**
     * data is a message ("message" pushed as private_message) or a sync signal (it names its
     * "object" and "object_id"): for "conversation" the conversation is read again from the
     * server (or dropped when the signal deletes it), for "message" its attributes are applied.
     * callBack, when given, hears the stored message; needNotify lets a new message be announced.
     */
    public void handleConversationMsg(final Context context, JSONObject data, String objType, UserAccount account,
                                      final WBViewCallBack callBack, final boolean needNotify) {
        // Without a current identity nothing can be matched to this user, so the data is dropped.
        if (data == null || account == null || account.getCurrentIdentity() == null) {
            return;
        }
        // "object_id" marks a sync signal, not a message. Any object other than "conversation" is
        // handled as a message signal.
        if (data.containsKey("object_id")) {
            if ("conversation".equals(objType)) {
                handleConversationSignal(context, data, account);
            } else {
                handleMessageSignal(context, data, account);
            }
            return;
        }
        ConversationMessage message = new ConversationParser(true).parseMessage(data);
        if (message == null) {
            return;
        }
        // Null here means the message was already received or cannot be shown.
        message = prepareIncomingMessage(context, message);
        if (message == null) {
            return;
        }
        // The callback hears only a message that has been stored.
        storeIncomingMessage(context, message, account, needNotify);
        if (callBack != null) {
            callBack.success(message);
        }
    }

    /**
     * A message is invalid when its text is not a plug-in message this app can show: JSON naming
     * a registered plug-in ("key") and carrying its "data".
     */
    public boolean isInvalidateMessage(Context context, ConversationMessage message, String bodyText) {
        // Empty text, text that is not JSON, a missing "key" or "data", or an unregistered plug-in
        // all count as invalid. For example, {"key":"x","data":{}} is invalid unless plug-in "x"
        // is registered.
        if (TextUtils.isEmpty(bodyText)) {
            return true;
        }
        JSONObject body;
        try {
            body = JSON.parseObject(bodyText);
        } catch (Exception e) {
            return true;
        }
        if (body == null || TextUtils.isEmpty(body.getString("key")) || body.get("data") == null) {
            return true;
        }
        return MXUIEngine.getInstance().getChatManager().getChatPlugin(body.getString("key")) == null;
    }

    /**
     * A plug-in message from the server names its sender through its plug-in (a call status
     * message belongs to the caller); the message takes the sender its plug-in gives.
     */
    public void resetMessageSenderId(ConversationMessage message) {
        // With no application context the sender is left unchanged.
        Context context = MXKit.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        ConversationMessage handled = ChatPluginMessageHelper.getInstance().handlePluginMessage(context, message);
        // The plug-in may return the same object or a new one. Only a different object's sender is
        // copied; nothing else on the message changes.
        if (handled != null && handled != message) {
            message.setSender_id(handled.getSender_id());
        }
    }

    /**
     * The box's entries in the order given, sealed for the server (see
     * constructEncryptedConversationMessage(Context, ConversationMessage, boolean)).
     */
    public String constructEncryptedConversationMessage(Context context, List<ConversationMessage> messages) {
        JSONArray entries = new JSONArray();
        for (ConversationMessage message : messages) {
            // Entries in a list always keep their message and conversation ids.
            entries.add(toBoxEntry(message, true));
        }
        return seal(context, entries);
    }

    /**
     * One entry, as a list of one, encrypted with the account's box random code the way the box
     * reads its data back; fromConversation keeps the message's own message and conversation ids.
     */
    public String constructEncryptedConversationMessage(Context context, ConversationMessage message,
                                                        boolean fromConversation) {
        JSONArray entries = new JSONArray();
        entries.add(toBoxEntry(message, fromConversation));
        return seal(context, entries);
    }

    private JSONObject toBoxEntry(ConversationMessage message, boolean fromConversation) {
        JSONObject entry = new JSONObject();
        // Ids of zero or below are left out.
        if (fromConversation && message.getMessage_id() > 0) {
            entry.put("message_id", message.getMessage_id());
        }
        if (fromConversation && message.getConversation_id() > 0) {
            // conversation_id goes out as a string, while message_id goes out as a number.
            entry.put("conversation_id", String.valueOf(message.getConversation_id()));
        }
        entry.put("message_type", message.getMessage_type());
        if (!TextUtils.isEmpty(message.getBody_text())) {
            // The body text goes under "title".
            entry.put("title", message.getBody_text());
        }
        if (!TextUtils.isEmpty(message.getUrl())) {
            entry.put("url", message.getUrl());
        }
        if (!TextUtils.isEmpty(message.getApp_url())) {
            entry.put("app_url", message.getApp_url());
        }
        entry.put("sender_id", message.getSender_id());
        // An unparsable created_at becomes 0 and is sent as that instant in ISO 8601.
        entry.put("created_at", SystemDateUtils.dateLongToiso8601(createdAtMillis(message)));
        // File fields are written only when the file id is positive.
        if (message.getFile_id() > 0) {
            entry.put("file_id", message.getFile_id());
            entry.put("file_name", message.getName());
            entry.put("file_size", message.getSize());
        }
        // These four are put whether or not they are set.
        entry.put("download_url", message.getDownload_url());
        entry.put("thumbnail_url", message.getThumbnail_url());
        entry.put("owa_url", message.getOwa_url());
        entry.put("content_type", message.getContent_type());
        if (message.getDuration() > 0) {
            entry.put("duration", message.getDuration());
        }
        return entry;
    }

    private String seal(Context context, JSONArray entries) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        // With no signed-in user, the code is looked up under "randomcode_0".
        int accountId = account == null ? 0 : account.getAccount_id();
        String randomCode = MXAPI.getInstance(context).getValue(context, "randomcode_" + accountId);
        return AESUtil.encrypt("YOUR_AES_KEY", randomCode, entries.toJSONString());
    }

    /**
     * Gets a parsed incoming message ready to store: null when already received or not showable;
     * plug-in messages as their plug-in makes them; own messages, and those another device has
     * read already, come in read.
     */
    ConversationMessage prepareIncomingMessage(Context context, ConversationMessage message) {
        // The history check and record come before the plug-in step. So a repeat is dropped even
        // when the plug-in rejected the first copy.
        ConversationMessageHistoryUtil history = ConversationMessageHistoryUtil.getInstace();
        if (history.checkMessageHistory(message)) {
            return null;
        }
        history.addMessageHistory(message);
        message = ChatPluginMessageHelper.getInstance().handlePluginMessage(context, message);
        if (message == null || message.isInvalidate()) {
            return null;
        }
        // A read signal can arrive before its message. The recorded id makes the message come in
        // already read.
        if (message.getSender_id() == message.getCurrent_user_id()
                || history.checkReadSyncMessageIdHistory(message.getMessage_id())) {
            message.setUnread(false);
        }
        return message;
    }

    /**
     * created_at is expected as a number in digits; anything else, null included, gives 0.
     */
    long createdAtMillis(ConversationMessage message) {
        try {
            return Long.parseLong(message.getCreated_at());
        } catch (Exception e) {
            return 0;
        }
    }

    private void storeIncomingMessage(Context context, ConversationMessage message, UserAccount account,
                                      boolean needNotify) {
        DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
        int userId = message.getCurrent_user_id();
        // A message this device sent is already stored under its local id: the server's copy
        // replaces it.
        if (!TextUtils.isEmpty(message.getLocal_id()) && dbHelper.checkMessageLocalId(message.getLocal_id(), userId)) {
            dbHelper.updateMessageByLocalId(message, userId);
        } else {
            // The new row's id is kept on the message.
            message.setId(dbHelper.insertMessage(message, account.getAccount_id(), true));
        }
        MessageRepairer.getInstance().onNewMessage(context, message);

        Conversation conversation = dbHelper.queryConversationByID(message.getConversation_id(), userId);
        // On this path the message is not added to the open conversation's list; the list refresh
        // and announcement happen once the fetch returns.
        if (conversation == null) {
            fetchConversation(context, message, needNotify);
            return;
        }
        // The last message and unread count are written before the list refreshes, so the refresh
        // reads the new values.
        updateConversation(context, conversation, message);
        showInOpenConversation(context, conversation, message);
        ChatController.getInstance().refreshChatList(context);
        if (needNotify) {
            notifyMessage(context, conversation, message, true);
        }
    }

    /**
     * A message of a conversation not stored here: the conversation is read from the server
     * (which stores it); then the list refreshes and the message is announced.
     */
    void fetchConversation(final Context context, final ConversationMessage message, final boolean needNotify) {
        new ConversationService().getConversationInfo(message.getConversation_id(), message.getNetwork_id(),
                new WBViewCallBack(context) {
                    @Override
                    public void success(Object result) {
                        // Any other result is ignored, with no refresh and no announcement.
                        if (!(result instanceof Conversation)) {
                            return;
                        }
                        Conversation conversation = (Conversation) result;
                        DBStoreHelper.getInstance(context).updateConversationLastMessage(message,
                                conversation.getConversation_id(), conversation.getCurrent_user_id());
                        MXContext.getInstance().saveConversationRefreshMark();
                        ChatController.getInstance().refreshChatList(context);
                        if (needNotify) {
                            // false tells the announcement that the conversation was not stored
                            // here before.
                            notifyMessage(context, conversation, message, false);
                        }
                    }

                    @Override
                    public void failure(MXError error) {
                        MXLog.log("mxmessage", "[ConversationMessageHelper] conversation {} not fetched",
                                message.getConversation_id());
                    }
                });
    }

    /**
     * The conversation's last message, its unread count (not for the open conversation, own
     * messages or messages that do not count) and its "someone @ me" mark.
     */
    private void updateConversation(Context context, Conversation conversation, ConversationMessage message) {
        DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
        dbHelper.updateConversationLastMessage(message, conversation.getConversation_id(), conversation.getCurrent_user_id());
        ChatController.getInstance().updateCurrentConversationState(dbHelper, conversation);
        // Messages of the open conversation are never counted as unread.
        boolean open = MXContext.getInstance().getCurrentConversationID() == conversation.getConversation_id();
        if (!open && message.isUnread() && !message.isIgnoreUnreadCount()) {
            // The count goes from the conversation in hand, e.g. 3 becomes 4. It is written to
            // both the database and the object.
            int unread = conversation.getUnread_messages_count() + 1;
            dbHelper.updateConversationUnread(conversation, unread);
            conversation.setUnread_messages_count(unread);
            // The "@ me" mark is checked only for messages that count as unread.
            if (isAtMe(context, message)) {
                conversation.setSomeoneAtMe(true);
                dbHelper.updateConversationAtme(conversation);
            }
        }
        MXContext.getInstance().saveConversationRefreshMark();
    }

    private boolean isAtMe(Context context, ConversationMessage message) {
        String body = message.getBody_text();
        // Own messages are never "@ me".
        if (TextUtils.isEmpty(body) || message.getSender_id() == message.getCurrent_user_id()) {
            return false;
        }
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        String name = account.getCurrentIdentity().getName();
        // This is a substring match, so for a user named "Ann", "@Anna" also counts.
        return (!TextUtils.isEmpty(name) && body.contains("@" + name))
                || body.contains("@" + context.getString(R.string.mx_conversation_person_at_all));
    }

    /**
     * A message of the open conversation joins its list (at the end where new messages show) and
     * the screen redraws.
     */
    void showInOpenConversation(Context context, Conversation conversation, ConversationMessage message) {
        if (MXContext.getInstance().getCurrentConversationID() != conversation.getConversation_id()) {
            return;
        }
        // A DESC conversation shows new messages at the top, so the message is added there.
        if ("DESC".equalsIgnoreCase(conversation.getMessage_order())) {
            ConversationMessageCache.getInstance().addConversationMessageToTop(message);
        } else {
            ConversationMessageCache.getInstance().addConversationMessage(message);
        }
        // Only receivers holding the kit's signature permission get the broadcast.
        context.sendBroadcast(new Intent("com.welbefen.action.message.refresh"),
                MXKit.getInstance().getAppSignaturePermission());
    }

    private void notifyMessage(Context context, Conversation conversation, ConversationMessage message,
                               boolean conversationExisted) {
        // Read, uncounted, muted or on-screen messages are not announced.
        if (!message.isUnread() || message.isIgnoreUnreadCount() || !conversation.isNotify()
                || MXContext.getInstance().getCurrentConversationID() == conversation.getConversation_id()) {
            return;
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setChatID(conversation.getConversation_id());
        String name = conversation.getConversation_name();
        chatMessage.setName(TextUtils.isEmpty(name) ? conversation.getInterlocutor_user_name() : name);
        String body = message.getBody_text();
        // HTML in the body is reduced to plain text. With no body, the message's name is shown
        // instead.
        chatMessage.setContent(TextUtils.isEmpty(body) ? message.getName() : Html.fromHtml(body).toString());
        chatMessage.setCreatedTime(createdAtMillis(message));
        // the phone keeps quiet while a desktop login mutes it
        if (MXUIEngine.getInstance().getChatManager().isNotifyNewMessage(context)) {
            ChatController.getInstance().onChatNotify(context, chatMessage, conversationExisted);
        }
        // The unseen dispatch goes out even when the chat manager holds the notification back.
        WBSysUtils.sendDispatchUnseen(context, false);
    }

    /**
     * A conversation changed on the server: dropped here when the signal deletes it, else read
     * again (the service stores it) and the list refreshed.
     */
    private void handleConversationSignal(final Context context, JSONObject data, UserAccount account) {
        int conversationId = data.getIntValue("object_id");
        // Without "network_id" in the signal, the current identity's network is used.
        int networkId = data.containsKey("network_id") ? data.getIntValue("network_id")
                : account.getCurrentIdentity().getNetwork_id();
        // A delete only removes the local copy. If the conversation is not stored here, nothing
        // happens.
        if ("delete".equals(data.getString("method"))) {
            Conversation conversation = DBStoreHelper.getInstance(context).queryConversationByID(conversationId,
                    account.getCurrentIdentity().getId());
            if (conversation != null) {
                DBStoreHelper.getInstance(context).deleteConversation(conversation);
                MXContext.getInstance().saveConversationRefreshMark();
                ChatController.getInstance().refreshChatList(context);
            }
            return;
        }
        new ConversationService().getConversationInfo(conversationId, networkId, new WBViewCallBack(context) {
            @Override
            public void success(Object result) {
                MXContext.getInstance().saveConversationRefreshMark();
                ChatController.getInstance().refreshChatList(context);
            }

            @Override
            public void failure(MXError error) {
                MXLog.log("mxmessage", "[ConversationMessageHelper] conversation signal not applied");
            }
        });
    }

    /**
     * A message's attributes changed on the server; an "unread" set to false marks it read here
     * (read on another device, or read by the other side). A message not stored yet keeps the
     * change queued until it arrives.
     */
    private void handleMessageSignal(Context context, JSONObject data, UserAccount account) {
        int messageId = data.getIntValue("object_id");
        // A signal without "attrs" changes nothing.
        JSONArray attrs = data.getJSONArray("attrs");
        if (attrs == null) {
            return;
        }
        for (int i = 0; i < attrs.size(); i++) {
            JSONObject attr = attrs.getJSONObject(i);
            JSONArray value = attr.getJSONArray("value");
            // Only an "unread" attribute whose first value is false is applied. For example,
            // {"attribute":"unread","value":[false]} marks the message read.
            if (!"unread".equals(attr.getString("attribute")) || value == null || value.isEmpty()
                    || value.getBooleanValue(0)) {
                continue;
            }
            // The id is recorded before the lookup, so if the message arrives later it comes in
            // read.
            ConversationMessageHistoryUtil.getInstace().addReadSyncMessageIdHistory(messageId);
            DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
            ConversationMessage local = dbHelper.queryMessageByID(String.valueOf(messageId),
                    account.getCurrentIdentity().getId());
            if (local == null) {
                // The remaining attributes are still processed after queueing.
                queueReadSync(context, messageId);
                continue;
            }
            dbHelper.markReadLocalMessage(messageId);
            List<Integer> ids = new ArrayList<Integer>();
            ids.add(messageId);
            ConversationMessageCache.getInstance().updateMessageReadStatus(context, local.getConversation_id(), ids);
            Intent intent = new Intent("com.welbefen.action.message.refresh");
            // The extra tells receivers that this refresh is a read-state change.
            intent.putExtra("updateUnreadStatus", true);
            context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
        }
    }

    /** Kept where SyncReadMessageDetector applies it once the message is stored. */
    private void queueReadSync(Context context, int messageId) {
        MXSharePreferenceUtils preferences = new MXSharePreferenceUtils(context);
        String queued = preferences.getString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_READ_SYNC_NO_HANDLE, "");
        // The queue is a JSON array of entries like {"messageId":42,"local_store_time":<millis>};
        // a new entry is appended to what is stored.
        JSONArray array = TextUtils.isEmpty(queued) ? new JSONArray() : JSONArray.parseArray(queued);
        JSONObject entry = new JSONObject();
        entry.put("messageId", messageId);
        entry.put("local_store_time", System.currentTimeMillis());
        array.add(entry);
        preferences.saveString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_READ_SYNC_NO_HANDLE, array.toJSONString());
    }
}
