/*
 * Abstract ProgressBar base that attaches a ThemeDelegate built from the bar's attributes. It
 * forwards refreshTheme to innerRefreshTheme only when the delegate reports theme support.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.welbefen.kit.ui.widget.skin.MXTheme;

public abstract class MXThemeBaseProgressBar extends ProgressBar implements ThemeSupport, MXTheme {

    private ThemeDelegate mThemeDelegate;

    public MXThemeBaseProgressBar(Context context) {
        this(context,null);
    }

    public MXThemeBaseProgressBar(Context context, AttributeSet attrs) {
        // android.R.attr.progressBarStyle is the default style, so bars inflated from XML keep the
        // theme's standard progress bar style.
        this(context,attrs,android.R.attr.progressBarStyle);
    }

    public MXThemeBaseProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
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
