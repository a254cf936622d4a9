/*
 * Image view whose background switches between two fixed icon resources by its selected state,
 * with the selected icon tinted by the theme color. Construction runs refreshTheme once. Each
 * refresh reloads both icons, tints the selected one and installs a new StateListDrawable as the
 * background.
 */
package com.welbefen.kit.ui.widget.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseImageView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemePwdPlaintextImageView extends MXThemeBaseImageView {

    /**
     * Both drawables are replaced on every refresh and are read only by the no-argument
     * setBackground.
     */
    private Drawable mNormalDrawable;
    private Drawable mSelectedDrawable;

    public MXThemePwdPlaintextImageView(Context context) {
        this(context, null);
    }

    public MXThemePwdPlaintextImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemePwdPlaintextImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        refreshTheme(ThemeParams.getInstance(context));
    }

    /**
     * The selected entry comes before the empty catch-all state set, so setSelected(true) shows
     * the tinted icon. The platform setBackground(Drawable) does the install, and the lint
     * annotation silences its API-level check.
     */
    @SuppressLint("NewApi")
    private void setBackground(){
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[] { android.R.attr.state_selected }, mSelectedDrawable);
        sld.addState(new int[] { }, mNormalDrawable);
        setBackground(sld);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        mNormalDrawable = getContext().getResources().getDrawable(R.drawable.icon_plaintext_normal);
        mSelectedDrawable = getContext().getResources().getDrawable(R.drawable.mx_mail_loginsee_selected);

        // Remote themes use the delegate's group color and local ones use the stored theme color.
        // The normal icon is never tinted.
        if (themeParams.getIsRemoteTheme()) {
            mSelectedDrawable.setColorFilter(themeDelegate.getThemeGroupColorInt(), PorterDuff.Mode.SRC_IN);

        }else{
            mSelectedDrawable.setColorFilter(MXThemeSkinPreferenceUtil.getThemeColor(getContext()), PorterDuff.Mode.SRC_IN);
        }
        setBackground();
    }
}
