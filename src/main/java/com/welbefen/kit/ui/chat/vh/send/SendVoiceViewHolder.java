/*
 * Abstract base for sent voice rows, holding a PlayVoiceEngine that is injected through
 * setPlayVoiceEngine.
 */
package com.welbefen.kit.ui.chat.vh.send;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.adapter.vh.SendBaseViewHolder;
import com.welbefen.kit.ui.chat.PlayVoiceEngine;

import java.util.List;

public abstract class SendVoiceViewHolder extends SendBaseViewHolder {

    /**
     * Stays null until the setter runs, so subclasses must check it before using it.
     */
    protected PlayVoiceEngine playVoiceEngine = null;

    public void setPlayVoiceEngine(PlayVoiceEngine playVoiceEngine) {
        this.playVoiceEngine = playVoiceEngine;
    }

    public abstract void init(Context context, int position, List<ConversationMessage> messages,
                              Boolean isSelected);
}
