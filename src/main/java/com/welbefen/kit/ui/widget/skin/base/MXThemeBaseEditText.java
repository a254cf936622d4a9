/*
 * Abstract base for themed MXVariableEditText fields. The constructor chain ends by building a
 * ThemeDelegate from the same attributes, and refreshTheme runs innerRefreshTheme only when the
 * delegate allows theming.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.MXVariableEditText;
import com.welbefen.kit.ui.widget.skin.MXTheme;

public abstract class MXThemeBaseEditText extends MXVariableEditText implements ThemeSupport, MXTheme {

    private ThemeDelegate mThemeDelegate;

    public MXThemeBaseEditText(Context context, AttributeSet attrs) {
        // The default style attribute comes from the kit's own R class, not android.R, and XML
        // inflation through this constructor uses it.
        this(context,attrs, R.attr.editTextStyle);
    }

    public MXThemeBaseEditText(Context context) {
        this(context,null);
    }

    public MXThemeBaseEditText(Context context, AttributeSet attrs, int defStyleAttr) {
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
