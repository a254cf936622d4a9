/*
 * ImageView whose image is tinted with the theme colour while enabled, and with a fixed disabled
 * colour otherwise. innerRefreshTheme keeps the first non-null ThemeParams it receives. setEnabled
 * refreshes with null, so that kept value decides between the remote and local colour.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseImageView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeEnabledImageView extends MXThemeBaseImageView {

    private ThemeParams mThemeParams;

    public MXThemeEnabledImageView(Context context) {
        this(context, null);
    }

    public MXThemeEnabledImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeEnabledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(context));
    }

    /**
     * Re-tints after every change to the enabled state, so the filter always matches the current
     * state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refreshTheme(null);
    }

    /**
     * Without an image there is nothing to tint, so the filter is left alone. This is ImageView's
     * setColorFilter, which tints the image rather than the background.
     */
    private void setDrawableColorFilter(@ColorInt int color) {
        if (getDrawable() == null) {
            return;
        }
        if (isEnabled()) {
            setColorFilter(color);
        } else {
            setColorFilter(ContextCompat.getColor(getContext(), R.color.mx_icon_disable_click_color));
        }
    }

    @Override
    protected void innerRefreshTheme(ThemeParams params) {
        if (mThemeParams == null) {
            mThemeParams = params;
        }
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        if (mThemeParams.getIsRemoteTheme()) {
            setDrawableColorFilter(themeDelegate.getThemeGroupColorInt());
        } else {
            setDrawableColorFilter(MXThemeSkinPreferenceUtil.getThemeColor(getContext()));
        }
    }

}
