package com.welbefen.kit.ui.chat.internal;

import android.content.Context;

import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.utils.ThrottleTask;

/**
 * A throttled chat-notification task: it carries the message to announce and whether its
 * conversation already existed, read by run() when the throttle lets it through.
 */
public abstract class NotifyThrottleTask extends ThrottleTask {

    /**
     * Read by run(), so set it before the throttle lets the task through. Null until set.
     */
    private ChatMessage notifyMessage;

    /**
     * False until set.
     */
    private boolean conversationIsExist;

    public NotifyThrottleTask(String tag, Context context) {
        super(tag, context);
    }

    public ChatMessage getNotifyMessage() {
        return notifyMessage;
    }

    public void setNotifyMessage(ChatMessage notifyMessage) {
        this.notifyMessage = notifyMessage;
    }

    public boolean isConversationIsExist() {
        return conversationIsExist;
    }

    public void setConversationIsExist(boolean conversationIsExist) {
        this.conversationIsExist = conversationIsExist;
    }
}
