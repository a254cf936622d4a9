/*
 * Tints a title-bar image with a color filter. Construction ends in refreshTheme with the shared
 * ThemeParams. innerRefreshTheme selects "group-1". For a remote theme, the delegate sets the
 * filter from that group. Otherwise the view is tinted with the delegate's local title-bar text
 * color. No background is touched.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseImageView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeTitleBarImageView extends MXThemeBaseImageView {
    public MXThemeTitleBarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(context));
    }

    public MXThemeTitleBarImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeTitleBarImageView(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-1");
        if (themeParams.getIsRemoteTheme()) {
            themeDelegate.setColorFilterByThemeGroupKey(this);
        } else {
            // Reuses the title-bar text color, so under a local theme icons share one color with
            // the bar's text.
            int color = themeDelegate.getColorForTitleBarText(getContext());
            this.setColorFilter(color);
        }
    }
}
