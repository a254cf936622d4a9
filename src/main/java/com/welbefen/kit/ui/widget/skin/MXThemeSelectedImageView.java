/*
 * Image view for bottom tabs that shows one drawable normally and another when selected, with the
 * selected one tinted by the theme color. The constructor's refresh only sets the theme group,
 * because both drawables are still null. Once setBackground(normal, selected) supplies them, each
 * refresh recolors both and installs them as the image through a StateListDrawable. Later theme
 * changes recolor the same two drawables.
 */
package com.welbefen.kit.ui.widget.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseImageView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

/**
 * 命名为SelectedImageView 主要解决底部tab,在未选中状态显示为指定图片A,在选中状态显示为图片B,换肤时图片B随主题色着色
 */

public class MXThemeSelectedImageView  extends MXThemeBaseImageView {

    /**
     * Supplied by the caller through setBackground(Drawable, Drawable). The color filters are set
     * on these objects themselves, not on copies.
     */
    private Drawable mNormalDrawable;
    private Drawable mSelectedDrawable;

    public MXThemeSelectedImageView(Context context) {
        this(context, null);
    }

    public MXThemeSelectedImageView(Context context,AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeSelectedImageView(Context context, AttributeSet attrs,  int defStyle) {
        super(context, attrs, defStyle);
        refreshTheme(ThemeParams.getInstance(context));
    }

    /**
     * Despite its name, this method feeds the view's image, not its background. It stores both
     * drawables and refreshes at once, so the tint applies without waiting for a theme change.
     */
    public void setBackground(Drawable normalDrawable,Drawable selectedDrawable){
        mNormalDrawable = normalDrawable;
        mSelectedDrawable = selectedDrawable;
        refreshTheme(ThemeParams.getInstance(getContext()));
    }



    private StateListDrawable getSelectedDrawable(@ColorInt int color) {
        Drawable normalDrawable = getBackground();
        // 选中状态使用背景的副本并按指定颜色着色
        StateListDrawable drawable = new StateListDrawable();
        if (null != normalDrawable) {
            normalDrawable.setColorFilter(Color.parseColor("#A1A5AD"), PorterDuff.Mode.SRC_IN);
            normalDrawable.mutate();
            Drawable.ConstantState constantState = normalDrawable.getConstantState();
            Drawable selectedDrawable = new BitmapDrawable();
            if (constantState != null) {
                selectedDrawable = constantState.newDrawable();
            }
            selectedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
            drawable.addState(new int[] { }, normalDrawable);
        }
        return drawable;
    }

    /**
     * The selected entry comes first and the empty catch-all state last, so the selected drawable
     * shows only while the view is selected. The result goes to setImageDrawable.
     */
    @SuppressLint("NewApi")
    private void setBackground(){
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[] { android.R.attr.state_selected }, mSelectedDrawable);
        sld.addState(new int[] { }, mNormalDrawable);
        setImageDrawable(sld);

    }



    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        // Both drawables are required. If either is missing the refresh stops here and the current
        // image stays as it is.
        if(null == mNormalDrawable || null == mSelectedDrawable) return;
        // The normal drawable always gets the fixed mx_tab_text_normal color, whatever the theme
        // source.
        mNormalDrawable.setColorFilter(getContext().getResources().getColor(R.color.mx_tab_text_normal), PorterDuff.Mode.SRC_IN);
        if (themeParams.getIsRemoteTheme()) {
            mSelectedDrawable.setColorFilter(themeDelegate.getThemeGroupColorInt(), PorterDuff.Mode.SRC_IN);

        }else{
            mSelectedDrawable.setColorFilter(MXThemeSkinPreferenceUtil.getThemeColor(getContext()), PorterDuff.Mode.SRC_IN);
        }
        setBackground();
    }
}
