/*
 * Builds per-view skin colors and state drawables from layout attributes and stored theme
 * preferences. The constructor reads the attribute set once. It maps the integer themeGroup
 * attribute to a group key, reads the theme-support flag and caches four state resource ids. Color
 * lookups go from a group key through MXThemeSkinPreferenceUtil to a stored hex string without
 * '#', which parseColorStringToColorInt turns into a color int, falling back to white. The setters
 * apply that color to text, compound drawables, backgrounds or ImageView filters. The factory
 * methods build StateListDrawable and ColorStateList objects whose entries are matched in the
 * order they are added.
 */
package com.welbefen.kit.ui.widget.skin.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.utils.ThemeUtils;

/**
 * Description: 需要设置皮肤的View创建ThemeDelegate成员来使用
 */
public class ThemeDelegate {
    /**
     * Context used both for reading attributes and for preference lookups; it is held for the
     * delegate's whole lifetime.
     */
    private Context mContext;
    /**
     * Layout attributes; may be null, in which case getThemeGroupFromAttributes and the
     * support-flag readers fall back to their defaults.
     */
    private AttributeSet mAttrs;
    /**
     * Group key used by the no-argument color methods; it starts as the layout value and can be
     * replaced by setThemeGroup only while it is still the default group.
     */
    @ThemeGroup.Group
    private String mThemeGroup;
    /**
     * State resource ids read from the MXThemeAttribute styleable; each is 0 when its attribute is
     * absent.
     */
    private int mStateNormalRes;
    private int mStatePressedRes;
    private int mStateCheckedRes;
    private int mStateSelectedRes;
    /**
     * Starts from the layout flag, which is true when unset, and can be overwritten by
     * setIsSupportTheme.
     */
    private boolean mIsSupportTheme;

    /**
     * All three reads use mAttrs and mContext, so both fields must be assigned first; the reads
     * are independent of each other.
     */
    public ThemeDelegate(Context context, @Nullable AttributeSet attrs) {
        this.mContext = context;
        this.mAttrs = attrs;
        mThemeGroup = getThemeGroupFromAttributes();
        mIsSupportTheme = getIsSupportTheme();
        initStateAttributes();
    }

    /**
     * Only a group that is still the default one is replaced, so a group set in XML or by an
     * earlier call wins: from default, setThemeGroup(THEME_GROUP) takes effect, and a following
     * setThemeGroup(CHAT_BUBBLE_COLOR_GROUP) is ignored.
     */
    public void setThemeGroup(@ThemeGroup.Group String themeGroup) {
        if (TextUtils.equals(this.mThemeGroup, ThemeGroup.DEFAULT_COLOR_GROUP)) {
            this.mThemeGroup = themeGroup;
        }
    }

    public boolean isSupportTheme() {
        return mIsSupportTheme;
    }

    public void setIsSupportTheme( boolean isSupportTheme ) {
        mIsSupportTheme = isSupportTheme;
    }

    // 对ImageView设置ColorFilter
    public void setColorFilterByThemeGroupKey(ImageView imageView) {
        // Uses the current group color, so a group with no stored color tints the image white.
        imageView.setColorFilter(getThemeGroupColorInt());
    }

    //按下状态半透明背景，普通状态透明
    @SuppressLint("NewApi")
    public void setPressedTranslucenceBackground(View view) {
        // Color int 0 is fully transparent, so only the pressed state shows a background.
        setPressedBackground(view, 0);
    }

    //按下状态半透明中间状态的背景颜色
    public void setNormalColorPressedTranslucenceBg(View view) {
        // Same pressed state list as above, but the non-pressed states use the group color instead
        // of transparency.
        setPressedBackground(view, getThemeGroupColorInt());
    }

    /**
     * 根据key设置背景色
     */
    public void setBackgroundColor(View view) {
        view.setBackgroundColor(getThemeGroupColorInt());
    }

