/*
 * Abstract Switch base for themed switches. Each constructor builds its own ThemeDelegate, and
 * refreshTheme passes the theme on to innerRefreshTheme only when that delegate supports theming.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

import com.welbefen.kit.ui.widget.skin.MXTheme;

public abstract class MXThemeBaseSwitch extends Switch implements ThemeSupport, MXTheme {


    private ThemeDelegate mThemeDelegate;

    public MXThemeBaseSwitch(Context context) {
        // The constructors call the matching Switch constructor directly instead of chaining, so
        // the framework's own default style choice is kept. Each constructor must therefore create
        // the delegate itself; this one passes null attributes.
        super(context);
        mThemeDelegate = new ThemeDelegate(context, null);
    }

    public MXThemeBaseSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThemeDelegate = new ThemeDelegate(context, attrs);
    }

    public MXThemeBaseSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mThemeDelegate = new ThemeDelegate(context, attrs);
    }

    @Override
    public ThemeDelegate getThemeDelegate() {
        return mThemeDelegate;
    }

    @Override
    public void refreshTheme(ThemeParams theme) {
        if (mThemeDelegate.isSupportTheme()) {
            innerRefreshTheme(theme);
        }
    }

    protected abstract void innerRefreshTheme(ThemeParams themeParams);
}
