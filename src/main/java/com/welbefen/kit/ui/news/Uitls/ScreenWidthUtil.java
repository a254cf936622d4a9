package com.welbefen.kit.ui.news.Uitls;

import android.content.Context;

/**
 * Screen width and dp conversion for sizing article images.
 */
public class ScreenWidthUtil {

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        // The width in the current orientation, so it changes when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** dp to pixels, rounded to the nearest pixel. */
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 rounds positive values, e.g. 3dp at density 1.5 gives 4.5 + 0.5 = 5px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
