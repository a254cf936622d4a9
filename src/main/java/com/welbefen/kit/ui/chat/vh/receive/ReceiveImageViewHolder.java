/*
 * Abstract base for received image rows that passes image taps and load events to the shared event
 * handler.
 */
package com.welbefen.kit.ui.chat.vh.receive;

import android.content.Context;
import android.os.Message;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.adapter.vh.ReceiveBaseViewHolder;

import java.util.List;

public abstract class ReceiveImageViewHolder extends ReceiveBaseViewHolder {

    protected void handleImageDetailEvent(ConversationMessage message) {
        if (viewEventHandler != null) {
            // Code 3 carries the whole message as its object; nothing is sent when no handler is
            // set.
            Message imageMessage = viewEventHandler.obtainMessage(3, message);
            viewEventHandler.sendMessage(imageMessage);
        }
    }

    protected void handleImageLoadedEvent() {
        if (viewEventHandler != null) {
            // Code 99 has no payload, so the receiver learns only that the event happened, not
            // which row sent it.
            viewEventHandler.sendEmptyMessage(99);
        }
    }

    public abstract void init(Context context, int position, List<ConversationMessage> messages,
                              Boolean isSelected);
}