    /**
     * colorRes is applied as a color int; it is used when the group color counts as white by
     * judgeIsWhiteColorByThemeGroup, and the group color is used otherwise.
     */
    public void setBackgroundColorFromThemeGroupIsWhite(View view, @ColorInt int colorRes) {
        if (judgeIsWhiteColorByThemeGroup(mThemeGroup)) {
            view.setBackgroundColor(colorRes);
        } else {
            setBackgroundColor(view);
        }
    }

    /**
     * 返回标题栏下分割线颜色：白色风格返回分割线色，否则返回主题色
     */
    public int getColorForTitleBarBottomDivide(Context context) {
        // WHITE_MODE gives the divider resource color; any other style passes the current theme
        // color straight to Color.parseColor, so that value must already carry its '#' prefix or
        // be a color name.
        int mTitleBarStyle = MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(context);
        if (mTitleBarStyle == ThemeStyle.WHITE_MODE) {
            return context.getResources().getColor(R.color.mx_divider);
        }
        return Color.parseColor(MXThemeSkinPreferenceUtil.getCurrentThemeColor(context));
    }

    /**
     * 根据key设置字体颜色
     */
    public void setTextColorFromThemeGroupColor(TextView tv) {
        tv.setTextColor(getThemeGroupColorInt());
    }

    public void setTextViewTextCompoundDrawableColor(TextView textView) {
        setTextViewTextCompoundDrawableColor(textView, getThemeGroupColorInt());
    }

    public void setTextViewTextCompoundDrawableColor(TextView textView, @ColorInt int colorInt) {
        // Text and every compound drawable end up with the same color.
        textView.setTextColor(colorInt);
        setTextViewCompoundDrawableColor(textView, colorInt);
    }

