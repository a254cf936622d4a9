/*
 * Fills one grid cell per department from the given list, reusing the people-grid item layout and
 * any recycled view. Positions map straight to the list, and each item id is the position itself.
 */
package com.welbefen.kit.internal.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;

import java.util.List;

/**
 * Grid adapter for the departments of a group: each cell shows the department icon and the
 * department's short name (its full name when it has none), in the same cell as the members.
 */
public class GroupMemberDeptAdapter extends BaseAdapter {
    private final Context ctx;
    private final List<ContactDepartment> data;

    public GroupMemberDeptAdapter(Context ctx, List<ContactDepartment> data) {
        this.ctx = ctx;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int pos) {
        return data.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        View item = view;
        if (item == null) {
            // A recycled cell is used as it is, so every view is set again below on each call.
            item = LayoutInflater.from(ctx).inflate(R.layout.mx_conversation_message_setting_people_grid_item, null);
        }
        ContactDepartment dept = data.get(pos);
        ((ImageView) item.findViewById(R.id.person_avatar)).setImageResource(R.drawable.mx_icon_department);
        TextView name = (TextView) item.findViewById(R.id.person_name);
        name.setVisibility(View.VISIBLE);
        // A null or empty short name falls back to the full name, e.g. short "" and full "Sales"
        // shows Sales.
        name.setText(dept.getShort_name() != null && dept.getShort_name().length() > 0 ? dept.getShort_name() : dept.getFull_name());
        // The delete button and admin flag belong to the member cells of this layout and are
        // hidden for departments.
        item.findViewById(R.id.person_del).setVisibility(View.GONE);
        item.findViewById(R.id.admin_flag).setVisibility(View.GONE);
        return item;
    }
}
