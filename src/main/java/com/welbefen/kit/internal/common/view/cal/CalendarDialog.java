/*
 * Dialog for picking a date on scrollable wheels for year, month and day, plus hour and minute,
 * hour alone, or no time, depending on two flags. onCreate parses the optional starting text with
 * a pattern picked by those flags, fills each wheel with labels and turns each wheel to the parsed
 * moment, or to now. Pressing OK reads the wheels back, turns the month label into its 1-based
 * number and joins the parts with localized year and month suffixes into one string for the
 * listener. If the listener throws IllegalFieldValueException, a toast is shown and the dialog
 * stays open. The click handler reads the month labels that onCreate loads, so onCreate must run
 * before OK is handled.
 */
package com.welbefen.kit.internal.common.view.cal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WBSysUtils;

import java.util.Calendar;

import org.joda.time.IllegalFieldValueException;

public class CalendarDialog extends Dialog {

    /**
     * Used to read string resources, both the date patterns for parsing and the suffixes for the
     * result.
     */
    private Context context;
    private String title;
    /**
     * Starting date text; when it is null or blank the wheels start at the current time instead.
     */
    private String timeString;// 设置的时间
    /**
     * Receives the built date string and may reject it by throwing IllegalFieldValueException.
     */
    private CalendarDialogListener listener;// 自定义监听器

    private WheelView yearWheel;
    private WheelView motherWheel;
    private WheelView dayWheel;

    /**
     * First year offered; onCreate increments it while filling the year list, so afterwards it
     * equals to.
     */
    private int from = 1900;
    /**
     * Exclusive upper bound: to - from gives 200 years, 1900 through 2099.
     */
    private int to = 2100;

    // 时分
    private WheelView hoursWheel;
    private WheelView minutesWheel;
    /**
     * True shows both the hour and minute wheels and takes precedence over isHour; the first
     * constructor keeps this default.
     */
    private boolean isNeedTime = true;
    /**
     * Only consulted when isNeedTime is false; it then shows the hour wheel alone.
     */
    private boolean isHour = false;

    // 月份信息
    private String[] monthes;

    /**
     * Date-and-time mode, since isNeedTime keeps its default of true.
     */
    public CalendarDialog(Context context, int theme, String title, String timeString,
                          CalendarDialogListener wheelListener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.timeString = timeString;
        this.listener = wheelListener;
    }

    // 也不显示时间
    public CalendarDialog(Context context, int theme, String title, String timeString, boolean isNeedTime,
                          CalendarDialogListener wheelListener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.timeString = timeString;
        this.listener = wheelListener;
        this.isNeedTime = isNeedTime;
    }

    // 可显示时间和小时（针对按小时显示时间的项目）
    public CalendarDialog(Context context, int theme, String title, String timeString, boolean isNeedTime, boolean isHour,
                          CalendarDialogListener wheelListener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.timeString = timeString;
        this.listener = wheelListener;
        this.isNeedTime = isNeedTime;
        this.isHour = isHour;
    }

