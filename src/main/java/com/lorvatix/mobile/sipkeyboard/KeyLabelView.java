/*
 * An ImageView that also paints one line of text, centred horizontally and placed vertically from
 * the height of a sample glyph. Its measured height is capped at 1.5 times its width.
 * onSizeChanged sets the text size to five twelfths of the height and recomputes the text
 * position, and onDraw paints the text over whatever the ImageView draws. setText replaces the
 * label and redraws; the bold flag only switches which sample glyph sets the baseline.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

class KeyLabelView extends ImageView {

    protected Paint textPaint;

    protected int width;

    protected int height;

    protected float textX;

    private float textY;

    private String text;

    protected boolean bold;

    private static final String TALL_SAMPLE_TEXT = "W";

    private static final String SHORT_SAMPLE_TEXT = "w";

    private static float ASPECT_RATIO = 1.5f;

    final void setBold(boolean bold) {
        this.bold = bold;
    }

    private boolean isBold() {
        return this.bold;
    }

    KeyLabelView(Context context) {
        super(context);

        // Runs before anything reads textPaint, so onSizeChanged and computeBaseline always have a
        // paint; the label is "W" until setText is called.
        resetPaint();
    }

    private void applyFakeBold(boolean fakeBold) {

        if (this.textPaint != null) {

            this.textPaint.setFakeBoldText(fakeBold);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        int measuredWidth = width;
        // Height follows width at 1.5 times but never exceeds the height the parent gives. A spec
        // 120 wide and 128 high yields 120 × 128, because 180 is capped.
        int measuredHeight = (int) (measuredWidth * ASPECT_RATIO);

        if (measuredHeight >= height) {
            measuredHeight = height;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);

    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {

        width = newWidth;
        height = newHeight;

        // Uses integer arithmetic: a key 128 pixels high gets a text size of 5 × 128 / 12 = 53.
        textPaint.setTextSize(5 * newHeight / 12);
        // The horizontal centre of the view, matching the paint's CENTER alignment.
        textX = width / 2;

        updateTextPosition();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(text, textX, textY, textPaint);

    }

    final void setText(String text) {
        updateText(text);
    }

    final String getText() {
        return text;
    }

    private void resetPaint() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);

        updateText(TALL_SAMPLE_TEXT);

    }

    private void updateText(String text) {
        this.text = text;
        updateTextPosition();
        invalidate();
    }

    final protected void updateTextPosition() {

        textY = computeBaseline();
    }

    protected float computeBaseline() {

        Rect textBounds = new Rect();
        // Centres the sample glyph's ink vertically. With a height of 128 and a glyph 40 high, the
        // offset is 44 and the baseline lands at 84, so the glyph spans 44 to 84. Height is 0
        // before the first size change, which is why onSizeChanged recomputes this.
        textPaint.getTextBounds(bold ? TALL_SAMPLE_TEXT : SHORT_SAMPLE_TEXT, 0, 1, textBounds);
        int keyWidth = Math.abs(textBounds.height());
        int offset = (height - keyWidth) / 2;
        return height - offset;
    }

}
