package com.welbefen.kit.ui.chat;

import java.util.List;

/**
 * What a chat plug-in gets to post its messages into the open conversation (the chat screen
 * implements it): one message, or several in order.
 */
public interface MXChatPluginMessageSender {

    void sendSingleMessage(MXChatPluginMessge message);

    /**
     * The messages are posted in list order.
     */
    void sendMultiMessage(List<MXChatPluginMessge> messages);
}
