/*
 * Vertical LinearLayout that supplies a default divider: its constructor loads a divider drawable
 * resource and applies it, with middle-only divider placement, only where the attributes left no
 * divider drawable or no show-dividers mode. It always forces vertical orientation, whatever the
 * attributes say.
 */
package com.welbefen.kit.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welbefen.kit.R;

public class LinearLayoutWithDivider extends LinearLayout {
    public LinearLayoutWithDivider(Context context) {
        this(context, null);
    }

    public LinearLayoutWithDivider(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LinearLayoutWithDivider(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDivider();
    }

    @SuppressLint({"NewApi"})
    private void setupDivider() {
        Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.mx_divider_line_left_right_margin10dp);
        if (getDividerDrawable() == null) {
            this.setDividerDrawable(divider);
        }

        // Zero is SHOW_DIVIDER_NONE, so any non-none showDividers value from the attributes is
        // kept.
        if (getShowDividers() == 0) {
            this.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
        this.setOrientation(LinearLayout.VERTICAL);
    }
}
