/*
 * Shows a soft keyboard in a PopupWindow with three key sets (letters, numbers, symbols), a
 * toolbar that switches between them, and a bottom row of action buttons, and sends each tap to
 * the owning SipKeyBoard. createKeyBoardView uses BaseKeyboard to build the view tree and measure
 * the keys. It then sets that tree as the popup content and makes this object the click listener
 * of every view in it. onClick dispatches on view ID: control IDs call SipKeyBoard handlers or
 * change keyboardMode, and character-key IDs pass the key's label to the callback and, when
 * enabled, to the native cryptor. keyboardMode drives updateModeView, shiftState drives the letter
 * case and the shift icon, and drawableCache is shared by all image lookups.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.log.MLog;
import com.lorvatix.mobile.sipcryptor.JniResult;
import com.lorvatix.mobile.sipcryptor.SipCryptor;
import com.lorvatix.mobile.sipcryptor.SipCryptorJni;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The touch, click and sound paths read sipKeyBoard and activity, which only createKeyBoardView
 * assigns.
 */
public final class SipKeyboardView extends PopupWindow implements View.OnClickListener {
    /**
     * 按键按钮
     **/
    Button alphaButton, numberButton, symbolButton,
            letterSpaceButton, letterEnterButton,
            numberEnterButton, symbolSpaceButton;
    /**
     * 图片按键按钮
     **/
    ImageButton numberBackspaceButton, symbolBackspaceButton,
            letterBackspaceButton, shiftButton, letterSwitchImage;
    /**
     * 是否大写标志
     **/
    private int shiftState = 0;
    /**
     * 按键模式
     **/
    private int keyboardMode = 0;
    /**
     * 提示色
     **/
    private int highlightColor = 0xff3a9fff;
    /**
     * 是否禁用按键的气泡效果
     **/
    boolean popupDisabled = false;
    /**
     * Supplies the system audio service for click sounds, the context for the bubble view, and the
     * UI thread used by shuffleKeyLabels.
     */
    private Activity activity;
    /**
     * Keyed by picture name; an entry is created the first time getDrawable asks for that name and
     * reused after that.
     */
    private HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();

    /**
     * Created lazily by getPopupKeyView; while it is null the touch listener shows no bubble.
     */
    private KeyLabelView popupKeyView = null;    //显示气泡的 view

    /**
     * The getters return these live lists, not copies; shuffleKeyLabels gives the key at index i
     * the i-th shuffled value, so list order decides which label each key gets.
     */
    List<KeyLabelView> letterKeys = new ArrayList<KeyLabelView>();  // keyboard 上所有的 字母键 对象
    List<KeyLabelView> numberKeys = new ArrayList<KeyLabelView>();  // keyboard 上所有的 数字键 对象
    List<KeyLabelView> symbolKeys = new ArrayList<KeyLabelView>();  // keyboard 上所有的 符号键 对象

    /**
     * Only a true value does anything, and it triggers an immediate reshuffle in
     * setKeyBoardDisorder.
     */
    private boolean keyBoardDisorder = false;
    /**
     * The owner that receives delete/enter/cancel/clear actions and holds the flags read here:
     * clickSoundEnabled, touchFeedbackEnabled, cryptorEnabled, callback and inputLength.
     */
    private SipKeyBoard sipKeyBoard = null;

