/*
 * Builds the web plugin's MXConversation, MXPerson and MXMessage models from stored conversation
 * and message beans, and runs three searches for a user. Participant details come from
 * MXPersonCacheHolder, and the current user from MXCacheManager. Each search reads the database on
 * a new thread and posts the result list to the callback on the main looper of the callback's
 * context. Only success is ever called on that callback. Access goes through one lazily created
 * shared instance.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.plugin.web.model.MXConversation;
import com.welbefen.kit.plugin.web.model.MXMessage;
import com.welbefen.kit.plugin.web.model.MXPerson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatService {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ChatService instance;

    public static ChatService getInstance() {
        if (instance == null) {
            synchronized (ChatService.class) {
                if (instance == null) {
                    instance = new ChatService();
                }
            }
        }
        return instance;
    }

    public MXConversation convertMXConversation(Context context, Conversation conversation) {
        MXConversation mxConversation = new MXConversation();
        String avatarUrl = conversation.getAvatar_url();
        if (!TextUtils.isEmpty(avatarUrl) && !avatarUrl.startsWith("http")) {
            if (avatarUrl.startsWith(File.separator)) {
                avatarUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + avatarUrl;
            } else {
                avatarUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + File.separator + avatarUrl;
            }
        }
        mxConversation.setAvatar_url(avatarUrl);
        mxConversation.setChatID(conversation.getConversation_id());
        mxConversation.setMultiUser(conversation.isMultiUser());
        mxConversation.setDraft(conversation.isDraft());
        mxConversation.setDisplay_order(conversation.getDisplay_order());
        mxConversation.setTop(conversation.isTop());
        mxConversation.setDraftText(conversation.getDraftText());
        mxConversation.setLast_msg_text(conversation.getLast_msg_text());
        mxConversation.setLast_msg_att_catalog(conversation.getLast_msg_att_catalog());
        mxConversation.setLast_msg_article_title(conversation.getLast_msg_article_title());
        mxConversation.setUnread_messages_count(conversation.getUnread_messages_count());
        mxConversation.setNotify(conversation.isNotify());
        // update_at must be a decimal number string: Long.parseLong throws on null or non-numeric
        // text. The value is then formatted for display by SystemDateUtils.
        mxConversation.setUpdate_at(SystemDateUtils.formateTime(context, Long.parseLong(conversation.getUpdate_at())));
        mxConversation.setInterlocutor_user_ids(conversation.getInterlocutor_user_ids());
        String[] userID = conversation.getUser_ids();

        String name;
        if (TextUtils.isEmpty(conversation.getConversation_name())) {
            name = "";
        } else {
            name = conversation.getConversation_name();
        }
        mxConversation.setName(name);
        /** type: ocu, multi, custom, single **/
        if (conversation.getOcu_id() > 0) {
            mxConversation.setType("ocu");
        } else if (conversation.isMultiUser()) {
            mxConversation.setType("multi");
        } else if("custom_conversation".equals(conversation.getType())){
            mxConversation.setType("custom");
        }else {
            mxConversation.setType("single");
        }
        List<MXPerson> mxPersons = new ArrayList<>();

        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        if (user != null) {
            int currentID = user.getCurrentIdentity().getId();
            //若用户自己隐藏则把自己添加到聊天对象里面来
            boolean hasCurrentPerson = false;
            // User ids must be numeric for Integer.valueOf. Empty entries are skipped. If the
            // current identity's id is absent, that person is added first, so the persons list
            // starts with the current user.
            if (userID != null) {
                for (String u : userID) {
                    if (!TextUtils.isEmpty(u)) {
                        if (Integer.valueOf(u) == currentID) {
                            hasCurrentPerson = true;
                            break;
                        }
                    }
                }
            }
            if (!hasCurrentPerson) {
                CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(context, currentID);
                mxPersons.add(convertMXPerson(person));
            }
        }

        // Each id adds one entry, even when the cache has no such person. convertMXPerson then
        // adds an empty MXPerson, so the list length matches the id count, plus one when the
        // current user was added.
        if (userID != null) {
            for (String usrID : userID) {

                CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(context, usrID);
                mxPersons.add(convertMXPerson(person));
            }
        }

        mxConversation.setPersons(mxPersons);
        // An administrator is set only for a creator id above zero.
        if (conversation.getCreator_id() > 0) {
            CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(context, conversation.getCreator_id());
            MXPerson mxPerson = convertMXPerson(person);
            mxConversation.setAdministrator(mxPerson);
        }
        return mxConversation;
    }

    /**
     * Never returns null: a missing cache entry yields an empty MXPerson, leaving its fields at
     * their defaults.
     */
    private MXPerson convertMXPerson(CachePerson cachePerson) {
        MXPerson mxPerson = new MXPerson();
        if (cachePerson == null) {
            return mxPerson;
        }
        mxPerson.setAvatar_url(cachePerson.getAvatar_url());
        mxPerson.setId(cachePerson.getPersonID());
        mxPerson.setLogin_name(cachePerson.getLogin_name());
        mxPerson.setName(cachePerson.getName());
        return mxPerson;

    }

    /**
     * A null message gives an empty MXMessage. Otherwise created_at must parse as a long, and it
     * is converted to an ISO 8601 string.
     */
    public MXMessage convertMXMessage(Context context, ConversationMessage conversationMessage) {

        MXMessage mxMessage = new MXMessage();
        if (conversationMessage == null) {
            return mxMessage;
        }

        mxMessage.setMessage_id(conversationMessage.getMessage_id());
        mxMessage.setSender_id(conversationMessage.getSender_id());
        mxMessage.setCreated_at(SystemDateUtils.dateLongToiso8601(Long.parseLong(conversationMessage.getCreated_at())));
        mxMessage.setContent_type(conversationMessage.getContent_type());
        mxMessage.setBody_text(conversationMessage.getBody_text());
        mxMessage.setSize(conversationMessage.getSize());
        mxMessage.setDownload_url(conversationMessage.getDownload_url());
        mxMessage.setThumbnail_url(conversationMessage.getThumbnail_url());
        return mxMessage;
    }

    /**
     * Loads the user's conversations from the database and builds a comma-joined list of
     * interlocutor names for each. It then keeps conversations whose name or interlocutor names
     * contain condition as a substring, in database order. The list stops growing once it reaches
     * size, so size 2 with three hits returns the first two. A negative size never equals the
     * count, so every hit is returned.
     */
    public void searchConversation(final Context context, final int currentUserID, final String condition, final int size, final WBViewCallBack callBack) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Conversation> dbConversations = DBStoreHelper.getInstance(callBack.getContext()).queryConversationListForSearch(currentUserID);
                List<Conversation> conversations = new ArrayList();
                for (Conversation conversation : dbConversations) {
                    StringBuilder nickNames = new StringBuilder();
                    String interlocutorUserIds = conversation.getInterlocutor_user_ids();
                    // Conversations with no interlocutor ids are dropped before matching, so they
                    // can never be found even by name.
                    if (TextUtils.isEmpty(interlocutorUserIds)) {
                        continue;
                    }
                    String[] split = interlocutorUserIds.split(",");
                    for (int i = 0; i < split.length; i++) {
                        if (TextUtils.isEmpty(split[i])) {
                            continue;
                        }
                        CachePerson nickPerson = MXPersonCacheHolder.getInstance().getCachePersonByID(context, split[i]);
                        if (nickPerson != null) {
                            // Each name gets a trailing comma, e.g. "Ann,Bob,". Ids with no cached
                            // person add nothing.
                            nickNames.append(nickPerson.getName() + ",");
                        }
                    }
                    // The name string is written onto the loaded Conversation objects, so the
                    // returned items carry it.
                    conversation.setInterlocutor_user_name(nickNames.toString());
                    conversations.add(conversation);
                }
                final List<Conversation> searchResultConversation = new ArrayList<>();
                for (Conversation conversation : conversations) {
                    String conversationName = conversation.getName();
                    String interlocutorUserName = conversation.getInterlocutor_user_name();
                    if (!TextUtils.isEmpty(conversationName) && conversationName.contains(condition)) {
                        searchResultConversation.add(conversation);
                    } else if (!TextUtils.isEmpty(interlocutorUserName) && interlocutorUserName.contains(condition)) {
                        searchResultConversation.add(conversation);
                    }
                    // The cap is checked after every candidate, matched or not, using equality.
                    if (searchResultConversation.size() == size) {
                        break;
                    }
                }
                // Posting to the context's main looper means callback.success runs on the UI
                // thread even though the search ran on the worker thread.
                new Handler(callBack.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.success(searchResultConversation);
                    }
                });
            }
        }).start();
    }

    public void searchConversationMsg(final int currentUserID, final String condition, final int size, final WBViewCallBack callBack) {

        // As in searchConversation, the query runs on a worker thread and success is posted to
        // the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Matching on condition and limiting to size happen inside
                // queryMessageListByCondition. Its result is passed to the callback unchanged.
                final List<ConversationMessage> searchResultMsg = DBStoreHelper.getInstance(callBack.getContext()).queryMessageListByCondition(currentUserID,condition,size);
                new Handler(callBack.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.success(searchResultMsg);
                    }
                });
            }
        }).start();
    }

    public void searchSubscribedOcu(final int currentUserID, final String condition, final int size, final WBViewCallBack callBack) {

        // Same threading as searchConversationMsg: the condition and size are passed straight to
        // the database query, and the callback is posted to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ConversationOCUOwner>  searchResultMsg = DBStoreHelper.getInstance(callBack.getContext()).searchConversationOCUOwnerByCondition(currentUserID,condition,size);
                new Handler(callBack.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.success(searchResultMsg);
                    }
                });
            }
        }).start();
    }

}
