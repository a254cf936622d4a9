/*
 * Abstract RelativeLayout base for themed containers. It owns a ThemeDelegate built from the
 * layout's attributes, and it forwards refreshTheme to innerRefreshTheme only when that delegate
 * supports theming.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.welbefen.kit.ui.widget.skin.MXTheme;

public abstract class MXThemeBaseRelativeLayout extends RelativeLayout implements ThemeSupport, MXTheme {

    private ThemeDelegate mThemeDelegate;

    public MXThemeBaseRelativeLayout(Context context) {
        this(context,null);
    }

    public MXThemeBaseRelativeLayout(Context context, AttributeSet attrs) {
        // Passes 0 as the default style attribute, so the chain requests no theme default style
        // for the layout.
        this(context,attrs,0);
    }

    public MXThemeBaseRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
