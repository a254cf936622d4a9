package com.welbefen.kit.mail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A side menu that slides in over a screen.
 */
public class SlidingMenu extends FrameLayout {

    public SlidingMenu(Context context) {
        super(context);
    }

    /**
     * Used when inflated from layout XML. The other constructor is for code.
     */
    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
