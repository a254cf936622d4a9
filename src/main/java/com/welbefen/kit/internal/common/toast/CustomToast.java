/*
 * Builds a Toast whose view is a TextView styled entirely in code: white text on a rounded, mostly
 * opaque black background, with padding and corners scaled by screen density, shown in the middle
 * of the screen.
 */
package com.welbefen.kit.internal.common.toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast with the app's own look: white text on a rounded dark panel, in the middle of the
 * screen.
 */
public class CustomToast extends Toast {

    public CustomToast(Context context) {
        super(context);
    }

    /** The duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
    public static CustomToast makeText(Context context, CharSequence text, long duration) {
        // The toast keeps only the application context, while the TextView below is built with the
        // caller's context.
        CustomToast toast = new CustomToast(context.getApplicationContext());
        float density = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        // Converts dp to pixels by density. At density 2.0 this gives 40 px at the sides and 24 px
        // at top and bottom; at 1.5 it gives 30 and 18, because the cast truncates.
        int padH = (int) (20 * density);
        int padV = (int) (12 * density);
        view.setPadding(padH, padV, padH, padV);
        GradientDrawable background = new GradientDrawable();
        // An alpha of 0xCC makes the black panel about 80% opaque.
        background.setColor(0xCC000000);
        background.setCornerRadius(8 * density);
        view.setBackground(background);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // Any value other than LENGTH_LONG, including an unexpected long, falls back to
        // LENGTH_SHORT.
        toast.setDuration(duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        return toast;
    }
}
