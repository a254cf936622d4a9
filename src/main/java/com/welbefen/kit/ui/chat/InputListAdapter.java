/*
 * The adapter reads a caller-owned list on every call, so list changes appear after
 * notifyDataSetChanged. Rows reuse convertView, with their views found once and kept in a
 * ViewHolder tag.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXLocationData;

import java.util.List;

/**
 * Places matching the typed keywords on the location screen: name and address per row, in the
 * nearby list's row layout, with no selection mark (a tap picks the place).
 */
public class InputListAdapter extends BaseAdapter {
    private final Context context;
    private final List<MXLocationData> mlist;

    public InputListAdapter(Context context, List<MXLocationData> mlist) {
        this.context = context;
        this.mlist = mlist;
    }

    @Override
    public int getCount() {
        // The list must be non-null, or the count and row lookups throw.
        return mlist.size();
    }

    @Override
    public Object getItem(int position) {
        return mlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflating with a null parent ignores the layout root's own layout params.
            view = LayoutInflater.from(context).inflate(R.layout.location_details, null);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.details = (TextView) view.findViewById(R.id.details);
            ((ImageView) view.findViewById(R.id.selected_img)).setVisibility(View.GONE);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        MXLocationData data = mlist.get(position);
        holder.title.setText(data.getMXLocationName());
        String address = data.getMXLocationAddress();
        // The visibility is set both ways because a recycled row may have hidden details for an
        // earlier place with no address.
        holder.details.setVisibility(address == null || address.length() == 0 ? View.GONE : View.VISIBLE);
        holder.details.setText(address);
        return view;
    }

    private static class ViewHolder {
        TextView title;
        TextView details;
    }
}
