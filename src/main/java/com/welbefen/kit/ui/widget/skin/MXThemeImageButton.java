/*
 * Image button that tints its background with the "group-4" theme group color when the theme is
 * refreshed. Each constructor leads to the three-argument one, which defaults to the appcompat
 * imageButtonStyle attribute and runs refreshTheme once with the shared ThemeParams, so the tint
 * is in place as soon as the view exists.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseImageButton;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

/**
 * 从{@link android.widget.ImageButton}扩展而来， 用以解决ImageButton的换肤功能
 */
public class MXThemeImageButton  extends MXThemeBaseImageButton {

    public MXThemeImageButton(Context context) {
        this(context, null);
    }

    public MXThemeImageButton(Context context, AttributeSet attrs){
        this(context, attrs, android.support.v7.appcompat.R.attr.imageButtonStyle);
    }

    public MXThemeImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshTheme(ThemeParams.getInstance(context));
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");

        // The tint applies for a remote theme or for any local title bar style other than
        // DEFAULT_MODE, and both cases use the delegate's group color. In the default local case
        // the background is not touched, so a tint from an earlier refresh stays.
        if (themeParams.getIsRemoteTheme() || MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()) != ThemeStyle.DEFAULT_MODE ){
            Drawable drawable = getBackground();
            if(null != drawable) {
                // mutate() gives this view its own drawable state, so the filter recolors only
                // this button's background and not other drawables built from the same resource.
                // SRC_IN keeps the drawable's shape and alpha but replaces its color.
                drawable.mutate().setColorFilter(themeDelegate.getThemeGroupColorInt(), PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
