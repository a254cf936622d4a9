package com.welbefen.kit.internal.common.view.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.welbefen.kit.internal.common.view.calendar.bean.Calendar;
import com.welbefen.kit.internal.common.view.calendar.bean.CalendarViewDelegate;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * A month calendar: a title row ("yyyy-MM" between "<" and ">", which step to the previous and
 * next month), a row of weekday names from Sunday, then six week rows, all rows of equal height
 * and the seven columns of equal width. Today is ringed, the picked day filled, and days listed in
 * CalendarViewDelegate.mSchemeDate carry a dot in their scheme colour. Tapping a day picks it and
 * reports it; a long press reports it to the long-click listener.
 */
public class CalendarView extends View {

    public interface OnDateSelectedListener {
        /** click is true when the user picked the day. */
        void onDateSelected(Calendar calendar, boolean click);
    }

    public interface OnDateLongClickListener {
        void onDateLongClick(Calendar calendar);
    }

    private static final int ROWS = 8;
    private static final int ACCENT = 0xFF13ACF0;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final String[] weekdays = new String[7];
    private OnDateSelectedListener selectedListener;
    private OnDateLongClickListener longClickListener;
    private boolean preventLongPressedSelected;
    // The month shown and the picked day.
    private int year;
    private int month;
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        String[] shortWeekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            weekdays[i] = shortWeekdays[java.util.Calendar.SUNDAY + i];
        }
        java.util.Calendar today = java.util.Calendar.getInstance();
        year = selectedYear = today.get(java.util.Calendar.YEAR);
        month = selectedMonth = today.get(java.util.Calendar.MONTH) + 1;
        selectedDay = today.get(java.util.Calendar.DAY_OF_MONTH);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int day = dayAt(e.getX(), e.getY());
                if (day > 0 && longClickListener != null) {
                    longClickListener.onDateLongClick(bean(year, month, day));
                    if (!preventLongPressedSelected) {
                        select(day);
                    }
                }
            }
        });
    }

    public void setDateSelectedListener(OnDateSelectedListener listener) {
        this.selectedListener = listener;
    }

    /** preventLongPressedSelected: a long press only reports the day, it does not pick it. */
    public void setDateLongClickListener(OnDateLongClickListener listener, boolean preventLongPressedSelected) {
        this.longClickListener = listener;
        this.preventLongPressedSelected = preventLongPressedSelected;
    }

    /** Shows the marks of CalendarViewDelegate.mSchemeDate anew. */
    public void setSchemeDate() {
        invalidate();
    }

    private float cellWidth() {
        return getWidth() / 7f;
    }

    private float cellHeight() {
        return getHeight() / (float) ROWS;
    }

    // Column (0 = Sunday) of the month's first day.
    private int firstColumn() {
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        return first.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
    }

    private int daysInMonth() {
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        return first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    // The day of the shown month at a point, or 0.
    private int dayAt(float x, float y) {
        int row = (int) (y / cellHeight()) - 2;
        int column = (int) (x / cellWidth());
        if (row < 0 || column < 0 || column > 6) {
            return 0;
        }
        int day = row * 7 + column - firstColumn() + 1;
        return day >= 1 && day <= daysInMonth() ? day : 0;
    }

    private void onTap(float x, float y) {
        if (y < cellHeight()) {
            if (x < cellWidth()) {
                stepMonth(-1);
            } else if (x > getWidth() - cellWidth()) {
                stepMonth(1);
            }
            return;
        }
        int day = dayAt(x, y);
        if (day > 0) {
            select(day);
        }
    }

    private void select(int day) {
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
        invalidate();
        if (selectedListener != null) {
            selectedListener.onDateSelected(bean(year, month, day), true);
        }
    }

    private void stepMonth(int step) {
        month += step;
        if (month < 1) {
            month = 12;
            year--;
        } else if (month > 12) {
            month = 1;
            year++;
        }
        invalidate();
    }

    private static Calendar bean(int year, int month, int day) {
        java.util.Calendar today = java.util.Calendar.getInstance();
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setCurrentDay(today.get(java.util.Calendar.YEAR) == year
                && today.get(java.util.Calendar.MONTH) + 1 == month
                && today.get(java.util.Calendar.DAY_OF_MONTH) == day);
        return calendar;
    }

    // The scheme colour of a marked day, or 0 when the day carries no mark.
    private int schemeColor(int day) {
        for (Calendar scheme : CalendarViewDelegate.mSchemeDate) {
            if (scheme.getYear() == year && scheme.getMonth() == month && scheme.getDay() == day) {
                return scheme.getSchemeColor() != 0 ? scheme.getSchemeColor() : ACCENT;
            }
        }
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width * ROWS / 7, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = cellWidth();
        float ch = cellHeight();
        textPaint.setTextSize(Math.min(cw, ch) * 0.38f);
        float textOffset = -(textPaint.ascent() + textPaint.descent()) / 2f;
        textPaint.setColor(Color.BLACK);
        canvas.drawText("<", cw / 2, ch / 2 + textOffset, textPaint);
        canvas.drawText(">", getWidth() - cw / 2, ch / 2 + textOffset, textPaint);
        canvas.drawText(String.format(Locale.US, "%d-%02d", year, month), getWidth() / 2f, ch / 2 + textOffset, textPaint);
        textPaint.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(weekdays[i], cw * (i + 0.5f), ch * 1.5f + textOffset, textPaint);
        }
        java.util.Calendar today = java.util.Calendar.getInstance();
        boolean thisMonth = today.get(java.util.Calendar.YEAR) == year && today.get(java.util.Calendar.MONTH) + 1 == month;
        int first = firstColumn();
        float radius = Math.min(cw, ch) * 0.4f;
        for (int day = 1; day <= daysInMonth(); day++) {
            int cell = first + day - 1;
            float cx = cw * (cell % 7 + 0.5f);
            float cy = ch * (cell / 7 + 2.5f);
            boolean selected = selectedYear == year && selectedMonth == month && selectedDay == day;
            if (selected) {
                markPaint.setStyle(Paint.Style.FILL);
                markPaint.setColor(ACCENT);
                canvas.drawCircle(cx, cy, radius, markPaint);
            } else if (thisMonth && today.get(java.util.Calendar.DAY_OF_MONTH) == day) {
                markPaint.setStyle(Paint.Style.STROKE);
                markPaint.setStrokeWidth(radius * 0.08f);
                markPaint.setColor(ACCENT);
                canvas.drawCircle(cx, cy, radius, markPaint);
            }
            textPaint.setColor(selected ? Color.WHITE : Color.BLACK);
            canvas.drawText(String.valueOf(day), cx, cy + textOffset, textPaint);
            int color = schemeColor(day);
            if (color != 0) {
                markPaint.setStyle(Paint.Style.FILL);
                markPaint.setColor(selected ? Color.WHITE : color);
                canvas.drawCircle(cx, cy + radius * 0.7f, radius * 0.1f, markPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
