/*
 * Lays out a three-column numeric pad, with Done, 0 and Delete on the bottom row and 1 to 9 in
 * three rows above, all the same size. It sizes its keys from a 160-pixel reference width, which
 * the base computeLayoutSizes and scaleSizes turn into side margins and screen pixels. It gives
 * the done and delete buttons that same width and fits the shared text size to the word on the
 * done button. layoutKeys hides the three top-bar switch buttons and places every view through
 * RelativeLayout rules keyed on id 102 and ids 991 to 1000, where digit d has id 991 + d. Each
 * digit key is recorded both in keys and in controller.numberKeys.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lorvatix.mobile.log.MLog;

import java.util.ArrayList;
import java.util.List;

final class NumberKeyboard extends BaseKeyboard {

    private List<KeyLabelView> keys;

    private int mKeyWidth;

    private int column;

    NumberKeyboard(Activity activity) {
        super(activity);
        // 160 reference pixels per key; with three columns, the base computeLayoutSizes turns the
        // leftover width into sideMargin.
        mKeyWidth = 160;
        column = 3;

        keys = new ArrayList<>();
    }

    @Override
    final void computeLayoutSizes() {
        super.computeLayoutSizes();

        // Done and Delete take the digit-key width; their heights keep the base keyHeight default,
        // so all twelve cells match.
        doneWidth = mKeyWidth;
        delWidth = doneWidth;
    }

    @Override
    protected final void scaleSizes() {
        super.scaleSizes();

        // Runs after super.scaleSizes so that scale is already set; at 1.6875 each of these
        // becomes 270.
        delWidth *= scale;
        doneWidth *= scale;
        mKeyWidth *= scale;

        fitTextSize(mKeyWidth, keyHeight, "9", 3.4f);

        // Stored in textSize before buildLayout runs, so the done button and the styling of the
        // switch buttons use this fitted size.
        textSize = fitTextSize(doneWidth, doneHeight, "完成", 2.3f);
    }

    @Override
    final void buildActionButtons() {
        super.buildActionButtons();

        ImageButton delete = this.controller.letterBackspaceButton;
        // The base call already set an icon scaled by 0.6; this replaces it with one scaled by 0.5
        // on the same button.
        BaseKeyboard.setScaledImage(delete, SipKeyboardView.loadPicture("image_key_del"), delWidth, delHeight, 0.5f);
    }

    private RelativeLayout.LayoutParams keyLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mKeyWidth, keyHeight);
        // Every cell gets sideMargin on the left and right and margin above and below. At scale
        // 1.6875, three cells span 3 × (270 + 2 × 43) = 1068 of a 1080-pixel width.
        params.setMargins(sideMargin, margin, sideMargin, margin);

        return params;
    }

    private KeyLabelView newNumberKey(char c, int id) {
        KeyLabelView view = super.newCharKey(c, id, "backgroud_key_num");
        // Uses the digit-key normal and pressed backgrounds and registers the key on controller,
        // so each call adds one entry there.
        controller.setKeyPressDrawables(view, "backgroud_key_num", "backgroud_key_num_pressed");
        controller.numberKeys.add(view);
        return view;
    }

    private void layoutGrid() {
        RelativeLayout.LayoutParams params = keyLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rootLayout.addView(controller.letterEnterButton, params);

        // add the 0 key right of the Done button
        KeyLabelView key = newNumberKey('0', 991);

        params = keyLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.RIGHT_OF, 102);

        keys.add(key);
        rootLayout.addView(key, params);

        // 增加删除按钮
        // add the backspace key right of the 0 key
        params = keyLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.RIGHT_OF, 991);

        rootLayout.addView(controller.letterBackspaceButton, params);

        for (int i = 1, from = 991; i < 10; ++i, ++from) {
            // 1 2 3 4 5 6 7 8 9

            key = newNumberKey((char) ('0' + i), from + 1);
            params = keyLayoutParams();

            int index = (i + 3) > 9 ? 0 : (i + 3);
            params.addRule(RelativeLayout.ABOVE, (991 + index));

            // i % 3 == 1 第一个
            // i % 3 == 2 第二个
            // i % 3 == 0 第三个
            if (i % 3 == 1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, from);
            }

            keys.add(key);
            rootLayout.addView(key, params);
        }
    }

    @Override
    final void layoutKeys() {

        MLog.traceInfo(" NumberKeyBoardFactory.layoutKeys()  called!");
        // hide unused alt keys
        controller.alphaButton.setVisibility(View.GONE);
        controller.numberButton.setVisibility(View.GONE);
        controller.symbolButton.setVisibility(View.GONE);

        // add the Done button to the left of 0 key
        RelativeLayout.LayoutParams params = keyLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Done is the bottom-left cell; its id, 102, anchors the 0 key.
        rootLayout.addView(controller.letterEnterButton, params);

        // //////////////////////////////////////////////////////////////////////
        // add the 0 key right of the Done button
        // //////////////////////////////////////////////////////////////////////
        KeyLabelView key = newNumberKey('0', 991);

        params = keyLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.RIGHT_OF, 102);

        keys.add(key);
        rootLayout.addView(key, params);

        // 增加删除按钮
        // add the backspace key right of the 0 key
        params = keyLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // 直接放到0的的右边
        params.addRule(RelativeLayout.RIGHT_OF, 991);

        // Delete fills the third bottom cell, right of the 0 key's id 991.
        rootLayout.addView(controller.letterBackspaceButton, params);

        // //////////////////////////////////////////////////////////////////////
        // 将剩余的数字放在网格里面，从左到右：
        // 1 2 3
        // 4 5 6
        // 7 8 9
        // //////////////////////////////////////////////////////////////////////
        for (int i = 1, from = 991; i < 10; ++i, ++from) {
            // 1 2 3 4 5 6 7 8 9

            key = newNumberKey((char) ('0' + i), from + 1);
            params = keyLayoutParams();

            // Each digit sits directly above the digit three greater: 1 above 4 (id 995), 2 above
            // 5 (id 996). 7, 8 and 9 have no such digit and sit above the 0 key (991) instead,
            // which puts that whole row just over the bottom row. RelativeLayout resolves these
            // rules at layout time, so pointing at ids added later in the loop works.
            int index = (i + 3) > 9 ? 0 : (i + 3);
            params.addRule(RelativeLayout.ABOVE, (991 + index));

            // i % 3 == 1 第一个
            // i % 3 == 2 第二个
            // i % 3 == 0 第三个
            if (i % 3 == 1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, from);
            }

            keys.add(key);

            rootLayout.addView(key, params);
        }

    }

    @Override
    public final int getKeyWidth(int mode) {
        // Ignores mode. Returns 160 while computeLayoutSizes reads it, and the scaled width after
        // scaleSizes.
        return mKeyWidth;
    }

    @Override
    public final int getColumnCount(int mode) {
        // Three columns, used by the base class to compute sideMargin.
        return column;
    }

}
