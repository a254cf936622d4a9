/*
 * TextView drawn as a themed frame. Its background is a shape built from mx_btn_click_frame_normal
 * in the theme colour with a 12f radius argument, and its text colour follows the theme. The
 * three-argument constructor refreshes the theme once after construction.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseTextView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeFrameTextView extends MXThemeBaseTextView {

    public MXThemeFrameTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeFrameTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeFrameTextView(Context context) {
        this(context, null);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams params) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        // Remote themes use the "group-4" colour for the frame and the single-argument
        // setTextViewContentColor for the text. Local themes use the stored colour for both, so
        // the frame and the text match.
        if (params.getIsRemoteTheme()) {
            int colorInt = themeDelegate.getThemeGroupColorInt();
            setBackground(themeDelegate.getShapeDrawableColor(getContext(), colorInt, R.drawable.mx_btn_click_frame_normal, 12f));
            themeDelegate.setTextViewContentColor(this);
        } else {
            int localThemeInt = MXThemeSkinPreferenceUtil.getThemeColor(getContext());
            setBackground(themeDelegate.getShapeDrawableColor(getContext(), localThemeInt, R.drawable.mx_btn_click_frame_normal, 12f));
            themeDelegate.setTextViewContentColor(this, localThemeInt);
        }
    }
}
