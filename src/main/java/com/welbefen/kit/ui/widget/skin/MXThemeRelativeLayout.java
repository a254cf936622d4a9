/*
 * Relative layout whose background is filled with a solid theme color on each refresh, starting
 * with one in the constructor.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseRelativeLayout;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeRelativeLayout extends MXThemeBaseRelativeLayout {
    public MXThemeRelativeLayout(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public MXThemeRelativeLayout(Context context) {
        this(context, null);
    }
    
    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        // Unlike the image widgets, there is no title bar style check here. A local theme always
        // gets the stored theme color, even in the default style, and setBackgroundColor overrides
        // the background given in XML.
        if (themeParams.getIsRemoteTheme()) {
            setBackgroundColor(themeDelegate.getThemeGroupColorInt());
        } else {
            setBackgroundColor(MXThemeSkinPreferenceUtil.getThemeColor(getContext()));
        }
    }
}
