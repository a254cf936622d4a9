/*
 * Abstract base for received video rows that reports a request to start a video, and an empty
 * thumbnail event, to the shared handler.
 */
package com.welbefen.kit.ui.chat.vh.receive;

import android.content.Context;
import android.os.Message;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.adapter.vh.ReceiveBaseViewHolder;

import java.util.List;

public abstract class ReceiveVideoViewHolder extends ReceiveBaseViewHolder {

    protected void handleVideoStartEvent(int id) {
        if (viewEventHandler != null) {
            // Code 4 with the id as a String, so 7 is sent as "7"; the event is dropped when no
            // handler is set.
            Message videoStartMessage = viewEventHandler.obtainMessage(4, String
                    .valueOf(id));
            viewEventHandler.sendMessage(videoStartMessage);
        }
    }

    protected void handleThumbnailLoadedEvent() {
        if (viewEventHandler != null) {
            // Code 99 with no payload, the same code the image and topic rows send.
            viewEventHandler.sendEmptyMessage(99);
        }
    }

    public abstract void init(Context context, int position, List<ConversationMessage> messages,
                              Boolean isSelected);

}
