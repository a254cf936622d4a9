package com.welbefen.kit.internal.im.assist;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.parser.ConversationParser;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.utils.logutils.MXLog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Brings the local chat store up to date with the server ("from last seen"). One run is a series
 * of batches: each asks for the messages after the last one seen (message id and seq), plus on
 * the first batch the seqs found missing between pushed messages; the answer is
 * {"conversations": [conversation...], "items": [message...], "references": [person...], "has_more": bool}. Each batch is
 * stored, and the listener is told whether another batch is needed and from which message.
 * While a run goes on, historyMesaageSyncing is set and the chat list shows its sync header.
 */
public class ConversationSynchronizer {

    /** Messages asked for per batch. */
    private static final int SYNC_LIMIT = 100;

    public interface ConversationSyncListener {
        /**
         * A batch is stored; needContinue asks for the next one, after lastMessage (the batch's
         * highest seq) or, when that is null, after the stored cursor.
         */
        void onResult(boolean needContinue, ConversationMessage lastMessage);

        /** The batch's answer could not be read. */
        void onFail();
    }

    private static class InstanceProvider {
        static final ConversationSynchronizer instance = new ConversationSynchronizer();
    }

    public static ConversationSynchronizer getInstance() {
        return InstanceProvider.instance;
    }

    /** True from a run's first batch to its last (or its failure). */
    public volatile boolean historyMesaageSyncing = false;

    /** Conversations touched by the batches since the caller last cleared the set. */
    private final HashSet<Conversation> incomeConversations = new HashSet<Conversation>();

    /** Conversations read (all messages) while a run goes on: conversation id to time (ms). */
    private final Map<Integer, Long> readMarks = new HashMap<Integer, Long>();

    private ConversationSynchronizer() {
    }

    public HashSet<Conversation> getAllIncomeConversations() {
        return incomeConversations;
    }

    /**
     * The user read a whole conversation: messages of it created before now that a running sync
     * still brings are stored read, and its unread count stays at 0.
     */
    public synchronized void markReadedMessage(int conversationId) {
        readMarks.put(conversationId, System.currentTimeMillis());
    }

    /** Forgets everything of the current account (logout). */
    public synchronized void clear() {
        historyMesaageSyncing = false;
        incomeConversations.clear();
        readMarks.clear();
    }

