/*
 * Tints the progress layer of a ProgressBar with the "group-4" theme colour, leaving the
 * background and other layers as they are. All constructors chain to the three-argument one, which
 * refreshes the theme once after construction.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import com.welbefen.kit.ui.widget.skin.base.MXThemeBaseProgressBar;
import com.welbefen.kit.ui.widget.skin.base.ThemeDelegate;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;

public class MXThemeCornersNoStrokeProgressBar extends MXThemeBaseProgressBar {

    public MXThemeCornersNoStrokeProgressBar(Context context) {
        this(context, null);
    }

    public MXThemeCornersNoStrokeProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXThemeCornersNoStrokeProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshTheme(ThemeParams.getInstance(context));
    }

    @Override
    protected void innerRefreshTheme(ThemeParams params) {
        ThemeDelegate themeDelegate = getThemeDelegate();
        themeDelegate.setThemeGroup("group-4");
        Drawable progressDrawable = getProgressDrawable();
        // Only a LayerDrawable is handled; any other progress drawable stays untinted. Layers are
        // scanned from the top down, and every layer whose id is android.R.id.progress gets an
        // SRC_IN filter. For layers [background, secondaryProgress, progress], only index 2
        // changes.
        if (progressDrawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;
            int progressIndex = -1;
            for (int i = layerDrawable.getNumberOfLayers() - 1; i >= 0; i--)
                if (android.R.id.progress == layerDrawable.getId(i)) {
                    progressIndex = i;
                    layerDrawable.getDrawable(progressIndex).setColorFilter(themeDelegate.getThemeGroupColorInt(), PorterDuff.Mode.SRC_IN);
                }
        }

    }
}
