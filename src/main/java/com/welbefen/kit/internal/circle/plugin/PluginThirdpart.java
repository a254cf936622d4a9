package com.welbefen.kit.internal.circle.plugin;

import android.content.Context;

import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;

/**
 * Body of a message posted by a third-party app (a kind no longer created): it is shown as the
 * message's text, the same way the list renders such messages when it has no holder for them.
 */
@Deprecated
public class PluginThirdpart extends PluginText {

    /**
     * All behaviour comes from PluginText; this class only fixes its third argument to false.
     */
    public PluginThirdpart(Context mContext, MessageChangeListener changeListener) {
        super(mContext, changeListener, false);
    }
}
