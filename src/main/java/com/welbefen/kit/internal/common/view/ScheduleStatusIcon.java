/*
 * Shows a schedule entry as a small calendar icon made of a vertical stack of three centred 12dp
 * text views: the month on top, the day in the middle and a status description at the bottom.
 * setScheduleStauts sets the top and bottom backgrounds from a ScheduleStatus, and it must come
 * before setDate, which reads that status for the bottom text. Both setters return this for
 * chaining.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.plugin.ScheduleStatus;
import com.welbefen.kit.utils.logutils.MXLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScheduleStatusIcon extends LinearLayout {

	private Context context;

	ScheduleStatus scheduleStatus;

	TextView top;

	TextView bottom;

	TextView text;

	public ScheduleStatusIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(VERTICAL);
		this.context = context;

		int iconTextColor = context.getResources().getColor(R.color.mx_white);

		int contentTextColor = context.getResources().getColor(R.color.mx_black);

		top = new TextView(context);
		top.setGravity(Gravity.CENTER);
		top.setTextColor(iconTextColor);
		top.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		bottom = new TextView(context);
		bottom.setGravity(Gravity.CENTER);
		bottom.setTextColor(iconTextColor);
		bottom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(contentTextColor);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		// The children are added in the order top, text, bottom, so the day sits between the two
		// backgrounds set by setScheduleStauts.
		addView(top);
		addView(text);
		addView(bottom);
	}

	public ScheduleStatusIcon setScheduleStauts(ScheduleStatus scheduleStatus) {
		this.scheduleStatus = scheduleStatus;
		int top_resource = scheduleStatus.getTopbg();
		int bottom_resource = scheduleStatus.getBottombg();

		top.setBackgroundResource(top_resource);
		bottom.setBackgroundResource(bottom_resource);
		text.setBackgroundResource(R.drawable.mx_scheduel_status_content);
		return this;
	}

	public ScheduleStatusIcon setDate(String date) {
		// The month and day may have one or two digits. A null or empty string shows mx_unknow in
		// the middle, and a string that fails to parse is logged and leaves all three texts
		// unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm:ss");

		try {
			if (null != date && !date.equals("")) {
				Date d = sdf.parse(date);
				Calendar rightNow = Calendar.getInstance();
				rightNow.setTime(d);

				// Calendar months count from 0, so March is read as 2 and shown as 3.
				int month = rightNow.get(Calendar.MONTH) + 1;// 某年某月
				int day = rightNow.get(Calendar.DATE);// 某月的某一天

				top.setText(month + context.getResources().getString(R.string.mx_calendar_year));
				text.setText(String.valueOf(day));
				bottom.setText(scheduleStatus.getDesc(context));
			} else {
				text.setText(R.string.mx_unknow);
			}

		} catch (ParseException e) {
			MXLog.e("mx_app_warning", e);
		}

		return this;
	}
}
