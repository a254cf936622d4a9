/*
 * Reads screen size, density and orientation from the context's resources, converts dp and sp to
 * pixels, hides the soft keyboard, and shows popups as drop-downs sized to fit below their anchor.
 */
package com.welbefen.kit.internal.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

/**
 * Screen sizes and unit conversions from the context's display metrics, the soft keyboard, and
 * drop-down popups.
 */
public class WindowUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static int dip2px(Context context, float dip) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dip * getDisplayMetrics(context).density + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        // scaledDensity also carries the user's font size setting, so sp values follow it.
        return (int) (sp * getDisplayMetrics(context).scaledDensity + 0.5f);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no input method service there is nothing to hide, so the call is skipped.
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * Shows the popup under the anchor. A full-height popup is cut to the space below the anchor,
     * which newer platforms would otherwise let it overflow.
     */
    public static void showAsDropDown(PopupWindow popup, View anchor, int xoff, int yoff, int gravity) {
        if (popup.getHeight() == ViewGroup.LayoutParams.MATCH_PARENT) {
            Rect visible = new Rect();
            anchor.getGlobalVisibleRect(visible);
            // visible.bottom is in screen coordinates, so this is the room between the anchor and
            // the bottom of the display: 1920 - 400 = 1520 px for an anchor ending at 400. A
            // result of 0 or less leaves the height unchanged.
            int height = anchor.getResources().getDisplayMetrics().heightPixels - visible.bottom;
            if (height > 0) {
                popup.setHeight(height);
            }
        }
        popup.showAsDropDown(anchor, xoff, yoff, gravity);
    }
}
