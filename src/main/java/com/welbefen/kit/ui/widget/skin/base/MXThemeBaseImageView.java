/*
 * Abstract MXScaleImageView base that builds a ThemeDelegate from the view's attributes. A theme
 * change reaches innerRefreshTheme only when that delegate reports theme support.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.MXScaleImageView;
import com.welbefen.kit.ui.widget.skin.MXTheme;

public abstract class MXThemeBaseImageView extends MXScaleImageView implements ThemeSupport,
        MXTheme{

    private ThemeDelegate mThemeDelegate;

    public MXThemeBaseImageView(Context context) {
        this(context,null);
    }

    public MXThemeBaseImageView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public MXThemeBaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The delegate is assigned only after super returns, so it is still null while the super
        // constructor runs.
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
