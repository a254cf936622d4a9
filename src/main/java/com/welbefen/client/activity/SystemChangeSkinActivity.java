/*
 * Lets the user pick a title-bar style and a theme color, and previews the choice live on this
 * screen's header, status bar and title-bar widgets. Colors come from ten swatches built at
 * runtime in two rows of five, from a hex text field, or from the style dialog. Swatch clicks and
 * the dialog go through setSelectedColor and then rewrite the field, whose watcher may preview
 * again. init must run first because it binds every view the preview touches, and titlebarStyle
 * must be loaded before setSelectedColor, which branches on it. Saving validates the field and,
 * when something changed, stores the style and group colors and relaunches the app.
 */
package com.welbefen.client.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.client.R;
import com.welbefen.client.RootActivity;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.MXVariableEditText;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarDivideView;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarImageButton;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarTextView;
import com.welbefen.kit.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class SystemChangeSkinActivity extends RootActivity implements
        View.OnClickListener {

    private View headerView;

    private MXVariableEditText colorEt;

    private MXThemeTitleBarDivideView headerTitleDivide;

    private MXThemeTitleBarImageButton backButton = null;
    private MXThemeTitleBarButton headerRightButton;
    private MXThemeTitleBarTextView titleName;
    private View titleBarStyle;
    private View colorShow;
    private View changeColorLayout;
    private TextView titleBarStyleName;

    /**
     * Side length of each swatch circle, passed straight to LayoutParams and therefore measured in
     * pixels.
     */
    private final int CIRCLR_WIDTH = 100;
    // 表格一里面的颜色
    private int[] colors1 = { R.color.theme_color01, R.color.theme_color02,
            R.color.theme_color03, R.color.theme_color04, R.color.theme_color05 };
    /**
     * Index i of colors1 and colors2 is the swatch at child i of the first and second row. init
     * reads colors2 using colors1's indexes, so colors2 needs at least as many entries.
     */
    private int[] colors2 = { R.color.theme_color06, R.color.theme_color07,
            R.color.theme_color08, R.color.theme_color09, R.color.theme_color10 };

    // 表格一存放颜色
    private LinearLayout themeColorLayout01;
    /**
     * Both rows are emptied and refilled in init, so their only children are the generated
     * swatches.
     */
    private LinearLayout themeColorLayout02;

    /**
     * Holds 0, 1 or 2, matching the default, colorful and white labels in the style dialog.
     * setSelectedColor branches on it, and saveChangeColor compares it with the stored style.
     */
    private int titlebarStyle;

    /**
     * 当前显示模式，初始化值0
     */
    private int mCurrentThemeMode = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set content layout
        init();
        // Must be loaded before the call below, which branches on it. init does not fire the
        // watcher, because the field text is set before the watcher is attached.
        titlebarStyle = MXThemeSkinPreferenceUtil.getThemeTitlebarStyle(SystemChangeSkinActivity.this);
        String mSelectedColor = MXThemeSkinPreferenceUtil.getCurrentThemeColor(SystemChangeSkinActivity.this);
        setSelectedColor(mSelectedColor);


    }

    /**
     * 设置当前选中颜色
     */
    private void setSelectedColor(String mSelectedColor) {
        // The four title-bar widgets are recolored for every style; the header, status bar and
        // back-button background then follow the branch. Style 0 returns early, so the colorShow
        // circle and the swatch check marks keep their previous state. Style 2 paints those three
        // areas white whatever color is passed. Color.parseColor throws IllegalArgumentException
        // on a malformed string, which the watcher avoids by validating first.
        int position = titlebarStyle;

        headerTitleDivide.setBackgroundColor(position, mSelectedColor);
        backButton.setupColorFilterAndBackground(position, mSelectedColor);
        titleName.setupTextViewContentColor(position);
        this.headerRightButton.setupTextBackground(position, mSelectedColor);

        if (position == 0) {
            changeColorLayout.setVisibility(View.GONE);
            titleBarStyleName.setText(getResources().getString(R.string.change_skin_title_bar_style_default));
            headerView.setBackgroundColor(Color.parseColor(mSelectedColor));
            this.handleStatusBarColor(Color.parseColor(mSelectedColor));
            backButton.setBackgroundColor(Color.parseColor(mSelectedColor));
            return;
        } else if (position == 1) {
            changeColorLayout.setVisibility(View.VISIBLE);
            titleBarStyleName.setText(getResources().getString(
                    R.string.change_skin_title_bar_style_colorful));
            headerView.setBackgroundColor(Color.parseColor(mSelectedColor));
            this.handleStatusBarColor(Color.parseColor(mSelectedColor));
            backButton.setBackgroundColor(Color.parseColor(mSelectedColor));
        } else if (position == 2) {
            changeColorLayout.setVisibility(View.VISIBLE);
            titleBarStyleName.setText(getResources().getString(
                    R.string.change_skin_title_bar_style_white));
            headerView.setBackgroundColor(getResources().getColor(R.color.mx_white));
            this.handleStatusBarColor(getResources().getColor(R.color.mx_white));
            backButton.setBackgroundColor(getResources().getColor(R.color.mx_white));
        }

        // Reached for style 1, style 2 and any other value.
        GradientDrawable gradientDrawable = ThemeUtils.changeCircleShapeDrawableColor(
                SystemChangeSkinActivity.this, R.drawable.mx_common_circle_shape, mSelectedColor);
        colorShow.setBackground(gradientDrawable);

        // 循环遍历LinearLayout子视图中的view
        for (int i = 0; i < colors1.length; i++) {
            // Check marks are matched by exact, case-sensitive string equality, so a typed color
            // ticks a swatch only if it matches colorToHexString's output character for character.
            String colorItem = ThemeUtils.colorToHexString(
                    SystemChangeSkinActivity.this, colors1[i]);
            if (mSelectedColor.equals(colorItem)) {
                RelativeLayout colorsLayout = (RelativeLayout) themeColorLayout01
                        .getChildAt(i);
                // Child 1 is the check-mark ImageView that dynamicAddView adds after the circle at
                // child 0.
                View checkMark = colorsLayout.getChildAt(1);
                // 设置圆形选中
                checkMark.setVisibility(View.VISIBLE);
            } else {
                RelativeLayout colorsLayout = (RelativeLayout) themeColorLayout01
                        .getChildAt(i);
                View checkMark = colorsLayout.getChildAt(1);
                // 设置圆形不选中
                checkMark.setVisibility(View.GONE);
            }
        }

        // Same pass for the second row; a color found in neither row leaves every check mark
        // hidden.
        for (int i = 0; i < colors2.length; i++) {
            String colorItem = ThemeUtils.colorToHexString(
                    SystemChangeSkinActivity.this, colors2[i]);
            if (mSelectedColor.equals(colorItem)) {
                RelativeLayout colorsLayout = (RelativeLayout) themeColorLayout02
                        .getChildAt(i);
                View checkMark = colorsLayout.getChildAt(1);
                // 设置圆形选中
                checkMark.setVisibility(View.VISIBLE);
            } else {
                RelativeLayout colorsLayout = (RelativeLayout) themeColorLayout02
                        .getChildAt(i);
                View checkMark = colorsLayout.getChildAt(1);
                // 设置圆形不选中
                checkMark.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 初始化
     */

    private void init() {
        // Binds all views, fills the swatch rows and wires the listeners; the content view must be
        // set first, or every findViewById here returns null.
        setContentView(R.layout.system_change_skin);
        headerView = findViewById(R.id.system_title);
        headerTitleDivide = (MXThemeTitleBarDivideView) findViewById(R.id.system_title_divide);
        titleName = (MXThemeTitleBarTextView) findViewById(R.id.title_name);
        titleBarStyle = findViewById(R.id.title_bar_style);
        colorShow = findViewById(R.id.color_show_view);
        changeColorLayout = findViewById(R.id.change_color_layout);
        headerRightButton = (MXThemeTitleBarButton) findViewById(R.id.title_right_button);
        titleName.setText(R.string.change_skin_setting_title);
        headerRightButton.setText(R.string.mx_save);
        titleBarStyle.setOnClickListener(this);
        this.headerRightButton.setVisibility(View.VISIBLE);
        titleBarStyleName = (TextView) findViewById(R.id.title_bar_style_name);
        colorEt = (MXVariableEditText) findViewById(R.id.colorEt);
        String mSelectedColor = MXThemeSkinPreferenceUtil
                .getCurrentThemeColor(SystemChangeSkinActivity.this);
        // 去掉前面的 "#"
        colorEt.setText(mSelectedColor.replace("#", ""));
        // Focus is removed and the cursor hidden so the field shows no caret until tapped; the
        // click listener below turns the cursor back on.
        colorEt.clearFocus();
        colorEt.setSelection(colorEt.getText().toString().trim().length());
        colorEt.setCursorVisible(false);
        backButton = (MXThemeTitleBarImageButton) findViewById(R.id.title_left_button);
        themeColorLayout01 = (LinearLayout) findViewById(R.id.theme_color_layout01);
        themeColorLayout02 = (LinearLayout) findViewById(R.id.theme_color_layout02);
        if (themeColorLayout01 != null) {
            themeColorLayout01.removeAllViews();
        }
        if (themeColorLayout02 != null) {
            themeColorLayout02.removeAllViews();
        }
        // 动态添加VIEW
        for (int i = 0; i < colors1.length; i++) {
            // Each pass adds the i-th swatch to both rows, giving two rows of colors1.length
            // swatches.
            int colorRes = colors1[i];
            dynamicAddView(themeColorLayout01, colorRes);
            int colorRes2 = colors2[i];
            dynamicAddView(themeColorLayout02, colorRes2);
        }

        backButton.setOnClickListener(this);
        headerRightButton.setOnClickListener(this);
        // Attached after the initial setText above, so loading the saved color does not trigger a
        // preview.
        this.colorEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A preview needs both checks to pass. With saved #FF0000, typing 00FF00 previews
                // #00FF00. Typing 00FF0 (five digits) or FF0000 (equal to the saved color) leaves
                // the current preview unchanged.
                String value = colorEt.getText().toString().trim();
                // 设置输入框光标位置
                colorEt.setSelection(value.length());
                // 如果值改变了，才应用该值
                if (themeColorChanged()) {
                    // 最后两位如果是 透明
                    if (isValidColor(value)) {
                        setSelectedColor("#" + value);
                    }

                }

            }
        });

        colorEt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                colorEt.setCursorVisible(true);
            }
        });


        // Loaded separately from titlebarStyle; the two values are set together only when a style
        // is picked in the dialog.
        mCurrentThemeMode = MXThemeSkinPreferenceUtil.getThemeStyle(this);
    }

    /**
     * 动态添加表格视图
     */
    private void dynamicAddView(LinearLayout linearLayout, final int colorId) {
        // Width 0 with weight 1 makes the items in a row share its width equally.
        RelativeLayout linearItem = new RelativeLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        linearItem.setLayoutParams(lp);
        // 圆view
        View roundView = new View(this);
        RelativeLayout.LayoutParams roundViewParams = new RelativeLayout.LayoutParams(
                CIRCLR_WIDTH, CIRCLR_WIDTH);
        roundViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The circle drawable is tinted with the swatch's own color resource.
        GradientDrawable gradientDrawable = ThemeUtils.changeCircleShapeDrawableColor(SystemChangeSkinActivity.this, R.drawable.mx_common_circle_shape, colorId);
        roundView.setBackground(gradientDrawable);
        roundView.setLayoutParams(roundViewParams);
        // 设置圆击事件
        roundView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Previews first, then rewrites the field. That text change re-enters the watcher,
                // which previews the same color again unless it equals the saved one.
                String colorStr = ThemeUtils.colorToHexString(
                        SystemChangeSkinActivity.this, colorId);
                setSelectedColor(colorStr);
                // 设置自定义颜色值
                colorEt.setText(colorStr.replace("#", ""));
            }
        });
        linearItem.addView(roundView);
        // 图片view
        ImageView imageView = new ImageView(this);
        // Added second, so it sits at child index 1, where setSelectedColor looks for it; it stays
        // hidden until that method marks the chosen swatch.
        imageView.setBackgroundResource(R.drawable.mx_icon_color_seleced);
        // 动态添加的View不可见
        imageView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(imageViewParams);
        linearItem.addView(imageView);
        linearLayout.addView(linearItem);
    }

    /**
     * 监听键盘返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back is handled; false is returned for every key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishWithAnimation();
                break;
            default:
                break;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleStatusBarColor(int headerBackgroundDrawable) {
        // Below Lollipop nothing is done. Translucent status must be cleared and system-bar
        // backgrounds drawn for setStatusBarColor to take effect, and the int is applied as-is as
        // the status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(headerBackgroundDrawable);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.title_bar_style:
                // 显示列表
                List<String> items = new ArrayList<String>();
                items.add(getResources().getString(
                        R.string.change_skin_title_bar_style_default));
                items.add(getResources().getString(
                        R.string.change_skin_title_bar_style_colorful));
                items.add(getResources().getString(
                        R.string.change_skin_title_bar_style_white));

                // Item order fixes the index: which values 0, 1 and 2 map to styles 0, 1 and 2.
                final CharSequence[] charSequencesItem = items.toArray(new CharSequence[items
                        .size()]);
                MXDialog.Builder builder = new MXDialog.Builder(
                        SystemChangeSkinActivity.this);
                builder.setItems(charSequencesItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Style 0 replaces the color with the default theme color, while
                                // styles 1 and 2 keep the saved color. The style is set before
                                // setSelectedColor so that call renders it, and titlebarStyle and
                                // mCurrentThemeMode are kept equal here.
                                String mSelectedColor = MXThemeSkinPreferenceUtil.getCurrentThemeColor(SystemChangeSkinActivity.this);

                                // 选择样式
                                switch (which) {
                                    case 0:
                                        SystemChangeSkinActivity.this.titlebarStyle = 0;
                                        mSelectedColor = ThemeUtils.colorToHexString(SystemChangeSkinActivity.this, R.color.mx_default_theme_color);
                                        mCurrentThemeMode = 0;
                                        break;
                                    case 1:
                                        SystemChangeSkinActivity.this.titlebarStyle = 1;
                                        mSelectedColor = MXThemeSkinPreferenceUtil.getCurrentThemeColor(SystemChangeSkinActivity.this);
                                        mCurrentThemeMode = 1;
                                        break;
                                    case 2:
                                        SystemChangeSkinActivity.this.titlebarStyle = 2;
                                        mSelectedColor = MXThemeSkinPreferenceUtil.getCurrentThemeColor(SystemChangeSkinActivity.this);
                                        mCurrentThemeMode = 2;
                                        break;
                                }
                                setSelectedColor(mSelectedColor);
                                // 设置自定义颜色值
                                colorEt.setText(mSelectedColor.replace("#", ""));

                            }
                        }).setCancelable(true).show();
                break;
            case R.id.title_left_button:
                finishWithAnimation();
                break;
            // saveChangeColor may close the screen or relaunch the app, yet the theme mode below
            // is still saved whenever the field holds a valid color; an invalid field saves
            // neither.
            case R.id.title_right_button:
                // 保存选择
                saveChangeColor();
                // 保存显示模式
                if (isValidColor(colorEt.getText().toString().trim())) {
                    MXThemeSkinPreferenceUtil.saveThemeStyle(this, mCurrentThemeMode);
                }
                break;

            default:
                break;
        }
    }

    private void saveChangeColor() {
        // Validation here is the same as isValidColor: six or eight hex digits without a "#".
        String value = colorEt.getText().toString().trim();
        // 对这个值进行验证，如果验证没有通过，那么提示
        if (TextUtils.isEmpty(value) || !isValidColor(value)) {
            Utils.toast(
                    SystemChangeSkinActivity.this,
                    getString(R.string.skin_input_color_hint_text),
                    Toast.LENGTH_SHORT);
            return;
        }

        // 颜色或者样式没有改变
        if (!themeColorChanged()
                && MXThemeSkinPreferenceUtil
                .getThemeTitlebarStyle(SystemChangeSkinActivity.this) == this.titlebarStyle) {
            // Nothing has changed when the field equals the stored color and the style equals the
            // stored style, so the screen simply closes.
            finishWithAnimation();
            return;
        }

        // The style is saved and reLaunchApp is called before the group colors below are written.
        MXThemeSkinPreferenceUtil.saveThemeTitlebarStyle(
                SystemChangeSkinActivity.this, this.titlebarStyle);
        MXKit.getInstance().reLaunchApp(SystemChangeSkinActivity.this);


        // 保存设置
        String defaultWhite = ThemeUtils.colorToHexStringValue(this,
                R.color.mx_white);
        String defaultBlack = ThemeUtils.colorToHexStringValue(this,
                R.color.mx_black);
        // The field text with "#" prefixed; styles 1 and 2 strip it again, so their groups store
        // bare hex digits.
        String editColor = "#"+colorEt.getText().toString().trim();

        // Style 0 ignores the field and writes white and the default theme color. For example,
        // style 2 with field 3366CC writes black to groups 1 and 2, white to group 3 and 3366CC to
        // groups 4 to 6.
        if (this.titlebarStyle == 0) {
            String defaultColor = ThemeUtils.
                    colorToHexStringValue(SystemChangeSkinActivity.this, R.color.mx_default_theme_color);
            // 默认白色
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-1", defaultWhite);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-2", defaultWhite);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-3", defaultColor);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-4", defaultColor);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-5", defaultColor);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-6", defaultColor);

            return;
        } else if (this.titlebarStyle == 1) {
            editColor = editColor.replace("#", "");
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-1", defaultWhite);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-2", defaultWhite);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-3", editColor);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-4", editColor);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-5", editColor);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-6", editColor);

        } else if (this.titlebarStyle == 2) {
            editColor = editColor.replace("#", "");
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-1", defaultBlack);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-2", defaultBlack);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-3", defaultWhite);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-4", editColor);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-5", editColor);
            MXThemeSkinPreferenceUtil.saveThemeGroupColor(this, "group-6", editColor);
        }
    }

    private boolean isValidColor(String value) {
        // Length is checked first, so "" and "ABC" fail before the pattern; "FF00GG" has length 6
        // but fails on G.
        return (value.length() == 6 || value.length() == 8) && value.matches("[0-9a-fA-F]+");
    }

    /**
     * 是否改变颜色
     */

    private boolean themeColorChanged() {
        // Compares "#" plus the trimmed field with the stored color using case-sensitive equals,
        // so a difference only in letter case counts as a change.
        String value = colorEt.getText().toString().trim();
        String source = MXThemeSkinPreferenceUtil.getCurrentThemeColor(SystemChangeSkinActivity.this);
        return !source.equals("#" + value);
    }

}
