/*
 * Tints a TextView's background with a theme colour, choosing the colour source by theme kind. The
 * shorter constructors chain to the three-argument one, which refreshes the theme once after the
 * superclass is set up.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseTextView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeBackgroundTextView extends MXThemeBaseTextView {

    public MXThemeBackgroundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeBackgroundTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeBackgroundTextView(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams params) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        // A remote theme takes its colour from the "group-4" group just selected on the delegate;
        // otherwise the locally stored theme colour from MXThemeSkinPreferenceUtil is used.
        if (params.getIsRemoteTheme()) {
            themeDelegate.setBackgroundColorFilter(this, themeDelegate.getThemeGroupColorInt());
        } else {
            themeDelegate.setBackgroundColorFilter(this, MXThemeSkinPreferenceUtil.getThemeColor(getContext()));
        }
    }

}
