/*
 * Tints a title-bar image button and sets its pressed-state background. Construction defaults to
 * the imageButtonStyle attribute and ends in refreshTheme with the shared ThemeParams.
 * innerRefreshTheme selects "group-1". For a remote theme, the delegate sets the tint from that
 * group plus a translucent pressed background. Otherwise, the saved title-bar style and theme
 * color go to setupColorFilterAndBackground.
 */
package com.welbefen.kit.ui.widget.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseImageButton;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

public class MXThemeTitleBarImageButton extends MXThemeBaseImageButton {
    public MXThemeTitleBarImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshTheme(ThemeParams.getInstance(context));
    }

    public MXThemeTitleBarImageButton(Context context, AttributeSet attrs) {
        // Uses imageButtonStyle rather than 0 so an unstyled button still gets the image-button
        // default styling.
        this(context, attrs, R.attr.imageButtonStyle);
    }

    public MXThemeTitleBarImageButton(Context context) {
        this(context, null);
    }

    @SuppressLint("NewApi")
    public void setupColorFilterAndBackground(int style, String color) {
        // Only WHITE_MODE gives a black tint; every other value gives white.
        if (style == ThemeStyle.WHITE_MODE) {
            setColorFilter(getContext().getResources().getColor(R.color.mx_black));
        } else {
            setColorFilter(getContext().getResources().getColor(R.color.mx_white));
        }
        Drawable drawable = getThemeDelegate().getButtonPressedStateDrawable(getContext(), style, color);
        setBackground(drawable);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-1");
        if (themeParams.getIsRemoteTheme()) {
            // The tint and the pressed background both come from the selected group; the local
            // branch sets the same two properties from preferences.
            themeDelegate.setColorFilterByThemeGroupKey(this);
            themeDelegate.setPressedTranslucenceBackground(this);
        } else {
            setupColorFilterAndBackground(MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()),
                    MXThemeSkinPreferenceUtil.getCurrentThemeColor(getContext()));
        }
    }
}
