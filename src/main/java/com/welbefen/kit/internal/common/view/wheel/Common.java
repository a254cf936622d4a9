package com.welbefen.kit.internal.common.view.wheel;

import android.content.Context;

import com.welbefen.kit.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts of the wheel pickers and calendars: days as "yyyy-MM-dd", picked times as
 * "yyyy-MM-dd H:mm" (the hour wheel gives "15:00"), timestamps in seconds.
 */
public final class Common {

    private static final String DAY_FORMAT = "yyyy-MM-dd";
    /**
     * When parsing, HH also takes one-digit hours such as "9:00" from the hour wheel. When
     * formatting, it always writes two digits.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    private Common() {
    }

    /** Seconds since the epoch of a "yyyy-MM-dd H:mm" text, or 0 when it does not parse. */
    public static long dataStrToTimestamp(String dateStr) {
        try {
            // Returns seconds, while timestampToDateStr takes milliseconds.
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault()).parse(dateStr).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String timestampToDateStr(long millis) {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault()).format(new Date(millis));
    }

    public static String dateToStr(Date date) {
        return new SimpleDateFormat(DAY_FORMAT, Locale.getDefault()).format(date);
    }

    public static String timeToStr(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    /** The day key the calendars and the message-date lists share. */
    public static String dateToCustomStr(Date date) {
        return new SimpleDateFormat(DAY_FORMAT, Locale.getDefault()).format(date);
    }

    public static Date dateTimeFromCustomStr(String dateStr) {
        try {
            return new SimpleDateFormat(DAY_FORMAT, Locale.getDefault()).parse(dateStr);
        } catch (ParseException e) {
            // An unparsable text gives null.
            return null;
        }
    }

    public static boolean isInSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /** Every day of the range, first to last; today is given as the "today" label. */
    public static ArrayList<String> buildDays(Context context, TimeRange range) {
        ArrayList<String> days = new ArrayList<String>();
        Calendar day = Calendar.getInstance();
        day.setTime(range.getStart_time());
        Calendar end = Calendar.getInstance();
        end.setTime(range.getEnd_time());
        Calendar today = Calendar.getInstance();
        // The end's own day is always included, even when its time of day is earlier than the
        // start's. For example, a range from 15:00 on one day to 10:00 two days later gives three
        // days.
        while (!day.after(end) || isInSameDay(day, end)) {
            // Today is shown by its label, not its date. WheelUtils.replaceToday turns the label
            // back into a date.
            days.add(isInSameDay(day, today) ? context.getString(R.string.mx_time_today) : dateToStr(day.getTime()));
            day.add(Calendar.DATE, 1);
        }
        return days;
    }

    /** The whole hours of a day, "0:00" to "23:00". */
    public static ArrayList<String> buildNomalHourList() {
        ArrayList<String> hours = new ArrayList<String>();
        for (int i = 0; i < 24; i++) {
            // Hours have no leading zero ("9:00"). showDateHourWheel finds the starting hour by
            // this exact text.
            hours.add(i + ":00");
        }
        return hours;
    }
}
