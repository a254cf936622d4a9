/*
 * Turns hex "AARRGGBB" strings, with or without a "0x" prefix, into packed ARGB ints. One variant
 * scales the RGB channels to darken them or blend them toward white. getCustomHeaderDrawable uses
 * the darkened color for a pressed-state background. Input shorter than 8 characters throws, and
 * bad hex throws NumberFormatException.
 */
package com.welbefen.kit.internal.common.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

public class StyleUtil {

    private static final float _0XMAX = 255.0f; // This is the max for hex 0xFF

    public static int argbFromString(String argb) throws Exception {

        int color = 0xff000000;

        if (!TextUtils.isEmpty(argb) && argb.length() >= 8) {
            // After the prefix the channels sit at fixed offsets 2–10. Example "80FF0000" becomes
            // alpha 0x80, red 0xFF, green 0, blue 0, giving 0x80FF0000.
            if (!argb.startsWith("0x")) {
                argb = "0x" + argb;
            }

            // Extract colors
            String sAlpha = argb.substring(2, 4);
            String sRed = argb.substring(4, 6);
            String sGreen = argb.substring(6, 8);
            String sBlue = argb.substring(8, 10);
            int alpha = Integer.valueOf(sAlpha, 16);
            int red = Integer.valueOf(sRed, 16);
            int green = Integer.valueOf(sGreen, 16);
            int blue = Integer.valueOf(sBlue, 16);
            color = (alpha << 24) + (red << 16) + (green << 8) + blue;
        } else {
            throw new Exception("ARGB string invalid");
        }

        return color;

    }

    public static int argbFromStringWithBrightnessScale(String argb, double scale, boolean addition) throws Exception {

        int color = 0xff000000;

        if (!TextUtils.isEmpty(argb) && argb.length() >= 8) {
            if (!argb.startsWith("0x")) {
                argb = "0x" + argb;
            }

            // Extract colors
            String sAlpha = argb.substring(2, 4);
            String sRed = argb.substring(4, 6);
            String sGreen = argb.substring(6, 8);
            String sBlue = argb.substring(8, 10);
            int alpha = Integer.valueOf(sAlpha, 16);
            int red = Integer.valueOf(sRed, 16);
            int green = Integer.valueOf(sGreen, 16);
            int blue = Integer.valueOf(sBlue, 16);

            // With addition, each channel is blended toward 255: red 100 at scale 0.8 gives 80 +
            // 51 = 131. Without it, the channel is scaled down: 100 gives 80. Alpha is left
            // unchanged.
            if (addition) {
                red = (int) (red * scale + (_0XMAX * (1.0 - scale)));
                green = (int) (green * scale + (_0XMAX * (1.0 - scale)));
                blue = (int) (blue * scale + (_0XMAX * (1.0 - scale)));
            } else {
                red = (int) (red * scale);
                green = (int) (green * scale);
                blue = (int) (blue * scale);
            }

            color = (alpha << 24) + (red << 16) + (green << 8) + blue;
        } else {
            throw new Exception("ARGB string invalid");
        }

        return color;

    }

    public static StateListDrawable getCustomHeaderDrawable(String argb) throws Exception {

        StateListDrawable drawable = new StateListDrawable();
        int brightnessScaleColor = argbFromStringWithBrightnessScale(argb, 0.8, false);
        // A StateListDrawable uses the first entry whose states all match, so selected-and-pressed
        // must come before pressed alone. Other states have no entry.
        drawable.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed}, new ColorDrawable(Color.TRANSPARENT));
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(brightnessScaleColor));
        return drawable;
    }
}
