/*
 * Abstract MXButton base for themed buttons. Each instance gets a ThemeDelegate built from its
 * context and XML attributes, and refreshTheme reaches the subclass's innerRefreshTheme only when
 * that delegate reports theme support.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.MXButton;
import com.welbefen.kit.ui.widget.skin.MXTheme;

public abstract class MXThemeBaseButton extends MXButton implements ThemeSupport, MXTheme {

    private ThemeDelegate mThemeDelegate;

    public MXThemeBaseButton(Context context, AttributeSet attrs) {
        // Passes 0 as the default style attribute, so this constructor chain asks for no
        // theme-level default style.
        this(context,attrs,0);
    }

    public MXThemeBaseButton(Context context) {
        this(context,null);
    }

    public MXThemeBaseButton(Context context, AttributeSet attrs, int defStyleAttr) {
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
