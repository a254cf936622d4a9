package com.welbefen.kit.health.utils;

import android.content.Context;

import com.welbefen.kit.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates of the pedometer: today's key for the stored step count and times shown in the lists.
 */
public class DateUtils {

    /**
     * Durations in milliseconds. The L keeps the product in long arithmetic.
     */
    private static final long MINUTE = 60 * 1000L;

    private static final long HOUR = 60 * MINUTE;

    /** Now, in the given format. */
    public static String getCurDateTime(SimpleDateFormat format) {
        // The caller supplies the format; each call below builds a new one.
        return format.format(new Date());
    }

    /** Today as yyyy-MM-dd, the day part of a stored "day,steps" value. */
    public static String getcurrentDay() {
        return getCurDateTime(new SimpleDateFormat("yyyy-MM-dd"));
    }

    /**
     * How long ago the time (ms) was: "just now" under a minute, minutes under an hour, hours
     * within today, otherwise the date and time.
     */
    public static String getCurrentTimeSpace(Long time, Context context) {
        if (time == null) {
            return "";
        }
        long span = System.currentTimeMillis() - time;
        // A time in the future gives a negative span, so it also reads as just now.
        if (span < MINUTE) {
            return context.getString(R.string.mx_health_time_just_now);
        }
        if (span < HOUR) {
            // Whole minutes, rounded down: 150 000 ms gives 2.
            return context.getString(R.string.mx_health_time_minutes_ago, span / MINUTE);
        }
        // Midnight at the start of today, in the default time zone.
        Calendar startOfToday = Calendar.getInstance();
        startOfToday.set(Calendar.HOUR_OF_DAY, 0);
        startOfToday.set(Calendar.MINUTE, 0);
        startOfToday.set(Calendar.SECOND, 0);
        startOfToday.set(Calendar.MILLISECOND, 0);
        if (time >= startOfToday.getTimeInMillis()) {
            // A time from today at least an hour ago: 5 400 000 ms gives 1.
            return context.getString(R.string.mx_health_time_hours_ago, span / HOUR);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }
}
