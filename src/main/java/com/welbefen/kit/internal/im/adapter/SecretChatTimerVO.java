/*
 * Pairs a countdown TextView with a flag saying whether timer ticks may redraw it.
 */
package com.welbefen.kit.internal.im.adapter;

import android.widget.TextView;

/**
 *  定时器中的view 类
 */
public class SecretChatTimerVO {
    boolean isUpdate;
    TextView timeDownView;

    public SecretChatTimerVO(boolean isUpdate, TextView timeDownView) {
        this.isUpdate = isUpdate;
        this.timeDownView = timeDownView;
    }
}