    public static SipKeyboardView createKeyBoardView(Activity activity,
                                                     SipKeyBoard sipKeyBoard,
                                                     SipKeyBoard.SIPKeyboardType type)
            throws CodeException {
        MLog.traceInfo(" SipKeyboardView.createKeyBoardView() called!");
        BaseKeyboard baseKeyboard = BaseKeyboard.create(activity, type);
        // The empty View given to the popup here is replaced by setContentView below, while the
        // width and height from BaseKeyboard stay as the popup size.
        SipKeyboardView keyboardView = new SipKeyboardView(
                new View(activity), baseKeyboard.keyboardWidth, baseKeyboard.keyboardHeight);
        keyboardView.sipKeyBoard = sipKeyBoard;
        keyboardView.activity = activity;
        // All later steps reach this view through baseKeyboard.controller, so drawables go into
        // its cache and the object returned at the end is this same keyboardView.
        baseKeyboard.controller = keyboardView;
        // Every view below is added to this RelativeLayout, so the ID-based rules (BELOW,
        // RIGHT_OF, ALIGN_BOTTOM) resolve among its children.
        baseKeyboard.rootLayout = new RelativeLayout(baseKeyboard.activity);

        View mainBoard = new View(baseKeyboard.activity);
        // The main board leaves the top strip for the toolbar; for example a height of 800 with a
        // top bar of 100 gives a 700-pixel board pinned to the bottom.
        RelativeLayout.LayoutParams mainLayout = new RelativeLayout.LayoutParams(baseKeyboard.keyboardWidth, baseKeyboard.keyboardHeight - baseKeyboard.topBarHeight);
        mainLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mainLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // loadPicture reads "/picture/<name>.png", so every name passed here must match a picture
        // file name exactly as spelled.
        mainBoard.setBackgroundDrawable(baseKeyboard.controller.getDrawable("backgroud_keyboard"));
        baseKeyboard.rootLayout.addView(mainBoard, mainLayout);
        baseKeyboard.buildActionButtons();
        baseKeyboard.applyPressStates();

        // 创建 toolbar
        RelativeLayout.LayoutParams toolbarlayout = new RelativeLayout.LayoutParams(baseKeyboard.keyboardWidth, baseKeyboard.topBarHeight);
        toolbarlayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolbarlayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout toolbarView = new RelativeLayout(baseKeyboard.activity); //layout
        // ID 100 is what the divider's BELOW rule refers to, so the two values must change
        // together.
        toolbarView.setId(100);
        toolbarView.setBackgroundDrawable(baseKeyboard.controller.getDrawable("backgroud_topBar"));
        baseKeyboard.rootLayout.addView(toolbarView, toolbarlayout); // 把toolbar 添加到 rootLayout

        // 创建 toolbar 线
        RelativeLayout.LayoutParams splitlayout = new RelativeLayout.LayoutParams(baseKeyboard.keyboardWidth, 1);
        // One pixel high and spanning the full width, directly under the toolbar.
        splitlayout.addRule(RelativeLayout.BELOW, 100);
        RelativeLayout spLineView = new RelativeLayout(baseKeyboard.activity);
        spLineView.setBackgroundColor(baseKeyboard.dividerColor);
        baseKeyboard.rootLayout.addView(spLineView, splitlayout); // 把toolbar的线 添加到 rootLayout

        // 创建 toolbar 取消按钮
        RelativeLayout.LayoutParams canelBtnLayout = new RelativeLayout.LayoutParams(
                baseKeyboard.keyWidth, baseKeyboard.topBarHeight);
        canelBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        canelBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Pins the cancel button to the top-right corner, inset by half a key width; with keyWidth
        // 60 the right margin is 30.
        canelBtnLayout.setMargins(0, 0, baseKeyboard.keyWidth / 2, 0);
        Button cancelButton = new Button(baseKeyboard.activity);
        // onClick maps ID 103 to onCancelKey.
        cancelButton.setId(103);
        cancelButton.setBackgroundDrawable(baseKeyboard.controller.getDrawable("image_key_cancel"));
        cancelButton.setOnClickListener(baseKeyboard.controller);
        // Adds the sound and pressed-image touch handling; the click listener set just above is
        // set again to this view by attachClickListeners later.
        baseKeyboard.controller.setKeyPressDrawables(cancelButton, "image_key_cancel", "image_key_cancel_pressed");
        toolbarView.addView(cancelButton, canelBtnLayout);

        // 创建 toolbar 字母按钮
        RelativeLayout.LayoutParams alphaBtnLayout = new RelativeLayout.LayoutParams(
                baseKeyboard.keyWidth * 3 / 2, baseKeyboard.topBarHeight);
        alphaBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        alphaBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Each mode button is one and a half keys wide; multiplying before dividing keeps odd
        // widths exact enough, e.g. keyWidth 61 gives 61*3/2 = 91, not 90.
        alphaBtnLayout.setMargins(baseKeyboard.keyWidth / 2, 0, baseKeyboard.keyWidth / 2, 0);

        Button alphaButton = new Button(baseKeyboard.activity);
        // IDs 108, 109 and 110 both chain the buttons with RIGHT_OF and select modes 0, 1 and 2 in
        // onClick.
        alphaButton.setId(108);
        alphaButton.setText("abc字母");
        baseKeyboard.styleButton(alphaButton);
        // Kept on the controller so updateModeView can recolor it when the mode changes.
        baseKeyboard.controller.alphaButton = alphaButton;
        toolbarView.addView(alphaButton, alphaBtnLayout);

        // 创建 toolbar 数字按钮
        RelativeLayout.LayoutParams numberBtnLayout = new RelativeLayout.LayoutParams(
                baseKeyboard.keyWidth * 3 / 2, baseKeyboard.topBarHeight);
        numberBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Sits right after the alpha button; the symbol button in turn follows this one through ID
        // 109.
        numberBtnLayout.addRule(RelativeLayout.RIGHT_OF, 108);
        numberBtnLayout.setMargins(0, 0, baseKeyboard.keyWidth / 2, 0);

        Button numberButton = new Button(baseKeyboard.activity);
        numberButton.setId(109);
        numberButton.setText("123数字");
        baseKeyboard.styleButton(numberButton);
        baseKeyboard.controller.numberButton = numberButton;
        toolbarView.addView(numberButton, numberBtnLayout);

        // 创建 toolbar 符号按钮
        RelativeLayout.LayoutParams symbolBtnLayout = new RelativeLayout.LayoutParams(
                baseKeyboard.keyWidth * 3 / 2, baseKeyboard.topBarHeight);
        symbolBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        symbolBtnLayout.addRule(RelativeLayout.RIGHT_OF, 109);
        symbolBtnLayout.setMargins(0, 0, baseKeyboard.keyWidth / 2, 0);

        Button symbolButton = new Button(baseKeyboard.activity);
        symbolButton.setId(110);
        symbolButton.setText("!@#字符");
        baseKeyboard.styleButton(symbolButton);
        baseKeyboard.controller.symbolButton = symbolButton;
        toolbarView.addView(symbolButton, symbolBtnLayout);

        baseKeyboard.layoutKeys(); // 计算所有按键的坐标
        // Replaces the empty content view given to the constructor with the finished layout.
        keyboardView.setContentView(baseKeyboard.rootLayout);   // 设置 popWindow 的 view
        // Must run after setContentView because it walks getContentView(); every descendant,
        // including the cancel and mode buttons, then reports clicks to onClick.
        keyboardView.attachClickListeners(keyboardView.getContentView());
        // attachTouchListener reads this flag only when it runs, so setting it here does not
        // remove touch listeners already attached.
        keyboardView.setPopupDisabled(baseKeyboard.landscape);

        // Same object as keyboardView, because controller was set to it above.
        return baseKeyboard.controller;
    }

