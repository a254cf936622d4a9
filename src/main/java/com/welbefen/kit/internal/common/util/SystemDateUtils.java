package com.welbefen.kit.internal.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.R;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the kit shows and sends them. The server speaks ISO 8601; local comparisons use
 * "yyyy-M-d HH:mm:ss" strings; screens show times relative to today (today, yesterday, this year,
 * older). A value that cannot be read gives "" (strings) or 0 (times).
 */
public class SystemDateUtils {

    /**
     * M and d print without padding; parsing also accepts "07".
     */
    public static final String LOCAL_FORMAT = "yyyy-M-d HH:mm:ss";

    /** ISO 8601 (or a millisecond count) to the pattern given, or to milliseconds when it is null. */
    public static String iso8601ToCustomerDate(String iso8601, String pattern) {
        long time = parseIso8601(iso8601);
        // 0 marks failure, so the instant 0 itself also gives "".
        if (time == 0) {
            return "";
        }
        if (pattern == null) {
            return String.valueOf(time);
        }
        return format(time, pattern);
    }

    public static long iso8601FormateTimeToLong(Context context, String iso8601) {
        return parseIso8601(iso8601);
    }

    public static String dateLongToiso8601(long time) {
        // Prints milliseconds and the default zone's offset (yyyy-MM-dd'T'HH:mm:ss.SSSZZ).
        return ISODateTimeFormat.dateTime().print(time);
    }

    /** A local date written in the pattern given, as ISO 8601; "" if it does not match. */
    public static String dateStringToiso8601(String pattern, String date) {
        long time = parse(date, pattern);
        return time == 0 ? "" : dateLongToiso8601(time);
    }

    /** A "yyyy-M-d HH:mm:ss" date in milliseconds. */
    public static long fromDateStringToLong(String date) {
        return parse(date, LOCAL_FORMAT);
    }

    /** An ISO 8601 or "yyyy-M-d HH:mm:ss" date in milliseconds. */
    public static Long fromDateStringFormatToLong(String date) {
        long time = parseIso8601(date);
        // ISO is tried first; a digit-only string is read as milliseconds, and one ISO rejects
        // falls back to the local pattern.
        return time != 0 ? time : parse(date, LOCAL_FORMAT);
    }

    public static String getNowDateString() {
        return format(System.currentTimeMillis(), LOCAL_FORMAT);
    }

    /** first - second in milliseconds, held within the int range. */
    public static int msecDiffer(long first, long second) {
        // Clamped before the cast so the sign cannot wrap: 30 days, 2,592,000,000 ms, becomes
        // Integer.MAX_VALUE (about 24.8 days).
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, first - second));
    }

    /** first - second in milliseconds for two "yyyy-M-d HH:mm:ss" dates. */
    public static int msecDiffer(String first, String second) {
        // A date that cannot be read counts as 0, which makes the difference huge.
        return msecDiffer(fromDateStringToLong(first), fromDateStringToLong(second));
    }

    /** For lists: "HH:mm" today, "yesterday", "MM-dd" this year, "yyyy-MM-dd" before. */
    public static String formateTime(Context context, long time) {
        switch (age(time)) {
            case 0:
                return format(time, "HH:mm");
            case 1:
                return context.getString(R.string.mx_time_yesterday);
            case 2:
                return format(time, "MM-dd");
            default:
                return format(time, "yyyy-MM-dd");
        }
    }

    /** For messages and files: as formateTime, with the time of day on every day. */
    public static String formateTime2(Context context, long time) {
        switch (age(time)) {
            case 0:
                return format(time, "HH:mm");
            case 1:
                return context.getString(R.string.mx_time_yesterday) + " " + format(time, "HH:mm");
            case 2:
                return format(time, "MM-dd HH:mm");
            default:
                return format(time, "yyyy-MM-dd HH:mm");
        }
    }

    /** For circle posts: "today HH:mm", "yesterday HH:mm", else the full date and time. */
    public static String formateTime3(Context context, long time) {
        switch (age(time)) {
            case 0:
                return context.getString(R.string.mx_time_today) + " " + format(time, "HH:mm");
            case 1:
                return context.getString(R.string.mx_time_yesterday) + " " + format(time, "HH:mm");
            default:
                return format(time, "yyyy-MM-dd HH:mm");
        }
    }

    /** For news: "HH:mm" today, the date otherwise. */
    public static String formatNewsTime(Context context, long time) {
        return age(time) == 0 ? format(time, "HH:mm") : format(time, "yyyy-MM-dd");
    }

    /** 0 today, 1 yesterday, 2 earlier this year, 3 before this year (the future counts as today). */
    private static int age(long time) {
        // Midnight today in the default time zone.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        if (time >= day.getTimeInMillis()) {
            return 0;
        }
        // The year is read before stepping back a day; yesterday is checked first, so on 1 January
        // it still shows as yesterday and older days of last year as 3.
        int year = day.get(Calendar.YEAR);
        day.add(Calendar.DAY_OF_MONTH, -1);
        if (time >= day.getTimeInMillis()) {
            return 1;
        }
        day.setTimeInMillis(time);
        return day.get(Calendar.YEAR) == year ? 2 : 3;
    }

    private static String format(long time, String pattern) {
        // A new format each call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    private static long parse(String date, String pattern) {
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(pattern)) {
            return 0;
        }
        try {
            // SimpleDateFormat is lenient by default, so month 13 rolls into the next year, and
            // text after the match is ignored. An IllegalArgumentException from a bad pattern also
            // gives 0.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date).getTime();
        } catch (ParseException | IllegalArgumentException e) {
            return 0;
        }
    }

    private static long parseIso8601(String iso8601) {
        if (TextUtils.isEmpty(iso8601)) {
            return 0;
        }
        if (TextUtils.isDigitsOnly(iso8601)) {
            return Long.parseLong(iso8601);
        }
        try {
            // With no offset in the string, the default time zone applies.
            return new DateTime(iso8601).getMillis();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