    /**
     * Builds the wheels and positions them; each wheel is found by matching the label built from
     * the parsed calendar against its own label array.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mx_calendar);

        // A null title falls back to the default "select date" string resource.
        TextView tv_title = (TextView) findViewById(R.id.dialog_title);
        if (title != null) {
            tv_title.setText(title);
        } else {
            tv_title.setText(R.string.mx_plx_selected_date);
        }
        // Both buttons share one listener, which branches on the view id.
        Button calone = (Button) findViewById(R.id.ok);
        Button calcancel = (Button) findViewById(R.id.cancel);

        calone.setOnClickListener(onclickListener);
        calcancel.setOnClickListener(onclickListener);

        // Starts at now and is replaced only for non-blank text: isNeedTime parses with the
        // year-month-day-hour-minute pattern, otherwise isHour uses year-month-day-hour, otherwise
        // year-month-day.
        Calendar calendar = Calendar.getInstance();
        if (timeString != null && timeString.trim().length() > 0) {
            if (isNeedTime) {
                calendar.setTime(WBSysUtils.parseDateTime(timeString, context.getString(R.string.mx_date_format_y_m_d_h_m)));
            } else {
                if (isHour) {
                    calendar.setTime(WBSysUtils.parseDateTime(timeString, context.getString(R.string.mx_date_format_y_m_d_h)));
                } else {
                    calendar.setTime(WBSysUtils.parseDateTime(timeString,context.getString(R.string.mx_date_format_y_m_d)));
                }
            }
        }

        String yearString = String.valueOf(calendar.get(Calendar.YEAR));
        monthes = getContext().getResources().getStringArray(R.array.mx_wheel_date_month);
        // Calendar.MONTH is zero-based and indexes the label array directly, so March gives index
        // 2 and monthes[2].
        String monthString = monthes[calendar.get(Calendar.MONTH)];
        // Built with the same day suffix as the entries of days, so the lookup further down can
        // find it.
        String dayString = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + context.getResources().getString(R.string.mx_calendar_day);

        int yearCount = to - from;
        String[] years = new String[yearCount];
        for (int i = 0; i < years.length; i++) {
            years[i] = String.valueOf(from);
            from++;
        }

        // Every month gets 31 day labels; combinations such as 30 February reach the listener,
        // which may reject them.
        String[] days = new String[31];
        for (int i = 0; i < days.length; i++) {
            days[i] = (i + 1) + context.getResources().getString(R.string.mx_calendar_day);
        }

        yearWheel = (WheelView) findViewById(R.id.year);
        motherWheel = (WheelView) findViewById(R.id.month);
        dayWheel = (WheelView) findViewById(R.id.day);
        hoursWheel = (WheelView) findViewById(R.id.hours);
        minutesWheel = (WheelView) findViewById(R.id.minute);

        // Cyclic wheels wrap around, so scrolling past the last year returns to 1900.
        yearWheel.setCyclic(true);
        motherWheel.setCyclic(true);
        dayWheel.setCyclic(true);

        yearWheel.setAdapter(new StrericWheelAdapter(years));
        motherWheel.setAdapter(new StrericWheelAdapter(monthes));
        dayWheel.setAdapter(new StrericWheelAdapter(days));

        yearWheel.setInterpolator(new AnticipateOvershootInterpolator());
        motherWheel.setInterpolator(new AnticipateOvershootInterpolator());
        dayWheel.setInterpolator(new AnticipateOvershootInterpolator());

        // 是否显示时分
        if (isNeedTime) { // 显示时分

            // Zero-padded exactly like the hour and minute labels so the string lookups match,
            // e.g. 9 o'clock becomes "09" and resolves to index 9.
            String hourString = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
            String minuteString = String.format("%02d", calendar.get(Calendar.MINUTE));

            hoursWheel.setVisibility(View.VISIBLE);
            minutesWheel.setVisibility(View.VISIBLE);

            hoursWheel.setCyclic(true);
            minutesWheel.setCyclic(true);

            String[] hours = new String[24];
            for (int i = 0; i < hours.length; i++) {
                hours[i] = String.format("%02d", i);
            }

            String[] minutes = new String[60];
            for (int i = 0; i < minutes.length; i++) {
                minutes[i] = String.format("%02d", i);
            }

            hoursWheel.setAdapter(new StrericWheelAdapter(hours));
            minutesWheel.setAdapter(new StrericWheelAdapter(minutes));

            hoursWheel.setInterpolator(new AnticipateOvershootInterpolator());
            minutesWheel.setInterpolator(new AnticipateOvershootInterpolator());

            // 定位时分
            int currentHourIndex = 0;
            // If no label matches, index 0 is kept, which selects 00.
            for (int a = 0; a < hours.length; a++) {
                if (hourString.equals(hours[a])) {
                    currentHourIndex = a;
                    break;
                }
            }

            int currentMinuteIndex = 0;
            for (int a = 0; a < minutes.length; a++) {
                if (minuteString.equals(minutes[a])) {
                    currentMinuteIndex = a;
                    break;
                }
            }
            hoursWheel.setCurrentItem(currentHourIndex);
            minutesWheel.setCurrentItem(currentMinuteIndex);
        }else {
            // Hour-only mode: the minute wheel is hidden and only the hour is read back on OK.
            if(isHour) {// 显示时

                String hourString = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));

                hoursWheel.setVisibility(View.VISIBLE);

                hoursWheel.setCyclic(true);

                String[] hours = new String[24];
                for (int i = 0; i < hours.length; i++) {
                    hours[i] = String.format("%02d", i);
                }

                hoursWheel.setAdapter(new StrericWheelAdapter(hours));

                hoursWheel.setInterpolator(new AnticipateOvershootInterpolator());

                // 定位时
                int currentHourIndex = 0;
                for (int a = 0; a < hours.length; a++) {
                    if (hourString.equals(hours[a])) {
                        currentHourIndex = a;
                        break;
                    }
                }

                hoursWheel.setCurrentItem(currentHourIndex);
                hoursWheel.setVisibility(View.VISIBLE);
                minutesWheel.setVisibility(View.GONE);
            }else {// 不显示时分
                hoursWheel.setVisibility(View.GONE);
                minutesWheel.setVisibility(View.GONE);
            }

        }

        // 定位年月日
        int currentYearIndex = 0;
        // A year outside 1900–2099 matches nothing and leaves the wheel on index 0, which is 1900.
        for (int a = 0; a < years.length; a++) {
            if (yearString.equals(years[a])) {
                currentYearIndex = a;
                break;
            }
        }

        int currentMonthIndex = 0;
        for (int a = 0; a < monthes.length; a++) {
            if (monthString.equals(monthes[a])) {
                currentMonthIndex = a;
                break;
            }
        }

        int currentDayIndex = 0;
        for (int a = 0; a < days.length; a++) {
            if (dayString.equals(days[a])) {
                currentDayIndex = a;
                break;
            }
        }

        // Positions are set only after the adapters are attached, because each index refers into
        // its adapter's labels.
        yearWheel.setCurrentItem(currentYearIndex);
        motherWheel.setCurrentItem(currentMonthIndex);
        dayWheel.setCurrentItem(currentDayIndex);

    }

    /**
     * Shared by the OK and Cancel buttons; OK dismisses only after the listener accepts the
     * result.
     */
    View.OnClickListener onclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ok) {
                String year = yearWheel.getCurrentItemValue();
                String mother = motherWheel.getCurrentItemValue();
                // Defaults to 1 if no label matches; the loop does not break, so the last
                // case-insensitive match wins, e.g. the label at index 2 gives 3.
                int monthNum = 1;
                for (int i = 0; i < monthes.length; i++) {
                    if (monthes[i].equalsIgnoreCase(mother)) {
                        monthNum = i + 1;
                    }
                }
                // Unpadded, so March is "3", unlike hour and minute, which keep their two-digit
                // labels.
                String month = String.valueOf(monthNum);
                // The day label already carries the day suffix, so nothing is appended after it.
                String day = dayWheel.getCurrentItemValue();

                // 判断是否显示时分
                if (isNeedTime) {
                    String hour = hoursWheel.getCurrentItemValue();
                    String minute = minutesWheel.getCurrentItemValue();

                    try {
                        // Produces year, year suffix, month, month suffix, day label, a space,
                        // then "hour:minute", e.g. 2020, 3, day 5, "09", "07" give 2020·3·5-label
                        // 09:07 with the localized suffixes between them.
                        listener.selectedDate(year + context.getResources().getString(R.string.mx_calendar_year) + month + context.getResources().getString(R.string.mx_calendar_month)
                                + day + " " + hour + ":" + minute);
                    } catch (IllegalFieldValueException e) {
                        // Returning before dismiss keeps the dialog open so the user can pick
                        // again.
                        WBSysUtils.toast(getContext(), getContext().getString(R.string.mx_toast_dateformat_invalid_reselect), Toast.LENGTH_SHORT);
                        return;
                    }

                } else {
                    if (isHour) { // 没有分，有时

                        String hour = hoursWheel.getCurrentItemValue();

                        try {
                            // Same format as above, but ending after the hour label with no colon
                            // or minutes.
                            listener.selectedDate(year + context.getResources().getString(R.string.mx_calendar_year) + month + context.getResources().getString(R.string.mx_calendar_month)
                                    + day + " " + hour);
                        } catch (IllegalFieldValueException e) {
                            WBSysUtils.toast(getContext(), getContext().getString(R.string.mx_toast_dateformat_invalid_reselect), Toast.LENGTH_SHORT);
                            return;
                        }
                    } else {// 没有时分

                        try {
                            // Date only: the string ends with the day label.
                            listener.selectedDate(year + context.getResources().getString(R.string.mx_calendar_year) + month + context.getResources().getString(R.string.mx_calendar_month)
                                    + day);
                        } catch (IllegalFieldValueException e) {
                            WBSysUtils.toast(getContext(), getContext().getString(R.string.mx_toast_dateformat_invalid_reselect), Toast.LENGTH_SHORT);
                            return;
                        }

                    }

                }

                // Reached only when the listener returned normally.
                dismiss();
            } else if (id == R.id.cancel) {
                // Cancel closes the dialog without calling the listener.
                dismiss();
            }
        }

    };

}
