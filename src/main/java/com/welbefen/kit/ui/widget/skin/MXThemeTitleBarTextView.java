/*
 * Colors a title-bar text view's text and its compound drawables with one color. Construction ends
 * in refreshTheme with the shared ThemeParams. innerRefreshTheme selects "group-1". For a remote
 * theme, the delegate colors the text and its drawables from that group. Otherwise
 * setupTextViewContentColor picks black or white from the saved title-bar style.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseTextView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

public class MXThemeTitleBarTextView extends MXThemeBaseTextView {
    public MXThemeTitleBarTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeTitleBarTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeTitleBarTextView(Context context) {
        this(context, null);
    }

    public void setupTextViewContentColor(int style) {
        int color = getContext().getResources().getColor(R.color.mx_white);
        // WHITE_MODE gives black and any other style gives white.
        if (style == ThemeStyle.WHITE_MODE) {
            color = getContext().getResources().getColor(R.color.mx_black);
        }
        setTextColor(color);
        // The array holds the left, top, right and bottom slots, with null for each slot left
        // empty, so the loop skips nulls. Drawables set after this runs keep their own color until
        // the next call.
        Drawable[] drawables = getCompoundDrawables();
        if (drawables.length > 0) {
            for (Drawable item : drawables) {
                if (item != null) {
                    // SRC_IN keeps each drawable's shape and alpha but paints it solid in the text
                    // color.
                    item.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-1");
        if (themeParams.getIsRemoteTheme()) {
            // One delegate call covers both the text and its drawables, matching what the local
            // branch does in two steps.
            themeDelegate.setTextViewTextCompoundDrawableColor(this);
        } else {
            setupTextViewContentColor(MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()));
        }
    }
}
