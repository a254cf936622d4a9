/*
 * Themed button with a configurable corner radius, whose background the delegate builds to react
 * to disabled and pressed states. The three-argument constructor reads the radius attribute before
 * refreshing the theme, so even the first refresh uses it. innerRefreshTheme picks either the
 * remote "group-4" colour or the stored local colour and passes it, with the radius, to the
 * delegate to build the background.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseButton;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeButton extends MXThemeBaseButton {

    /**
     * Radius used when the MXCornerRadius attribute is absent, which gives square corners.
     */
    private static final float DEFAULT_CORNERS_RADIUS = 0.0F;

    private float mCornerRadius = DEFAULT_CORNERS_RADIUS;

    public MXThemeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
        refreshTheme(ThemeParams.getInstance(context));
    }

    public MXThemeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeButton(Context context) {
        this(context, null);
    }

    /**
     * Reads MXCornerRadius as a dimension already converted to pixels, recycles the TypedArray,
     * and centres the text in both directions.
     */
    private void initAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.MXThemeButton);
        mCornerRadius = typedArray.getDimension(R.styleable.MXThemeButton_MXCornerRadius, DEFAULT_CORNERS_RADIUS);
        typedArray.recycle();

        setGravity(Gravity.CENTER);
    }

    @Override
    protected void innerRefreshTheme(ThemeParams params) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        if (params.getIsRemoteTheme()) {
            themeDelegate.setDisabledGrayPressedTranslucenceBackground(this, themeDelegate.getThemeGroupColorInt(), mCornerRadius);
        } else {
            themeDelegate.setDisabledGrayPressedTranslucenceBackground(this, MXThemeSkinPreferenceUtil.getThemeColor(getContext()), mCornerRadius);
        }
    }

}
