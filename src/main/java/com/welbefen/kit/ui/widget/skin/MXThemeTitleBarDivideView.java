/*
 * Colors the divider view of a title bar through its background color. Construction ends in
 * refreshTheme with the shared ThemeParams. innerRefreshTheme selects "group-3". For a remote
 * theme, it hands the delegate the fixed divider color as a second argument. Otherwise it applies
 * the delegate's local title-bar divider color. The public setBackgroundColor(int, String)
 * overload maps a style and a color string to a color.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

public class MXThemeTitleBarDivideView extends MXThemeBaseView {
    public MXThemeTitleBarDivideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeTitleBarDivideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeTitleBarDivideView(Context context) {
        this(context, null);
    }

    /**
     * Overloads View.setBackgroundColor(int), and the single-int call at the end goes to that
     * platform method, not back here. Example: a style other than WHITE_MODE with "#ff0000" gives
     * a red background, while WHITE_MODE with the same string gives mx_divider.
     */
    public void setBackgroundColor(int style, String color) {
        // Parses the color even when WHITE_MODE then discards it, so a malformed string throws on
        // every style.
        int outerColor = Color.parseColor(color);
        int resultColor = outerColor;
        // WHITE_MODE always uses the fixed divider color, whatever color was passed in.
        if (style == ThemeStyle.WHITE_MODE) {
            resultColor = getContext().getResources().getColor(R.color.mx_divider);
        }
        setBackgroundColor(resultColor);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-3");
        if (themeParams.getIsRemoteTheme()) {
            themeDelegate.setBackgroundColorFromThemeGroupIsWhite(this,
                    ContextCompat.getColor(getContext(), R.color.mx_divider));
        } else {
            // Resolves to the platform single-int setBackgroundColor, not the style-and-string
            // overload, because the delegate returns a color int.
            setBackgroundColor(getThemeDelegate().getColorForTitleBarBottomDivide(getContext()));
        }
    }
}
