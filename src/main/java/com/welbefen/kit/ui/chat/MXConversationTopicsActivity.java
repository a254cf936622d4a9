/*
 * Reuses the circle screen in conversation-topics mode, taking its conversation id from the
 * launching intent.
 */
package com.welbefen.kit.ui.chat;

import com.welbefen.kit.ui.circle.MXCircleActivity;

public class MXConversationTopicsActivity extends MXCircleActivity {

    /**
     * Returns -1 when there is no intent or no "conversation_id" extra.
     */
    @Override
    public int getConversationId() {
        if (this.getIntent() != null) {
            return this.getIntent().getIntExtra("conversation_id", -1);
        }
        return -1;
    }

    @Override
    public boolean isConversationTopics() {
        return true;
    }

}
