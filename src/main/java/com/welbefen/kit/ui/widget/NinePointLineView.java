/*
 * Draws a square 3 x 3 pad and turns one finger trace over it into a digit string. Touch events
 * add point indices in the order reached to selected, and onDraw reads selected, drawing and the
 * finger position to draw the rings, the joining lines and a segment that follows the finger. On
 * lifting, the list becomes a string handed to the hosting activity, and finished keeps the pad
 * closed to input until finishDraw resets every piece of state.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welbefen.kit.internal.screenlock.GesturePasswordActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The gesture password pad: nine points in a 3 x 3 square. A finger run over the points joins
 * them with a line; on lifting, the points passed, as the digits 1 to 9 row by row (for example
 * "1235"), go to the GesturePasswordActivity that holds the view. finishDraw clears the pad.
 */
public class NinePointLineView extends View {

    /**
     * NORMAL_COLOR paints the rings and dots of unselected points; SELECTED_COLOR paints selected
     * points and every line, through linePaint.
     */
    private static final int NORMAL_COLOR = 0xFFBBBBBB;
    private static final int SELECTED_COLOR = 0xFF13ACF0;

    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Point indices 0 to 8, each at most once, in the order the finger reached them; this order
     * decides both the digit string and the lines drawn.
     */
    private final List<Integer> selected = new ArrayList<Integer>();
    /**
     * Last touch position, used only for the segment from the last point to the finger.
     */
    private float fingerX;
    private float fingerY;
    /**
     * True while the finger is down, so the trailing segment is drawn only then.
     */
    private boolean drawing;
    // Once a pattern is handed over the pad takes no input until finishDraw.
    private boolean finished;

    public NinePointLineView(Context context) {
        this(context, null);
    }

    public NinePointLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(SELECTED_COLOR);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Clears the drawn pattern and takes input again. */
    public void finishDraw() {
        selected.clear();
        drawing = false;
        finished = false;
        invalidate();
    }

    /**
     * A third of the shorter side, so the grid stays square and is centred along the longer side;
     * a 300 x 450 view gives a cell of 100 and a vertical margin of (450 - 300) / 2 = 75.
     */
    private float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    /**
     * The column is point % 3 and the row point / 3; in that 300 x 450 view, point 5 is centred at
     * x = 250, y = 75 + 150 = 225.
     */
    private float centerX(int point) {
        return (getWidth() - cell() * 3) / 2 + cell() * (point % 3 + 0.5f);
    }

    private float centerY(int point) {
        return (getHeight() - cell() * 3) / 2 + cell() * (point / 3 + 0.5f);
    }

    /**
     * A quarter of a cell, so a circle spans half its cell and a touch in the gap between circles
     * selects nothing.
     */
    private float radius() {
        return cell() * 0.25f;
    }

    // The point (0 to 8) whose circle the position falls in, or -1.
    private int pointAt(float x, float y) {
        // The circles do not overlap, so at most one can contain the position and the first match
        // is the only one.
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy <= radius() * radius()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true still claims the gesture while it is ignored.
        if (finished) {
            return true;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // DOWN and MOVE are handled alike, so the point under the first touch already
                // counts.
                drawing = true;
                int point = pointAt(fingerX, fingerY);
                // A point passed again keeps its first place; tracing 0, 1, 2, 1 gives "123".
                if (point >= 0 && !selected.contains(point)) {
                    selected.add(point);
                }
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // A lift that touched no point hands nothing over and leaves the pad open.
                if (!selected.isEmpty()) {
                    finished = true;
                    StringBuilder graph = new StringBuilder();
                    // Indices are 0-based and digits 1-based, so the trace 0, 1, 2, 4 becomes
                    // "1235".
                    for (int p : selected) {
                        graph.append(p + 1);
                    }
                    // In any other context the string goes nowhere, yet the pad stays finished
                    // until finishDraw.
                    if (getContext() instanceof GesturePasswordActivity) {
                        ((GesturePasswordActivity) getContext()).handleGesturePwd(graph.toString());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops any partial pattern.
                finishDraw();
                break;
        }
        // Redrawn after each event so the trailing segment tracks the finger.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        // Stroke widths scale with the radius, so the look holds at any view size.
        linePaint.setStrokeWidth(r * 0.2f);
        for (int i = 0; i < 9; i++) {
            boolean on = selected.contains(i);
            // Each point is an outline ring plus a filled dot, the dot larger when selected (0.35
            // against 0.2 of the radius).
            pointPaint.setStyle(Paint.Style.STROKE);
            pointPaint.setStrokeWidth(r * 0.08f);
            pointPaint.setColor(on ? SELECTED_COLOR : NORMAL_COLOR);
            canvas.drawCircle(centerX(i), centerY(i), r, pointPaint);
            pointPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX(i), centerY(i), r * (on ? 0.35f : 0.2f), pointPaint);
        }
        // Lines join consecutive selected points in selection order.
        for (int i = 1; i < selected.size(); i++) {
            int from = selected.get(i - 1);
            int to = selected.get(i);
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), linePaint);
        }
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint);
        }
    }
}
