package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.Rect;

/**
 * The bubble shown over a pressed key: the key's label drawn large in the upper part of the
 * bubble picture, above the finger.
 */
final class PopupKeyView extends KeyLabelView {

    PopupKeyView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // The label takes half the bubble width; the baseline follows the new size.
        textPaint.setTextSize(newWidth / 2f);
        updateTextPosition();
    }

    @Override
    protected float computeBaseline() {
        Rect bounds = new Rect();
        // W is measured at the current text size, so the baseline is the same whatever label
        // shows; e.g. height 300 and a 40-pixel W give 100 + 20 = 120.
        textPaint.getTextBounds("W", 0, 1, bounds);
        // Centred on the upper third of the bubble, clear of the key under it.
        return height / 3f + bounds.height() / 2f;
    }
}
