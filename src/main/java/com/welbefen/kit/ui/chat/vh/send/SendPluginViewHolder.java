/*
 * Abstract base for sent plugin rows that lets a registered chat plugin turn off the unread
 * marker.
 */
package com.welbefen.kit.ui.chat.vh.send;

import android.content.Context;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.adapter.vh.SendBaseViewHolder;
import com.welbefen.kit.ui.chat.MXChatPlugin;

import java.util.List;

public abstract class SendPluginViewHolder extends SendBaseViewHolder {

    protected boolean needShowUnreadMarker(ConversationMessage message, String pluginId) {
        // The plugin is looked up by id, and its refusal wins; if the id is unknown or the plugin
        // allows the marker, the base rule decides. For example, a plugin returning false hides
        // the marker for every message of that plugin.
        MXChatPlugin chatPlugin = MXUIEngine.getInstance().getChatManager().getChatPlugin(pluginId);
        if (chatPlugin != null && !chatPlugin.needShowUnreadMarker()) {
            return false;
        }
        return super.needShowUnreadMarker(message);
    }

    public abstract void init(Context context, int position, List<ConversationMessage> messages, Boolean isSelected);
}
