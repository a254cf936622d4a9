/*
 * Sets an edit text's text colour to the group-4 theme colour, under a remote theme or when the
 * saved title bar style is not default mode. Otherwise the text colour is left as it is. This runs
 * from the constructor and on every later theme refresh.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseEditText;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

public class MXThemeTextContentEditText extends MXThemeBaseEditText {
    public MXThemeTextContentEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        refreshTheme(ThemeParams.getInstance(context));

    }

    public MXThemeTextContentEditText(Context context, AttributeSet attrs) {
        // Passes editTextStyle as the default style attribute, so this view keeps edit-text
        // styling when it is created from a layout.
        this(context, attrs, R.attr.editTextStyle);
    }

    public MXThemeTextContentEditText(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams tp) {
        ThemeDelegate delegate = getThemeDelegate();

        // default group
        delegate.setThemeGroup("group-4");

        // The same condition as the other title-bar-aware views: default mode under a local theme
        // leaves the colour untouched.
        if (tp.getIsRemoteTheme() || MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()) != ThemeStyle.DEFAULT_MODE) {
            setTextColor(delegate.getThemeGroupColorInt());
        }
    }
}