    /**
     * Asks for one batch. A first batch while another run goes on is not started unless forced;
     * the view callback then hears success at once. The view callback hears a failed request;
     * the listener hears every stored batch and an unreadable answer.
     */
    public void startSync(final Context context, int messageId, int seq, List<Integer> missingSeqs,
                          boolean isFirstSync, boolean force, final ConversationSyncListener listener,
                          final WBViewCallBack viewCallBack) {
        synchronized (this) {
            if (isFirstSync) {
                if (historyMesaageSyncing && !force) {
                    MXLog.log("mxpush", "[ConversationSynchronizer] a sync is running, not started again");
                    viewCallBack.success(null);
                    return;
                }
                setSyncing(true);
            }
        }
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);
        params.setSilent(true);
        params.setGzipEnable(true);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        if (messageId > 0) {
            list.add(new BasicNameValuePair("last_message_id", String.valueOf(messageId)));
        }
        if (seq > 0) {
            list.add(new BasicNameValuePair("last_seq", String.valueOf(seq)));
        }
        if (isFirstSync && missingSeqs != null && !missingSeqs.isEmpty()) {
            StringBuilder seqs = new StringBuilder();
            for (Integer missing : missingSeqs) {
                if (seqs.length() > 0) {
                    seqs.append(',');
                }
                seqs.append(missing);
            }
            list.add(new BasicNameValuePair("missing_seqs", seqs.toString()));
        }
        list.add(new BasicNameValuePair("limit", String.valueOf(SYNC_LIMIT)));
        params.setParams(list);
        params.setWbinterface(MXInterface.CONVERSATION_MESSAGE_SYNC);
        MXLog.log("mxpush", "[ConversationSynchronizer] sync from message {} seq {}", messageId, seq);

        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object result) {
                ConversationMessage lastMessage;
                boolean needContinue;
                try {
                    JSONObject answer = result instanceof JSONObject ? (JSONObject) result : null;
                    List<ConversationMessage> stored = storeBatch(context, answer);
                    lastMessage = null;
                    for (ConversationMessage message : stored) {
                        if (lastMessage == null || message.getSeq() > lastMessage.getSeq()) {
                            lastMessage = message;
                        }
                    }
                    needContinue = answer != null && answer.getBooleanValue("has_more") && !stored.isEmpty();
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                    setSyncing(false);
                    listener.onFail();
                    return;
                }
                if (!needContinue) {
                    setSyncing(false);
                }
                listener.onResult(needContinue, lastMessage);
            }

            @Override
            public void failure(MXError error) {
                setSyncing(false);
                viewCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);
        new MXHttpClientAsync(callBack).execute(params);
    }

    /**
     * Stores a batch's conversations and messages; gives back the messages stored.
     */
    private List<ConversationMessage> storeBatch(Context context, JSONObject answer) {
        List<ConversationMessage> stored = new ArrayList<ConversationMessage>();
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (answer == null || account == null || account.getCurrentIdentity() == null) {
            return stored;
        }
        if (answer.containsKey("server_time")) {
            // the server's clock ahead of this device's (s); outside notices are dated by it
            WBSysUtils.saveObj(MXConstants.MXSharePreferenceKey.MXKIT_SYNC_SERVER_TIME,
                    (int) (answer.getLongValue("server_time") - System.currentTimeMillis() / 1000));
        }
        DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
        ConversationParser parser = new ConversationParser();
        Map<Integer, Conversation> conversations = new HashMap<Integer, Conversation>();
        // rows stored before this batch: their count rises by the batch's unread messages, up to the server's
        Map<Integer, Integer> serverCounts = new HashMap<Integer, Integer>();

        storeReferences(context, answer.getJSONArray("references"));
        JSONArray conversationArray = answer.getJSONArray("conversations");
        if (conversationArray != null) {
            for (int i = 0; i < conversationArray.size(); i++) {
                Conversation conversation = parser.parseConversation(context, conversationArray.getJSONObject(i));
                if (conversation == null) {
                    continue;
                }
                if (dbHelper.queryConversationByID(conversation.getConversation_id(), conversation.getCurrent_user_id()) != null) {
                    serverCounts.put(conversation.getConversation_id(), conversationArray.getJSONObject(i)
                            .getJSONObject("stats").getIntValue("unread_messages_count"));
                }
                conversation.setUnread_messages_count(dbHelper.updateConversation(conversation, true));
                // the stored row (its last message as shown until this batch's messages are in)
                Conversation kept = dbHelper.queryConversationByID(conversation.getConversation_id(),
                        conversation.getCurrent_user_id());
                conversations.put(conversation.getConversation_id(), kept != null ? kept : conversation);
            }
        }

        JSONArray items = answer.getJSONArray("items");
        if (items != null) {
            ConversationMessageHelper helper = ConversationMessageHelper.getInstance();
            for (int i = 0; i < items.size(); i++) {
                ConversationMessage message = parser.parseMessage(items.getJSONObject(i));
                if (message == null) {
                    continue;
                }
                message = helper.prepareIncomingMessage(context, message);
                if (message == null) {
                    continue;
                }
                Long readAt = readMarks.get(message.getConversation_id());
                if (readAt != null && helper.createdAtMillis(message) <= readAt) {
                    message.setUnread(false);
                }
                stored.add(message);
            }
        }
        if (!stored.isEmpty()) {
            dbHelper.insertMessageList(stored, account.getAccount_id(), true);
            dbHelper.removeMissingMessageSeqs(account.getAccount_id(), stored);
        }

        synchronized (this) {
            for (ConversationMessage message : stored) {
                Conversation conversation = conversations.get(message.getConversation_id());
                if (conversation == null) {
                    conversation = dbHelper.queryConversationByID(message.getConversation_id(), message.getCurrent_user_id());
                    if (conversation == null) {
                        // Not known here yet: fetched (and stored) on its own; the list refreshes
                        // when it arrives.
                        ConversationMessageHelper.getInstance().fetchConversation(context, message, false);
                        continue;
                    }
                    conversations.put(conversation.getConversation_id(), conversation);
                }
                ConversationMessageHelper.getInstance().showInOpenConversation(context, conversation, message);
                Integer serverCount = serverCounts.get(conversation.getConversation_id());
                if (serverCount != null && message.isUnread() && !message.isIgnoreUnreadCount()
                        && message.getSender_id() != message.getCurrent_user_id()
                        && MXContext.getInstance().getCurrentConversationID() != conversation.getConversation_id()
                        && conversation.getUnread_messages_count() < serverCount) {
                    conversation.setUnread_messages_count(conversation.getUnread_messages_count() + 1);
                    dbHelper.updateConversationUnread(conversation, conversation.getUnread_messages_count());
                }
            }
            for (Conversation conversation : conversations.values()) {
                if (readMarks.containsKey(conversation.getConversation_id())) {
                    dbHelper.updateConversationUnread(conversation, 0);
                    conversation.setUnread_messages_count(0);
                }
                incomeConversations.add(conversation);
            }
        }
        return stored;
    }

    private void setSyncing(boolean syncing) {
        boolean changed = historyMesaageSyncing != syncing;
        historyMesaageSyncing = syncing;
        if (!syncing) {
            synchronized (this) {
                readMarks.clear();
            }
        }
        if (!changed) {
            return;
        }
        ChatManager.OnHistoryMessageSyncListener listener =
                MXUIEngine.getInstance().getChatManager().getHistoryMessageSyncListener();
        if (listener != null) {
            if (syncing) {
                listener.onSyncStart();
            } else {
                listener.onSyncComplete();
            }
        }
    }

    /**
     * The people of the batch's conversations, kept as a conversation's info keeps them: users as cached
     * persons, service accounts (with their ocu_info) as cached OCU infos and, when not stored yet, OCU owners.
     */
    private void storeReferences(Context context, JSONArray references) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (references == null || account == null || account.getCurrentIdentity() == null) {
            return;
        }
        int me = account.getCurrentIdentity().getId();
        List<ConversationOCUOwner> owners = new ArrayList<ConversationOCUOwner>();
        List<ConversationOcuInfo> infos = new ArrayList<ConversationOcuInfo>();
        for (int i = 0; i < references.size(); i++) {
            JSONObject person = references.getJSONObject(i);
            JSONObject ocuInfo = person.getJSONObject("ocu_info");
            if ("ocu".equals(person.getString("type")) && ocuInfo != null) {
                ConversationOCUOwner owner = new ConversationOCUOwner();
                owner.setRole_code(3);
                owner.setPublic_person_id(person.getIntValue("id"));
                owner.setAvatar_url(person.getString("avatar_url"));
                owner.setPerson_name(person.getString("name"));
                owner.setCurrent_user_id(me);
                ConversationOcuInfo info = new ConversationOcuInfo();
                info.construct(ocuInfo);
                info.setOcuUserID(owner.getPublic_person_id());
                owner.setOcuID(String.valueOf(info.getId()));
                owner.setOcuType(String.valueOf(info.getOcu_type()));
                // an owner stored already (a followed account) keeps its row
                if (DBStoreHelper.getInstance(context).queryConversationOCUOwner(owner.getPublic_person_id(), me) == null) {
                    owners.add(owner);
                }
                infos.add(info);
            }
            MXCacheEngine.getInstance(context).saveCachePerson(new CachePerson().parseJson(person));
        }
        if (!infos.isEmpty()) {
            DBStoreHelper.getInstance(context).syncConversationOCUOwnerList(owners);
            MXCacheManager.getInstance().cacheOcuList(infos, me);
            MXCacheManager.getInstance().cacheOcuInfoList(infos, me);
        }
    }
}
