package com.welbefen.kit.internal.common.view.calendar.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared with the calendar view: the days that carry a mark.
 */
public class CalendarViewDelegate {

    public static final List<Calendar> mSchemeDate = new ArrayList<>();
}
