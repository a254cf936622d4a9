package com.welbefen.kit.internal.common.view.calendar.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A day shown by the calendar view (month 1-based), with the marks (schemes) put on it.
 */
public class Calendar implements Serializable {

    private int year;
    private int month;
    private int day;
    private boolean currentDay;
    private String scheme;
    private int schemeColor;
    private List<Scheme> schemes;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public boolean isCurrentDay() {
        return currentDay;
    }

    public void setCurrentDay(boolean currentDay) {
        this.currentDay = currentDay;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setSchemeColor(int schemeColor) {
        this.schemeColor = schemeColor;
    }

    public int getSchemeColor() {
        return schemeColor;
    }

    public List<Scheme> getSchemes() {
        return schemes;
    }

    public void addScheme(Scheme item) {
        if (schemes == null) {
            schemes = new ArrayList<>();
        }
        schemes.add(item);
    }

    /**
     * One mark on a day.
     */
    public static class Scheme implements Serializable {
    }
}
