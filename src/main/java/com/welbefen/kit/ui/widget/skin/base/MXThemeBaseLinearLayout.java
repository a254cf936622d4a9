/*
 * Abstract LinearLayout base for themed containers. A ThemeDelegate made from the layout's
 * attributes decides whether refreshTheme is passed on to innerRefreshTheme, and that support flag
 * can also be changed from code.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welbefen.kit.ui.widget.skin.MXTheme;

public abstract class MXThemeBaseLinearLayout extends LinearLayout implements ThemeSupport, MXTheme {

    private ThemeDelegate mThemeDelegate;

    public MXThemeBaseLinearLayout(Context context) {
        this(context,null);
    }

    public MXThemeBaseLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    public MXThemeBaseLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mThemeDelegate = new ThemeDelegate(context, attrs);
    }

    /**
     * Changes the delegate's support flag. Later refreshTheme calls are skipped while it is false,
     * and calls already made are not undone.
     */
    public void setIsSupportTheme(boolean istheme){
        mThemeDelegate.setIsSupportTheme(istheme);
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
