/*
 * Spaces the marks evenly along a horizontal bar. The bar's ends are inset by the larger of the
 * thumb radius and the largest text size, and the bar is placed low enough for the tallest text to
 * fit above it. Touch down and move drag the thumb freely between the first and last marks through
 * thumbX. Lifting snaps it to the nearest mark through settle, animated or not, and cancelling
 * sends it back to its current mark. thumbIndex is the settled state and thumbX only the drawn
 * position; NaN in thumbX means the thumb is drawn at thumbIndex's mark.
 */
package com.welbefen.kit.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The font size slider: a bar with one scale mark per text, each text drawn above its mark in its
 * own size and colour, and a round thumb that is dragged or tapped to a mark. The listener is told
 * when the thumb settles on another mark. Set up with the chained setters, then apply().
 */
public class FontSliderBar extends View {

    public interface OnSliderBarChangeListener {
        void onIndexChanged(FontSliderBar sliderBar, int index);
    }

    /** One mark's label: its title, the size (px) it is drawn in and the font style it stands for. */
    public static class Text {
        private final String title;
        private final int size;
        private final FontStyle fontStyle;
        private int textColor;
        /**
         * Separates a chosen colour from the default: textColor 0 is itself a valid colour, so
         * onDraw checks this flag and uses defaultTextColor only when no colour was set.
         */
        private boolean colorSet;

        public Text(String title, int size, FontStyle fontStyle) {
            this.title = title;
            this.size = size;
            this.fontStyle = fontStyle;
        }

        public void setTextColorInt(int color) {
            this.textColor = color;
            this.colorSet = true;
        }

        public FontStyle getFontStyle() {
            return fontStyle;
        }
    }

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnSliderBarChangeListener listener;
    /**
     * Starts empty rather than null, so measuring, drawing and touch all work before setTexts is
     * called; whatever setTexts is given is iterated by maxTextSize and onDraw, so it must not be
     * null.
     */
    private Text[] texts = new Text[0];
    private int scaleHeight;
    private int barColor = Color.BLACK;
    private int defaultTextColor = Color.BLACK;
    private int textPadding;
    private int thumbRadius;
    private int thumbIndex;
    private boolean animation;
    // The thumb's centre while dragged or moving; NaN when it rests on its mark.
    private float thumbX = Float.NaN;

    public FontSliderBar(Context context) {
        super(context);
    }

    public FontSliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontSliderBar setOnSliderBarChangeListener(OnSliderBarChangeListener listener) {
        this.listener = listener;
        return this;
    }

    public FontSliderBar setTexts(Text[] texts) {
        this.texts = texts;
        return this;
    }

    public Text[] getTexts() {
        return texts;
    }

    public FontSliderBar setScaleHeight(int scaleHeight) {
        this.scaleHeight = scaleHeight;
        return this;
    }

    public FontSliderBar setBarColor(int barColor) {
        this.barColor = barColor;
        return this;
    }

    public FontSliderBar setDefaultTextColor(int defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
        return this;
    }

    /** Space (px) between the texts and the bar. */
    public FontSliderBar setTextPadding(int textPadding) {
        this.textPadding = textPadding;
        return this;
    }

    public FontSliderBar setThumbRadius(int thumbRadius) {
        this.thumbRadius = thumbRadius;
        return this;
    }

    public FontSliderBar setThumbIndex(int thumbIndex) {
        this.thumbIndex = thumbIndex;
        return this;
    }

    public FontSliderBar withAnimation(boolean animation) {
        this.animation = animation;
        return this;
    }

    /** Takes the settings in: measures and draws the bar anew. */
    public void apply() {
        // Clamps the index into the marks: index 7 with 5 texts becomes 4, and -2 becomes 0. With
        // no texts the result is 0, since max(0, -1) is 0.
        thumbIndex = Math.max(0, Math.min(thumbIndex, texts.length - 1));
        // Drops any drag or animation position, so the thumb is drawn on its mark.
        thumbX = Float.NaN;
        requestLayout();
        invalidate();
    }

    private int maxTextSize() {
        int max = 0;
        for (Text text : texts) {
            max = Math.max(max, text.size);
        }
        return max;
    }