    private void setPopupKeyView(KeyLabelView view) {
        popupKeyView = view;
    }

    public final List<KeyLabelView> getNumberKeys() {
        return numberKeys;
    }

    public final List<KeyLabelView> getLetterKeys() {
        return letterKeys;
    }

    public final List<KeyLabelView> getSymbolKeys() {
        return symbolKeys;
    }

    private void setPopupDisabled(boolean isDisable) {
        popupDisabled = isDisable;
    }

    private boolean isPopupDisabled() {
        return popupDisabled;
    }

    /**
     * updateModeView dereferences all twelve buttons registered through these setters, so every
     * one must be set before the first mode switch; refreshShiftIcon also needs shiftButton.
     */
    public final void setAlphaButton(Button view) {
        alphaButton = view;
    }

    public final Button getAlphaButton() {
        return alphaButton;
    }

    public final void setNumberButton(Button view) {
        numberButton = view;
    }

    public final Button getNumberButton() {
        return numberButton;
    }

    public final void setSymbolButton(Button view) {
        symbolButton = view;
    }

    public final Button getSymbolButton() {
        return symbolButton;
    }

    public final void setLetterSpaceButton(Button view) {
        letterSpaceButton = view;
    }

    public final Button getLetterSpaceButton() {
        return letterSpaceButton;
    }

    public final void setLetterSwitchImage(ImageButton view) {
        letterSwitchImage = view;
    }

    public final ImageButton getLetterSwitchImage() {
        return letterSwitchImage;
    }

    public final void setLetterEnterButton(Button view) {
        letterEnterButton = view;
    }

    public final Button getLetterEnterButton() {
        return letterEnterButton;
    }

    public final void setLetterBackspaceButton(ImageButton view) {
        letterBackspaceButton = view;
    }

    public final ImageButton getLetterBackspaceButton() {
        return letterBackspaceButton;
    }

