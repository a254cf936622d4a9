/*
 * Rebuilds a switch's thumb and track on every theme refresh. Each one is made from off, on and
 * disabled drawables, which the delegate combines into a single state drawable. Only the two "on"
 * drawables are tinted with the theme colour. Each constructor calls the matching super
 * constructor and then refreshes. The colour comes from the delegate's group-4 colour under a
 * remote theme, and from the saved group-4 colour otherwise.
 */
package com.welbefen.kit.ui.widget.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseSwitch;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeSwitch extends MXThemeBaseSwitch {

    public MXThemeSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeSwitch(Context context) {
        super(context);

        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    @SuppressLint("NewApi")
    private void setupBackgroundDrawable(@ColorInt int currentThemeColorValue) {
        Drawable thumb_off = getContext().getResources().getDrawable(R.drawable.mx_switch_track_unselected);
        Drawable hook_off = getContext().getResources().getDrawable(R.drawable.mx_switch_thumb_unselected);
        Drawable thumb_on = getContext().getResources().getDrawable(R.drawable.mx_switch_track_selected);
        thumb_on.setColorFilter(currentThemeColorValue, PorterDuff.Mode.SRC_IN);
        // Alpha runs from 0 to 255, so 50 leaves the tinted "on" track at about 20% opacity (50 /
        // 255 ≈ 0.196). The "on" thumb stays fully opaque.
        thumb_on.setAlpha(50);
        Drawable hook_on = getContext().getResources().getDrawable(R.drawable.mx_switch_thumb_selected);
        hook_on.setColorFilter(currentThemeColorValue, PorterDuff.Mode.SRC_IN);
        Drawable thumb_disable = getContext().getResources().getDrawable(R.drawable.mx_switch_track_unclick);
        Drawable hook_disable = getContext().getResources().getDrawable(R.drawable.mx_switch_thumb_unclick);
        // Both calls pass the drawables in the order off, on, disabled.
        this.setThumbDrawable(this.getThemeDelegate().getSwitchButtonStateDrawable(hook_off, hook_on, hook_disable));
        this.setTrackDrawable(this.getThemeDelegate().getSwitchButtonStateDrawable(thumb_off, thumb_on, thumb_disable));
    }

    @Override
    protected void innerRefreshTheme(ThemeParams tp) {
        ThemeDelegate delegate = getThemeDelegate();

        // default group
        delegate.setThemeGroup("group-4");

        // The group must already be set to group-4 when getThemeGroupColorInt is read.
        if (tp.getIsRemoteTheme()) {
            setupBackgroundDrawable(delegate.getThemeGroupColorInt());
        } else {
            setupBackgroundDrawable(MXThemeSkinPreferenceUtil.getThemeColor(getContext()));
        }
    }

}
