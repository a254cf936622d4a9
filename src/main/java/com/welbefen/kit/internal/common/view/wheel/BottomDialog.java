/*
 * Places the window after its content view is set: gravity at the bottom, width matching the
 * screen, height wrapping the content.
 */
package com.welbefen.kit.internal.common.view.wheel;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.app.Dialog;

/**
 * A dialog that sits along the bottom of the screen, full width (the wheel pickers' sheet).
 */
public class BottomDialog extends Dialog {

    public BottomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Only the View overload is overridden, so content set another way keeps the theme's
     * placement.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }
}
