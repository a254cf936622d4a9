/*
 * Int constants for the interface style; ThemeDelegate checks WHITE_MODE for the title-bar colors
 * and DEFAULT_MODE in isDefaultStyle. Style has SOURCE retention, so it exists only at compile
 * time.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Description: 界面设置的样式
 */
public class ThemeStyle {
    public static final int DEFAULT_MODE = 0;
    public static final int COLOURS_MODE = 1;
    public static final int WHITE_MODE = 2;

    @IntDef({DEFAULT_MODE, COLOURS_MODE, WHITE_MODE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Style {
    }
}
