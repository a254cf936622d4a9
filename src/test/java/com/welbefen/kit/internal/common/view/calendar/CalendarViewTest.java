/*
 * Lays a CalendarView out at a fixed size, taps the cell of the 15th of the current month and
 * checks the listener gets exactly one pick, flagged as a click, with that year, month and day.
 */
package com.welbefen.kit.internal.common.view.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welbefen.kit.internal.common.view.calendar.bean.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The calendar job: a day tapped in the month shown is reported as picked, with its date. */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

    @Test
    public void tappedDayIsReportedAsPicked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarView view = new CalendarView(activity);
        final List<Calendar> picked = new ArrayList<Calendar>();
        final List<Boolean> clicks = new ArrayList<Boolean>();
        view.setDateSelectedListener(new CalendarView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Calendar calendar, boolean click) {
                picked.add(calendar);
                clicks.add(click);
            }
        });
        // Seven 100 px columns; a title row, a weekday row, then the weeks, each 100 px high.
        view.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 700, 800);

        // The assertions expect the view to open on the current month, so its first day is taken
        // from today's date.
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.set(java.util.Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK minus SUNDAY gives the 1st's column, 0 for Sunday to 6 for Saturday, and
        // adding 14 moves two week rows down to the 15th; a Wednesday 1st gives 3 + 14 = 17,
        // column 3, week row 2.
        int cell = first.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY + 14;
        // Each tap hits the centre of its 100 px cell, and 2 is added to the row to skip the title
        // and weekday rows; cell 17 gives x 350, y 450.
        tap(view, (cell % 7) * 100 + 50, (cell / 7 + 2) * 100 + 50);

        assertEquals(1, picked.size());
        assertTrue(clicks.get(0));
        assertEquals(first.get(java.util.Calendar.YEAR), picked.get(0).getYear());
        // java.util.Calendar months start at 0, the view's Calendar bean at 1.
        assertEquals(first.get(java.util.Calendar.MONTH) + 1, picked.get(0).getMonth());
        assertEquals(15, picked.get(0).getDay());
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the looper runs any work the view posted from the touch before the assertions
        // read the results.
        ShadowLooper.idleMainLooper();
    }
}
