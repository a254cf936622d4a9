/*
 * Sets group-4 as the theme group of a linear layout and has the delegate apply a translucent
 * pressed-state background. This happens in the constructor and again on every later theme
 * refresh.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseLinearLayout;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeStateLinearLayout extends MXThemeBaseLinearLayout {

    public MXThemeStateLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        refreshTheme(ThemeParams.getInstance(context));
    }

    public MXThemeStateLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeStateLinearLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams tp) {
        ThemeDelegate delegate = getThemeDelegate();

        // default group
        delegate.setThemeGroup("group-4");

        // The group is set on the line before this call, so the delegate works from group-4.
        delegate.setPressedTranslucenceBackground(this);
    }
}
