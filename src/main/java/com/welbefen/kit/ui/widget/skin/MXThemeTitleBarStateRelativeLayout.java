/*
 * Gives a title-bar relative layout a pressed-state background. Construction ends in refreshTheme
 * with the shared ThemeParams. innerRefreshTheme selects "group-3". For a remote theme, the
 * delegate sets a normal-color, translucent-when-pressed background from that group. Otherwise the
 * layout gets the same pressed-state drawable the title-bar buttons build, from the saved style
 * and theme color.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseRelativeLayout;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeTitleBarStateRelativeLayout extends MXThemeBaseRelativeLayout {
    public MXThemeTitleBarStateRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeTitleBarStateRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeTitleBarStateRelativeLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-3");
        if (themeParams.getIsRemoteTheme()) {
            // The delegate applies the background itself; nothing is returned to set here.
            themeDelegate.setNormalColorPressedTranslucenceBg(this);
        } else {
            // Both preferences are read fresh on each refresh, so this drawable follows the latest
            // saved style and color.
            Drawable drawable = themeDelegate.getButtonPressedStateDrawable(getContext(), MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()),
                    MXThemeSkinPreferenceUtil.getCurrentThemeColor(getContext()));
            setBackground(drawable);
        }
    }
}
