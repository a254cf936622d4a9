/*
 * Collects shared constants for themed widgets. They cover white color strings at 8 and 6 hex
 * digits, the pressed alpha, stroke width and corner radius of common buttons, and a background
 * alpha fraction. They also cover alphas for task list switch states, the radius and stroke of a
 * circular task number mark, and three title bar style ids.
 */
package com.welbefen.kit.ui.widget.skin.base;

/**
 * Every value is a compile-time constant, so Java copies it into each class that reads it. A
 * change here takes effect in those classes only after they are recompiled.
 */
public class MXThemeConfig {

    /**
     * 主题配色（8位精度）：白色
     */
    public static final String THEME_WHITE_8_BIT = "ffffffff";
    /**
     * 主题配色（6位精度）：白色
     */
    public static final String THEME_WHITE_6_BIT = "ffffff";

    /**
     * 公用颜色按钮点按后透明度。
     */
    public static final int COMMON_BUTTON_PRESSED_ALPHA = 200;

    /**
     * 公用颜色按钮背景外框宽度
     */
    public static final int COMMON_BUTTON_BG_STROKE_WIDTH = 1;

    /**
     * 公用颜色按钮背景圆角弧度
     */
    public static final float COMMON_BUTTON_CORNOR_RADIUS = 12f;

    /**
     * 默认背景透明度比例。
     */
    public static final float DEFAULT_BACKGROUND_ALPHA_PERCENT = 0.5f;

    /**
     * 公用圆角背景的圆角弧度。
     */
    public static final int COMMON_BG_CORNERS_RADIUS = 2;

    /**
     * 任务首页清单标识配置
     */
    //清单已选中背景色透明度
    public static final int SWITCH_SELECTED_BG_ALPHA = 50;
    //清单未选中背景色透明度
    public static final int SWITCH_UNCLICK_BG_ALPHA = 17;
    //清单未选中圆点颜色透明度
    public static final int SWITCH_UNCLICK_CIRCLE_ALPHA = 80;

    /**
     * 圆形任务数字标记的配置
     */
    //圆的半径
    public static final float CIRCLE_TASK_ORDER_BG_RADIUS = 5.0f;
    //圆的描边宽度
    public static final int CIRCLE_TASK_ORDER_BG_STROKE = 3;

    /**
     * 主题色标题栏样式-默认样式
     */
    public static final int THEME_TITLE_BAR_STYLE_DEFAULT = 0;
    /**
     * 主题色标题栏样式-彩色
     */
    public static final int THEME_TITLE_BAR_STYLE_COLORFUL = 1;
    /**
     * 主题色标题栏样式-白色
     */
    public static final int THEME_TITLE_BAR_STYLE_WHITE = 2;
}
