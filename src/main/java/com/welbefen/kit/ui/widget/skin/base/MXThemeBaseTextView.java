/*
 * Abstract MXVariableTextView base for themed text. The constructor chain ends by creating a
 * ThemeDelegate from the view's attributes, and refreshTheme reaches innerRefreshTheme only when
 * that delegate reports theme support.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.ui.widget.skin.MXTheme;

public abstract class MXThemeBaseTextView extends MXVariableTextView implements  ThemeSupport, MXTheme {

    private ThemeDelegate mThemeDelegate;

    public MXThemeBaseTextView(Context context) {
        this(context,null);
    }

    public MXThemeBaseTextView(Context context, AttributeSet attrs) {
        // Passes 0 as defStyleAttr, so this chain asks for no theme default style.
        this(context,attrs,0);
    }

    public MXThemeBaseTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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
