/*
 * Image view that puts a color filter on its image on each theme refresh, with the color chosen by
 * theme source and title bar style. The three-argument constructor applies the current ThemeParams
 * once. The other constructors reach it with a default style of 0.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseImageView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

/**
 * 自定义ImageView， 当主题发生变化时，会更换设置颜色
 */

public class MXThemeImageView  extends MXThemeBaseImageView {

    public MXThemeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        refreshTheme(ThemeParams.getInstance(context));
    }

    public MXThemeImageView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public MXThemeImageView(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");

        // A remote theme uses the delegate's "group-4" color, and a local theme with a non-default
        // title bar style uses the stored theme color. A local default style changes nothing, so
        // an earlier filter stays in place.
        if (themeParams.getIsRemoteTheme()) {
            setColorFilter(themeDelegate.getThemeGroupColorInt());
        } else {
            if(MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()) != ThemeStyle.DEFAULT_MODE) {
                setColorFilter(MXThemeSkinPreferenceUtil.getThemeColor(getContext()));
            }
        }

    }
}
