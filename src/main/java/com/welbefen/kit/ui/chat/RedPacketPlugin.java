package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.welbefen.kit.R;

/**
 * Red packet messages. They are created by the red-packet app (reached through its launch URL),
 * never from the chat panel, so createPluginMessage sends nothing; the card's title,
 * description, icon and background are filled in by the message rows from the message's data.
 */
public class RedPacketPlugin extends MXChatPlugin {

    @Override
    public View getPluginView(Context context, String directMsg, int position) {
        // A fixed panel entry; directMsg and position play no part.
        return LayoutInflater.from(context).inflate(R.layout.mx_chat_plugin_red_packet, null);
    }

    /**
     * Left empty on purpose: this plugin sends nothing from the chat panel.
     */
    @Override
    public void createPluginMessage(Context context, MXChatPluginMessageSender mxChatPluginMessageSender) {
    }
}
