/*
 * Draws a horizontal gradient strip through seven evenly spaced colour stops, from red to black,
 * with a round thumb over it. onSizeChanged lays out the strip and its shader. onTouchEvent turns
 * the finger's x into a fraction of the strip, and colorAt turns that fraction into a blended
 * colour. onDraw paints the thumb at that fraction in that colour, and the listener is called only
 * when the colour actually changes.
 */
package com.welbefen.kit.internal.im.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour bar for the drawing tools: a strip running through the colours, with a thumb that the
 * finger moves; the colour under the thumb is reported as it changes. It starts on red.
 */
public class CustomSeekBar extends View {

    public interface OnColorSeekListener {
        void onColorSeek(int color);
    }

    private static final int[] COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.BLACK};

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private OnColorSeekListener listener;
    // Where the thumb is along the bar, 0 to 1.
    private float fraction;
    private int color = COLORS[0];

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorSeekListener(OnColorSeekListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height is 32 dp, for example 64 px at density 2; resolveSize lets the
        // parent's spec still limit it.
        int height = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float radius = h / 2f;
        // The strip is inset by half the height at each end, so the thumb circle, with radius 0.4
        // of the height, stays inside the view at both ends. Vertically the strip takes the middle
        // 30%. For w=400 and h=64 it spans x 32 to 368 and y 22.4 to 41.6.
        bar.set(radius, h * 0.35f, w - radius, h * 0.65f);
        // Null positions space the stops evenly, which matches the equal segments colorAt assumes.
        barPaint.setShader(new LinearGradient(bar.left, 0, bar.right, 0, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(bar, bar.height() / 2, bar.height() / 2, barPaint);
        float x = bar.left + fraction * bar.width();
        float cy = getHeight() / 2f;
        // One paint draws both the filled thumb and its white ring, so its style and colour are
        // set again on every draw.
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(color);
        canvas.drawCircle(x, cy, getHeight() * 0.4f, thumbPaint);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(getHeight() * 0.06f);
        thumbPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, cy, getHeight() * 0.4f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // Before the first layout the strip has no width; the event is still consumed but the
            // thumb does not move, and no division by zero takes place.
            if (bar.width() <= 0) {
                return true;
            }
            // Stops a scrolling parent from taking the gesture while the finger is down, and
            // releases that hold when the finger lifts.
            getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
            // Clamped to 0..1, so dragging past either end pins the thumb on red or black.
            fraction = Math.max(0f, Math.min(1f, (event.getX() - bar.left) / bar.width()));
            int newColor = colorAt(fraction);
            if (newColor != color) {
                color = newColor;
                if (listener != null) {
                    listener.onColorSeek(color);
                }
            }
            invalidate();
        }
        return true;
    }

    // The colour at a point of the strip, blended between its two neighbouring stops.
    static int colorAt(float fraction) {
        // Seven stops make six segments. For fraction 0.25 the position is 1.5, so i is 1 and t is
        // 0.5, blending yellow into green to rgb(128, 255, 0); the +0.5 rounds. Fraction 1 gives
        // position 6, i capped at 5 and t of 1, so black is returned without reading past the
        // array.
        float position = fraction * (COLORS.length - 1);
        int i = Math.min((int) position, COLORS.length - 2);
        float t = position - i;
        int from = COLORS[i];
        int to = COLORS[i + 1];
        return Color.rgb(
                (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * t + 0.5f),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * t + 0.5f),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t + 0.5f));
    }
}
