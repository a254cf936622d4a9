package com.welbefen.kit.ui.chat.vh;

import android.content.Context;
import android.os.Message;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;

import java.util.List;

/**
 * Row holder for a message carrying several articles. A tap on one article goes to the list's
 * event handler.
 */
public abstract class ArticleMultiViewHolder extends BaseViewHolder {

    /**
     * Posts what code 2 with the tapped article as obj, as the single-article holder does;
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
     * Binds the multi-article message at position in messages.
     */
    public abstract void init(Context context, int position, List<ConversationMessage> messages);
}
