package com.welbefen.kit.ui.chat;

/**
 * The open chat screen as handed to a host's ChatStatesChangeListener when the screen builds its
 * header (the chat screen implements it).
 */
public interface ChatController {
}
