/*
 * Recolours a title-bar text view's text and compound drawables with the group-4 theme colour, but
 * only under a remote theme or a title bar style other than default mode. Both relative
 * compound-drawable setters run the theme again after setting the drawables, so that newly set
 * drawables get tinted too. The ThemeParams instance is kept in a field for those later refreshes.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

public class MXThemeTextCompoundDrawableTextView extends MXThemeTitleBarTextView {

    /**
     * Set in the constructor and passed to refreshTheme each time a compound-drawable setter is
     * called.
     */
    private ThemeParams mThemeParams;

    public MXThemeTextCompoundDrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mThemeParams = ThemeParams.getInstance(context);
        refreshTheme(mThemeParams);
    }

    public MXThemeTextCompoundDrawableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeTextCompoundDrawableTextView(Context context) {
        this(context, null);
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom) {
        // The new drawables replace any that were already tinted, so the theme runs again to tint
        // them.
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);

        refreshTheme(mThemeParams);
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(@Nullable Drawable start, @Nullable Drawable top, @Nullable Drawable end, @Nullable Drawable bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);

        refreshTheme(mThemeParams);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams tp) {
        ThemeDelegate delegate = getThemeDelegate();

        // default group
        delegate.setThemeGroup("group-4");

        // Under a local theme in default mode, this method leaves the text colour and drawables as
        // they are.
        if (tp.getIsRemoteTheme() || MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()) != ThemeStyle.DEFAULT_MODE) {
            delegate.setTextColorFromThemeGroupColor(this);
            delegate.setTextViewCompoundDrawableColor(this, delegate.getThemeGroupColorInt());
        }
    }
}
