/*
 * Colours a chat-bubble TextView: its background follows the theme and its text takes the
 * "group-4" colour. The three-argument constructor refreshes the theme once after the superclass
 * is built.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseTextView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeChatBubbleTextView extends MXThemeBaseTextView {

    public MXThemeChatBubbleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeChatBubbleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeChatBubbleTextView(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams params) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        // The branches differ only in the background source: the remote group colour, or the
        // stored local colour passed as a hex string through translateLight. Both branches set the
        // text to the "group-4" colour. When the theme is local but unsupported or in its default
        // style, neither the background nor the text colour changes.
        if (params.getIsRemoteTheme()) {
            themeDelegate.setBackgroundColorFilter(this, themeDelegate.getThemeGroupColorInt());
            themeDelegate.setTextViewContentColor(this, themeDelegate.getThemeGroupColorInt("group-4"));
        } else if (themeDelegate.getIsSupportLocalTheme() && !themeDelegate.isDefaultStyle()) {
            themeDelegate.setBackgroundColorFilter(this, themeDelegate.translateLight(Integer.toHexString(
                    MXThemeSkinPreferenceUtil.getThemeColor(getContext()))));
            themeDelegate.setTextViewContentColor(this, themeDelegate.getThemeGroupColorInt("group-4"));
        }
    }

}
