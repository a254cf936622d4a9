/*
 * Abstract base for sent topic rows that posts topic taps as code 17 and an empty code 99 to the
 * shared handler, doing nothing when no handler is set.
 */
package com.welbefen.kit.ui.chat.vh.send;

import android.content.Context;
import android.os.Message;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.adapter.vh.SendBaseViewHolder;

import java.util.List;

public abstract class SendTopicViewHolder extends SendBaseViewHolder {

    protected void handleTopicDetailEvent(ConversationMessage message) {
        if (viewEventHandler != null) {
            // Carries the whole message as the object rather than an id.
            Message topicMsg = viewEventHandler.obtainMessage(17, message);
            viewEventHandler.sendMessage(topicMsg);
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
