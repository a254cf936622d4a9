/*
 * Icon view for title bar menu items that only sets a color filter on its image. Construction
 * applies the current ThemeParams once, and each refresh picks one of three colors.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseImageView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

/**
 * ImageView，设置TitleBar中菜单标志时使用，只处理ColorFilter的情况。
 *
 */
public class MXThemeMenuImageView extends MXThemeBaseImageView {
    public MXThemeMenuImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        refreshTheme(ThemeParams.getInstance(context));
    }

    public MXThemeMenuImageView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public MXThemeMenuImageView(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");

        // A remote theme takes priority over the title bar style. For a local theme, WHITE_MODE
        // tints the icon with the stored theme color, and every other style, DEFAULT_MODE
        // included, tints it with the mx_white resource color. Unlike the plain themed image view,
        // a filter is always set.
        if (themeParams.getIsRemoteTheme()) {
            setColorFilter(themeDelegate.getThemeGroupColorInt());
        } else  if(MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()) == ThemeStyle.WHITE_MODE){
                setColorFilter(MXThemeSkinPreferenceUtil.getThemeColor(getContext()));
        } else {
            setColorFilter(ContextCompat.getColor(getContext(), R.color.mx_white));
        }
    }
}
