package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The member grid of the conversation and group setting screens: it shows all its cells inside
 * the screen's scrolling page.
 */
public class ConversationSettingGridView extends NoScrollGridView {

    /**
     * All layout behaviour comes from NoScrollGridView; this class adds only the two standard
     * constructors.
     */
    public ConversationSettingGridView(Context context) {
        super(context);
    }

    public ConversationSettingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
