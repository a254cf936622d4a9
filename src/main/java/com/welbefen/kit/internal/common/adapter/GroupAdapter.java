/*
 * Lists groups, each with an avatar, a name, a lock for non-public groups and, for groups with
 * free leave, a join/quit button. The button's look and action come from the membership strings
 * has_joined_by and has_joined. A click calls joneOrQuit, which asks WBGroupService to join or
 * leave. On success it updates the GroupPO and posts a Handler message whose code depends on the
 * list type. setHandler and setType must be called before any click succeeds, since both are
 * dereferenced in that callback.
 */
package com.welbefen.kit.internal.common.adapter;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.GroupActivity;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.WBGroupService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.utils.ThemeUtils;

import java.util.List;

public class GroupAdapter extends BaseAdapter {
    private Context mContext;
    private List<GroupPO> groups;
    /**
     * Receives results: 0 for a pending request, 1 for joining a public group, 2 for leaving in
     * the all-groups list, and 3 for leaving in the joined-groups list.
     */
    private Handler handler;
    private GroupActivity.GroupListType type;

    public GroupAdapter(Context mContext, List<GroupPO> groups) {
        this.mContext = mContext;
        this.groups = groups;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setType(GroupActivity.GroupListType type) {
        this.type = type;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GroupPO group = groups.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_group_item, null);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.join_or_quit = (Button) convertView.findViewById(R.id.join_or_quit);
            holder.lock = (ImageView) convertView.findViewById(R.id.lock);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(group.getName());
        holder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        // The default avatar is set first so a reused row does not keep the last image; the URL is
        // the configured server host followed by the group's relative avatar path.
        ImageLoader.getInstance().displayImage(MXKit.getInstance().getKitConfiguration().getServerHost() + group.getAvatar_url(), holder.avatar, MXKit.getInstance().getAvatarDisplayImageOptions());
        String has_joined_by = group.getHas_joined_by();
        String has_joined = group.getHas_joined();
        // The button is shown only for free-leave groups; otherwise it is hidden and keeps
        // whatever listener it had.
        if (group.isFree_leave()) {
            holder.join_or_quit.setVisibility(View.VISIBLE);
            // Not a member by either flag. "pending" shows a disabled pending button; any other
            // value offers a join request.
            if (!"true".equals(has_joined_by) && !"true".equals(has_joined)) {
                if ("pending".equals(has_joined_by)) {
                    StateListDrawable drawable = ThemeUtils.addNormalBtnStateDrawable(mContext.getResources().getColor(R.color.mx_circle_all_auditing_btn_color), 2.0f);
                    holder.join_or_quit.setBackground(drawable);
                    holder.join_or_quit.setText(R.string.mx_pending);
                    holder.join_or_quit.setEnabled(false);
                } else {
                    StateListDrawable drawable = ThemeUtils.addNormalBtnStateDrawable(mContext.getResources().getColor(R.color.mx_circle_all_join_btn_color), 2.0f);
                    holder.join_or_quit.setBackground(drawable);
                    holder.join_or_quit.setText(R.string.mx_request_in);
                    holder.join_or_quit.setEnabled(true);
                    holder.join_or_quit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            joneOrQuit(group, true);
                        }
                    });
                }
            } else {
                // Either flag set to "true" counts as a member and offers quit.
                StateListDrawable drawable = ThemeUtils.addNormalBtnStateDrawable(mContext.getResources().getColor(R.color.mx_circle_all_quit_btn_color), 2.0f);
                holder.join_or_quit.setBackground(drawable);
                holder.join_or_quit.setText(R.string.mx_quit);
                holder.join_or_quit.setEnabled(true);
                holder.join_or_quit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        joneOrQuit(group, false);
                    }
                });
            }
        } else {
            holder.join_or_quit.setVisibility(View.GONE);
        }
        if (!group.isPublic_group()) { // 私有的
            holder.lock.setVisibility(View.VISIBLE);
        } else {
            holder.lock.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Runs the request through a progress-dialog callback. Only a non-null success result triggers
     * updates, the handler message and the success toast.
     */
    public void joneOrQuit(final GroupPO group, final boolean isJoin) {
        new WBGroupService().joinGroup(String.valueOf(group.getId()), isJoin, new WBViewCallBack(mContext, true, mContext.getResources().getString(R.string.mx_warning_dialog_title), mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object object) {
                if (object == null) {
                    return;
                }
                // A type other than JOINED_GROUP or ALL_GROUP posts no message but still shows the
                // toast.
                switch (type) {
                    case JOINED_GROUP: // 已加入的群组列表
                        if (!isJoin) {
                            // In the joined list only leaving matters; the group object goes with
                            // message 3.
                            Message message = handler.obtainMessage(3, group);
                            handler.sendMessage(message);
                        }
                        break;
                    case ALL_GROUP: // 全部群组列表
                        if (isJoin) {
                            // Public groups become members at once; private ones wait for
                            // approval, so only the flag changes and an empty message 0 is sent.
                            if (group.isPublic_group()) {// 公开群组设置为已加入
                                group.setHas_joined_by("true");
                                Message message = handler.obtainMessage(1, group);
                                handler.sendMessage(message);
                            } else {
                                group.setHas_joined_by("pending");
                                handler.sendEmptyMessage(0);
                            }
                        } else {
                            // Leaving clears both flags so the next bind shows the join button
                            // again.
                            group.setHas_joined_by("false");
                            group.setHas_joined("false");
                            Message message = handler.obtainMessage(2, group);
                            handler.sendMessage(message);
                        }
                        break;
                }
                String toastMessge = mContext.getResources().getString(R.string.mx_tip_handle_success);
                WBSysUtils.toast(mContext,
                        toastMessge, Toast.LENGTH_SHORT);
            }

            @Override
            public void failure(MXError error) {
                // Failures are handled entirely by WBViewCallBack.
                super.failure(error);

            }
        });
    }

    class ViewHolder {
        ImageView avatar;
        TextView name;
        Button join_or_quit;
        ImageView lock;
    }
}
