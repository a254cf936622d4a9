/*
 * Draws one month of a date picker for searching a conversation's messages by date, and turns a
 * tap on a day into a message query for that day. The constructor loads colors and sizes, builds
 * the paints, then setMonthParams fixes the year, month and first day shown and counts the grid
 * rows. onMeasure sizes the view from those rows, and onDraw paints the title, a divider and the
 * day numbers. The selected day lives in the static ConversationSearchByDate.selectedCalendar:
 * drawing reads it and a tap writes it, so every month view shares it.
 */
package com.welbefen.kit.internal.im.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.view.MotionEvent;
import android.view.View;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.view.wheel.Common;
import com.welbefen.kit.internal.im.ConversationController;
import com.welbefen.kit.internal.im.ConversationSearchByDate;
import com.welbefen.kit.internal.im.util.CalendarUtils;
import com.welbefen.kit.utils.ThemeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SimpleMonthView extends View {

    private Context mContext;
    /**
     * Static, so each constructor's reassignment to three times the day text size is shared by all
     * instances. onMeasure adds it as extra space below the grid, and instances created later take
     * it as their starting row height.
     */
    protected static int DEFAULT_HEIGHT = 160;
    protected final static int DEFAULT_NUM_ROWS = 6;

    //month title height
    private int mMouthTitleHeight = 60;
    //month title and day line divider height
    private int mDividerHeight = 60;
    //month title text size
    private int mMonthTextSize = 50;
    //month item text number size
    private int dayNumTextSize = 50;

    private int shallowRadius = 50;

    protected int mPadding = 0;
    /**
     * Field initializers run before the constructor body, so this takes the DEFAULT_HEIGHT left by
     * an earlier constructor (160 for the first instance), not this instance's value.
     */
    protected int mRowHeight = DEFAULT_HEIGHT;
    private int mNumRows = DEFAULT_NUM_ROWS;
    protected int mNumDays = 7;
    /**
     * Last day of the month to draw. setMonthParams sets it to the month length, and
     * calculateNumRows lowers it to today's day number when the shown month is the current one.
     */
    protected int mNumCells = mNumDays;
    private int mWidth;
    private int mMonth;
    private int mYear;
    /**
     * First day drawn, taken from the day-of-month of the constructor's calendar, so the grid may
     * start mid-month.
     */
    private int mStartDay;
    //month title text color
    private int mMonthTextColor;
    //month title divider line color
    private int mDividerLineColor;
    //month item record text dark color
    private int dayNumTextDarkColor;
    //month item no record text light color
    private int dayNumTextLightColor;
    //month item shallow color
    private int dayNumTextShallowColor;


    protected Paint mMonthTitlePaint;
    protected Paint mDividerLinePaint;
    protected Paint mDayNumDarkPaint;
    protected Paint mDayNumShallowPaint;
    protected Paint mDayNumLightPaint;
    private List<String> recordDatas;

    /**
     * Holds the first drawn day; only its weekday is read, to place that day in its column.
     */
    private final Calendar mCalendar;
    /**
     * Fixed to the moment of construction and used as "today" both for drawing and for rejecting
     * future taps.
     */
    private final Calendar currentCalendar;
    private int conversationID;

    public SimpleMonthView(Context context, Calendar calendar, int convsersationID, List<String> recordData) {
        super(context);

        this.mContext = context;
        this.conversationID = convsersationID;
        this.recordDatas = recordData;

        mCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(new Date());
        mMonthTextColor = ThemeUtils.currentColor(context);
        mDividerLineColor = context.getResources().getColor(R.color.simple_calendar_divider_line);
        dayNumTextDarkColor = context.getResources().getColor(R.color.simple_calendar_day_text);
        dayNumTextLightColor = context.getResources().getColor(R.color.simple_no_record_calendar_day_text);
        dayNumTextShallowColor = ThemeUtils.currentColor(context);
        mMouthTitleHeight = (int) context.getResources().getDimension(R.dimen.mx_calendar_month_title_height);
        mDividerHeight = (int) context.getResources().getDimension(R.dimen.mx_calendar_divider_height);
        mMonthTextSize = (int) context.getResources().getDimension(R.dimen.mx_calendar_month_text_size);
        dayNumTextSize = (int) context.getResources().getDimension(R.dimen.mx_calendar_num_text_size);
        shallowRadius = (int) context.getResources().getDimension(R.dimen.mx_calendar_shallow_radios);
        DEFAULT_HEIGHT = dayNumTextSize * 3;
        // Paints need the sizes and colors loaded above, and setMonthParams needs currentCalendar
        // already set because the row count depends on today.
        initView();
        setMonthParams(calendar);
    }

    private void initView() {
        mMonthTitlePaint = new Paint();
        mMonthTitlePaint.setAntiAlias(true);
        mMonthTitlePaint.setTextSize(mMonthTextSize);
        mMonthTitlePaint.setColor(mMonthTextColor);
        mMonthTitlePaint.setTextAlign(Align.LEFT);
        mMonthTitlePaint.setStyle(Style.FILL);
        mMonthTitlePaint.setFakeBoldText(false);

        mDividerLinePaint = new Paint();
        mDividerLinePaint.setAntiAlias(true);
        mDividerLinePaint.setColor(mDividerLineColor);
        mDividerLinePaint.setStyle(Style.FILL);
        mDividerLinePaint.setTextAlign(Align.CENTER);
        mDividerLinePaint.setFakeBoldText(true);

        mDayNumDarkPaint = new Paint();
        mDayNumDarkPaint.setAntiAlias(true);
        mDayNumDarkPaint.setTextSize(dayNumTextSize);
        mDayNumDarkPaint.setColor(dayNumTextDarkColor);
        mDayNumDarkPaint.setStyle(Style.FILL);
        mDayNumDarkPaint.setTextAlign(Align.CENTER);
        mDayNumDarkPaint.setFakeBoldText(false);

        mDayNumShallowPaint = new Paint();
        mDayNumShallowPaint.setAntiAlias(true);
        // Half-size text, because the same paint draws the small "today" label under the number as
        // well as the highlight circle.
        mDayNumShallowPaint.setTextSize(dayNumTextSize / 2);
        mDayNumShallowPaint.setColor(dayNumTextShallowColor);
        mDayNumShallowPaint.setStyle(Style.FILL);
        mDayNumShallowPaint.setTextAlign(Align.CENTER);
        mDayNumShallowPaint.setFakeBoldText(false);

        mDayNumLightPaint = new Paint();
        mDayNumLightPaint.setAntiAlias(true);
        mDayNumLightPaint.setTextSize(dayNumTextSize);
        mDayNumLightPaint.setColor(dayNumTextLightColor);
        mDayNumLightPaint.setStyle(Style.FILL);
        mDayNumLightPaint.setTextAlign(Align.CENTER);
        mDayNumLightPaint.setFakeBoldText(false);
    }

    //month title draw start x and y
    private void drawMonthTitle(Canvas canvas) {

        // Starts the title half a column in, shifted left by half the text size; with a width of
        // 700, no padding and text size 50, x = 50 - 25 = 25.
        int x = (mWidth - mPadding * 2) / (mNumDays * 2) + mPadding - mMonthTextSize / 2;
        int y = mMouthTitleHeight;
        // Calendar months are zero-based, so index 2 becomes "3" and is padded to "03", giving
        // year, a dash, then "03".
        String text = String.valueOf(mMonth + 1);
        if (text.length() == 1) {
            text = "0" + text;
        }
        text = mYear + "-" + text;
        canvas.drawText(text, x, y, mMonthTitlePaint);
    }

    private void drawDividerLine(Canvas canvas) {
        //divider line start x and y
        int startY = mMouthTitleHeight + mDividerHeight / 2;
        int stopX = mWidth;
        int stopY = startY;
        int startX = 0;
        canvas.drawLine(startX, startY, stopX, stopY, mDividerLinePaint);

    }


    private void drawDayNum(Canvas canvas) {
        // Text baseline of the first row: the row's vertical center plus half the text size, below
        // the title and divider bands.
        int y = (mRowHeight + dayNumTextSize) / 2 + mMouthTitleHeight + mDividerHeight;
        // Half a column's width, so that odd multiples of it give column centers.
        int paddingDay = (mWidth - 2 * mPadding) / (2 * mNumDays);
        int dayOffset = findDayOffset();
        int day = mStartDay;

        while (day <= mNumCells) {
            // In the current month, days after today are not drawn.
            if (mYear == currentCalendar.get(Calendar.YEAR) && mMonth == currentCalendar.get(Calendar.MONTH) && day > currentCalendar.get(Calendar.DAY_OF_MONTH)) {
                break;
            }
            // Center of the current column; with a width of 700 and no padding, paddingDay is 50,
            // so column 3 gives 50 * 7 = 350.
            int x = paddingDay * (1 + dayOffset * 2) + mPadding;
            // With no selection yet, today is highlighted; every other day is drawn dark if it has
            // messages and light if not.
            if (ConversationSearchByDate.selectedCalendar == null) {
                if (mYear == currentCalendar.get(Calendar.YEAR) && mMonth == currentCalendar.get(Calendar.MONTH) && day == currentCalendar.get(Calendar.DAY_OF_MONTH)) {
                    mDayNumShallowPaint.setColor(dayNumTextShallowColor);
                    // y is the text baseline, so raising the circle by a third of the text size
                    // centers it roughly on the digits.
                    canvas.drawCircle(x, y - dayNumTextSize / 3, shallowRadius, mDayNumShallowPaint);
                    // The dark paint is shared, so after turning it white here, the other branches
                    // reset it to the dark color before drawing any other day.
                    mDayNumDarkPaint.setColor(Color.WHITE);
                    canvas.drawText(String.format("%d", day), x, y, mDayNumDarkPaint);
                    // The small "today" label goes below the number, a little more than a text
                    // height down.
                    canvas.drawText(mContext.getString(R.string.mx_conversation_search_by_date_today), x, y + dayNumTextSize + shallowRadius / 3, mDayNumShallowPaint);
                } else {
                    mDayNumDarkPaint.setColor(dayNumTextDarkColor);
                    if (hasRecord(mYear, mMonth, day)) {
                        //dark paint
                        canvas.drawText(String.format("%d", day), x, y, mDayNumDarkPaint);
                    } else {
                        //light paint
                        canvas.drawText(String.format("%d", day), x, y, mDayNumLightPaint);
                    }
                }
            } else {
                // Today is not the selected day here, so it keeps its label but gets no circle;
                // the label takes the same dark or light color as the number.
                if (mYear == currentCalendar.get(Calendar.YEAR) && mMonth == currentCalendar.get(Calendar.MONTH) && day == currentCalendar.get(Calendar.DAY_OF_MONTH)) {
                    if (mYear == ConversationSearchByDate.selectedCalendar.get(Calendar.YEAR) && mMonth == ConversationSearchByDate.selectedCalendar.get(Calendar.MONTH) && day == ConversationSearchByDate.selectedCalendar.get(Calendar.DAY_OF_MONTH)) {
                        mDayNumShallowPaint.setColor(dayNumTextShallowColor);
                        canvas.drawCircle(x, y - dayNumTextSize / 3, shallowRadius, mDayNumShallowPaint);
                        mDayNumDarkPaint.setColor(Color.WHITE);
                        canvas.drawText(String.format("%d", day), x, y, mDayNumDarkPaint);
                        canvas.drawText(mContext.getString(R.string.mx_conversation_search_by_date_today), x, y + dayNumTextSize + shallowRadius / 3, mDayNumShallowPaint);
                    } else {
                        mDayNumDarkPaint.setColor(dayNumTextDarkColor);
                        if (hasRecord(mYear, mMonth, day)) {
                            //dark paint
                            mDayNumShallowPaint.setColor(dayNumTextDarkColor);
                            canvas.drawText(String.format("%d", day), x, y, mDayNumDarkPaint);
                        } else {
                            //light paint
                            mDayNumShallowPaint.setColor(dayNumTextLightColor);
                            canvas.drawText(String.format("%d", day), x, y, mDayNumLightPaint);
                        }
                        canvas.drawText(mContext.getString(R.string.mx_conversation_search_by_date_today), x, y + dayNumTextSize + shallowRadius / 3, mDayNumShallowPaint);
                    }
                } else {
                    // Any other day: a circle with no label if it is the selected day, otherwise
                    // plain dark or light text.
                    if (mYear == ConversationSearchByDate.selectedCalendar.get(Calendar.YEAR) && mMonth == ConversationSearchByDate.selectedCalendar.get(Calendar.MONTH) && day == ConversationSearchByDate.selectedCalendar.get(Calendar.DAY_OF_MONTH)) {
                        mDayNumShallowPaint.setColor(dayNumTextShallowColor);
                        canvas.drawCircle(x, y - dayNumTextSize / 3, shallowRadius, mDayNumShallowPaint);
                        mDayNumDarkPaint.setColor(Color.WHITE);
                        canvas.drawText(String.format("%d", day), x, y, mDayNumDarkPaint);
                    } else {
                        mDayNumDarkPaint.setColor(dayNumTextDarkColor);
                        if (hasRecord(mYear, mMonth, day)) {
                            //dark paint
                            canvas.drawText(String.format("%d", day), x, y, mDayNumDarkPaint);
                        } else {
                            //light paint
                            canvas.drawText(String.format("%d", day), x, y, mDayNumLightPaint);
                        }

                    }

                }
            }

            // Moves to the next column, and after the last weekday wraps to column 0 one row
            // lower.
            dayOffset++;
            if (dayOffset == mNumDays) {
                dayOffset = 0;
                y += mRowHeight;
            }
            day++;
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Width comes from the parent as given; height is the rows plus the title and divider
        // bands, plus DEFAULT_HEIGHT of extra space.
        int measureHeight = mRowHeight * mNumRows + mMouthTitleHeight + mDividerHeight + DEFAULT_HEIGHT;
        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Drawing and hit testing both read mWidth, so they depend on this having run.
        mWidth = w;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        drawMonthTitle(canvas);
        drawDividerLine(canvas);
        drawDayNum(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            getDayFromLocation(event.getX(), event.getY());
        }
        // Consuming every event, including ACTION_DOWN, is what lets the view receive the later
        // ACTION_UP.
        return true;
    }

    public void getDayFromLocation(float x, float y) {
        int padding = mPadding;
        if ((x < padding) || (x > (mWidth - mPadding))) {
            return;
        }
        if (y < mMouthTitleHeight + mDividerHeight) {
            return;
        }

        // Row index: the cast applies to the float distance below the header, then integer
        // division by the row height gives the row.
        int yDay = (int) (y - mMouthTitleHeight - mDividerHeight) / mRowHeight;
        // Column from x, minus the start day's column, plus seven per row. With start day 1 in
        // column 3, a tap in column 5 of row 1 gives 1 + 5 - 3 + 7 = 10.
        int day = mStartDay + ((int) ((x - padding) * mNumDays / (mWidth - padding - mPadding))
                - findDayOffset()) + yDay * mNumDays;
        // Rejects cells before the start day or past the month's end, such as the leading empty
        // cells of the first row.
        if (mMonth > 11 || mMonth < 0 || CalendarUtils.getDaysInMonth(mMonth, mYear) < day
                || day < 1 || day < mStartDay) {
            return;
        }

        Calendar dayCalendar = Calendar.getInstance();
        dayCalendar.set(mYear, mMonth, day, 0, 0, 0);

        // Days later than the construction moment cannot be selected.
        if (dayCalendar.after(currentCalendar)) {
            return;
        }

        Calendar nextDayCalendar = Calendar.getInstance();
        // Calendar is lenient by default, so day + 1 past the month's end rolls over into the
        // first day of the next month, giving a one-day range.
        nextDayCalendar.set(mYear, mMonth, day + 1, 0, 0, 0);
        ConversationController.getInstance().handleConversationMsgListByDate(mContext, dayCalendar, nextDayCalendar, conversationID);
        // Stored only after the query is started; the next draw of any month view reads it to
        // place the highlight.
        ConversationSearchByDate.selectedCalendar = dayCalendar;
    }


    private void setMonthParams(Calendar c) {

        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mStartDay = c.get(Calendar.DAY_OF_MONTH);

        mCalendar.set(Calendar.YEAR, mYear);
        mCalendar.set(Calendar.MONTH, mMonth);
        mCalendar.set(Calendar.DAY_OF_MONTH, mStartDay);
        // Day count from CalendarUtils; calculateNumRows may lower it.
        mNumCells = CalendarUtils.getDaysInMonth(mMonth, mYear);


        mNumRows = calculateNumRows();
    }


    private int calculateNumRows() {
        int offset = findDayOffset();

        // Side effect: this lowers mNumCells for the current month, so drawDayNum stops at today
        // as well.
        if (mYear == currentCalendar.get(Calendar.YEAR) && mMonth == currentCalendar.get(Calendar.MONTH)) {
            mNumCells = currentCalendar.get(Calendar.DAY_OF_MONTH);
        }

        // Ceiling of the used cells divided by seven. For start day 1 in column 3 and 31 days, 3 +
        // 31 = 34 gives 4 full rows plus a remainder, so 5 rows.
        int dividend = (offset + (mNumCells - mStartDay + 1)) / mNumDays;
        int remainder = (offset + (mNumCells - mStartDay + 1)) % mNumDays;
        return (dividend + (remainder > 0 ? 1 : 0));
    }

    private int findDayOffset() {
        // Column of the start day, counted from the locale's first weekday: with Monday first (2)
        // and a Sunday (1), 7 + (1 - 2) = 6.
        return (mCalendar.get(Calendar.DAY_OF_WEEK) < mCalendar.getFirstDayOfWeek() ? mNumDays
                : 0)
                + (mCalendar.get(Calendar.DAY_OF_WEEK) - mCalendar.getFirstDayOfWeek());
    }

    // whether the given date is among the dates that have messages
    private boolean hasRecord(int mYear, int mMonth, int mStartDay) {
        Calendar temp = Calendar.getInstance();
        temp.set(mYear, mMonth, mStartDay);
        // Matching is by exact string equality, so the record list must hold dates in the same
        // form that Common.dateToCustomStr produces.
        String day = Common.dateToCustomStr(temp.getTime());
        if (recordDatas.contains(day)) {
            return true;
        } else {
            return false;
        }
    }

}
