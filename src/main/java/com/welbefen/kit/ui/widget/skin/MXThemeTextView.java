/*
 * Sets a text view's content colour through the delegate on each theme refresh. Under a remote
 * theme the delegate chooses the colour itself. Under a local theme with a title bar style other
 * than default mode, the saved group-4 colour is passed in. Under a local theme in default mode,
 * nothing changes.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseTextView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

public class MXThemeTextView extends MXThemeBaseTextView {

    public MXThemeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeTextView(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams tp) {
        ThemeDelegate delegate = getThemeDelegate();

        // default group
        delegate.setThemeGroup("group-4");

        // The remote branch comes first, so the title bar style is only read when the theme is
        // local.
        if (tp.getIsRemoteTheme()) {
            delegate.setTextViewContentColor(this);
        } else if (MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()) != ThemeStyle.DEFAULT_MODE) {
            delegate.setTextViewContentColor(this, MXThemeSkinPreferenceUtil.getThemeColor(getContext()));
        }
    }
}
