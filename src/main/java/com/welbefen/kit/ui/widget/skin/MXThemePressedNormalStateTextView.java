/*
 * Text view whose text color becomes a pressed/focused/default color state list derived from the
 * "group-4" color. The constructor saves the colors set by XML or style before the first refresh.
 * A refresh for a local theme in the default title bar style restores those saved colors.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseTextView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;
import com.welbefen.kit.utils.ThemeUtils;

/**
 *  TextView 之按下／未按下不同状态下显示的色彩
 */
public class MXThemePressedNormalStateTextView extends MXThemeBaseTextView{

    /**
     * Captured once in the constructor, after super() and before refreshTheme, so it holds the
     * attribute colors rather than themed ones.
     */
    private ColorStateList mOriginalColorStateList;

    public MXThemePressedNormalStateTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mOriginalColorStateList = getTextColors();
        refreshTheme(ThemeParams.getInstance(context));
    }

    public MXThemePressedNormalStateTextView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public MXThemePressedNormalStateTextView(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        if (themeParams.getIsRemoteTheme() || (MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()) != ThemeStyle.DEFAULT_MODE)) {
            int themeColor = themeDelegate.getThemeGroupColorInt();
            int pressedColor = ThemeUtils.getPressedColorFromNormalColor(themeColor);

            // ColorStateList uses the first row whose states all match, so the empty default row
            // must stay last. A view that is both pressed and focused hits the first row, a
            // focused-only view hits the second, and any other state gets themeColor.
            int[][] states = new int[][] {
                    new int[]{android.R.attr.state_pressed}, // pressed
                    new int[]{android.R.attr.state_focused},// focused
                    new int[]{} // default
            };

            int[] colors = new int[] {
                    pressedColor,// pressed
                    pressedColor, // focused
                    themeColor // default
            };

            ColorStateList colorList = new ColorStateList(states, colors);

            setTextColor(colorList);
        } else {
            // Going back to the default local style reinstates the saved colors, which undoes a
            // themed list from an earlier refresh.
            if(null != mOriginalColorStateList) {
                setTextColor(mOriginalColorStateList);
            }
        }
    }
}
