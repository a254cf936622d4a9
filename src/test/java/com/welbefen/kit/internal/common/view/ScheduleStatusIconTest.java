/*
 * Builds a ScheduleStatusIcon from the test application's context with chained setters, then reads
 * the day and the status text from its second and third child views.
 */
package com.welbefen.kit.internal.common.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.plugin.ScheduleStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The task badge job: the calendar badge shows a task's due day and, under it, its state. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleStatusIconTest {

    @Test
    public void badgeShowsDueDayAndState() {
        Context context = RuntimeEnvironment.getApplication();
        ScheduleStatusIcon icon = new ScheduleStatusIcon(context, null)
                .setScheduleStauts(ScheduleStatus.OVERDUE)
                .setDate("2020-3-7 09:05:00");

        // The day of month comes from the third field of the date string, here 7.
        assertEquals("7", ((TextView) icon.getChildAt(1)).getText().toString());
        // OVERDUE maps to the expired task status string from the kit's resources.
        assertEquals(context.getString(R.string.mx_work_circle_task_status_expired),
                ((TextView) icon.getChildAt(2)).getText().toString());
    }
}
