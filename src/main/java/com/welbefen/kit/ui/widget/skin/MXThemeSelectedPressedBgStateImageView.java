/*
 * Gives an image view a background built from three copies of one drawable, each tinted with a
 * colour filter: white when pressed or selected, and a theme colour otherwise. A caller passes a
 * drawable resource to setupThemeStateDrawables, which loads the three copies and then runs
 * refreshTheme again. Until that call the three fields are null, so innerRefreshTheme leaves the
 * background as it is. The constructor also runs refreshTheme with the shared ThemeParams
 * instance, and every theme refresh reaches innerRefreshTheme, which sets the filters again on the
 * stored copies.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseImageView;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.ui.widget.skin.base.ThemeStyle;

public class MXThemeSelectedPressedBgStateImageView extends MXThemeBaseImageView {

    public MXThemeSelectedPressedBgStateImageView(Context context) {
        this(context, null);
    }

    public MXThemeSelectedPressedBgStateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeSelectedPressedBgStateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        refreshTheme(ThemeParams.getInstance(context));
    }

    /**
     * Only setupThemeStateDrawables fills these fields. Each one is loaded and mutated on its own,
     * so a colour filter set on one does not reach the other two.
     */
    private Drawable normalDrawable, pressedDrawable, selectedDrawable;

    /**
     * Copies the current background three times from its constant state and tints each copy with
     * SRC_IN. If there is no background, or it has no constant state, the result is an empty
     * StateListDrawable.
     */
    private StateListDrawable getBackgroundStateListDrawable(@ColorInt int colorNormal,
                                                             @ColorInt int colorPressed,
                                                             @ColorInt int colorSelected) {
        Drawable backDrawable = getBackground();
        StateListDrawable stateListDrawable = new StateListDrawable();

        if (backDrawable != null) {
            // Mutating first gives the background its own constant state, so the copies are made
            // from that state and not from one shared with other drawables loaded from the same
            // resource.
            backDrawable.mutate();
            Drawable.ConstantState constantState = backDrawable.getConstantState();

            if(constantState != null) {
                Drawable drawableNormal = constantState.newDrawable().mutate();
                drawableNormal.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

                Drawable drawablePressed = constantState.newDrawable().mutate();
                drawablePressed.setColorFilter(colorPressed, PorterDuff.Mode.SRC_IN);

                Drawable drawableSelected = constantState.newDrawable().mutate();
                drawableSelected.setColorFilter(colorSelected, PorterDuff.Mode.SRC_IN);

                // A StateListDrawable uses the first entry that matches. Pressed is added before
                // selected, so pressed wins when both states hold. The empty state set matches any
                // state, so it must come last as the fallback.
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
                stateListDrawable.addState(new int[]{android.R.attr.state_selected}, drawableSelected);
                stateListDrawable.addState(new int[]{}, drawableNormal);
            }
        }

        return stateListDrawable;
    }

    public void setupThemeStateDrawables(@DrawableRes int drawableRes) {
        normalDrawable = ContextCompat.getDrawable(getContext(), drawableRes);
        if(normalDrawable != null) {
            normalDrawable.mutate();
        }

        pressedDrawable = ContextCompat.getDrawable(getContext(), drawableRes);
        if(pressedDrawable != null) {
            pressedDrawable.mutate();
        }

        selectedDrawable = ContextCompat.getDrawable(getContext(), drawableRes);
        if(selectedDrawable != null) {
            selectedDrawable.mutate();
        }

        // Runs the theme again now that the drawables exist. Without this call the new drawables
        // would not be shown until some later refresh.
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    @Override
    protected void innerRefreshTheme(ThemeParams tp) {
        ThemeDelegate delegate = getThemeDelegate();

        // default group
        delegate.setThemeGroup("group-4");

        StateListDrawable stateListDrawable = null;
        // Needs all three drawables. If ContextCompat.getDrawable returned null for any of them,
        // or setup has not run yet, nothing is built and the current background stays.
        if(normalDrawable != null && selectedDrawable != null && pressedDrawable != null) {
            stateListDrawable = new StateListDrawable();

            // Each refresh sets the filter again on the same stored drawable, which replaces the
            // one set earlier.
            pressedDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.mx_white), PorterDuff.Mode.SRC_IN);
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);

            selectedDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.mx_white), PorterDuff.Mode.SRC_IN);
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);

            // The fixed default theme colour is used only when the theme is local and the saved
            // title bar style equals ThemeStyle.DEFAULT_MODE. A remote theme, or any other style,
            // uses the delegate's group-4 colour.
            if(!tp.getIsRemoteTheme() && MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(getContext()) == ThemeStyle.DEFAULT_MODE) {
                normalDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.mx_default_theme_color), PorterDuff.Mode.SRC_IN);
            } else {
                normalDrawable.setColorFilter(delegate.getThemeGroupColorInt(), PorterDuff.Mode.SRC_IN);
            }

            // Added last so that it acts as the fallback when the view is neither pressed nor
            // selected.
            stateListDrawable.addState(new int[]{}, normalDrawable);
        }

        if(stateListDrawable != null) {
            setBackground(stateListDrawable);
        }
    }
}
