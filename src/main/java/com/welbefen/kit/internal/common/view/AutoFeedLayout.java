package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Holds attachment chips: they are added with plain addView and fed left to right, wrapping onto
 * new lines as a FlowLayout does.
 */
public class AutoFeedLayout extends FlowLayout {

    /**
     * Children added without params get FlowLayout's default params, which give a 1px gap each
     * way.
     */
    public AutoFeedLayout(Context context) {
        super(context);
    }

    public AutoFeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
