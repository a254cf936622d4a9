/*
 * Abstract AppCompatCheckBox base that attaches a ThemeDelegate built from the view's attributes.
 * It forwards refreshTheme to innerRefreshTheme only while the delegate supports theming.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.MXTheme;

public abstract class MXThemeBaseCheckBox extends AppCompatCheckBox implements ThemeSupport, MXTheme {

    private ThemeDelegate mThemeDelegate;

    public MXThemeBaseCheckBox(Context context) {
        this(context, null);
    }

    public MXThemeBaseCheckBox(Context context, AttributeSet attrs) {
        // XML inflation calls this constructor; passing android.R.attr.checkboxStyle lets the
        // current theme's checkbox style apply.
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public MXThemeBaseCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mThemeDelegate = new ThemeDelegate(context, attrs);
    }

    @Override
    public ThemeDelegate getThemeDelegate() {
        return mThemeDelegate;
    }

    @Override
    public void refreshTheme(ThemeParams theme) {
        // The support check is made here, so subclasses need not repeat it in innerRefreshTheme.
        if (mThemeDelegate.isSupportTheme()) {
            innerRefreshTheme(theme);
        }
    }

    protected abstract void innerRefreshTheme(ThemeParams themeParams);

}
