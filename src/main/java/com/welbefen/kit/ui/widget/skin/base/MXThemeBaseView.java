/*
 * Abstract plain View base for custom themed drawing. It creates a ThemeDelegate from the view's
 * attributes and runs innerRefreshTheme on refreshTheme only when the delegate supports theming.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.welbefen.kit.ui.widget.skin.MXTheme;

public abstract class MXThemeBaseView extends View implements ThemeSupport, MXTheme {

    private ThemeDelegate mThemeDelegate;

    public MXThemeBaseView(Context context) {
        this(context, null);
    }

    public MXThemeBaseView(Context context, @Nullable AttributeSet attrs) {
        // Passes 0 as the default style attribute, so no theme default style is requested for the
        // view.
        this(context, attrs, 0);
    }

    public MXThemeBaseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
