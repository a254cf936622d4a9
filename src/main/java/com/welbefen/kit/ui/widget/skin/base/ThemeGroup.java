/*
 * String keys naming each color group. ThemeDelegate maps the themeGroup layout values 1 to 6 onto
 * group-1 to group-6, and 0 or any other value onto default. It then looks up the stored color by
 * key. The Group annotation restricts String parameters to these keys.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.support.annotation.StringDef;

/**
 * Description: 各个需要设置主题的Group
 *              用于获取用户在色彩搭配中设置的颜色
 */
public class ThemeGroup {
    public static final String DEFAULT_COLOR_GROUP = "default";

    public static final String TITLE_BAR_TEXT_PICTURE_COLOR_GROUP = "group-1";
    public static final String TITLE_BAR_MENU_TEXT_PICTURE_COLOR_GROUP = "group-2";
    public static final String TITLE_BAR_BG_COLOR_GROUP = "group-3";

    public static final String THEME_GROUP = "group-4";
    public static final String CHAT_BUBBLE_COLOR_GROUP = "group-5";
    public static final String ADDRESS_LIST_COLOR_GROUP = "group-6";


    @StringDef({DEFAULT_COLOR_GROUP, TITLE_BAR_TEXT_PICTURE_COLOR_GROUP, TITLE_BAR_MENU_TEXT_PICTURE_COLOR_GROUP,
            TITLE_BAR_BG_COLOR_GROUP, THEME_GROUP, CHAT_BUBBLE_COLOR_GROUP, ADDRESS_LIST_COLOR_GROUP})
    public @interface Group {
    }
}
