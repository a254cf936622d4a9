package com.welbefen.kit.internal.contact.adapter;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.im.Conversation;

import java.util.List;

/**
 * The group chats made for one graph: shown like any list of group chats.
 */
public class GroupGraphConversationAdapter extends GroupContactAdapter {

    /**
     * Adds nothing to GroupContactAdapter, so rows are built exactly the same way.
     */
    public GroupGraphConversationAdapter(Context context, List<Conversation> conversationList) {
        super(context, conversationList);
    }
}
