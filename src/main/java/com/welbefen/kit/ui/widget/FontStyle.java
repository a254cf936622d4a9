/*
 * Pairs each of six font sizes with a size value from the kit's font-size constants and a string
 * resource for its display label. Callers read the number directly and resolve the label through a
 * Context.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;

public enum FontStyle {
    Small(Constant.FontSize.textSizeSmall, R.string.mx_label_font_style_small), Base(Constant.FontSize.textSizeBase, R.string.mx_label_font_style_base), Larger(
            Constant.FontSize.textSizeLarger, R.string.mx_label_font_style_larger), Largest(Constant.FontSize.textSizeLargest, R.string.mx_label_font_style_largest), Big(
            Constant.FontSize.textSizeBig, R.string.mx_label_font_style_big), BigX(Constant.FontSize.textSizeBigX, R.string.mx_label_font_style_very_big);

    private int size;
    private int resId;

    public int getSize() {
        return size;
    }

    /**
     * The label is looked up each time it is called, so it follows the Context's current locale.
     */
    public String getTitle(Context context) {
        return context.getString(resId);
    }

    FontStyle(int size, int resId) {
        this.size = size;
        this.resId = resId;
    }
}
