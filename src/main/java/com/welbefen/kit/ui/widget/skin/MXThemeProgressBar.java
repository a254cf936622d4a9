/*
 * Progress bar whose progress drawable is rebuilt from the stored theme color on each refresh. The
 * drawable is a white rounded track with a colored outline, under a rounded fill of the same color
 * that is clipped to the current progress. The constructor applies it once with the current
 * ThemeParams. A refresh does not read themeParams, so remote and local themes look the same.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseProgressBar;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeProgressBar extends MXThemeBaseProgressBar {

    /**
     * Corner radius and outline width in pixels, the unit GradientDrawable takes.
     */
    private static final float RADIUS = 15;
    private static final int STROKE = 2;

    public MXThemeProgressBar(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        refreshTheme(ThemeParams.getInstance(getContext()));
    }

    public MXThemeProgressBar(Context context, AttributeSet attr){
        this(context, attr, 0);
    }

    public MXThemeProgressBar(Context context) {
        this(context, null);
    }


    @Override
    protected void innerRefreshTheme(ThemeParams themeParams) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        GradientDrawable progressBG = new GradientDrawable();
        progressBG.setColor(MXThemeSkinPreferenceUtil.getThemeColor(getContext()));
        progressBG.setCornerRadius(RADIUS);
        // ProgressBar sets the level of the layer tagged android.R.id.progress, and ClipDrawable
        // shows that share of its width from the start edge. For example, progress 30 of max 100
        // gives level 3000 of 10000, which reveals the left 30% in a left-to-right layout.
        ClipDrawable clip = new ClipDrawable(progressBG, Gravity.START, ClipDrawable.HORIZONTAL);

        GradientDrawable bg = new GradientDrawable();
        bg.setStroke(STROKE, MXThemeSkinPreferenceUtil.getThemeColor(getContext()));
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(RADIUS);
        // Layer order matters: the track at index 0 is drawn first and the clipped fill at index 1
        // is drawn on top. The ids set next refer to these indices.
        Drawable[] drawables =new Drawable[]{bg,clip};
        LayerDrawable layer = new LayerDrawable(drawables);
        layer.setId(0, android.R.id.background);
        layer.setId(1, android.R.id.progress);

        setProgressDrawable(layer);
    }
}
