/*
 * Keeps a TextView's relative compound drawables tinted with the "group-4" theme colour. The
 * three-argument constructor stores the ThemeParams instance and refreshes once, and the stored
 * params are reused whenever the relative drawables are replaced.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseTextView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeCompoundDrawableTextView extends MXThemeBaseTextView {

    private ThemeParams mThemeParams;

    public MXThemeCompoundDrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mThemeParams = ThemeParams.getInstance(context);
        refreshTheme(mThemeParams);
    }

    public MXThemeCompoundDrawableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeCompoundDrawableTextView(Context context) {
        this(context, null);
    }

    /**
     * Newly set drawables are not tinted, so the theme is reapplied right after them with the
     * stored params. innerRefreshTheme in this class does not read those params.
     */
    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        refreshTheme(mThemeParams);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams params) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        themeDelegate.setTextViewCompoundDrawableRelativeColor(this, themeDelegate.getThemeGroupColorInt());
    }

}
