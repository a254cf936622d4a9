/*
 * Switches a title-bar text view's background between two drawable resources: one for a white
 * title bar and one for every other case. Construction ends in refreshTheme with the shared
 * ThemeParams. innerRefreshTheme selects "group-3". A remote theme decides by that group's saved
 * color string from preferences. A local theme decides by the saved title-bar style.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseTextView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

/**
 * 密信阅后即焚的背景图，根据标题栏的背景色改变色值
 *
 */
public class MXThemeTitleBarSecretTextView extends MXThemeBaseTextView{
    public MXThemeTitleBarSecretTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeTitleBarSecretTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeTitleBarSecretTextView(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-3");
        if (themeParams.getIsRemoteTheme()) {
            //远程主题需要判断背景色
            String bgColor = MXThemeSkinPreferenceUtil.getThemeGroupColor(this.getContext(), "group-3");
            // Only four exact spellings count as white: six or eight hex digits, all lower case or
            // all upper case. A leading "#" or mixed case such as "FfFfFf" falls to the default
            // drawable, as does a null or empty string.
            if (!TextUtils.isEmpty(bgColor) && ("ffffff".equals(bgColor) || "FFFFFF".equals(bgColor) || "ffffffff".equals(bgColor) || "FFFFFFFF".equals(bgColor))) {
                setBackgroundResource(R.drawable.bg_secret_conversation_title_white_bg);
            } else {
                setBackgroundResource(R.drawable.bg_secret_conversation_title);
            }
        } else {
            // Unlike the remote branch, this reads no color, only the style, so any saved theme
            // color is ignored here.
            int style = MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext());
            // WHITE_MODE is handled as the white title bar here, as in the remote check.
            if (ThemeStyle.WHITE_MODE == style) {
                setBackgroundResource(R.drawable.bg_secret_conversation_title_white_bg);
            } else {
                setBackgroundResource(R.drawable.bg_secret_conversation_title);
            }
        }
    }
}
