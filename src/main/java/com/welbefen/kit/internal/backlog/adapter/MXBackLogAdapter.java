/*
 * Feeds a list of backlog tasks to an Android list view, one row per task, showing its title,
 * source, remark and due time. The row's widgets are found once and kept in a ViewHolder on the
 * row's tag, so a recycled row only gets new text. The due time is stored as epoch seconds and
 * shown as a clock time for today, a word for yesterday or tomorrow, or month and day for any
 * other date.
 */
package com.welbefen.kit.internal.backlog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.backlog.bean.BackLogTask;
import com.welbefen.kit.internal.common.view.wheel.Common;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MXBackLogAdapter extends BaseAdapter {
    private List<BackLogTask> list;
    private Context context;

    public MXBackLogAdapter(Context context, List<BackLogTask> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view never asks for rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list gives null, but a position outside a non-null list still makes List.get
        // throw.
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        View root;
        // With no row to reuse, a new one is inflated and its widgets are looked up once; a reused
        // row brings its holder back from its tag.
        if (view == null) {
            holder = new ViewHolder();
            root = View.inflate(context, R.layout.mx_backlog_item_layout, null);
            holder.title = (TextView) root.findViewById(R.id.trans_title);
            holder.source = (TextView) root.findViewById(R.id.trans_from);
            holder.remark = (TextView) root.findViewById(R.id.trans_remark);
            holder.time = (TextView) root.findViewById(R.id.trans_time);
            root.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            root = view;
        }
        // Only called for positions below getCount, so a list that is null or empty never gets
        // here.
        BackLogTask item = list.get(position);
        holder.title.setText(item.getTitle());
        holder.source.setText(context.getResources().getString(R.string.mx_backlog_list_item_source, item.getSource()));
        holder.remark.setText(item.getRemark());

        long endAt = item.getEndAt();
        // A due time of zero or below counts as unset, so the time field is hidden. A recycled row
        // must be made visible again when it gets a set time.
        if (endAt == 0 || endAt < 0) {
            holder.time.setVisibility(View.GONE);
        } else {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(getTimeStr(item.getEndAt()));
        }
        return root;
    }

    private String getTimeStr(long seconds) {
        // Turns seconds into milliseconds for Date: 1,700,000,000 s becomes 1,700,000,000,000 ms.
        // The long multiply keeps this from overflowing int.
        Date date = new Date(seconds * 1000);
        Calendar conversionDate = Calendar.getInstance();
        conversionDate.setTime(date);

        Calendar now = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);

        // Today is checked first, then yesterday, then tomorrow. Any other date falls through to
        // month and day.
        if (Common.isInSameDay(conversionDate, now)) {
            return Common.timeToStr(conversionDate.getTime());
        } else if (Common.isInSameDay(conversionDate, yesterday)) {
            return context.getResources().getString(R.string.mx_time_yesterday);
        } else if (Common.isInSameDay(conversionDate, tomorrow)) {
            return context.getResources().getString(R.string.mx_time_tomorrow);
        }
        // Calendar.MONTH counts from zero, so March comes back as 2 and is shown as 3.
        int month = conversionDate.get(Calendar.MONTH)+1;
        int day = conversionDate.get(Calendar.DATE);
        return month + context.getResources().getString(R.string.mx_calendar_month) + day + context.getResources().getString(R.string.mx_calendar_day);
    }

    class ViewHolder {
        TextView title;
        TextView source;
        TextView remark;
        TextView time;
    }
}
