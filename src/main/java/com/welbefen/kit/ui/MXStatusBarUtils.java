package com.welbefen.kit.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The immersive status bar of the kit's screens: the window draws under a transparent status bar,
 * and screens that want it get the content pushed down by the bar's height with a placeholder view
 * behind the bar, whose colour can be set.
 */
public class MXStatusBarUtils {

    private static final String PLACEHOLDER_TAG = "mx_status_bar_placeholder";

    /**
     * Safe to call more than once: the flags are OR-ed in, and the placeholder is added only while
     * no view with its tag exists.
     */
    public static void setupImmersionStatusBar(Activity activity, boolean addPlaceHolderView) {
        Window window = activity.getWindow();
        // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // FLAG_TRANSLUCENT_STATUS cleared, so the transparent colour below depends on this order.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        // LAYOUT_FULLSCREEN lets the layout run under the bar. Existing flags are kept, such as
        // the light-icon flag from setStatusBarMode.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (addPlaceHolderView && decor.findViewWithTag(PLACEHOLDER_TAG) == null) {
            int height = getStatusBarHeight(activity);
            View content = activity.findViewById(android.R.id.content);
            if (content != null) {
                // Only the top padding is replaced, by the bar's height, so the content starts
                // just below the placeholder strip.
                content.setPadding(content.getPaddingLeft(), height, content.getPaddingRight(), content.getPaddingBottom());
            }
            View placeholder = new View(activity);
            placeholder.setTag(PLACEHOLDER_TAG);
            ((ViewGroup) decor).addView(placeholder,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        }
    }

    /** Colours the area behind the status bar (the placeholder view, else the bar itself). */
    public static void setStatusBarViewColorRes(Activity activity, int colorRes) {
        int color = activity.getResources().getColor(colorRes);
        View placeholder = activity.getWindow().getDecorView().findViewWithTag(PLACEHOLDER_TAG);
        if (placeholder != null) {
            placeholder.setBackgroundColor(color);
        } else {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /** darkIcons: dark status bar icons for a light bar (from Android 6), light icons otherwise. */
    public static void setStatusBarMode(Activity activity, boolean darkIcons) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from Android 6 (API 23); earlier versions
        // keep the icons as they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(darkIcons ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return context.getResources().getDimensionPixelSize(id);
        }
        // Fallback of 24dp rounded to the nearest pixel: at density 2.75, 24 * 2.75 + 0.5 = 66.5,
        // giving 66.
        return (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
