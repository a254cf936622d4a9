/*
 * Keeps skin settings in a single private SharedPreferences file: the title bar style, a style
 * mode, the remote-skin flag, the local-theme-enabled flag, a one-way used flag, and one colour
 * string for each theme group. Every setter writes with apply(). Each getter returns a fixed
 * default when nothing has been saved. getThemeColor chains to getCurrentThemeColor, which chains
 * to getThemeGroupColor: it reads the group-4 string, puts '#' in front and parses the result into
 * an int.
 */
package com.welbefen.kit.ui.widget.skin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.ColorInt;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.base.ThemeGroup;
import com.welbefen.kit.utils.ThemeUtils;

public class MXThemeSkinPreferenceUtil {
    private static final String PREFERENCE_SYSTEM = "app_skin_preference";
    private static final String KEY_PREFERENCE_ITEM_THEME_TITLE_BAR_STYLE = "theme_titlebar_style";
    private static final String KEY_USE_CHANGE_SKIN = "useChangeSkinKey";
    // 本地主题的开启状态[true:开启,false:关闭]
    private static final String KEY_LOCAL_THEME_ENABLED = "localThemeEnabled";
    private static final String KEY_IS_DEFAULT_MODE = "KEY_IS_DEFAULT_MODE";

    private static final String KEY_HAS_BEEN_USED_CHANGE_SKIN = "hasBeenUsedChangeSkin";

    /**
     * Example: a stored "FF0000" becomes "#FF0000", which parses to 0xFFFF0000. Color.parseColor
     * throws IllegalArgumentException for text it cannot parse, such as a stored value that
     * already starts with '#' and so becomes "##…".
     */
    @ColorInt
    public static int getThemeColor(Context context) {
        return Color.parseColor(getCurrentThemeColor(context));
    }

    public static String getCurrentThemeColor(Context context) {
        // When no group-4 value has been saved, this is the string form of the default theme
        // colour resource, as produced by ThemeUtils.getColorString.
        String theme_group4 = MXThemeSkinPreferenceUtil.getThemeGroupColor(
                context, "group-4");
        return '#' + theme_group4;
    }

    /**
     * The int is stored under the title bar style key. Views compare the value read back with
     * ThemeStyle.DEFAULT_MODE.
     */
    public static void saveThemeTitlebarStyle(Context context, int color) {
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_PREFERENCE_ITEM_THEME_TITLE_BAR_STYLE, color)
                .apply();
    }

    /**
     * Returns 0 when nothing has been saved.
     */
    public static int getThemeTitlebarStyle(Context context) {
        return context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE)
                .getInt(KEY_PREFERENCE_ITEM_THEME_TITLE_BAR_STYLE, 0);
    }

    /**
     * 保存是否打开了远程换肤功能
     *
     * @param flag 是否使用远程换肤
     */
    public static void saveRemoteIsUseChangeSkin(Context context, boolean flag) {
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_USE_CHANGE_SKIN, flag)
                .apply();
    }

    /**
     * 获取当前设备是否使用远程换肤功能
     *
     * @return 是否使用远程换肤功能。未设置状态则默认是 false
     */
    public static boolean getRemoteIsUseChangeSkin(Context context) {
        return context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE)
                .getBoolean(KEY_USE_CHANGE_SKIN, false);
    }

    /**
     * 保存颜色组的颜色代码
     *
     * @param groupName 颜色组的名字
     * @param Color     保存的颜色代码
     */
    public static void saveThemeGroupColor(Context context, @ThemeGroup.Group String groupName, String Color) {
        // The group name itself is the preference key, so getThemeGroupColor must be called with
        // the same name to read the value back. Saving the same group again overwrites the earlier
        // value.
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE)
                .edit()
                .putString(groupName, Color)
                .apply();
    }

    /**
     * 保存本地主题的开启状态
     *
     * @param context 上下文
     * @param enabled 是否开启
     */
    public static void saveThemeEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_LOCAL_THEME_ENABLED, enabled)
                .apply();
    }

    /**
     * 获取本地主题的开启状态
     *
     * @param context 上下文
     * @return 本地主题功能的开启状态[true:开启,false:关闭]
     */
    public static boolean getThemeEnabled(Context context) {
        // Defaults to true when nothing has been saved, unlike the other flags in this class,
        // which default to false.
        return context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE)
                .getBoolean(KEY_LOCAL_THEME_ENABLED, true);
    }

    public static void saveThemeStyle(Context context, int style) {
        // The value goes under KEY_IS_DEFAULT_MODE, a separate key from the title bar style, so
        // the two settings can differ.
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_IS_DEFAULT_MODE, style)
                .apply();
    }

    public static int getThemeStyle(Context context) {
        // Returns 0 when nothing has been saved.
        return context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE)
                .getInt(KEY_IS_DEFAULT_MODE, 0);
    }

    /**
     * Can only set the flag to true; no method in this class sets it back to false.
     */
    public static void setUsedChangeSkin(Context context) {
        context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_HAS_BEEN_USED_CHANGE_SKIN, true)
                .apply();
    }

    public static boolean getUsedChangeSkin(Context context) {
        return context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE)
                .getBoolean(KEY_HAS_BEEN_USED_CHANGE_SKIN, false);
    }

    /**
     * 获取颜色组的颜色代码
     *
     * @param groupName 颜色组的名字
     * @return 获取的颜色值
     */
    public static String getThemeGroupColor(Context context, @ThemeGroup.Group String groupName) {
        SharedPreferences pre_system = context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
        // The default is worked out before the lookup, even when a stored value exists and is
        // returned instead.
        String defaultColor = "";
        // A switch on a null String throws NullPointerException, so groupName must not be null.
        switch (groupName) {
            case "group-1":
                defaultColor = ThemeUtils.getColorString(context, R.color.mx_header_text_color);
                break;
            case "group-2":
                defaultColor = ThemeUtils.getColorString(context, R.color.mx_menu_content_color);
                break;
            case "group-3":
                defaultColor = ThemeUtils.getColorString(context, R.color.mx_title_bar_color);
                break;
            case "group-4":
                defaultColor = ThemeUtils.getColorString(context, R.color.mx_default_theme_color);
                break;
            case "group-5":
                defaultColor = ThemeUtils.getColorString(context, R.color.mx_bubbles_color);
                break;
            case "group-6":
                defaultColor = ThemeUtils.getColorString(context, R.color.mx_addressList_color);
                break;
            // Any name outside group-1 to group-6 falls back to white.
            default:
                defaultColor = ThemeUtils.getColorString(context, R.color.mx_white);
        }
        return pre_system.getString(groupName, defaultColor);
    }

}
