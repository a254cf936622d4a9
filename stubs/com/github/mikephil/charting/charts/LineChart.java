// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart: draws the values as a
// polyline over their x labels; a touch highlights the nearest value and shows the marker view on it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * Draws the values as a white polyline with dots and the x labels under it, scaled from zero up to
 * the largest value, and highlights the column under a touch on down and move. Unlike
 * MPAndroidChart's LineChart, it draws no axes, grid, legend or description, and with no data it
 * draws nothing instead of a no-data text.
 */
public class LineChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private MarkerView markerView;
    private int highlighted = -1;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
        paint.setTextSize(24);
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = -1;
        invalidate();
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    private float x(int i, int count) {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * (i + 0.5f) / count;
    }

    private float y(float val, float max) {
        float top = getPaddingTop() + 40;
        float bottom = getHeight() - getPaddingBottom() - 40;
        return max <= 0 ? bottom : bottom - (bottom - top) * val / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getYVals().isEmpty()) {
            return;
        }
        List<Entry> vals = data.getYVals();
        int count = vals.size();
        float max = 0;
        for (Entry e : vals) {
            max = Math.max(max, e.getVal());
        }
        paint.setColor(Color.WHITE);
        for (int i = 0; i < count; i++) {
            float x = x(i, count);
            float y = y(vals.get(i).getVal(), max);
            if (i > 0) {
                canvas.drawLine(x(i - 1, count), y(vals.get(i - 1).getVal(), max), x, y, paint);
            }
            canvas.drawCircle(x, y, 6, paint);
            if (i < data.getXVals().size()) {
                String label = data.getXVals().get(i);
                canvas.drawText(label, x - paint.measureText(label) / 2, getHeight() - getPaddingBottom() - 8, paint);
            }
        }
        if (markerView != null && highlighted >= 0 && highlighted < count) {
            Entry e = vals.get(highlighted);
            markerView.refreshContent(e, new Highlight());
            markerView.draw(canvas, x(highlighted, count), y(e.getVal(), max));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || data.getYVals().isEmpty()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            int count = data.getYVals().size();
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            int i = width <= 0 ? 0 : (int) ((event.getX() - getPaddingLeft()) * count / width);
            highlighted = Math.max(0, Math.min(count - 1, i));
            invalidate();
        }
        return true;
    }
}
