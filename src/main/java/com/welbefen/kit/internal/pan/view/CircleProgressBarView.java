/*
 * Draws a light gray full circle as the track and a blue arc over it whose sweep is the progress
 * share of 360 degrees; setCurrentProgress clamps the value and invalidates, so onDraw runs again.
 */
package com.welbefen.kit.internal.pan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A download's progress as a ring that fills clockwise from the top, 0 to 100 percent.
 */
public class CircleProgressBarView extends View {

    private static final int MAX = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircleProgressBarView(Context context) {
        this(context, null);
    }

    public CircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 2.5 dp stroke converted to pixels by the screen density; for example, density 2 gives
        // 5 px.
        float stroke = 2.5f * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF13ACF0);
    }

    /** Sets the progress in percent; values outside 0..100 are held to that range. */
    public void setCurrentProgress(int progress) {
        // Example: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is the largest square centred in the view, inset by half the stroke so the
        // stroke stays inside the bounds. Example: 100x60 px with a 5 px stroke gives size 60 and
        // an oval from (22.5, 2.5) to (77.5, 57.5).
        float inset = trackPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f + inset;
        float top = (getHeight() - size) / 2f + inset;
        oval.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawOval(oval, trackPaint);
        // -90 starts the arc at twelve o'clock; progress 25 sweeps 90 degrees clockwise.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, progressPaint);
    }
}
