/*
 * Holds a snapshot of the remote-skin flag, read once when getInstance builds a new object; later
 * preference changes are not reflected in an existing instance.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.content.Context;

import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;

/**
 * Description: 参数
 */
public class ThemeParams {
    private boolean mIsRemoteTheme = false;

    public static ThemeParams getInstance(Context context) {
        ThemeParams params = new ThemeParams();
        params.mIsRemoteTheme = MXThemeSkinPreferenceUtil.getRemoteIsUseChangeSkin(context);
        return params;
    }

    public boolean getIsRemoteTheme() {
        return mIsRemoteTheme;
    }
}
