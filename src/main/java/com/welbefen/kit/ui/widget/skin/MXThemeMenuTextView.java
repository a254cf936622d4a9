/*
 * Text view for title bar menu labels that only changes the text color on each theme refresh. The
 * three-argument constructor applies the current ThemeParams once, after the superclass is set up.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseTextView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

/**
 * TextView，设置TitleBar中菜单文字时使用，只处理文字颜色的情况
 *
 */
public class MXThemeMenuTextView  extends MXThemeBaseTextView {
    public MXThemeMenuTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeMenuTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeMenuTextView(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");

        // For a remote theme the one-argument delegate call lets the delegate choose the color
        // itself. The local branches pass the color explicitly: the stored theme color in
        // WHITE_MODE, and the mx_white resource color for every other title bar style.
        if (themeParams.getIsRemoteTheme()) {
            themeDelegate.setTextViewContentColor(this);
        } else  if(MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()) == ThemeStyle.WHITE_MODE){
            themeDelegate.setTextViewContentColor(this, MXThemeSkinPreferenceUtil.getThemeColor(getContext()));
        } else {
            themeDelegate.setTextViewContentColor(this, ContextCompat.getColor(getContext(), R.color.mx_white));
        }
    }
}
