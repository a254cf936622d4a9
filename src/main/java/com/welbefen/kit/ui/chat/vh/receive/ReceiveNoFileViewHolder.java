/*
 * Abstract base for received rows without a file, whose subclasses implement init to bind the
 * message at the given position with the isSelected flag.
 */
package com.welbefen.kit.ui.chat.vh.receive;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.adapter.vh.ReceiveBaseViewHolder;

import java.util.List;

public abstract class ReceiveNoFileViewHolder extends ReceiveBaseViewHolder {

    public abstract void init(Context context, int position, List<ConversationMessage> messages,
                              Boolean isSelected);
}
