/*
 * Builds the view tree of an on-screen keyboard from RelativeLayout rules, and subclasses supply
 * the key grid. create picks the subclass for a keyboard type. It then runs computeLayoutSizes,
 * which sets sizes in a 640-pixel-wide reference frame, and scaleSizes, which multiplies them up
 * to the real screen; the subclass overrides run inside both steps. buildLayout adds the
 * background, makes the delete and done buttons, and adds the top bar with its divider, cancel
 * button and three switch buttons. It then calls layoutKeys to place the keys into rootLayout. The
 * size fields, rootLayout and the buttons stored on controller are shared across these steps, so
 * controller must be assigned before buildLayout, and scaleSizes must run once, after
 * computeLayoutSizes.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * 键盘布局的基类：
 * 创建键盘背景 -》初始化删除、完成按钮 -》绘制顶栏的控件（取消、字母、数字、符号）
 * -》由子类的 layoutKeys 生成具体按键
 */
abstract class BaseKeyboard {

    /**
     * Supplies the context for every view created here, and the window manager whose display size
     * drives landscape and scale.
     */
    Activity activity;
    /**
     * Stays null until assigned from outside this class. buildLayout and the button helpers call
     * it for drawables and click handling and store the created buttons on it, so it must be set
     * before buildLayout.
     */
    SipKeyboardView controller = null;

    // 键盘的宽度，缩放后为屏幕宽度
    int keyboardWidth = 640;

    // 以下是屏幕尺寸的比例参数
    // 如果高<宽,横向显示
    boolean landscape = false;
    // 操作区域高度（像素）
    int topBarHeight = 76;
    // key height (pixels)
    int keyHeight = topBarHeight;
    // 按键上下间距
    int margin = 10;
    // 按键左右间距
    int sideMargin = 0;
    // 行数
    private int rowCount = 4;
    // key width (pixels)
    int keyWidth = keyHeight;
    // 合计键盘高度（像素）
    // keyboard height (pixels)
    int keyboardHeight = 0;

    // 键盘上的"完成"按钮属性定义
    // width (pixels)
    int doneWidth = 0;
    // height (pixels)
    int doneHeight = keyHeight;
    // 删除按钮属性定义
    // width (pixels)
    int delWidth = 0;
    // height (pixels)
    int delHeight = doneHeight;
    // initial label text size (pixels)
    int textSize = 1;

    // 顶栏分界线的色码：RGBA（202，202，202，255）
    int dividerColor = 0xffcacaca;

    private String label, caption;

    // 以下是动态的比例参数
    float scale = 1;
    int spareRows;

    /**
     * Replaced by a fresh layout on every buildLayout call; a subclass's layoutKeys adds its views
     * into whatever this holds at that moment.
     */
    RelativeLayout rootLayout;

    /**
     * Only stores the activity. Sizes are filled in by computeLayoutSizes and scaleSizes, which
     * create calls after the subclass constructor has finished, so subclass fields such as
     * NumberKeyboard's key width are already set when those methods run.
     */
    BaseKeyboard(Activity activity) {
        this.activity = activity;
    }

    /**
     * 根据键盘类型创建键盘
     */
    static BaseKeyboard create(Activity activity, SipKeyBoard.SIPKeyboardType type) {
        BaseKeyboard baseKeyboard;

        // Only COMPLETE_KEYBOARD gets CompleteKeyboardFactory; every other value, null included,
        // falls through to a NumberKeyboard.
        if (type == SipKeyBoard.SIPKeyboardType.COMPLETE_KEYBOARD) {
            baseKeyboard = new CompleteKeyboardFactory(activity);
        } else {
            baseKeyboard = new NumberKeyboard(activity);
        }

        // computeLayoutSizes works in the 640-pixel reference frame and scaleSizes multiplies
        // those results in place. scaleSizes therefore has to come second and run only once, or
        // the fields are scaled from the wrong base.
        baseKeyboard.computeLayoutSizes();
        baseKeyboard.scaleSizes();
        return baseKeyboard;
    }

