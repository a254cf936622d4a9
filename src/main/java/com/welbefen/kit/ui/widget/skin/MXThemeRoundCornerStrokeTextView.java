/*
 * Text view drawn as a rounded box outlined in the theme color. The delegate rebuilds the outline
 * on each refresh, starting once in the constructor.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseTextView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

/**
 * 自定义TextView，设置成圆角框，有主题色描边
 */

public class MXThemeRoundCornerStrokeTextView  extends MXThemeBaseTextView {

    /**
     * Field initializers run after super() returns, so this is already 20 when the constructor
     * calls refreshTheme. It is passed unchanged to the delegate on each refresh.
     */
    private int mDefaultCornerRadius = 20;

    public MXThemeRoundCornerStrokeTextView(Context context, AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeRoundCornerStrokeTextView(Context context){
        this(context, null);
    }

    public MXThemeRoundCornerStrokeTextView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");

        // Only the outline color depends on the theme source: the delegate's group color for
        // remote themes, and the stored theme color otherwise.
        if (themeParams.getIsRemoteTheme()) {
            themeDelegate.setTextStrokeBackground(this, themeDelegate.getThemeGroupColorInt(), mDefaultCornerRadius);
        } else {
            themeDelegate.setTextStrokeBackground(this, MXThemeSkinPreferenceUtil.getThemeColor(getContext()), mDefaultCornerRadius);
        }

    }
}
