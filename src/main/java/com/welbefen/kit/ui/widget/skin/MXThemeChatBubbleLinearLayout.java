/*
 * Colours a chat-bubble layout's background from the theme. The three-argument constructor,
 * reached by both shorter ones, refreshes the theme once after construction.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseLinearLayout;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeChatBubbleLinearLayout extends MXThemeBaseLinearLayout {

    public MXThemeChatBubbleLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeChatBubbleLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeChatBubbleLinearLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams params) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        // Remote themes use the "group-4" colour directly. A local theme is applied only when the
        // delegate supports local themes and is not in its default style; the stored colour is
        // turned into a hex string and passed through translateLight. In every other case the
        // background is left as it was.
        if (params.getIsRemoteTheme()) {
            themeDelegate.setBackgroundColorFilter(this, themeDelegate.getThemeGroupColorInt());
        } else if (themeDelegate.getIsSupportLocalTheme() && !themeDelegate.isDefaultStyle()) {
            themeDelegate.setBackgroundColorFilter(this, themeDelegate.translateLight(Integer.toHexString(
                    MXThemeSkinPreferenceUtil.getThemeColor(getContext()))));
        }
    }

}
