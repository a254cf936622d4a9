/*
 * Colors a title-bar relative layout's background. Construction ends in refreshTheme with the
 * shared ThemeParams. innerRefreshTheme selects "group-3". For a remote theme, the delegate sets
 * the background color itself. Otherwise the view calls setBackgroundColor with the delegate's
 * local title-bar background color.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseRelativeLayout;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeTitleBarRelativeLayout extends MXThemeBaseRelativeLayout {
    public MXThemeTitleBarRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeTitleBarRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeTitleBarRelativeLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-3");
        if (themeParams.getIsRemoteTheme()) {
            // The delegate gets the view and chooses the color from the selected group, so no
            // color is passed here.
            themeDelegate.setBackgroundColor(this);
        } else {
            setBackgroundColor(themeDelegate.getColorForTitleBarBg(getContext()));
        }
    }
}