    public final void setShiftButton(ImageButton view) {
        shiftButton = view;
    }

    public final ImageButton getShiftButton() {
        return shiftButton;
    }

    public final void setNumberEnterButton(Button view) {
        numberEnterButton = view;
    }

    public final Button getNumberEnterButton() {
        return numberEnterButton;
    }

    public final void setNumberBackspaceButton(ImageButton view) {
        numberBackspaceButton = view;
    }

    public final ImageButton getNumberBackspaceButton() {
        return numberBackspaceButton;
    }

    public final void setSymbolSpaceButton(Button view) {
        symbolSpaceButton = view;
    }

    public final Button getSymbolSpaceButton() {
        return symbolSpaceButton;
    }

    public final void setSymbolBackspaceButton(ImageButton view) {
        symbolBackspaceButton = view;
    }

    public final ImageButton getSymbolBackspaceButton() {
        return symbolBackspaceButton;
    }

    /**
     * Repeated calls with the same name return the same Drawable instance, so views asking for one
     * name share it.
     */
    final Drawable getDrawable(String name) {
        if (drawableCache.get(name) == null) {
            drawableCache.put(name, buildDrawable(name));
        }
        return drawableCache.get(name);
    }

    /**
     * The bubble gets its background from "backgroud_key_pop" once, on first creation. This method
     * does not add it to a layout, and the touch listener places it with RelativeLayout rules
     * relative to the pressed key's ID.
     */
    final KeyLabelView getPopupKeyView(int orientation) {
        if (popupKeyView == null) {
            popupKeyView = new PopupKeyView(activity);
            Bitmap drawable = SipKeyboardView.loadPicture("backgroud_key_pop");
            int drawableWidth = drawable.getWidth();
            int drawableHeight = drawable.getHeight();
            popupKeyView.setImageDrawable(new BitmapDrawable(drawable));
        }
        return popupKeyView;
    }

    /**
     * Decodes a new bitmap on every call; getDrawable's cache is what stops repeat decoding.
     */
    private Drawable buildDrawable(String name) {
        Bitmap image = loadPicture(name);
        return new BitmapDrawable(image);
    }

    /**
     * The leading slash makes the path absolute on the classpath of BaseKeyboard's class loader.
     * The stream is closed after decoding, and a close failure is only logged, so the bitmap is
     * still returned.
     */
    static Bitmap loadPicture(String name) {
        InputStream inStream = BaseKeyboard.class.getResourceAsStream("/picture/" +
                name + ".png");
        Bitmap bitmap = BitmapFactory.decodeStream(inStream);
        try {
            inStream.close();
        } catch (IOException e) {
            MLog.traceError("[KeyBoardFactory:readImageMap]IOException: " + e.getMessage());
        }
        return bitmap;
    }

