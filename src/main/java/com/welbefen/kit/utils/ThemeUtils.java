/*
 * Static helpers that read the skin preferences to colour the status bar, convert colours between
 * ints and hex strings, and build drawables: tinted shapes, bordered rounded rects, tinted bitmaps
 * and state lists for pressed or focused views. Hex strings from the preferences have no '#', so
 * one is prepended before Color.parseColor, which throws IllegalArgumentException on a malformed
 * value. The state lists rely on StateListDrawable taking the first state set that matches, so
 * specific states are added before catch-all ones.
 */
package com.welbefen.kit.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.ui.widget.skin.base.ThemeGroup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemeUtils {

    /**
     * Picks the status bar colour. With remote skinning on, the group-3 colour decides, and pure
     * white (six or eight f digits, case and surrounding spaces ignored) gives a transparent bar
     * with dark icons instead of a white bar. Title bar style 2 gives a white bar with dark icons,
     * and otherwise the current theme colour is used.
     */
    public static void handleStatusBarColorByRemoteTheme(Activity activity) {
        if (MXThemeSkinPreferenceUtil.getRemoteIsUseChangeSkin(activity)) {
            String themeColor = MXThemeSkinPreferenceUtil.getThemeGroupColor(activity, "group-3");
            if (TextUtils.equals("ffffff", themeColor.trim().toLowerCase()) || TextUtils.equals("ffffffff", themeColor.trim().toLowerCase())) {
                handleStatusBar(activity, R.color.mx_transparent);
            } else {
                // Prepends '#' because the stored value has none, e.g. 3d7ee4 becomes #3d7ee4.
                int titleBarColor = Color.parseColor("#".concat(themeColor));
                handleStatusBarColor(activity, titleBarColor);
            }
        } else if (MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(activity) == 2) {
            handleStatusBar(activity, R.color.mx_white);
        } else {
            handleStatusBarColor(activity, currentColor(activity));
        }
    }

    private static void handleStatusBar(Activity activity, @ColorRes int colorId) {
        // Status bar colouring needs API 21; on older versions the window is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Clearing translucent status and adding the system-bar-backgrounds flag are both
            // needed for setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(colorId));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                View decorView = activity.getWindow().getDecorView();
                int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                // Sets the visibility value to this single flag, replacing any flags already on
                // the decor view, so the status bar icons turn dark against the light bar.
                decorView.setSystemUiVisibility(option);
            }
        }
    }

    /**
     * Same window setup as handleStatusBar, but it takes a ready colour int and leaves the system
     * UI visibility, and so the icon colour, untouched.
     */
    public static void handleStatusBarColor(Activity activity, @ColorInt int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(colorId);
        }
    }

    public static String getColorString(Context context, @ColorRes int colorRes) {
        // Integer.toHexString gives the unsigned ARGB digits without padding. Only a fully opaque
        // value drops its ff alpha, e.g. 0xff3d7ee4 gives 3d7ee4 while 0x803d7ee4 stays 803d7ee4.
        String colorString = Integer.toHexString(ContextCompat.getColor(context, colorRes));
        if (colorString.length() == 8 && TextUtils.equals("ff", colorString.substring(0, 2).toLowerCase())) {
            return colorString.substring(2, colorString.length());
        }
        return colorString;
    }

    public static String getFullColorString(Context context, @ColorRes int colorRes) {
        return "#" + getColorString(context, colorRes);
    }

    /**
     * Builds a pressed/normal selector from two drawable resource ids. An id of -1 means no
     * drawable and leaves that state with null. Pressed entries come first, so a pressed view
     * never falls through to the normal entries.
     */
    public static StateListDrawable addStateDrawableForNewMessage(Context context, int normalDrawable, int pressedDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        Drawable norDrawable = null;
        Drawable preDrawable = null;
        if (normalDrawable != -1) {
            norDrawable = context.getResources().getDrawable(normalDrawable);
        }
        if (pressedDrawable != -1) {
            preDrawable = context.getResources().getDrawable(pressedDrawable);
        }
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, preDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_focused}, preDrawable);
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused}, norDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, norDrawable);
        return stateListDrawable;
    }

    public static StateListDrawable addStateDrawable(Context context, Drawable normalDrawable, Drawable pressedDrawable, int state) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{state}, pressedDrawable);
        // The empty state set matches every state, so it must come after the specific state to act
        // as the fallback.
        stateListDrawable.addState(new int[]{}, normalDrawable);
        return stateListDrawable;
    }

    public static GradientDrawable changeCircleShapeDrawableColor(Context context, int drawableRes, int color) {
        // The cast throws ClassCastException when the resource is not a GradientDrawable. Here
        // color is a colour resource id, not a colour value.
        GradientDrawable gd = (GradientDrawable) context.getResources().getDrawable(drawableRes);
        if (gd != null) {
            // Drawables from resources may share state, so it is mutated first to keep this recolor
            // away from other users of the same resource.
            gd.mutate();
            gd.setColor(context.getResources().getColor(color));
            return gd;
        }
        return null;
    }

    public static GradientDrawable changeCircleShapeDrawableColor(Context context, int drawableRes, String color) {
        GradientDrawable gd = (GradientDrawable) context.getResources().getDrawable(drawableRes);
        if (gd != null) {
            // Mutated for the same reason as in the resource-id overload. The color string must be
            // in a form Color.parseColor accepts, such as #3d7ee4 or #803d7ee4.
            gd.mutate();
            gd.setColor(Color.parseColor(color));
            return gd;
        }
        return null;
    }

    public static int currentColor(Context ctx) {
        // Parsed as stored, without prepending '#' as the group-colour helpers do, so the value
        // must already be in Color.parseColor form.
        String hexColorString = MXThemeSkinPreferenceUtil.getCurrentThemeColor(ctx);
        return Color.parseColor(hexColorString);
    }

    /**
     * Get color hex string(No #,only value) for int color
     *
     * @param color
     * @return
     */
    public static String colorIntToHexString(@ColorInt int color) {
        String colorValue = String.format("%08x", color);
        // Any 8-digit value has its first two digits dropped whatever the alpha, e.g. 803d7ee4
        // becomes 3d7ee4; the value is zero-padded, so it always has 8 digits.
        if (colorValue.length() == 8) {
            return colorValue.substring(2, colorValue.length());
        }
        return colorValue;
    }

    /**
     * 返回RGB值 With '#'
     *
     * @param context
     * @param colorRes
     * @return
     */
    public static String colorToHexString(Context context, @ColorRes int colorRes) {
        // Drops the first two hex digits of any 8-digit value whatever the alpha, e.g. 0x803d7ee4
        // gives #3d7ee4.
        String color = Integer.toHexString(context.getResources().getColor(colorRes));
        if (!TextUtils.isEmpty(color)) {
            if (color.length() == 8) {
                color = color.substring(2, color.length());
            }
        }
        return "#" + color;
    }

    public static String colorToHexStringValue(Context context, @ColorRes int colorRes) {
        // Same conversion as colorToHexString but without the leading '#'.
        String color = Integer.toHexString(context.getResources().getColor(colorRes));
        if (!TextUtils.isEmpty(color)) {
            if (color.length() == 8) {
                color = color.substring(2, color.length());
            }
        }
        return color;
    }

    /**
     * 获取ARGB值
     *
     * @param sourceColor 格式"ffffff"
     * @param alpha       透明度
     * @return
     */
    public static String changeColorAlpha(String sourceColor, float alpha) {
        // Accepts the colour with or without '#' and with or without an alpha pair; an existing
        // alpha pair is replaced.
        sourceColor = sourceColor.replace("#", "");
        String realColor = sourceColor;
        if (!TextUtils.isEmpty(sourceColor)) {
            if (sourceColor.length() == 8) {
                realColor = sourceColor.substring(2, sourceColor.length());
            }
        }
        // alpha is a fraction of full opacity: 0.5 gives (int) 127.5 = 127, hex 7f, so 3d7ee4
        // becomes #7f3d7ee4.
        int ap = (int) (255f * alpha);
        return "#" + Integer.toHexString(ap) + realColor;
    }


    public static Bitmap changeBitmapColor(Bitmap sourceBitmap, int color) {
        if (sourceBitmap == null) {
            return null;
        }
        // Draws onto a new bitmap of the same size and config, so the source bitmap is not
        // changed.
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                sourceBitmap.getConfig());
        Paint p = new Paint();
        // SRC_IN keeps each source pixel's alpha and replaces its colour with the given one,
        // repainting the shape as a flat silhouette.
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        p.setColorFilter(filter);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, p);
        return resultBitmap;
    }

    /**
     * Make transparent rounded drawable with a stroke of the given color
     *
     * @param context
     * @param colorId
     * @param radius
     * @return
     */
    public static GradientDrawable getGradientDrawableByColorResRadius(Context context, @ColorRes int colorId, float radius) {
        // Resolves the colour resource to a colour int and delegates.
        return getGradientDrawableByColorIntRadius(context, ContextCompat.getColor(context, colorId), radius);
    }

    public static StateListDrawable addLoginEditTextBgDrawable(Context context, Drawable normalDrawable, Drawable preDrawable, int state) {
        StateListDrawable sd = new StateListDrawable();
        // Sets the filter on the passed drawable itself rather than on a copy.
        preDrawable.setColorFilter(MXThemeSkinPreferenceUtil.getThemeColor(context), PorterDuff.Mode.SRC_IN);

        // note 建议让focused、enabled的drawable 放在自然状态的前面 enabled、focused
        sd.addState(new int[]{-android.R.attr.state_window_focused, android.R.attr.state_enabled}, normalDrawable);
        // The entries for a window without focus come first, so the field shows the normal
        // drawable while its window is unfocused, even if the view itself has focus.
        sd.addState(new int[]{-android.R.attr.state_window_focused, -android.R.attr.state_enabled}, normalDrawable);
        // Only a view that is both enabled and focused gets the tinted drawable; every later
        // entry, including the empty catch-all, uses the normal one.
        sd.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, preDrawable);
        sd.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
        sd.addState(new int[]{android.R.attr.state_focused}, normalDrawable);
        sd.addState(new int[]{}, normalDrawable);

        return sd;
    }

    public static GradientDrawable getGradientDrawableByColorIntRadius(Context context, @ColorInt int color, float radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The fill is transparent, so only the 1 dp border in the given colour shows. The radius
        // is given in dp and converted to pixels like the stroke width.
        gradientDrawable.setColor(Color.TRANSPARENT);
        gradientDrawable.mutate();
        gradientDrawable.setStroke(WindowUtils.dip2px(context, 1f), color);
        gradientDrawable.setCornerRadius(WindowUtils.dip2px(context, radius));
        return gradientDrawable;
    }

    public static boolean checkColorRegular(String color) {

        // Accepts exactly six hex digits with no '#' and no alpha, e.g. 3D7EE4 is true while
        // #3d7ee4 and ff3d7ee4 are false.
        if (!TextUtils.isEmpty(color) && color.length() == 6) {
            String regex = "^[A-Fa-f0-9]+$";

            Pattern pattern = Pattern.compile(regex);

            Matcher matcher = pattern.matcher(color);
            return matcher.matches();
        }
        return false;
    }

    /**
     * 添加BTN的点击背景
     *
     * @param color
     * @param radius
     * @return
     */
    public static StateListDrawable addNormalBtnStateDrawable(@ColorInt int color, float radius) {
        // The pressed colour is the normal RGB at half alpha whatever the input alpha: 0xff3d7ee4
        // gives 3d7ee4, then #7f3d7ee4.
        String pressedColor = colorIntToHexString(color);
        pressedColor = ThemeUtils.changeColorAlpha(pressedColor, 0.5f);
        StateListDrawable myDrawable = new StateListDrawable();
        GradientDrawable enable = new GradientDrawable();
        enable.setColor(color);
        // radius goes straight to setCornerRadius, so it is in pixels, unlike the dp radius of
        // getGradientDrawableByColorIntRadius.
        enable.setCornerRadius(radius);
        GradientDrawable focus = new GradientDrawable();
        focus.setColor(Color.parseColor(pressedColor));
        focus.setCornerRadius(radius);
        // Pressed is checked first; the not-pressed entry and the empty entry both use the normal
        // shape.
        myDrawable.addState(new int[]{android.R.attr.state_pressed}, focus);
        myDrawable.addState(new int[]{-android.R.attr.state_pressed}, enable);
        myDrawable.addState(new int[]{}, enable);
        return myDrawable;
    }

    public static String getThemeGroupColorString(Context context, @ThemeGroup.Group String groupName) {
        // The preference value has no '#', so one is prepended; getThemeGroupColorInteger parses
        // the same string.
        return "#" + MXThemeSkinPreferenceUtil.getThemeGroupColor(context, groupName);
    }

    public static int getThemeGroupColorInteger(Context context, @ThemeGroup.Group String groupName) {
        return Color.parseColor("#" + MXThemeSkinPreferenceUtil.getThemeGroupColor(context, groupName));
    }

    /**
     * 颜色转为带'#'的8位ARGB字符串
     *
     * @param intColor
     * @return
     */
    public static String colorIntToColorString(@ColorInt int intColor) {
        // %X formats the int as unsigned, so the result is always eight uppercase digits with
        // alpha, e.g. 0x803d7ee4 gives #803D7EE4.
        return String.format("#%08X", intColor);
    }

    /**
     * 将透明度降为原来的90%作为按下状态的颜色
     */
    @ColorInt
    public static int getPressedColorFromNormalColor(@ColorInt int normalColor) {
        String colorString = colorIntToColorString(normalColor);
        // Characters 1 and 2 are the alpha pair after '#', and the rest are the six RGB digits.
        String alpha = colorString.substring(1, 3);
        String colorValue = colorString.substring(3);
        int alphaValue = Integer.parseInt(alpha, 16);
        // Example: alpha ff (255) becomes 229, hex e5; the new alpha is always padded to two hex
        // digits.
        int newValue = (int) (alphaValue * 0.9);
        return Color.parseColor("#" + String.format("%02X", newValue) + colorValue);
    }

}
