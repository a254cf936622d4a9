/*
 * Abstract AppCompatImageButton base for themed image buttons. It keeps one ThemeDelegate per
 * view, built after the super constructor, and passes refreshTheme on to innerRefreshTheme only
 * when that delegate supports theming.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.MXTheme;

public abstract class MXThemeBaseImageButton extends AppCompatImageButton implements ThemeSupport, MXTheme {

    private ThemeDelegate mThemeDelegate;

    public MXThemeBaseImageButton(Context context) {
        this(context, null);
    }

    public MXThemeBaseImageButton(Context context, AttributeSet attrs) {
        // The appcompat imageButtonStyle attribute is the default style here, so inflated buttons
        // pick up the theme's image button style.
        this(context, attrs, android.support.v7.appcompat.R.attr.imageButtonStyle);
    }

    public MXThemeBaseImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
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
