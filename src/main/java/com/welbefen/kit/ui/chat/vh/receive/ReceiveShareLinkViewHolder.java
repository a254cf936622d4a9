/*
 * Abstract base for received share-link rows that reports a tapped link id to the shared event
 * handler.
 */
package com.welbefen.kit.ui.chat.vh.receive;

import android.content.Context;
import android.os.Message;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.adapter.vh.ReceiveBaseViewHolder;

import java.util.List;

public abstract class ReceiveShareLinkViewHolder extends ReceiveBaseViewHolder {

    protected void handleShareLinkEvent(int id) {
        if (viewEventHandler != null) {
            // The id becomes a String message object under code 9, so the receiver must parse it
            // back to a number.
            Message msg = viewEventHandler.obtainMessage(9, String.valueOf(id));
            viewEventHandler.sendMessage(msg);
        }
    }

    public abstract void init(Context context, int position, List<ConversationMessage> messages,
                              Boolean isSelected);
}
