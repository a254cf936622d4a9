package com.welbefen.kit.internal.backlog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.backlog.bean.BackLogBadgeBean;

import java.util.List;

/**
 * Grid adapter for backlog badge cells. The list is held by reference, so changes to it show after
 * notifyDataSetChanged.
 */
public class BackLogPanelAdapter extends BaseAdapter {
    private List<BackLogBadgeBean> list = null;
    private Context mContext;

    public BackLogPanelAdapter(Context context, List<BackLogBadgeBean> groupList) {
        this.mContext = context;
        this.list = groupList;
    }

    @Override
    public int getCount() {
        // A null list yields an empty grid instead of a crash.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup arg2) {
        ViewHolder holder;
        View root;
        if (view == null) {
            holder = new ViewHolder();
            root = View.inflate(mContext, R.layout.mx_backlog_panel_item_layout, null);
            holder.unReadNum = (TextView) root.findViewById(R.id.mx_backlog_unread_num_view);
            holder.name = (TextView) root.findViewById(R.id.mx_backlog_name);
            root.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            root = view;
        }
        // Unlike getCount, this assumes the list is non-null, which holds whenever getCount
        // returned more than zero.
        final BackLogBadgeBean item = list.get(position);
        // Placeholder cells keep their space but show nothing. A recycled view may still carry an
        // earlier click listener here, because it is never cleared.
        if (item.isPlaceHolder()) {
            holder.name.setVisibility(View.INVISIBLE);
            holder.unReadNum.setVisibility(View.INVISIBLE);
        } else {
            holder.name.setText(item.getName());
            holder.unReadNum.setText(String.valueOf(item.getBadge()));
            // A new listener is set on each bind, replacing the one from the view's previous
            // position.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the list again at click time, so the app launched is whatever sits at
                    // this position when tapped.
                    BackLogBadgeBean item = list.get(position);
                    MXUIEngine.getInstance().getAppCenterManager().launchAppByUrl(mContext, "launchApp://" + item.getAppId());
                }
            });
        }
        return root;
    }

    class ViewHolder {
        TextView unReadNum;
        TextView name;
    }
}
