package com.welbefen.kit.ui.chat.internal;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.ClientSettings;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read receipts of chat messages. A received message is marked read locally at once; when the
 * server wants a receipt for it (single chats with receipts on, and every secret chat) its id is
 * queued in the marker table and the queue is sent to the server, which drops the ids it took.
 * Ids left over (no network) go with the next send, e.g. when the network comes back.
 * Receipts of the user's own messages are pulled back from the server by pullUnread.
 */
public class MessageReadMarker {

    /** How many of the user's own unread messages one pull asks about. */
    private static final int PULL_UNREAD_MAX_COUNT = 100;

    /**
     * Created lazily. getInstance is synchronized, so all threads share one instance.
     */
    private static MessageReadMarker instance;

    private final ConversationService conversationService = new ConversationService();

    private MessageReadMarker() {
    }

    public static synchronized MessageReadMarker getInstance() {
        if (instance == null) {
            instance = new MessageReadMarker();
        }
        return instance;
    }

    /**
     * Whether the other side of a conversation gets receipts: only single chats (not group, not
     * official account) and only when the network's client settings turn receipts on.
     */
    public boolean isMessageNeedMarkRead(boolean isMultiUser, boolean isOCUConversation) {
        // Groups and official accounts never get receipts, whatever the settings say.
        if (isMultiUser || isOCUConversation) {
            return false;
        }
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account == null || account.getCurrentIdentity() == null) {
            return false;
        }
        ClientSettings settings = MXCacheManager.getInstance().getClientSettings(account.getAccount_id());
        // Missing settings count as receipts turned off.
        return settings != null && settings.isMessage_receipt_enable();
    }

    public void markRead(Context context, int messageId, boolean isMultiUser, boolean isSecretChat,
                         boolean isOCUConversation) {
        int userId = currentIdentityId();
        // -1 means no current identity, so nothing is looked up.
        if (userId == -1) {
            return;
        }
        ConversationMessage message = DBStoreHelper.getInstance(context).queryMessageByID(String.valueOf(messageId), userId);
        // An id not found in the database is ignored.
        if (message != null) {
            markRead(context, message, isMultiUser, isSecretChat, isOCUConversation);
        }
    }

    /**
     * Marks a received message read (database and the open conversation's cache) and sends the
     * receipt when one is wanted. Messages already read or sent by the user are left alone.
     */
    public void markRead(Context context, ConversationMessage message, boolean isMultiUser, boolean isSecretChat,
                         boolean isOCUConversation) {
        // Stops for messages already read, sent by the user, or with no identity. So a message is
        // queued and receipted once, not on every view.
        if (!markReadLocal(context, message)) {
            return;
        }
        // Secret chats always send a receipt, whatever the chat kind or settings.
        if (isSecretChat || isMessageNeedMarkRead(isMultiUser, isOCUConversation)) {
            // Queued before sending, so the id survives a failed send. doMarkRead sends the whole
            // queue, older leftovers too.
            DBStoreHelper.getInstance(context).insertMarkReadMessage(currentIdentityId(), message.getMessage_id());
            doMarkRead(context, false, null, isSecretChat);
        }
    }

    /**
     * A secret message read while local deletion is off: the receipt carries the message's files
     * so the server destroys them, and the message goes from this device at once.
     */
    public void destroySyncAfterMarkRead(Context context, ConversationMessage message, String fileIds,
                                         boolean isMultiUser, boolean isSecretChat, boolean isOCUConversation) {
        int userId = currentIdentityId();
        if (userId == -1 || message == null) {
            return;
        }
        // The result is not checked: unlike markRead, the receipt is queued and sent even for a
        // message that was already read.
        markReadLocal(context, message);
        DBStoreHelper.getInstance(context).insertMarkReadMessage(userId, message.getMessage_id());
        // The file ids go in the same request as every queued id.
        doMarkRead(context, true, fileIds, isSecretChat);
        // Removal from the cache and database does not wait for the server's answer. The marker
        // table drops the id only on success.
        ConversationMessageCache.getInstance().removeConversationMessage(message);
        DBStoreHelper.getInstance(context).deleteMessage(message.getMessage_id(), userId);
        MXContext.getInstance().saveConversationRefreshMark();
        // Only receivers holding the app's signature permission get the refresh.
        context.sendBroadcast(new Intent("com.welbefen.action.message.refresh"),
                MXKit.getInstance().getAppSignaturePermission());
        ChatController.getInstance().refreshChatList(context);
    }

    /**
     * Sends the queued receipts. subFlag adds fileIds (secret chats only: the files the server is
     * to destroy); such a call goes out even when no receipt is queued.
     */
    public void doMarkRead(final Context context, boolean subFlag, String fileIds, boolean isSecretChat) {
        final int userId = currentIdentityId();
        if (userId == -1) {
            return;
        }
        // A snapshot. Ids queued after this point are not in this send and stay queued for the
        // next one.
        final List<Integer> queued = DBStoreHelper.getInstance(context).queryMarkReadMessages(userId);
        // With nothing queued, only a secret-chat destroy request goes out, carrying an empty id
        // string.
        if (queued.isEmpty() && !(subFlag && isSecretChat)) {
            return;
        }
        // Comma-joined, e.g. 12, 15, 20 gives "12,15,20".
        StringBuilder ids = new StringBuilder();
        for (Integer id : queued) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        conversationService.markMessageRead(ids.toString(), fileIds, subFlag, isSecretChat, new WBViewCallBack(context) {
            @Override
            public void success(Object returnValue) {
                // Removes exactly the ids sent, so ids queued in the meantime stay.
                DBStoreHelper.getInstance(context).removeMarkReadMessage(userId, queued);
            }

            @Override
            public void failure(MXError error) {
                // The ids stay queued and go with the next send.
                MXLog.log("mxmessage", "[MessageReadMarker] mark read failed, {} ids kept", queued.size());
            }
        });
    }

    /**
     * Asks the server which of the user's own still-unread messages have been read since, and
     * marks those read here; the open conversation is told to redraw its markers.
     */
    public void pullUnread(final Context context) {
        final int userId = currentIdentityId();
        if (userId == -1) {
            return;
        }
        List<ConversationMessage> unread = DBStoreHelper.getInstance(context)
                .querySelfSendMessageUnreadList(userId, PULL_UNREAD_MAX_COUNT);
        if (unread == null || unread.isEmpty()) {
            return;
        }
        // The server is asked about the span from the smallest to the largest id. E.g. ids 40, 7,
        // 25 give 7 to 25, which also covers ids not in this list.
        int from = Integer.MAX_VALUE;
        int to = 0;
        final Map<Integer, Integer> conversationOfMessage = new HashMap<Integer, Integer>();
        for (ConversationMessage message : unread) {
            from = Math.min(from, message.getMessage_id());
            to = Math.max(to, message.getMessage_id());
            conversationOfMessage.put(message.getMessage_id(), message.getConversation_id());
        }
        conversationService.pullUnredMessage(from, to, new WBViewCallBack(context) {
            @Override
            public void success(Object returnValue) {
                List<Integer> readIds = readMessageIds(returnValue);
                // Keeps only the ids asked about, since the range can return others. readIds is a
                // fresh list, so changing it affects nothing else.
                readIds.retainAll(conversationOfMessage.keySet());
                if (readIds.isEmpty()) {
                    return;
                }
                // Database first, then the cache of each conversation.
                DBStoreHelper.getInstance(context).markReadLocalMessage(readIds);
                // Groups ids by conversation so each cache gets one update, e.g. {101: [7, 25],
                // 102: [40]}.
                Map<Integer, List<Integer>> byConversation = new HashMap<Integer, List<Integer>>();
                for (Integer id : readIds) {
                    Integer conversationId = conversationOfMessage.get(id);
                    List<Integer> ids = byConversation.get(conversationId);
                    if (ids == null) {
                        ids = new ArrayList<Integer>();
                        byConversation.put(conversationId, ids);
                    }
                    ids.add(id);
                }
                for (Map.Entry<Integer, List<Integer>> entry : byConversation.entrySet()) {
                    ConversationMessageCache.getInstance().updateMessageReadStatus(context, entry.getKey(), entry.getValue());
                }
                Intent intent = new Intent("com.welbefen.action.message.refresh");
                // Tells receivers this refresh is about read status.
                intent.putExtra("updateUnreadStatus", true);
                context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
            }

            @Override
            public void failure(MXError error) {
                MXLog.log("mxmessage", "[MessageReadMarker] pull unread failed");
            }
        });
    }

    /**
     * The receipt answer: a list of read message ids, bare or under "message_ids", as numbers or
     * numeric strings.
     */
    private static List<Integer> readMessageIds(Object result) {
        List<Integer> ids = new ArrayList<Integer>();
        Object value = result;
        // A string answer is parsed as JSON first.
        if (value instanceof String) {
            value = JSON.parse((String) value);
        }
        // An object answer contributes only its "message_ids" value.
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).get("message_ids");
        }
        // Any other shape yields an empty list, so nothing is marked.
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                try {
                    // String.valueOf accepts both 12 and "12". An entry like "12.0" or null
                    // throws, and is logged and skipped while the rest are kept.
                    ids.add(Integer.valueOf(String.valueOf(o)));
                } catch (NumberFormatException e) {
                    MXLog.e("mx_app_warning", e);
                }
            }
        }
        return ids;
    }

    /**
     * Marks an unread received message read in the database and the cache; false when there was
     * nothing to mark.
     */
    private boolean markReadLocal(Context context, ConversationMessage message) {
        int userId = currentIdentityId();
        // Also covers markRead: false here means no receipt is queued.
        if (message == null || userId == -1 || message.getSender_id() == userId || !message.isUnread()) {
            return false;
        }
        // The same timestamp goes into the object and the database.
        long now = System.currentTimeMillis();
        // The caller's object is updated too, so it matches the stored state.
        message.setUnread(false);
        message.setMarkReadTime(now);
        DBStoreHelper helper = DBStoreHelper.getInstance(context);
        helper.markReadLocalMessage(message.getMessage_id());
        helper.updateConversationMessageReadTime(message.getMessage_id(), now, userId);
        List<Integer> ids = new ArrayList<Integer>();
        ids.add(message.getMessage_id());
        ConversationMessageCache.getInstance().updateMessageReadStatus(context, message.getConversation_id(), ids);
        return true;
    }

    /**
     * -1 when there is no user or identity; every caller checks for it.
     */
    private static int currentIdentityId() {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account == null || account.getCurrentIdentity() == null) {
            return -1;
        }
        return account.getCurrentIdentity().getId();
    }
}
