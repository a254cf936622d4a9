/*
 * Feeds a ListView with department rows and highlights the row whose department code matches the
 * selected department. setDeptList replaces the data and refreshes the list. setSelectedDept only
 * stores the choice, so the highlight changes on the next redraw.
 */
package com.welbefen.client.contact.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbefen.client.R;
import com.welbefen.client.contact.bean.CustomDept;
import com.welbefen.client.contact.bean.ICustomContact;

import java.util.List;

public class DeptAdapter extends BaseAdapter {

    /**
     * Null until setDeptList is called, and then getCount reports zero rows. getView casts each
     * entry to CustomDept.
     */
    private List<ICustomContact> deptList;

    /**
     * Each row is compared to this by department code, not by identity. getView casts it to
     * CustomDept, so it must be set before any row is drawn.
     */
    private ICustomContact selectedDept;

    private Context mContext;

    public DeptAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return deptList == null ? 0 : deptList.size();
    }

    @Override
    public Object getItem(int position) {
        return deptList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated, with its child views cached in a ViewHolder tag, only when no
        // recycled row is passed in.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.custom_contact_dept_item_layout, null);
            holder.deptName = (TextView) convertView.findViewById(R.id.dept_name);
            holder.bottomLine = convertView.findViewById(R.id.dept_bottom_line);
            holder.rightLine = convertView.findViewById(R.id.dept_right_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CustomDept dept = (CustomDept) deptList.get(position);
        // A matching code gives the row a white background and hides its right divider. Every
        // other row gets a light grey background with the divider shown, so a recycled row never
        // keeps an old highlight.
        if (TextUtils.equals(((CustomDept) selectedDept).getDept_code(),
                dept.getDept_code())) {
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.rightLine.setVisibility(View.GONE);
        } else {
            convertView.setBackgroundColor(Color.parseColor("#f9f9f9"));
            holder.rightLine.setVisibility(View.VISIBLE);
        }
        holder.deptName.setText(dept.getShort_name());

        return convertView;
    }

    public void setDeptList(List<ICustomContact> deptList) {
        this.deptList = deptList;
        notifyDataSetChanged();
    }

    public void setSelectedDept(ICustomContact selectedDept) {
        this.selectedDept = selectedDept;
    }

    public ICustomContact getSelectedDept() {
        return selectedDept;
    }

    class ViewHolder {
        TextView deptName;
        View
                bottomLine;//dept_bottom_line

        View
                rightLine;//dept_right_line
    }
}
