/*
 * Binds a list of MXLocationData to rows showing a title and an address, with a tick on rows
 * flagged true in showMap. The list is held by reference, so changes made by the caller show after
 * notifyDataSetChanged. The activity moves the tick by replacing showMap and notifying.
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

import java.util.HashMap;
import java.util.List;

public class LocationListAdapter extends BaseAdapter {
    private Context context;
    private List<MXLocationData> mlist;
    /**
     * Maps row positions to whether their tick is shown; rows without an entry show no tick.
     */
    public HashMap<Integer, Boolean> showMap = new HashMap<Integer, Boolean>();

    public LocationListAdapter(Context context, List<MXLocationData> mlist) {
        this.context = context;
        this.mlist = mlist;
        // Row 0 starts ticked, matching the caller's default choice of the first item.
        showMap.put(0, true);
    }

    @Override
    public int getCount() {
        return mlist.size();
    }

    @Override
    public Object getItem(int position) {
        return mlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflates a row only when there is no recycled view, and keeps its child views in a tag
        // for reuse.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.location_details, null);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.details = (TextView) view.findViewById(R.id.details);
            holder.selectedImage = (ImageView) view.findViewById(R.id.selected_img);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The first row shows only its name; the other rows show name and address.
        if (position == 0) {
            holder.selectedImage.setVisibility(View.GONE);
            holder.details.setVisibility(View.GONE);
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(mlist.get(position).getMXLocationName());

        } else {
            holder.details.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.VISIBLE);
            holder.selectedImage.setVisibility(View.GONE);
            holder.title.setText(mlist.get(position).getMXLocationName());
            holder.details.setText(mlist.get(position).getMXLocationAddress());
        }

        // Each branch above hides the tick first, so recycled views never keep a stale tick.
        if (showMap.containsKey(position)) {
            if (showMap.get(position)) {
                holder.selectedImage.setVisibility(View.VISIBLE);
            } else {
                holder.selectedImage.setVisibility(View.GONE);
            }
        }

        return view;
    }

    private class ViewHolder {
        TextView title;
        TextView details;
        ImageView selectedImage;
    }

    public HashMap<Integer, Boolean> getShowMap() {
        return showMap;
    }

    /**
     * Replaces the whole map; takes effect on the next notifyDataSetChanged.
     */
    public void setShowMap(HashMap<Integer, Boolean> showMap) {
        this.showMap = showMap;
    }

}
