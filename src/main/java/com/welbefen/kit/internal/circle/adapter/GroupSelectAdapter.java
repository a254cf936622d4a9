/*
 * Lists groups with an avatar, a name, a lock icon on groups that are not public, and a checkmark
 * on the group whose id equals checkedId. setChecked only stores the new id and does not notify
 * the list, so rows show the new selection only when they are bound again.
 */
package com.welbefen.kit.internal.circle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.util.WBSysUtils;

import java.util.List;

public class GroupSelectAdapter extends BaseAdapter {

    /**
     * Compared against GroupPO.getId(), not the row position, so the selection stays with the same
     * group if the list is reordered.
     */
    int             checkedId;
    Context         mContext;
    List<GroupPO> groups;

    public void setChecked(int id) {

        checkedId = id;
    }

    public GroupSelectAdapter(Context mContext, List<GroupPO> groups, int id) {

        super();
        this.mContext = mContext;
        this.groups = groups;
        this.checkedId = id;
    }

    @Override
    public int getCount() {

        return groups.size();
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public Object getItem(int position) {

        return groups.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final GroupPO g = groups.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_group_select_item, null);
            holder.head = (ImageView) convertView.findViewById(R.id.head);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.lock = (ImageView) convertView.findViewById(R.id.lock);
            holder.checkmark = (ImageView) convertView.findViewById(R.id.checkmark);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The server host is prepended to every group's avatar URL, so that URL is treated as a
        // path relative to the server.
        final String headUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + g.getAvatar_url();
        WBSysUtils.initHead(headUrl, holder.head);

        holder.name.setText(g.getName());

        // Lock and checkmark visibility are set in both states on every bind, so recycled rows
        // carry no stale icons.
        if (!g.isPublic_group()) {
            holder.lock.setVisibility(View.VISIBLE);
        } else {
            holder.lock.setVisibility(View.GONE);
        }

        // The checkmark view's id becomes the row position on each bind; the holder keeps a direct
        // reference, so later binds do not need R.id.checkmark to find it.
        holder.checkmark.setId(position);
        if (g.getId() == checkedId) {
            holder.checkmark.setVisibility(View.VISIBLE);
        } else {
            holder.checkmark.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {

        ImageView head;
        TextView  name;
        ImageView lock;
        ImageView checkmark;
    }

}
