/*
 * Abstract base for system-message rows, adding only an init contract to BaseViewHolder that
 * subclasses implement to bind the row at a position.
 */
package com.welbefen.kit.ui.chat.vh;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;

import java.util.List;

public abstract class SystemMessageViewHolder extends BaseViewHolder {

    public abstract void init(Context context, int position, List<ConversationMessage> messages);
}
