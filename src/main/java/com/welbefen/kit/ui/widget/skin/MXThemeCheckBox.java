/*
 * Themed check box whose checked image is tinted with the theme colour, while the unchecked image
 * keeps its own colours. Construction defaults to the platform checkboxStyle and refreshes the
 * theme once. innerRefreshTheme selects "group-4" and rebuilds the button drawable from the
 * delegate's two state resources.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseCheckBox;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeCheckBox extends MXThemeBaseCheckBox {

    public MXThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(context));
    }

    public MXThemeCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public MXThemeCheckBox(Context context) {
        this(context, null);
    }


    /**
     * Does nothing unless the delegate supplies both resource ids. Both drawables are mutated so
     * the colour filter does not spread to other users of the same resource. A null colour leaves
     * the checked image untinted, and a non-null one must be a form that Color.parseColor accepts.
     */
    private void setCheckBoxDrawable(@Nullable String colorString) {

        int stateCheckedRes = getThemeDelegate().getStateCheckedRes();
        int stateNormalRes = getThemeDelegate().getStateNormalRes();

        if (stateCheckedRes == 0 || stateNormalRes == 0) {
            return;
        }

        Drawable checkedDrawable = getResources().getDrawable(stateCheckedRes).mutate();

        if (colorString != null) {
            checkedDrawable.setColorFilter(Color.parseColor(colorString), PorterDuff.Mode.SRC_IN);
        }

        Drawable normalDrawable = getResources().getDrawable(stateNormalRes).mutate();

        setButtonDrawable(getThemeDelegate().getCheckBoxStateDrawable(checkedDrawable, normalDrawable));
    }

    @Override
    protected void innerRefreshTheme(ThemeParams params) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        setCheckBoxDrawable(themeDelegate.getThemeGroupColorString());
    }

}
