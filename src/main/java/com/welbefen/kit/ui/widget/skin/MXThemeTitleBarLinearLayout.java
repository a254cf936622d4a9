/*
 * Colors a title-bar linear layout's background. Construction ends in refreshTheme with the shared
 * ThemeParams. innerRefreshTheme selects "group-4" and passes a color to the delegate's
 * setBackgroundColorFilter.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseLinearLayout;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeTitleBarLinearLayout extends MXThemeBaseLinearLayout {
    public MXThemeTitleBarLinearLayout(Context context) {
        this(context, null);
    }

    public MXThemeTitleBarLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeTitleBarLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(context));
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        if (themeParams.getIsRemoteTheme()) {
            // Both branches apply the color the same way and differ only in its source. A remote
            // theme uses the selected group's color int. A local theme uses the delegate's
            // title-bar background color.
            themeDelegate.setBackgroundColorFilter(this, themeDelegate.getThemeGroupColorInt());
        } else {
            themeDelegate.setBackgroundColorFilter(this, themeDelegate.getColorForTitleBarBg(getContext()));
        }
    }
}
