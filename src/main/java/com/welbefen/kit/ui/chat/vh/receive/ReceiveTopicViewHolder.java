/*
 * Abstract base for received topic rows that posts three kinds of event to the shared handler:
 * topic taps as code 17, share-link taps as code 9, and an empty code 99. Each helper does nothing
 * when no handler is set.
 */
package com.welbefen.kit.ui.chat.vh.receive;

import android.content.Context;
import android.os.Message;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.adapter.vh.ReceiveBaseViewHolder;

import java.util.List;

public abstract class ReceiveTopicViewHolder extends ReceiveBaseViewHolder {

    protected void handleTopicDetailEvent(ConversationMessage message) {
        if (viewEventHandler != null) {
            // Carries the whole message as the object, so the receiver gets the topic's full
            // message, not just an id.
            Message topicMsg = viewEventHandler.obtainMessage(17, message);
            viewEventHandler.sendMessage(topicMsg);
        }
    }

    protected void handleShareLinkEvent(int id) {
        if (viewEventHandler != null) {
            // Uses the same code and String form as the share-link rows: for example, id 42 is
            // sent as "42".
            Message msg = viewEventHandler.obtainMessage(9, String.valueOf(id));
            viewEventHandler.sendMessage(msg);
        }
    }

    protected void handleTopicLoadedEvent() {
        if (viewEventHandler != null) {
            // No payload, so the receiver cannot tell which row sent it.
            viewEventHandler.sendEmptyMessage(99);
        }
    }

    public abstract void init(Context context, int position, List<ConversationMessage> messages, Boolean isSelected);
}
