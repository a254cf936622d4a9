/*
 * Base class for chat plugins: a key, a display name or string resource, an icon resource, and
 * flags for where the plugin shows. Subclasses must supply the view that renders a plugin message
 * and the flow that creates and sends one. They may also rewrite incoming messages through
 * handleMessage. markReadMessage looks up the message and its conversation for the current
 * identity before reporting a read, so it only acts on stored messages from other senders.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.view.View;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.ui.chat.internal.MessageReadMarker;

public abstract class MXChatPlugin {
    protected String key;

    protected String name;

    protected int nameResStringID;

    protected int drawableResID;

    /**
     * Defaults to true, and the other two flags default to false, so a plugin shows in the footer
     * only when it opts in.
     */
    protected boolean parentViewEnable = true;

    protected boolean showInIMFooter = false;

    protected boolean showOnlySingleChat = false;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNameResStringID() {
        return nameResStringID;
    }

    public void setNameResStringID(int nameResStringID) {
        this.nameResStringID = nameResStringID;
    }

    public int getDrawableResID() {
        return drawableResID;
    }

    public void setDrawableResID(int drawableResID) {
        this.drawableResID = drawableResID;
    }

    public boolean isParentViewEnable() {
        return parentViewEnable;
    }

    public void setParentViewEnable(boolean parentViewEnable) {
        this.parentViewEnable = parentViewEnable;
    }

    public boolean isShowInIMFooter() {
        return showInIMFooter;
    }

    public void setShowInIMFooter(boolean showInIMFooter) {
        this.showInIMFooter = showInIMFooter;
    }

    public boolean isShowOnlySingleChat() {
        return showOnlySingleChat;
    }

    public void setShowOnlySingleChat(boolean showOnlySingleChat) {
        this.showOnlySingleChat = showOnlySingleChat;
    }

    /**
     * Returns without acting when there is no current user or identity, when the message or its
     * conversation cannot be found, or when the current identity sent the message. Otherwise it
     * passes the conversation's multi-user and secret flags, and whether its ocu id is positive,
     * to the read marker.
     */
    protected void markReadMessage(Context context, int messageId) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (null == account || null == account.getCurrentIdentity())
            return;
        ConversationMessage cm = DBStoreHelper.getInstance(context).queryMessageByID(String.valueOf(messageId), account.getCurrentIdentity().getId());
        if (null == cm)
            return;
        Conversation conversation = DBStoreHelper.getInstance(context).queryConversationByID(cm.getConversation_id(), account.getCurrentIdentity().getId());
        if (null == conversation)
            return;
        if (cm.getSender_id() == account.getCurrentIdentity().getId())
            return;
        MessageReadMarker.getInstance().markRead(context, messageId, conversation.isMultiUser(), conversation.isSecretChat(), conversation.getOcu_id() > 0);
    }

    /**
     * Builds the view for a plugin message; directMsg and position come from the caller's list
     * rendering.
     */
    public abstract View getPluginView(Context context, String directMsg, int position);

    public abstract void createPluginMessage(Context context, MXChatPluginMessageSender mxChatPluginMessageSender);

    /**
     * Returns the message unchanged by default; subclasses can override it to alter or replace the
     * message.
     */
    public ConversationMessage handleMessage(Context context, ConversationMessage cm) {
        return cm;
    }

    /**
     * Defaults to true; a plugin overrides it to hide the unread marker for its messages.
     */
    public boolean needShowUnreadMarker() {
        return true;
    }

}
