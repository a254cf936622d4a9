package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseLinearLayout;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

/**
 * 支持主题色的LinearLayout，背景按当前主题着色
 */
public class MXThemeLinearLayout extends MXThemeBaseLinearLayout {
    /**
     * Instantiates a new theme linear layout.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public MXThemeLinearLayout(Context context, AttributeSet attrs,
            int defStyle) {
        // The theme is applied once here; the three constructors all chain to this one.
        super(context, attrs, defStyle);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    /**
     * Instantiates a new theme linear layout.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public MXThemeLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new theme linear layout.
     *
     * @param context the context
     */
    public MXThemeLinearLayout(Context context) {
        this(context, null);
    }
    
    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
    	themeDelegate.setThemeGroup("group-4");
		// 由远程服务器推送的主题设置
    	if (themeParams.getIsRemoteTheme()) {
		    themeDelegate.setBackgroundColorFilter(this, themeDelegate.getThemeGroupColorInt());
		} else {
			// 本地主题色设置
            themeDelegate.setBackgroundColorFilter(this, MXThemeSkinPreferenceUtil.getThemeColor(getContext()));
		}
    }
}
