/*
 * Paints a linear layout's background with plain colours chosen by state: the group-4 theme colour
 * when pressed or selected, and white otherwise. The constructor runs refreshTheme once. Each
 * later theme refresh builds a new StateListDrawable from the delegate's current group colour and
 * sets it as the background, replacing the old one.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseLinearLayout;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeSelectedPressedStateLinearLayout extends MXThemeBaseLinearLayout {
    public MXThemeSelectedPressedStateLinearLayout(Context context) {
        this(context, null);
    }

    public MXThemeSelectedPressedStateLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeSelectedPressedStateLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        refreshTheme(ThemeParams.getInstance(context));
    }

    /**
     * Wraps each colour in its own ColorDrawable. Pressed is added before selected and the empty
     * state set comes last, because a StateListDrawable uses the first entry that matches and the
     * empty set matches any state.
     */
    private StateListDrawable generateStateListDrawable(@ColorInt int colorNormal,
                                                        @ColorInt int colorPressed,
                                                        @ColorInt int colorSelected) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        ColorDrawable normalDrawable = new ColorDrawable(colorNormal);
        ColorDrawable pressedDrawable = new ColorDrawable(colorPressed);
        ColorDrawable selectedDrawable = new ColorDrawable(colorSelected);

        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable );
        stateListDrawable.addState(new int[]{ android.R.attr.state_selected}, selectedDrawable);
        stateListDrawable.addState(new int[]{}, normalDrawable);

        return stateListDrawable;
    }

    @Override
    protected void innerRefreshTheme(ThemeParams tp) {
        ThemeDelegate delegate = getThemeDelegate();

        // default group
        delegate.setThemeGroup("group-4");

        // The group must be set before getThemeGroupColorInt is read. Pressed and selected get the
        // same group colour, so the two states look the same.
        setBackground(generateStateListDrawable(
                ContextCompat.getColor(getContext(), R.color.mx_white),
                delegate.getThemeGroupColorInt(),
                delegate.getThemeGroupColorInt()));
    }
}