    private float barLeft() {
        // The bar end is inset by whichever is larger, the thumb radius or the largest text size,
        // past the left padding; barRight mirrors this on the right.
        return getPaddingLeft() + Math.max(thumbRadius, maxTextSize());
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - Math.max(thumbRadius, maxTextSize());
    }

    private float barY() {
        // The bar's centre line is top padding, then the tallest text, the text gap and half of
        // the taller of thumb and scale mark. With zero padding, text 40, gap 10, radius 20 and
        // scale 16 this gives 70, and onMeasure, which doubles that last part, gives a height of
        // 90.
        return getPaddingTop() + maxTextSize() + textPadding + Math.max(thumbRadius, scaleHeight / 2f);
    }

    private float markX(int index) {
        if (texts.length < 2) {
            return (barLeft() + barRight()) / 2;
        }
        // Spaces the marks evenly: a bar from 100 to 500 with 5 texts puts them at 100, 200, 300,
        // 400 and 500. With one text or none, the single position is the centre, which also avoids
        // dividing by zero.
        return barLeft() + (barRight() - barLeft()) * index / (texts.length - 1);
    }

    private int nearestIndex(float x) {
        int nearest = 0;
        for (int i = 1; i < texts.length; i++) {
            // Strict less-than keeps the lower index on a tie, so an x exactly between marks 1 and
            // 2 settles on 1.
            if (Math.abs(markX(i) - x) < Math.abs(markX(nearest) - x)) {
                nearest = i;
            }
        }
        return nearest;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height has the same parts as barY plus the room below the bar and the bottom
        // padding; the width follows the parent's spec.
        int height = (int) (maxTextSize() + textPadding + 2 * Math.max(thumbRadius, scaleHeight / 2f))
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (texts.length == 0) {
            return;
        }
        float y = barY();
        barPaint.setColor(barColor);
        // The line is one dp thick, and never thinner than 1 px.
        barPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        canvas.drawLine(markX(0), y, markX(texts.length - 1), y, barPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < texts.length; i++) {
            float x = markX(i);
            canvas.drawLine(x, y - scaleHeight / 2f, x, y + scaleHeight / 2f, barPaint);
            Text text = texts[i];
            textPaint.setTextSize(text.size);
            textPaint.setColor(text.colorSet ? text.textColor : defaultTextColor);
            // The baseline sits textPadding/2 above the higher of the thumb top and the scale mark
            // top; at barY 70, radius 20 and gap 10 it is 45.
            canvas.drawText(text.title, x, y - Math.max(thumbRadius, scaleHeight / 2f) - textPadding / 2f, textPaint);
        }
        float tx = Float.isNaN(thumbX) ? markX(thumbIndex) : thumbX;
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(Color.WHITE);
        canvas.drawCircle(tx, y, thumbRadius, thumbPaint);
        // The same circle is drawn twice, a white fill and then a light grey outline over it; with
        // the Paint's default stroke width of 0 the outline is a hairline.
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setColor(Color.LTGRAY);
        canvas.drawCircle(tx, y, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (texts.length == 0) {
            return false;
        }
        // Clamps the touch to the first and last marks, so the thumb cannot be dragged past the
        // ends of the bar.
        float x = Math.max(markX(0), Math.min(markX(texts.length - 1), event.getX()));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Stops a scrolling parent from taking over the gesture while the thumb is
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                thumbX = x;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Lifting snaps to the mark nearest the release point; cancel keeps the old index
                // and only moves the thumb back to its mark.
                settle(nearestIndex(x), x);
                break;
            case MotionEvent.ACTION_CANCEL:
                settle(thumbIndex, x);
                break;
        }
        // Every event is consumed once texts exist, so the view keeps getting the moves and the up
        // of the same gesture.
        return true;
    }

    private void settle(final int index, float fromX) {
        // Computed before thumbIndex is overwritten. The listener fires only for a real change,
        // and it fires at once rather than when the animation ends.
        boolean changed = index != thumbIndex;
        thumbIndex = index;
        if (animation) {
            ValueAnimator animator = ValueAnimator.ofFloat(fromX, markX(index));
            animator.setDuration(150);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame moves the drawn thumb from the release point towards the mark
                    // over the 150 ms animation.
                    thumbX = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            thumbX = Float.NaN;
            invalidate();
        }
        if (changed && listener != null) {
            listener.onIndexChanged(this, index);
        }
    }
}
