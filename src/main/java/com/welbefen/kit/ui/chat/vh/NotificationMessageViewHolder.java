package com.welbefen.kit.ui.chat.vh;

import android.content.Context;
import android.os.Message;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;

import java.util.List;

/**
 * Row holder for notification messages. A tap on the notification goes to the list's event
 * handler, like the article holders.
 */
public abstract class NotificationMessageViewHolder extends BaseViewHolder {

    /**
     * Posts what code 2 with the notification's article as obj, like the article holders;
     * dropped when no handler is attached.
     */
    protected void handleDetailEvent(ConversationMessageArticle messageArticle) {
        // A holder with no handler attached drops the tap silently.
        if (viewEventHandler != null) {
            // The message comes from the handler's pool, with what 2 and the article as obj.
            Message message = viewEventHandler.obtainMessage(2, messageArticle);
            viewEventHandler.sendMessage(message);
        }
    }

    /**
     * Binds the notification at position; newMessageId is the first unread message's id, where
     * the list shows its "new messages" mark.
     */
    public abstract void init(Context context, int newMessageId, int position, List<ConversationMessage> messages);

    /**
     * Binds the notification at position with no "new messages" mark.
     */
    public abstract void init(Context context, int position, List<ConversationMessage> messages);
}
