/*
 * Divider view filled with a solid theme colour. Constructors chain to the three-argument one,
 * which refreshes the theme once after construction. The fill is the "group-4" colour under a
 * remote theme and the locally stored theme colour otherwise. It is set with setBackgroundColor,
 * so any earlier background drawable is replaced.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeDivideView extends MXThemeBaseView {

    public MXThemeDivideView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeDivideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeDivideView(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams params) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        if (params.getIsRemoteTheme()) {
            setBackgroundColor(themeDelegate.getThemeGroupColorInt());
        } else {
            setBackgroundColor(MXThemeSkinPreferenceUtil.getThemeColor(getContext()));
        }
    }
}
