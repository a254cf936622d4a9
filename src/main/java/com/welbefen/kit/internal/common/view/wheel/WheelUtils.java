/*
 * Builds bottom-sheet wheel pickers on one shared layout. Each public picker inflates the layout,
 * sets up one or two wheels, and passes a Picked callback to show, which wires the OK and cancel
 * buttons and opens a new BottomDialog. On OK the dialog closes and the wheels are read at that
 * moment. The resulting text is stored as the OK view's tag before the OK listener runs, so the
 * listener reads it with getTag(). replaceToday is separate from the pickers: it swaps the
 * localized "today" label in any string for today's date text.
 */
package com.welbefen.kit.internal.common.view.wheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welbefen.kit.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Bottom wheel pickers. The OK listener is called with the OK view, whose tag holds the picked
 * text; the cancel listener (may be null) is called when the sheet is cancelled.
 */
public final class WheelUtils {

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private WheelUtils() {
    }

    /** One wheel over the given items, under a title. */
    public static void showCustomWheel(Context context, String title, List<String> items,
                                       View.OnClickListener okListener, View.OnClickListener cancelListener) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.mx_date_hour_wheel_layout, null);
        TextView titleView = (TextView) contentView.findViewById(R.id.tv_title);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        // The layout is shared with the date-hour picker, so its right wheel must be hidden to
        // leave a single wheel.
        contentView.findViewById(R.id.mx_wv_right).setVisibility(View.GONE);
        final WheelView wheel = (WheelView) contentView.findViewById(R.id.mx_wv_left);
        wheel.setItems(items, 0);
        show(context, contentView, okListener, cancelListener, new Picked() {
            @Override
            public String value() {
                // The wheel is read when OK is pressed, not when the sheet is built, so the value
                // follows the user's scrolling.
                return wheel.getSelectedItem();
            }
        });
    }

    /**
     * A day wheel (today for a year on, today shown by its label) and an hour wheel; the picked
     * text is "day H:00", starting at the next whole hour of today.
     */
    public static void showDateHourWheel(Context context, View.OnClickListener okListener,
                                         View.OnClickListener cancelListener) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.mx_date_hour_wheel_layout, null);
        final WheelView dayWheel = (WheelView) contentView.findViewById(R.id.mx_wv_left);
        final WheelView hourWheel = (WheelView) contentView.findViewById(R.id.mx_wv_right);
        TimeRange range = new TimeRange();
        // One Calendar gives both ends of the range: its time is taken as the start before add
        // moves it on one year for the end.
        Calendar end = Calendar.getInstance();
        range.setStart_time(end.getTime());
        end.add(Calendar.YEAR, 1);
        range.setEnd_time(end.getTime());
        ArrayList<String> hours = Common.buildNomalHourList();
        // Adding one hour rolls over the day as well, so at 23:40 the next hour is 0.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.HOUR_OF_DAY, 1);
        dayWheel.setItems(Common.buildDays(context, range), 0);
        // At 14:35 this looks up "15:00". indexOf returns -1 when the hour list holds no entry in
        // that unpadded form, and setItems then decides what is shown.
        hourWheel.setItems(hours, hours.indexOf(next.get(Calendar.HOUR_OF_DAY) + ":00"));
        show(context, contentView, okListener, cancelListener, new Picked() {
            @Override
            public String value() {
                // Day and hour are joined by one space, for example the day label, a space, then
                // "15:00".
                return dayWheel.getSelectedItem() + " " + hourWheel.getSelectedItem();
            }
        });
    }

    /** The text with the "today" label replaced by today's date. */
    public static String replaceToday(Context context, String dateStr) {
        String today = context.getString(R.string.mx_time_today);
        // A null input comes back as null, and text without the label comes back unchanged.
        if (dateStr == null || !dateStr.contains(today)) {
            return dateStr;
        }
        // String.replace swaps every occurrence of the label, not just the first.
        return dateStr.replace(today, Common.dateToStr(Calendar.getInstance().getTime()));
    }

    /**
     * Lets show read the picked text lazily, after the user has scrolled, without knowing how many
     * wheels there are.
     */
    private interface Picked {
        String value();
    }

    private static void show(Context context, View contentView, final View.OnClickListener okListener,
                             final View.OnClickListener cancelListener, final Picked picked) {
        final BottomDialog dialog = new BottomDialog(context, R.style.ActionSheetDialogStyle);
        // Neither picker uses the no-remind option, so it is hidden for both.
        contentView.findViewById(R.id.tv_no_remind).setVisibility(View.GONE);
        contentView.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set on the OK view itself, so a listener shared between pickers gets
                // the text from the view it is passed.
                dialog.dismiss();
                v.setTag(picked.value());
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel listener receives the cancel view, which gets no tag.
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
        // The content must be set before show so that the sheet opens with the wheels already
        // filled.
        dialog.setContentView(contentView);
        dialog.show();
    }
}
