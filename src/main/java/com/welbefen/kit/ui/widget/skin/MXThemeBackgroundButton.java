/*
 * Tints a button's background with a theme colour. Each constructor chains to the three-argument
 * one, which applies the theme once through refreshTheme after the superclass is built.
 * innerRefreshTheme selects the "group-4" theme group on the delegate and filters the background
 * with that group's colour, without reading its params, so remote and local themes are treated
 * alike.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseButton;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeBackgroundButton extends MXThemeBaseButton {

    public MXThemeBackgroundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(context));
    }

    public MXThemeBackgroundButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeBackgroundButton(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams params) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        themeDelegate.setBackgroundColorFilter(this, themeDelegate.getThemeGroupColorInt());
    }

}