    final void playClickSound() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Plays the standard keypress effect at a relative volume of 0.3.
        am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.3f);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setKeyPressDrawables(View button, final String stateNormal, final String statePress) {
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // The sound depends only on clickSoundEnabled, so it plays even when touch
                // feedback is off.
                if (event.getAction() == MotionEvent.ACTION_DOWN && sipKeyBoard.clickSoundEnabled) {
                    playClickSound();
                }
                // With feedback off the backgrounds are left alone, but the event still goes on to
                // normal click handling.
                if (!sipKeyBoard.touchFeedbackEnabled) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if ((statePress == null) || (statePress.length() <= 0)) {
                            view.setBackgroundDrawable(null);
                        } else {
                            view.setBackgroundDrawable(getDrawable(statePress));
                        }
                        break;
                    // UP and CANCEL both restore the normal image, so a press that slides away or
                    // is cancelled does not leave the pressed look.
                    case MotionEvent.ACTION_UP:
                        if ((stateNormal == null) || (stateNormal.length() <= 0)) {
                            view.setBackgroundDrawable(null);
                        } else {
                            view.setBackgroundDrawable(getDrawable(stateNormal));
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if ((stateNormal == null) || (stateNormal.length() <= 0)) {
                            view.setBackgroundDrawable(null);
                        } else {
                            view.setBackgroundDrawable(getDrawable(stateNormal));
                        }
                        break;
                }

                // Returning false lets the view's own touch handling run, so the click still
                // reaches onClick.
                return false;
            }
        });
    }

    // 未禁用气泡效果时，为按键挂上显示气泡的触摸监听
    @SuppressLint("ClickableViewAccessibility")
    final void attachTouchListener(KeyLabelView keyLabelView) {
        if (!popupDisabled) {
            // A View holds one OnTouchListener, so this replaces any listener set earlier on the
            // key, such as one from setKeyPressDrawables.
            keyLabelView.setOnTouchListener(touchListener);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // The click sound plays once per press, on ACTION_DOWN, before any popup handling.
            if (event.getAction() == MotionEvent.ACTION_DOWN && sipKeyBoard.clickSoundEnabled) {
                playClickSound();
            }
            // Nothing happens until getPopupKeyView has created the bubble and while touch
            // feedback is disabled.
            if ((popupKeyView != null) && (sipKeyBoard.touchFeedbackEnabled)) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    RelativeLayout.LayoutParams layoutParams =
                            new RelativeLayout.LayoutParams(popupKeyView.getWidth(), popupKeyView.getHeight());
                    // Lines up the bottom of the bubble with the bottom of the pressed key.
                    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, v.getId());
                    // 确定气泡提示的位置
                    if ((v.getId() == 1000) || (v.getId() == 1010) || (v.getId() == 1035) || (v.getId() == 1044)) {
                        // These listed IDs pin the bubble to the parent's right edge with no
                        // margins instead of centering it over the key.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.setMargins(0, 0, 0, 0);
                    } else if ((v.getId() == 991) || (v.getId() == 1001) ||
                            (v.getId() == 1011) || (v.getId() == 1027) || (v.getId() == 1036)) {
                        // These listed IDs pin the bubble to the parent's left edge with no
                        // margins.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.setMargins(0, 0, 0, 0);
                    } else {
                        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, v.getId());
                        // Centers the bubble over the key: with a bubble 100 wide and a key 60
                        // wide, the margins are -20 left and 20 right, so the bubble starts 20
                        // pixels left of the key.
                        layoutParams.setMargins(-(popupKeyView.getWidth() - v.getWidth()) / 2, 0, (popupKeyView.getWidth() - v.getWidth()) / 2, 0);
                    }

                    popupKeyView.setLayoutParams(layoutParams);
                    popupKeyView.setVisibility(View.VISIBLE);
                    // The cast assumes v is a KeyLabelView, which holds for listeners attached
                    // through attachTouchListener.
                    popupKeyView.setText(((KeyLabelView) v).getText());
                } else if ((action == MotionEvent.ACTION_UP) ||
                        ((action == MotionEvent.ACTION_MOVE) && ((event.getX() > v.getWidth()) || (event.getY() > v.getHeight()) || (event.getX() < 0.0F) || (event.getY() < 0.0F)))) {
                    // Hides the bubble on release, or when a move leaves the key's bounds, e.g. x
                    // = -3 or x greater than the key width.
                    popupKeyView.setVisibility(View.INVISIBLE);
                }
            }

            // Returns false so the key's click still fires and onClick records the character.
            return false;
        }
    };

    private void attachClickListeners(View paramView) {
        // Only ViewGroups are walked; a leaf view, or null, ends this branch of the recursion.
        if ((paramView == null) || !(paramView instanceof ViewGroup)) {
            return;
        }
        ViewGroup localViewGroup = (ViewGroup) paramView;
        int j = localViewGroup.getChildCount();
        for (int i = 0; i < j; i++) {
            View localView = localViewGroup.getChildAt(i);
            // Depth-first: each child gets this listener before its own children, and the root
            // passed in gets none.
            localView.setOnClickListener(this);
            attachClickListeners(localView);
        }
    }

    /**
     * 处理键盘上的点击事件
     **/
    @Override
    public final void onClick(View view) {
        try {
            switch (view.getId()) {
                // Three IDs delete (101, 113, 114) and three IDs enter (102, 111, 112), one of
                // each per mode's bottom row.
                case 101:
                    sipKeyBoard.onDeleteKey();
                    break;
                case 102:
                    sipKeyBoard.onEnterKey();
                    break;
                case 103:
                    sipKeyBoard.onCancelKey();
                    break;
                case 114:
                    sipKeyBoard.onDeleteKey();
                    break;
                case 104:
                    // The callback is told about the reset before the buffer is cleared, and a
                    // failed clear is logged without stopping the click.
                    if (sipKeyBoard.callback != null) {
                        sipKeyBoard.callback.onReset();
                    }
                    try {
                        sipKeyBoard.clear();
                    } catch (CodeException e) {
                        MLog.traceError("[SipKeyBoard:clear]CodeException: " + e.getCode());
                    }
                    break;
                case 106:
                    toggleShift();
                    break;
                case 108:
                    // Each mode button only sets keyboardMode; updateModeView then applies all the
                    // colours and visibility.
                    keyboardMode = 0;
                    updateModeView();
                    break;
                case 109:
                    keyboardMode = 1;
                    updateModeView();
                    break;
                case 110:
                    keyboardMode = 2;
                    updateModeView();
                    break;
                case 111:
                    sipKeyBoard.onEnterKey();
                    break;
                case 112:
                    sipKeyBoard.onEnterKey();
                    break;
                case 113:
                    sipKeyBoard.onDeleteKey();
                    break;
            }
            // 这边就是找到点击按钮，存入SipCryptor
            if ((991 <= view.getId()) &&
                    (view.getId() <= KeyCodes.KEY_END)) {
                // This check runs after the switch for every click; because 991 is above every
                // control ID in the switch, a click takes at most one of the two paths. The
                // instanceof test skips in-range views that are not keys.
                if (view instanceof KeyLabelView) {
                    KeyLabelView key = (KeyLabelView) view;
                    // A callback returning false rejects the character: nothing goes to the
                    // cryptor and inputLength does not change.
                    if ((sipKeyBoard.callback == null) || sipKeyBoard.callback.onInsertCharacters(key.getText())) {
                        if (sipKeyBoard.cryptorEnabled) {
                            SipCryptor cryptor = sipKeyBoard.sipCryptor;
                            String text = key.getText();
                            // Passes the visible label to the native cryptor through the owner's
                            // handle; a non-zero error code becomes a CodeException.
                            JniResult result = SipCryptorJni.InsertCharacter(cryptor.handle, text);
                            if (result.getErrorCode() != 0) {
                                throw new CodeException(result.getErrorCode(), "error in SipCryptor.InsertCharacter()");
                            }
                        }
                        // Counts every accepted key whether or not the cryptor is enabled; a
                        // cryptor failure throws before this line, so it is not counted.
                        sipKeyBoard.inputLength++;
                    }
                }
            }

        } catch (CodeException e) {
            // Every CodeException in this method, including cryptor failures, is logged here and
            // the click is otherwise dropped.
            MLog.traceInfo("error in SipKeyboardView.onClick() CodeException:" + e.getCode() + ":" + e.getMessage());
        }
    }

    /**
     * shiftState flips between 0 and 1; each letter label is re-cased in the default locale and
     * made bold only in state 1, then the shift icon is redrawn.
     */
    private void toggleShift() {
        if (shiftState == 1) {
            shiftState = 0;
        } else {
            shiftState++;
        }
        for (KeyLabelView key : letterKeys) {
            if (shiftState == 1) {
                String text = key.getText().toUpperCase(Locale.getDefault());
                key.setText(text);
            }
            if (shiftState == 0) {
                String text = key.getText().toLowerCase(Locale.getDefault());
                key.setText(text);
            }
            boolean textBold = (1 == shiftState);
            key.setBold(textBold);
        }
        refreshShiftIcon();
    }

    /**
     * Defaults to the letter view, and modes 1 and 2 override it. The key lists are shown or
     * hidden before the bottom row is switched, and keyboardMode is only ever set to 0, 1 or 2 in
     * this class.
     */
    final void updateModeView() {
        alphaButton.setTextColor(highlightColor); // 上方按钮 'abc字母'，高亮字体
        numberButton.setTextColor(Color.BLACK);
        symbolButton.setTextColor(Color.BLACK);
        int symbolIdx = View.GONE;  // symbol -> !@#
        int numIdx = View.GONE;  // number -> 123
        int letterIdx = View.VISIBLE;   // letter -> abc

        // 分别点按不同字符类型或数字的按键时，字体显示的颜色
        if (1 == keyboardMode /* 值为 0、1、2 */) {   // 点击 '123数字'，高亮字体
            alphaButton.setTextColor(Color.BLACK);
            numberButton.setTextColor(highlightColor);
            symbolButton.setTextColor(Color.BLACK);
            // 模式名称中的键 visible 设为 VISIBLE，其它为 GONE
            symbolIdx = View.GONE;  // symbol -> !@#
            numIdx = View.VISIBLE;  // number -> 123
            letterIdx = View.GONE;  // letter -> abc
        } else if (2 == keyboardMode) { // 点击 '!@#字符'，高亮字体
            alphaButton.setTextColor(Color.BLACK);
            numberButton.setTextColor(Color.BLACK);
            symbolButton.setTextColor(highlightColor);
            // 模式名称中的键 visible 设为 VISIBLE，其它为 GONE
            symbolIdx = View.VISIBLE;  // symbol -> !@#
            numIdx = View.GONE;  // number -> 123
            letterIdx = View.GONE;  // letter -> abc
        }


        for (KeyLabelView keyLabelView : symbolKeys) {
            // GONE takes the hidden sets out of layout, so only the active set takes up space.
            keyLabelView.setVisibility(symbolIdx);
        }
        for (KeyLabelView keyLabelView2 : numberKeys) {
            keyLabelView2.setVisibility(numIdx);
        }
        for (KeyLabelView keyLabelView3 : letterKeys) {
            keyLabelView3.setVisibility(letterIdx);
        }

        // 键盘 下面 的按钮面板是否可见
        if (0 == keyboardMode) {
            // Mode 0 shows the letter row (enter, shift, backspace, switch image, space); mode 1
            // shows the number enter and backspace; any other mode shows the symbol space and
            // backspace.
            letterEnterButton.setVisibility(View.VISIBLE);
            shiftButton.setVisibility(View.VISIBLE);
            letterBackspaceButton.setVisibility(View.VISIBLE);
            letterSwitchImage.setVisibility(View.VISIBLE);
            letterSpaceButton.setVisibility(View.VISIBLE);

            numberEnterButton.setVisibility(View.GONE);
            symbolSpaceButton.setVisibility(View.GONE);
            numberBackspaceButton.setVisibility(View.GONE);
            symbolBackspaceButton.setVisibility(View.GONE);
        } else if (1 == keyboardMode) {
            letterEnterButton.setVisibility(View.GONE);
            shiftButton.setVisibility(View.GONE);
            letterBackspaceButton.setVisibility(View.GONE);
            letterSwitchImage.setVisibility(View.GONE);
            letterSpaceButton.setVisibility(View.GONE);

            numberEnterButton.setVisibility(View.VISIBLE);
            numberBackspaceButton.setVisibility(View.VISIBLE);
            symbolSpaceButton.setVisibility(View.GONE);
            symbolBackspaceButton.setVisibility(View.GONE);
        } else {
            letterEnterButton.setVisibility(View.GONE);
            shiftButton.setVisibility(View.GONE);
            letterBackspaceButton.setVisibility(View.GONE);
            letterSwitchImage.setVisibility(View.GONE);
            letterSpaceButton.setVisibility(View.GONE);

            numberEnterButton.setVisibility(View.GONE);
            numberBackspaceButton.setVisibility(View.GONE);
            symbolSpaceButton.setVisibility(View.VISIBLE);
            symbolBackspaceButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies only the bottom-row part of updateModeView, leaving the key lists and toolbar
     * colours as they are.
     */
    private void applyModeVisibility() {
        if (0 == keyboardMode) {
            letterEnterButton.setVisibility(View.VISIBLE);
            shiftButton.setVisibility(View.VISIBLE);
            letterBackspaceButton.setVisibility(View.VISIBLE);
            letterSwitchImage.setVisibility(View.VISIBLE);
            letterSpaceButton.setVisibility(View.VISIBLE);

            numberEnterButton.setVisibility(View.GONE);
            symbolSpaceButton.setVisibility(View.GONE);
            numberBackspaceButton.setVisibility(View.GONE);
            symbolBackspaceButton.setVisibility(View.GONE);
        } else if (1 == keyboardMode) {
            letterEnterButton.setVisibility(View.GONE);
            shiftButton.setVisibility(View.GONE);
            letterBackspaceButton.setVisibility(View.GONE);
            letterSwitchImage.setVisibility(View.GONE);
            letterSpaceButton.setVisibility(View.GONE);

            numberEnterButton.setVisibility(View.VISIBLE);
            numberBackspaceButton.setVisibility(View.VISIBLE);
            symbolSpaceButton.setVisibility(View.GONE);
            symbolBackspaceButton.setVisibility(View.GONE);
        } else {
            letterEnterButton.setVisibility(View.GONE);
            shiftButton.setVisibility(View.GONE);
            letterBackspaceButton.setVisibility(View.GONE);
            letterSwitchImage.setVisibility(View.GONE);
            letterSpaceButton.setVisibility(View.GONE);

            numberEnterButton.setVisibility(View.GONE);
            numberBackspaceButton.setVisibility(View.GONE);
            symbolSpaceButton.setVisibility(View.VISIBLE);
            symbolBackspaceButton.setVisibility(View.VISIBLE);
        }
    }

    private void refreshShiftIcon() {
        // 按大小写状态切换 shift 按钮的图片
        String buttonName = (shiftState == 1) ? "image_shift_fn" : "image_shift_fa";
        Bitmap img = SipKeyboardView.loadPicture(buttonName);
        // Needs shiftButton's layout params to be set, since their width and height are passed as
        // the target size along with 0.6f.
        BaseKeyboard.setScaledImage(shiftButton, img, shiftButton.getLayoutParams().width, shiftButton.getLayoutParams().height, 0.6f);
    }

    /**
     * Draws one secure random byte per element from the native layer and swaps element i with
     * index (byte & 0xff) % length. The mask turns a signed byte such as -13 into 243, so for
     * length 10 the swap target is 3. A null array is left alone.
     */
    private static <T> void shuffleArray(T[] array) {
        if (null == array) {
            return;
        }
        byte[] randoms = SipCryptorJni.getSecureRandomData(array.length);
        for (int i = 0; i < array.length; ++i) {
            int randomIndexToSwap = ((randoms[i] & 0xff) % array.length);
            T temp = array[i];
            array[i] = array[randomIndexToSwap];
            array[randomIndexToSwap] = temp;
        }
    }

    public final void shuffleKeyLabels() {
        // Runs on the UI thread because it rewrites key labels, and each run builds new source
        // arrays, so it never starts from the previous shuffle.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Each list must hold no more keys than its array (10 digits here, 26 letters, 32
                // symbols); extra values are simply not used.
                Integer[] lianxu = new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
                shuffleArray(lianxu);
                for (int i = 0; i < numberKeys.size(); i++) {
                    KeyLabelView key = numberKeys.get(i);
                    key.setText("" + lianxu[i]);
                }

                Character[] digits = new Character[]{
                        'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p',
                        'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l',
                        'z', 'x', 'c', 'v', 'b', 'n', 'm'};
                shuffleArray(digits);
                // Letter labels are written in lower case whatever shiftState currently is.
                for (int i = 0; i < letterKeys.size(); i++) {
                    KeyLabelView key = letterKeys.get(i);
                    key.setText(String.valueOf(digits[i]));
                }

                Character[] arrayt = new Character[]{
                        '!', '@', '#', '$', '%', '^', '&',
                        '*', '(', ')', '-', '_', '+', '{',
                        '}', '[', ']', '<', '>', ':', ';',
                        '"', '\'', ',', '.', '?', '=', '/',
                        '\\', '|', '~', '`'};
                shuffleArray(arrayt);
                for (int i = 0; i < symbolKeys.size(); i++) {
                    KeyLabelView key = symbolKeys.get(i);
                    key.setText(String.valueOf(arrayt[i]));
                }
            }
        });
    }

    private boolean isKeyBoardDisorder() {
        return keyBoardDisorder;
    }

    /**
     * True reshuffles right away; false only records the flag and leaves the current label order
     * unchanged.
     */
    public final void setKeyBoardDisorder(boolean keyBoardDisorder) {
        this.keyBoardDisorder = keyBoardDisorder;
        if (keyBoardDisorder) {
            shuffleKeyLabels();
        }
    }

    @Override
    public final void dismiss() {
        super.dismiss();
    }

    /**
     * A window built here keeps sipKeyBoard and activity null, since only createKeyBoardView
     * assigns them.
     */
    public SipKeyboardView() {
        super();
    }

    private SipKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private SipKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private SipKeyboardView(View contentView) {
        super(contentView);
    }

    private SipKeyboardView(int width, int height) {
        super(width, height);
    }

    private SipKeyboardView(Context context) {
        super(context);
    }

    /**
     * The constructor createKeyBoardView uses, taking the keyboard's width and height from
     * BaseKeyboard.
     */
    private SipKeyboardView(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    private SipKeyboardView(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }
}
