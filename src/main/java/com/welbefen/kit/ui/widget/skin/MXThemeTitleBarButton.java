/*
 * Themes a title-bar text button by setting its text color and background. Each constructor chain
 * ends in the three-argument constructor, which calls refreshTheme with the shared ThemeParams.
 * innerRefreshTheme selects theme group "group-1" on the delegate. For a remote theme, the
 * delegate takes the text color from that group and sets a translucent pressed background.
 * Otherwise, the saved title-bar style and theme color go through setupTextBackground.
 */
package com.welbefen.kit.ui.widget.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseButton;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

public class MXThemeTitleBarButton extends MXThemeBaseButton {
    public MXThemeTitleBarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after super so the view exists before it is themed; the shorter constructors reach
        // here through this(...), passing 0 as the default style attribute.
        refreshTheme(ThemeParams.getInstance(context));
    }

    public MXThemeTitleBarButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeTitleBarButton(Context context) {
        this(context, null);
    }

    @SuppressLint("NewApi")
    public void setupTextBackground(int style, String color) {
        // WHITE_MODE gets black text and every other style gets white, so any unexpected style value
        // falls back to white.
        if (style == ThemeStyle.WHITE_MODE) {
            setTextColor(getContext().getResources().getColor(R.color.mx_black));
        } else {
            setTextColor(getContext().getResources().getColor(R.color.mx_white));
        }
        Drawable drawable = getThemeDelegate().getButtonPressedStateDrawable(getContext(), style, color);
        setBackground(drawable);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        // Set before the remote branch, whose delegate calls name no group themselves.
        themeDelegate.setThemeGroup("group-1");
        if (themeParams.getIsRemoteTheme()) {
            themeDelegate.setTextColorFromThemeGroupColor(this);
            themeDelegate.setPressedTranslucenceBackground(this);
        } else {
            // The style and color are read from saved preferences on every refresh, so a changed
            // preference shows on the next refresh.
            setupTextBackground(MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()),
                    MXThemeSkinPreferenceUtil.getCurrentThemeColor(getContext()));
        }
    }
}