    public void setTextViewCompoundDrawableColor(TextView textView, @ColorInt int colorInt) {
        // getCompoundDrawables returns the left, top, right and bottom slots; empty slots are null
        // and are skipped.
        Drawable[] drawables = textView.getCompoundDrawables();
        if (drawables.length > 0) {
            for (Drawable d : drawables) {
                if (d != null) {
                    // mutate() gives the drawable its own state so the filter does not tint other
                    // views sharing the same drawable resource; SRC_IN keeps the drawable's shape
                    // and replaces its colors.
                    d.mutate().setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    public void setTextViewContentColor(TextView textView) {
        setTextViewContentColor(textView, getThemeGroupColorInt());
    }

    /**
     * Produces the same result as setTextViewTextCompoundDrawableColor with the same color.
     */
    public void setTextViewContentColor(TextView textView, @ColorInt int color) {
        textView.setTextColor(color);
        Drawable[] drawables = textView.getCompoundDrawables();
        if (drawables.length > 0) {
            for (Drawable d : drawables) {
                if (d != null) {
                    d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    @TargetApi(17)
    public void setTextViewCompoundDrawableRelativeColor(TextView textView, @ColorInt int colorInt) {
        // Relative slots are start, top, end and bottom, which need API 17.
        Drawable[] drawables = textView.getCompoundDrawablesRelative();
        if (drawables.length > 0) {
            for (Drawable d : drawables) {
                if (d != null) {
                    d.mutate().setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    public boolean getLocalIsUseChangeSkin() {
        // Local skinning counts as on exactly when the remote flag is off.
        return !MXThemeSkinPreferenceUtil.getRemoteIsUseChangeSkin(mContext);
    }

    @SuppressLint("NewApi")
    public void setTextStrokeBackground(TextView textView, @ColorInt int color, float dip) {
        textView.setTextColor(color);
        textView.setBackground(getGradientDrawableByColorIntRadius(textView.getContext(), color, dip));
    }

    /**
     * Transparent fill with a stroke of width 1 and the given radius, both passed through
     * WindowUtils.dip2px; mutate() runs before the stroke and radius are set.
     */
    public GradientDrawable getGradientDrawableByColorIntRadius(Context context, @ColorInt int color, float radius) {
        GradientDrawable tvSeeLinkGradientDrawable = new GradientDrawable();
        tvSeeLinkGradientDrawable.setColor(Color.TRANSPARENT);
        tvSeeLinkGradientDrawable.mutate();
        tvSeeLinkGradientDrawable.setStroke(WindowUtils.dip2px(context, 1), color);
        tvSeeLinkGradientDrawable.setCornerRadius(WindowUtils.dip2px(context, radius));
        return tvSeeLinkGradientDrawable;
    }

    @ColorInt
    public int getThemeGroupColorInt() {
        return getThemeGroupColorInt(mThemeGroup);
    }

    /**
     * Looks up the stored string for key and parses it with the six-or-eight-character check and
     * white fallback.
     */
    public int getThemeGroupColorInt(@ThemeGroup.Group String key) {
        return parseColorStringToColorInt(getThemeGroupColor(key));
    }

    /**
     * Adds the '#' that stored group colors lack, so 3a7bd5 becomes #3a7bd5; a null lookup stays
     * null, and no length check is made here, unlike getThemeGroupColorInt.
     */
    public String getThemeGroupColorString() {
        String colorString = getThemeGroupColor(mThemeGroup);
        if (colorString != null) {
            colorString = "#" + colorString;
        }
        return colorString;
    }

    /**
     * 返回标题栏背景色：白色风格返回白色，否则返回主题色
     */
    public int getColorForTitleBarBg(Context context) {
        // White background in WHITE_MODE; otherwise the current theme color is parsed as in
        // getColorForTitleBarBottomDivide.
        int mTitleBarStyle = MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(context);
        if (mTitleBarStyle == ThemeStyle.WHITE_MODE) {
            return context.getResources().getColor(R.color.mx_white);
        }
        return Color.parseColor(MXThemeSkinPreferenceUtil.getCurrentThemeColor(context));
    }

    /**
     * 返回标题栏文字颜色：白色风格返回黑色，否则返回白色
     */
    public int getColorForTitleBarText(Context context) {
        // Black text on the white-style title bar and white text for every other style.
        int mTitleBarStyle = MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(context);
        if (mTitleBarStyle == ThemeStyle.WHITE_MODE) {
            return ContextCompat.getColor(context, R.color.mx_black);
        }
        return ContextCompat.getColor(context, R.color.mx_white);
    }

    /**
     * 按钮点击的的selector
     */
    public StateListDrawable getButtonPressedStateDrawable(Context context, int style, String themeStyle) {
        // Outside WHITE_MODE, themeStyle must be a string Color.parseColor accepts, and its darker
        // variant becomes the pressed color.
        StateListDrawable stateListDrawable = new StateListDrawable();
        ColorDrawable def = new ColorDrawable(Color.TRANSPARENT);
        ColorDrawable pressedDrawable;
        // In ThemeStyle.WHITE_MODE the themeStyle argument is ignored and replaced by the
        // white-style press color.
        if (style == ThemeStyle.WHITE_MODE) {
            // Integer.toHexString of an opaque resource color yields eight digits including the ff
            // alpha, which Color.parseColor accepts after the '#'.
            themeStyle = "#" + Integer.toHexString(context.getResources().getColor(R.color.mx_common_press_bg_color_for_white_style));
        } else {
            themeStyle = getDarkerColorS(themeStyle);
        }
        pressedDrawable = new ColorDrawable(Color.parseColor(themeStyle));
        // The pressed entry comes first because a StateListDrawable shows the first entry whose
        // states all match; the empty-state entry catches anything left.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, def);
        stateListDrawable.addState(new int[]{}, def);
        return stateListDrawable;
    }

    /***
     * 根据传入的颜色加深
     */
    public String getDarkerColorS(String color) {
        float[] hsv = new float[3];
        // Works in HSV: saturation goes up by 0.1 and value down by 0.1, so a color with
        // saturation 0.5 and value 0.8 comes back with 0.6 and 0.7, more saturated and darker.
        Color.colorToHSV(Color.parseColor(color), hsv);
        hsv[1] = hsv[1] + 0.1f;
        hsv[2] = hsv[2] - 0.1f;
        return "#" + Integer.toHexString(Color.HSVToColor(hsv));
    }

    /**
     * StateRes is a state attribute such as android.R.attr.state_pressed; it is tried before the
     * empty-state fallback that shows normal.
     */
    public StateListDrawable getStateDrawable(Drawable normal, Drawable pressed, int StateRes) {
        StateListDrawable stateRv = new StateListDrawable();
        stateRv.addState(new int[]{StateRes}, pressed);
        stateRv.addState(new int[]{}, normal);
        return stateRv;
    }


    /**
     * 选中与未选中状态的文字颜色，colors依次对应选中、未选中
     */
    public ColorStateList getSelectedColorStateList(@ColorInt int[] colors) {
        // colors must have at least two entries, matched by index: colors[0] when selected and
        // colors[1] when not.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{-android.R.attr.state_selected}
        };
        return new ColorStateList(states, colors);
    }

    public ColorStateList getSelectedColorList(Context context, @ColorInt int colorDefaultInt) {
        // White when selected; colorDefaultInt in every other state through the empty state set.
        int[] colors = new int[]{ContextCompat.getColor(context, R.color.mx_white), colorDefaultInt};
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        return new ColorStateList(states, colors);
    }

    /**
     * 选中状态的背景色，普通状态透明
     */
    public StateListDrawable getSelectedStateDrawable(Context context, @ColorInt int colorInt, float radius) {
        // radius is used in pixels here, with no dp conversion, unlike
        // getGradientDrawableByColorIntRadius.
        StateListDrawable stateDrawable = new StateListDrawable();
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(ContextCompat.getColor(context, R.color.mx_transparent));
        normal.setCornerRadius(radius);
        GradientDrawable selected = new GradientDrawable();
        selected.setColor(colorInt);
        selected.setCornerRadius(radius);
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, selected);
        stateDrawable.addState(new int[]{}, normal);
        return stateDrawable;
    }

    /**
     * 对View背景设置颜色过滤
     */
    public void setBackgroundColorFilter(View view, @ColorInt int color) {
        Drawable background = view.getBackground();
        if (background != null) {
            // mutate() keeps the filter off other views sharing the same background drawable; a
            // view with no background is left alone.
            background.mutate()
                    .setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public GradientDrawable getShapeDrawableColor(Context context, @ColorInt int color, int mDrawable, float radius) {
        // mDrawable must inflate to a GradientDrawable or the cast throws ClassCastException;
        // mutate() keeps the stroke and radius changes off other users of that resource, and both
        // the stroke width 1 and radius are in pixels.
        GradientDrawable drawableColorCircle = (GradientDrawable) context.getResources().getDrawable(mDrawable);
        if (drawableColorCircle != null) {
            drawableColorCircle.mutate();
            //设置描边
            drawableColorCircle.setStroke(1, color);
            //指定圆角的弧度
            drawableColorCircle.setCornerRadius(radius);
        }
        return drawableColorCircle;
    }

    /***
     * 将传入的颜色减淡处理
     */
    public int translateLight(String color) {
        // Reads the hex pairs at character positions 2–3 and 4–5 and from 6 to the end as red,
        // green and blue, so the string needs at least seven characters and those ranges must be
        // hex digits.
        int selection_red = Integer.parseInt(color.substring(2, 4), 16);
        int selection_green = Integer.parseInt(color.substring(4, 6), 16);
        int selection_blue = Integer.parseInt(color.substring(6), 16);
        // Each channel is raised by a fixed step and then capped, so red 240 plus 30 gives 270,
        // which is capped to 255.
        selection_red += 30;
        selection_green += 50;
        selection_blue += 70;
        selection_red = selection_red > 255 ? 255 : selection_red;
        selection_green = selection_green > 255 ? 255 : selection_green;
        selection_blue = selection_blue > 255 ? 255 : selection_blue;
        return Color.rgb(selection_red, selection_green, selection_blue);
    }

    public StateListDrawable addStateDrawable(Drawable enableDrawable, Drawable pressDrawabe, Drawable unableDrawable) {
        StateListDrawable stateList = new StateListDrawable();
        // Entries are matched in order: pressed or selected wins first, then enabled or focused,
        // and anything else, such as a disabled unfocused view, gets unableDrawable.
        stateList.addState(new int[]{android.R.attr.state_pressed}, pressDrawabe);
        stateList.addState(new int[]{android.R.attr.state_selected}, pressDrawabe);
        stateList.addState(new int[]{android.R.attr.state_enabled}, enableDrawable);
        stateList.addState(new int[]{android.R.attr.state_focused}, enableDrawable);
        stateList.addState(new int[]{}, unableDrawable);
        return stateList;
    }

    @SuppressLint("NewApi")
    public void setDisabledGrayPressedTranslucenceBackground(View view, @ColorInt int color, float corner) {
        int disabledColor = ContextCompat.getColor(view.getContext(), R.color.mx_btn_disable_color);
        // The pressed state shows the given color at half alpha; the disabled state uses the
        // button-disable resource color.
        float alpha = 0.5F;
        StateListDrawable stateDrawable = getPressedEnabledStateDrawable(corner, color, disabledColor, alpha);
        view.setBackground(stateDrawable);
    }

    public StateListDrawable getPressedEnabledStateDrawable(float corner, @ColorInt int color, @ColorInt int disabledColor, float alpha) {
        Drawable defDrawable = makeDrawableByColorAndRadius(color, corner);
        // The pressed color is the same color converted to a hex string, given the new alpha by
        // ThemeUtils.changeColorAlpha and parsed back.
        Drawable pressed = makeDrawableByColorAndRadius(Color.parseColor(ThemeUtils.changeColorAlpha(ThemeUtils.colorIntToHexString(color), alpha)), corner);
        Drawable disabled = makeDrawableByColorAndRadius(disabledColor, corner);
        return addStateDrawable(defDrawable, pressed, disabled);
    }

    /**
     * pressDrawabeColor is shown when pressed; unableDrawableColor serves every other state.
     */
    public StateListDrawable addThemeStateDrawable(@ColorInt int pressDrawabeColor, @ColorInt int unableDrawableColor) {
        StateListDrawable stateDrawable = new StateListDrawable();
        ColorDrawable def = new ColorDrawable(unableDrawableColor);
        ColorDrawable dr = new ColorDrawable(pressDrawabeColor);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, dr);
        stateDrawable.addState(new int[]{-android.R.attr.state_pressed}, def);
        stateDrawable.addState(new int[]{}, def);
        return stateDrawable;
    }

    /**
     * 设置 Switch Button Theme Drawable
     *
     * @param Off            off 状态下 drawable
     * @param EnableCheckOn  on 状态下 drawable
     * @param DisableCheckOn disable on 状态下 drawable
     */
    public StateListDrawable getSwitchButtonStateDrawable(Drawable Off, Drawable EnableCheckOn, Drawable DisableCheckOn) {
        StateListDrawable stateRv = new StateListDrawable();
        // Disabled-and-checked is listed first so it is matched before the enabled entries; a
        // disabled unchecked switch matches only the empty fallback and shows Off.
        stateRv.addState(new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, DisableCheckOn);
        stateRv.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, EnableCheckOn);
        stateRv.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, Off);
        stateRv.addState(new int[]{}, Off);
        return stateRv;
    }

    /**
     * 设置 Switch Button Theme Drawable
     *
     * @param Off     off 状态下 drawable
     * @param CheckOn on 状态下 drawable
     */
    public StateListDrawable getSwitchButtonStateDrawable(Drawable Off, Drawable CheckOn) {
        StateListDrawable stateRv = new StateListDrawable();
        stateRv.addState(new int[]{android.R.attr.state_checked}, CheckOn);
        stateRv.addState(new int[]{}, Off);
        return stateRv;
    }


    public StateListDrawable getCheckBoxStateDrawable(Drawable checked, Drawable unchecked) {
        StateListDrawable stateRv = new StateListDrawable();
        // The two entries cover both checked values, so no empty-state fallback is needed.
        stateRv.addState(new int[]{android.R.attr.state_checked}, checked);
        stateRv.addState(new int[]{-android.R.attr.state_checked}, unchecked);
        return stateRv;
    }

    /**
     * 为View设置状态背景：按下时半透明，其余状态为传入的颜色
     */
    @SuppressLint("NewApi")
    private void setPressedBackground(View view, @ColorInt int color) {
        // The pressed state shows the translucence resource color; all other states use color.
        StateListDrawable stateDrawable = addThemeStateDrawable(ContextCompat.getColor(view.getContext(), R.color.mx_translucence), color);
        view.setBackground(stateDrawable);
    }

    /**
     * Counts an empty or missing color as white, which matches parseColorStringToColorInt falling
     * back to white for the same input.
     */
    public boolean judgeIsWhiteColorByThemeGroup(@ThemeGroup.Group String themeGroup) {
        String themeColor = getThemeGroupColor(themeGroup);
        // A null stored color is treated as empty.
        // Both six- and eight-digit white count as white.
        themeColor = themeColor == null ? null : themeColor.trim().toLowerCase();
        return TextUtils.isEmpty(themeColor) ||
                TextUtils.equals(themeColor, "ffffff") ||
                TextUtils.equals(themeColor, "ffffffff");
    }

    /**
     * 从布局文件attr中获取设置的是否支持换肤，默认支持换肤
     *
     * @return 是否支持换肤
     */
    private boolean getIsSupportTheme() {
        // Defaults to true when there is no attribute set or the attribute is absent; the
        // TypedArray is recycled once read.
        boolean isSupportTheme = true;
        if (mAttrs != null) {
            TypedArray array = mContext.obtainStyledAttributes(mAttrs,
                    R.styleable.ThemeSupport);
            isSupportTheme = array.getBoolean(R.styleable.ThemeSupport_MXIsSupportTheme,
                    true);
            array.recycle();
        }
        return isSupportTheme;
    }

    /**
     * Reads the local-theme flag from the attributes on each call instead of caching it; true when
     * unset.
     */
    public boolean getIsSupportLocalTheme() {
        boolean isSupportTheme = true;
        if (mAttrs != null) {
            TypedArray array = mContext.obtainStyledAttributes(mAttrs,
                    R.styleable.ThemeSupport);
            isSupportTheme = array.getBoolean(R.styleable.ThemeSupport_MXLocalThemeSupport,
                    true);
            array.recycle();
        }
        return isSupportTheme;
    }

    /**
     * Returns the stored hex string for the group without a leading '#', which callers add before
     * parsing.
     */
    private String getThemeGroupColor(@ThemeGroup.Group String key) {
        return MXThemeSkinPreferenceUtil.getThemeGroupColor(mContext, key);
    }

    @ColorInt
    private int parseColorStringToColorInt(String colorString) {
        // A null or empty string gives the default white.
        int length = colorString == null ? 0 : colorString.length();
        int defaultColor = Color.parseColor("#" + "ffffff");
        if (TextUtils.isEmpty(colorString)) {
            return defaultColor;
        }
        return (length == 6 || length == 8) ? Color.parseColor("#" + colorString) : defaultColor;
    }

    /**
     * 从布局文件attr中获取设置的themeGroup属性值
     * 默认 themeGroup=DEFAULT_COLOR_GROUP，给不需要设置颜色的组件使用
     *
     * @return themeGroup
     */
    @ThemeGroup.Group
    private String getThemeGroupFromAttributes() {
        String res;
        // 0 selects the default group, which covers both a null attribute set and an absent
        // attribute.
        int value = 0;
        if (mAttrs != null) {
            TypedArray array = mContext.obtainStyledAttributes(mAttrs, R.styleable.ThemeGroup);
            value = array.getInt(R.styleable.ThemeGroup_themeGroup, 0);
            array.recycle();
        }
        res = getThemeGroupByAttributeValue(value);
        return res;
    }

    /**
     * 初始化StateDrawable需要的各个状态资源id
     */
    private void initStateAttributes() {
        // Each id is 0 when its attribute is missing; the TypedArray is recycled after all four
        // reads.
        TypedArray array = mContext.obtainStyledAttributes(mAttrs, R.styleable.MXThemeAttribute);
        mStateCheckedRes = array.getResourceId(R.styleable.MXThemeAttribute_MXStateChecked, 0);
        mStatePressedRes = array.getResourceId(R.styleable.MXThemeAttribute_MXStatePressed, 0);
        mStateSelectedRes = array.getResourceId(R.styleable.MXThemeAttribute_MXStateSelected, 0);
        mStateNormalRes = array.getResourceId(R.styleable.MXThemeAttribute_MXStateNormal, 0);
        array.recycle();
    }

    /**
     * 利用color和radius来设置Drawable
     */
    private Drawable makeDrawableByColorAndRadius(@ColorInt int colorInt, float radius) {
        // A new drawable on each call, so state-list entries never share mutable state; radius is
        // in pixels.
        GradientDrawable enableDrawable = new GradientDrawable();
        enableDrawable.setColor(colorInt);
        enableDrawable.setCornerRadius(radius);
        return enableDrawable;
    }

    // 根据attrs中的定值
    @ThemeGroup.Group
    private String getThemeGroupByAttributeValue(int value) {
        String res;
        // Values 1 to 6 map to group-1 through group-6; 0 and any other value fall back to the
        // default group, so 7 gives DEFAULT_COLOR_GROUP.
        switch (value) {
            case 1:
                res = ThemeGroup.TITLE_BAR_TEXT_PICTURE_COLOR_GROUP;
                break;
            case 2:
                res = ThemeGroup.TITLE_BAR_MENU_TEXT_PICTURE_COLOR_GROUP;
                break;
            case 3:
                res = ThemeGroup.TITLE_BAR_BG_COLOR_GROUP;
                break;
            case 4:
                res = ThemeGroup.THEME_GROUP;
                break;
            case 5:
                res = ThemeGroup.CHAT_BUBBLE_COLOR_GROUP;
                break;
            case 6:
                res = ThemeGroup.ADDRESS_LIST_COLOR_GROUP;
                break;
            case 0:
            default:
                res = ThemeGroup.DEFAULT_COLOR_GROUP;
                break;
        }
        return res;
    }

    /***
     * @return 从布局中获取的Resource资源id
     */
    public int getStateNormalRes() {
        // Ids cached at construction; 0 means the attribute was not set.
        return mStateNormalRes;
    }

    public int getStatePressedRes() {
        return mStatePressedRes;
    }

    public int getStateCheckedRes() {
        return mStateCheckedRes;
    }

    public int getStateSelectedRes() {
        return mStateSelectedRes;
    }

    /**
     * @return 是否是系统默认样式
     */
    public boolean isDefaultStyle() {
        // Reads the stored style on each call, so it reflects later preference changes.
        return MXThemeSkinPreferenceUtil.getThemeStyle(mContext) == ThemeStyle.DEFAULT_MODE;
    }

}
