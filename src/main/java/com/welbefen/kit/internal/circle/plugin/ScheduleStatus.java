package com.welbefen.kit.internal.circle.plugin;

import android.content.Context;

import com.welbefen.kit.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * State of a task or activity with a deadline. Tasks take theirs from the server's status string
 * (WBSysUtils.getWBTaskStatus) or COMPLETED when finished; activities get ACTION_ONGOING or
 * ACTION_OVERDUE from their end time. Each state has the colours of the calendar badge's top and
 * bottom parts and a label.
 */
public enum ScheduleStatus {
    /**
     * The ACTION_ states repeat the colours of ONGOING and OVERDUE, but ACTION_OVERDUE has its own
     * label. Separate constants keep task and activity states apart.
     */
    ONGOING(R.color.mx_text_circle_name_color, R.string.mx_schedule_status_ongoing),
    ENDING(R.color.mx_task_state_imminent_expiry_color, R.string.mx_work_circle_task_status_will_expire),
    OVERDUE(R.color.mx_task_state_expired_color, R.string.mx_work_circle_task_status_expired),
    UNSETTING(R.color.mx_darkgrey, R.string.mx_schedule_status_unsetting),
    COMPLETED(R.color.mx_circle_item_task_complete_label, R.string.mx_completed),
    ACTION_ONGOING(R.color.mx_text_circle_name_color, R.string.mx_schedule_status_ongoing),
    ACTION_OVERDUE(R.color.mx_task_state_expired_color, R.string.mx_out_of_date);

    private final int color;
    private final int descId;

    ScheduleStatus(int color, int descId) {
        this.color = color;
        this.descId = descId;
    }

    /**
     * The top and bottom parts always get the same colour.
     */
    public int getTopbg() {
        return color;
    }

    public int getBottombg() {
        return color;
    }

    public String getDesc(Context context) {
        return context.getString(descId);
    }

    /**
     * An activity is overdue once its end time, given in the mx_date_format_y_m_d_h_m_s pattern,
     * has passed; an end time that is missing or does not parse counts as still going.
     */
    public static ScheduleStatus getActionStatus(Context context, String endTime) {
        if (endTime == null || endTime.length() == 0) {
            return ACTION_ONGOING;
        }
        try {
            // The pattern comes from the string resources. The time is read in the device's
            // default time zone.
            SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.mx_date_format_y_m_d_h_m_s));
            long end = format.parse(endTime).getTime();
            // An end time equal to the current millisecond still counts as ongoing.
            return System.currentTimeMillis() > end ? ACTION_OVERDUE : ACTION_ONGOING;
        } catch (ParseException | IllegalArgumentException e) {
            return ACTION_ONGOING;
        }
    }
}