    /**
     * 创建键盘的整体布局：背景、顶栏以及由子类生成的按键
     *
     * @return 键盘的根布局
     */
    final RelativeLayout buildLayout() {
        rootLayout = new RelativeLayout(activity);

        // 背景
        View view = new View(activity);
        RelativeLayout.LayoutParams params;

        // add background
        params = new RelativeLayout.LayoutParams(keyboardWidth, keyboardHeight - topBarHeight);
        // The background covers only the area under the top bar: keyboardHeight minus
        // topBarHeight, pinned to the bottom left.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        view.setBackgroundDrawable(controller.getDrawable("backgroud_keyboard"));
        rootLayout.addView(view, params);

        // 初始化键盘上的"删除"和"完成"按钮
        buildActionButtons();
        // Must follow buildActionButtons, which stores on controller the done and delete buttons
        // that applyPressStates reads. Neither button is added to rootLayout here; placing them is
        // left to the subclass's layoutKeys, as NumberKeyboard does.
        applyPressStates();

        // add topBar
        params = new RelativeLayout.LayoutParams(keyboardWidth, topBarHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout topBar = new RelativeLayout(activity);
        // Id 100, the same value as ID_TOP_BAR in KeyCodes, is what the divider's BELOW rule
        // points at, so it has to stay unique within rootLayout.
        topBar.setId(100);
        topBar.setBackgroundDrawable(controller.getDrawable("backgroud_topBar"));
        rootLayout.addView(topBar, params);

        // add divider
        params = new RelativeLayout.LayoutParams(keyboardWidth, 1); // 分界线的灰色高度，这里为1
        params.addRule(RelativeLayout.BELOW, 100);
        RelativeLayout divider = new RelativeLayout(activity);
        divider.setBackgroundColor(dividerColor);
        rootLayout.addView(divider, params);

        // 取消按钮
        params = new RelativeLayout.LayoutParams(keyWidth, topBarHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // 居于顶栏右方
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // 关闭按钮和右边的距离为关闭按钮的1/2
        params.setMargins(0, 0, keyWidth / 2, 0);

        Button cancel = new Button(activity);
        // Ids 103, 108, 109 and 110 equal ID_CANCEL, ID_ABC, ID_NUMBERS and ID_SYMBOLS in
        // KeyCodes; 108 and 109 are also the anchors of the RIGHT_OF chain below.
        cancel.setId(103);
        cancel.setBackgroundDrawable(controller.getDrawable("image_key_cancel"));
        cancel.setOnClickListener(controller);
        // Pairs the normal and pressed image names for the cancel button, the same two names as
        // the cancel resources listed in KeyCodes.
        controller.setKeyPressDrawables(cancel, "image_key_cancel", "image_key_cancel_pressed");
        topBar.addView(cancel, params);

        // 顶栏切换按钮的宽度为按键宽度的3/2，间距为按键宽度的1/2
        int bottomBarBtnWidth = keyWidth * 3 / 2;
        // These widths use the scaled keyWidth field, not a subclass key width. On a
        // 1080-pixel-wide portrait screen keyWidth is 76 × 1.6875 = 128, which gives switch
        // buttons 192 wide with 64-pixel gaps, and a 128-wide cancel button inset 64 from the
        // right.
        int bottomBarBtnMargin = keyWidth / 2;

        // 字母按钮
        // alphaButton
        params = new RelativeLayout.LayoutParams(bottomBarBtnWidth, topBarHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // 居于顶栏左方
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Only the first button gets a left margin. The other two chain with RIGHT_OF and a right
        // margin, so with a width of 192 and a gap of 64 their left edges fall at 64, 320 and 576.
        params.setMargins(bottomBarBtnMargin, 0, bottomBarBtnMargin, 0);

        Button abc = new Button(activity);

        abc.setId(108);
        abc.setText("abc" + "字母");

        this.styleButton(abc);
        // Kept on the controller so a subclass can change it later; NumberKeyboard hides all three
        // switch buttons in layoutKeys.
        controller.alphaButton = abc;
        topBar.addView(abc, params);


        // 数字按钮宽度和字母按钮一样
        // numberButton
        params = new RelativeLayout.LayoutParams(bottomBarBtnWidth, topBarHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // 位于字母按钮的右方
        params.addRule(RelativeLayout.RIGHT_OF, 108);
        params.setMargins(0, 0, bottomBarBtnMargin, 0);

        Button num = new Button(activity);

        num.setId(109);
        num.setText("123" + "数字");

        this.styleButton(num);
        controller.numberButton = num;
        topBar.addView(num, params);

        // symbolButton
        params = new RelativeLayout.LayoutParams(bottomBarBtnWidth, topBarHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // 位于数字按钮的右方
        params.addRule(RelativeLayout.RIGHT_OF, 109);
        params.setMargins(0, 0, bottomBarBtnMargin, 0);

        Button sym = new Button(activity);
        sym.setId(110);
        sym.setText("!@#"+"字符");

        this.styleButton(sym);
        controller.symbolButton = sym;
        topBar.addView(sym, params);

        // build body
        layoutKeys();

        // By this point layoutKeys has added the subclass's keys to rootLayout, so the returned
        // layout is complete.
        return rootLayout;
    }


    /**
     * 计算键盘的相关属性<br>
     * 例如是否横屏、按键左右间距、键盘总高度
     */
    void computeLayoutSizes() {
        // A square screen counts as portrait; only a height strictly smaller than the width
        // selects landscape.
        landscape = screenHeight() < screenWidth();

        int columnCount = getColumnCount(0);

        // This local shadows the keyWidth field. It is the subclass's key width in reference
        // pixels, read before scaleSizes runs.
        int keyWidth = getKeyWidth(0);
        // Splits the spare width of each column evenly between both sides. For NumberKeyboard, 640
        // / 3 = 213 and (213 − 160) / 2 = 26 in integer arithmetic. getColumnCount must not return
        // 0, or this divides by zero.
        sideMargin = (keyboardWidth / columnCount - keyWidth) / 2;

        // Each of the four rows takes a key plus a vertical margin above and below, and the top
        // bar sits on top: (76 + 2 × 10) × 4 + 76 = 460 reference pixels.
        keyboardHeight = (keyHeight + margin * 2) * rowCount + topBarHeight;
    }

    protected void scaleSizes() {
        // In landscape the ratio uses the screen height, so keys grow with the shorter side while
        // the keyboard still spans the full width. A 1920 × 1080 landscape screen gives scale 1080
        // / 640 = 1.6875 and a keyboardWidth of 1920.
        if (landscape) {
            scale = (float) screenHeight() / keyboardWidth;
        } else {
            scale = (float) screenWidth() / keyboardWidth;
        }

        // Must come after scale is computed, because that computation divides by the 640 reference
        // width.
        keyboardWidth = screenWidth();

        // Each int *= float truncates toward zero. At scale 1.6875, keyHeight 76 becomes 128,
        // keyboardHeight 460 becomes 776, margin 10 becomes 16 and sideMargin 26 becomes 43.
        keyHeight *= scale;
        keyboardHeight *= scale;
        sideMargin *= scale;
        margin *= scale;

        // doneWidth and delWidth are not touched here; NumberKeyboard sets and scales them in its
        // own overrides.
        doneHeight *= scale;
        delHeight *= scale;
        topBarHeight *= scale;

        keyWidth *= scale;
    }

    private void buildTopRow() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyboardWidth, topBarHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // 居于屏幕右方
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout topBar = new RelativeLayout(activity);
        topBar.setId(100);
        topBar.setBackgroundDrawable(controller.getDrawable("backgroud_topBar"));
        rootLayout.addView(topBar, params);

        // add divider
        params = new RelativeLayout.LayoutParams(keyboardWidth, 1); // 分界线的灰色高度，这里为1
        params.addRule(RelativeLayout.BELOW, 100);
        RelativeLayout divider = new RelativeLayout(activity);
        divider.setBackgroundColor(dividerColor);
        rootLayout.addView(divider, params);

        // 取消按钮
        params = new RelativeLayout.LayoutParams(keyWidth, topBarHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // 关闭按钮和右边的距离为关闭按钮的1/2
        params.setMargins(0, 0, keyWidth / 2, 0);

        Button cancel = new Button(activity);
        cancel.setId(103);
        cancel.setBackgroundDrawable(controller.getDrawable("image_key_cancel"));
        cancel.setOnClickListener(controller);
        controller.setKeyPressDrawables(cancel, "image_key_cancel", "image_key_cancel_pressed");
        topBar.addView(cancel, params);

        // 顶栏切换按钮的宽度为按键宽度的3/2，间距为按键宽度的1/2
        int bottomBarBtnWidth = keyWidth * 3 / 2;
        int bottomBarBtnMargin = keyWidth / 2;


        // alphaButton
        params = new RelativeLayout.LayoutParams(bottomBarBtnWidth, topBarHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // 居于顶栏左方
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.setMargins(bottomBarBtnMargin, 0, bottomBarBtnMargin, 0);

        Button but = new Button(activity);

        but.setId(108);
        but.setText("abc" + ("字母"));

        styleButton(but);

        controller.alphaButton = but;
        topBar.addView(but, params);


        // 数字按钮宽度和字母按钮一样
        // numberButton
        params = new RelativeLayout.LayoutParams(bottomBarBtnWidth, topBarHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // 位于字母按钮的右方
        params.addRule(RelativeLayout.RIGHT_OF, 108);
        params.setMargins(0, 0, bottomBarBtnMargin, 0);

        but = new Button(activity);

        but.setId(109);
        but.setText("123" + ("数字"));

        styleButton(but);

        controller.numberButton = but;
        topBar.addView(but, params);

        // symbolButton
        params = new RelativeLayout.LayoutParams(bottomBarBtnWidth, topBarHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // 位于数字按钮的右方
        params.addRule(RelativeLayout.RIGHT_OF, 109);
        params.setMargins(0, 0, bottomBarBtnMargin, 0);

        but = new Button(activity);
        but.setId(110);
        but.setText("!@#"+("字符"));

        styleButton(but);

        controller.symbolButton = but;

        topBar.addView(but, params);
    }

    /**
     * The text size is five sixths of textSize, truncated, so a textSize of 18 gives 15. textSize
     * is whatever the subclass computed in scaleSizes, and TextView.setTextSize(float) reads the
     * value as scaled pixels.
     */
    final void styleButton(Button button) {
        button.setOnClickListener(controller);
        button.setTextSize(textSize * 5 / 6);
        button.setTextColor(Color.BLACK);
        // The background is cleared, and null is passed as the normal drawable name below to match
        // it; only a pressed name is given.
        button.setBackgroundDrawable(null);
        button.setPadding(0, 0, 0, 0);
        controller.setKeyPressDrawables(button, null, "backgroud_key_done_pressed");
    }

    private void buildBackground() {
        rootLayout = new RelativeLayout(activity);
        // 键盘整个背景区
        // keyboard background
        View v = new View(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyboardWidth, keyboardHeight - topBarHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        v.setBackgroundDrawable(controller.getDrawable("backgroud_keyboard"));
        rootLayout.addView(v, params);
    }

    /**
     * Makes the delete and done buttons and stores them on controller without adding them to any
     * layout. Subclasses may override it, as NumberKeyboard does to rescale the delete icon.
     */
    void buildActionButtons() {
        // delete button
        ImageButton delete = newImageButton(activity, 101, "backgroud_key_del");
        // delWidth starts at 0, so the subclass must set it before this runs, as NumberKeyboard
        // does in computeLayoutSizes. A zero target yields a zero-size bitmap, which
        // Bitmap.createScaledBitmap rejects with an exception.
        BaseKeyboard.setScaledImage(delete, SipKeyboardView.loadPicture("image_key_del"), delWidth, delHeight, 0.6f);
        controller.letterBackspaceButton = delete;

        // 键盘里面的"完成"按钮
        // done button
        Button doneButton;
        doneButton = new Button(activity);
        doneButton.setText("完成");
        doneButton.setId(102);
        // textSize must already hold the value fitted in scaleSizes by the time this runs.
        doneButton.setTextSize(textSize);
        doneButton.setTextColor(Color.BLACK);
        doneButton.setBackgroundDrawable(controller.getDrawable("backgroud_key_done"));
        doneButton.setPadding(0, 0, 0, 0);
        controller.letterEnterButton = doneButton;
    }

    /**
     * Reads both buttons back from controller, so it only works after buildActionButtons has
     * stored them.
     */
    void applyPressStates() {
        controller.setKeyPressDrawables(controller.letterEnterButton, "backgroud_key_done", "backgroud_key_done_pressed");

        controller.setKeyPressDrawables(controller.letterBackspaceButton, "backgroud_key_del", "backgroud_key_del_pressed");
    }

    final ImageButton newImageButton(Context context, int id, String backGroad) {
        ImageButton button = new ImageButton(context);

        button.setId(id);
        button.setBackgroundDrawable(controller.getDrawable(backGroad));
        // Zero padding lets the image and background fill the button's bounds.
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    /**
     * 使用按钮的原始比例尺寸，通过拉伸实现适配任何尺寸的屏幕
     *
     * @param button 操作区域的某个按钮
     * @param image  操作区域的操作图片
     */
    static void setScaledImage(ImageButton button, Bitmap image, float width, float height, float scale) {
        // Scales the bitmap to fit inside width × height while keeping its aspect ratio, then
        // shrinks it by scale. For a 60 × 40 image in a 270 × 128 box, factorX is 4.5 and factorY
        // is 3.2. The smaller 3.2 is taken, times 0.6 gives 1.92, and the result is 115 × 76 after
        // truncation.
        float w = image.getWidth(), h = image.getHeight();

        float factorX = width / w;
        float factorY = height / h;

        // Taking the smaller factor makes the limiting side fit exactly, so the other side never
        // overflows.
        float resultFactor = factorX > factorY ? factorY : factorX;
        resultFactor *= scale;

        w *= resultFactor;
        h *= resultFactor;

        Bitmap resizedImage = Bitmap.createScaledBitmap(image, (int) w, (int) h, true);
        button.setImageBitmap(resizedImage);
    }

    /**
     * The char becomes a one-character label. The id is what the subclass's RelativeLayout rules
     * refer to, and controller receives the clicks.
     */
    final KeyLabelView newCharKey(char code, int id, String backGroad) {
        KeyLabelView key = new KeyLabelView(activity);
        key.setText("" + code);
        key.setId(id);
        key.setBackgroundDrawable(controller.getDrawable(backGroad));
        key.setPadding(0, 0, 0, 0);
        key.setOnClickListener(controller);
        return key;
    }

    private int screenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Reports the display width in pixels for the current rotation, which is why comparing it
        // with screenHeight detects landscape.
        return activity.getWindowManager().getDefaultDisplay().getWidth();
    }

    private int screenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    private void playClickSound() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.3f);
    }

    // 根据最合适的字体宽度和字体高度，返回字体大小
    // adjust text to fit button size for a given string
    final int fitTextSize(int width, int height, String s, float pad) {
        // Grows a Paint's text size one pixel at a time, starting from 3, until the string's
        // bounds exceed the box shrunk by pad. -r.top is the height above the baseline and r.right
        // is the right edge. The empty starting Rect always passes the first test, so size 3 is
        // always measured.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics d = new DisplayMetrics();
        display.getMetrics(d);

        float scaledDensityMultiplier = d.scaledDensity;

        int textSize = 3;
        Rect r = new Rect();
        Paint p = new Paint();

        while (-r.top <= height / pad && r.right <= width / pad) {
            p.setTextSize(textSize++);
            p.getTextBounds(s, 0, s.length(), r);
        }
        // When the loop stops, textSize is one past the last size tried, so the pre-decrement
        // yields that last size: the first one whose bounds went over. Dividing by scaledDensity
        // turns pixels into scaled pixels for setTextSize. For a 270 × 128 box with a pad of 2.3,
        // the limits are about 117 by 55 pixels.
        return (int) (--textSize / scaledDensityMultiplier);
    }


    /**
     * computeLayoutSizes calls this only with 0 and divides keyboardWidth by the result, so it
     * must return a positive count.
     */
    abstract int getColumnCount(int index);

    /**
     * Read in computeLayoutSizes before scaling, so at that point it must return reference-frame
     * pixels.
     */
    abstract int getKeyWidth(int index);

    /**
     * Called last in buildLayout, after the top bar, the switch buttons and controller's done and
     * delete buttons exist; it must add its views to rootLayout.
     */
    abstract void layoutKeys();

}
