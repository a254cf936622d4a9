package com.welbefen.kit.internal.im.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Month arithmetic of the chat's "search by date" calendar.
 */
public class CalendarUtils {

    /**
     * Days of a month; month counts from 0 (January) as in Calendar.
     */
    public static int getDaysInMonth(int month, int year) {
        // getActualMaximum follows leap years: month 1 gives 29 in 2024 and 28 in 2023.
        return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * One calendar per month, on its first day, from the given month up to the current one
     * (just the given month when it lies in the future).
     */
    public static List<Calendar> getCalendarList(Calendar start) {
        List<Calendar> months = new ArrayList<Calendar>();
        Calendar month = Calendar.getInstance();
        // clear() drops the current time of day, so every entry is midnight on the first of its
        // month.
        month.clear();
        month.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1);
        Calendar now = Calendar.getInstance();
        // Months are compared as one count, year * 12 + month (March 2024 is 24290), so the end
        // test holds across a change of year.
        int last = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
        // do-while so a start in the future still yields that one month.
        do {
            months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        } while (month.get(Calendar.YEAR) * 12 + month.get(Calendar.MONTH) <= last);
        return months;
    }
}
