/*
 * Feeds a grid of conversation members in which two entries with special person ids act as add and
 * remove buttons rather than people. getView binds each cell from a recycled or newly inflated
 * view and reports every tap to the Handler given by setHandler: what 0 for the add button, what 1
 * with the person id as a String for an avatar, and what 2 with the id for a delete badge. The
 * remove button only flips the shared isDeleteStatus flag and redraws, which shows delete badges
 * on every member except the current user.
 */
package com.welbefen.kit.internal.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.ConversationSettingActivity;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {
    private Context         ctx      = null;
    private List<ContactPeople> data     = null;
    /**
     * Reassigned on every getView call, so it only refers to the cell being bound at that moment.
     */
    private ViewHolder holder   = null;
    /**
     * Must be set before any cell is tapped, since every click listener sends its message through
     * it.
     */
    private Handler handler;
    /**
     * Toggled by the remove button and cleared by the add button; read while binding member cells.
     */
    private boolean isDeleteStatus = false;

    public GroupMemberAdapter(Context cx, List<ContactPeople> d) {
        ctx = cx;
        data = d;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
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
    public int getItemViewType(int pos) {
        ContactPeople item = data.get(pos);
        // Types 0, 1 and 2 keep member cells, add buttons and remove buttons from being recycled
        // into each other; getViewTypeCount must stay at 3 to match.
        if (item.getPerson_id() == ConversationSettingActivity.CONVERSATION_SETTING_PEOPLE_ADD_BUTTON) {
            return 1;
        } else if (item.getPerson_id() == ConversationSettingActivity.CONVERSATION_SETTING_PEOPLE_DEL_BUTTON) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup arg2) {
        final ContactPeople person;
        View item = view;

        try {
            person = data.get(pos);

            // A recycled view already carries its ViewHolder in its tag, set when it was first
            // inflated below.
            if (item != null)
                holder = (ViewHolder) item.getTag();
            else {
                holder = new ViewHolder();
                item = LayoutInflater.from(ctx).inflate(R.layout.mx_conversation_message_setting_people_grid_item, null);
                holder.person_avatar = (ImageView) item.findViewById(R.id.person_avatar);
                holder.person_del = (TextView) item.findViewById(R.id.person_del);
                holder.person_name = (TextView) item.findViewById(R.id.person_name);
                holder.admin_flag = (LinearLayout)item.findViewById(R.id.admin_flag);
                item.setTag(holder);
            }
            int id = person.getPerson_id();
            // Compared with each member's id so the current user's own cell never gets a delete
            // badge.
            int currentUserId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
            // Cleared first because a recycled cell may still show the flag of an admin it held
            // before.
            holder.admin_flag.setVisibility(View.GONE);
            if (id == ConversationSettingActivity.CONVERSATION_SETTING_PEOPLE_ADD_BUTTON) {
                holder.person_avatar.setImageResource(R.drawable.mx_btn_chat_setting_add);
                holder.person_name.setVisibility(View.GONE);
                holder.person_del.setVisibility(View.GONE);
                holder.person_avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaving delete mode here does not redraw; the badges go away on the next
                        // refresh of the grid.
                        if (isDeleteStatus) {
                            isDeleteStatus = false;
                        }
                        handler.sendEmptyMessage(0);
                    }
                });
            } else if (id == ConversationSettingActivity.CONVERSATION_SETTING_PEOPLE_DEL_BUTTON) {
                holder.person_avatar.setImageResource(R.drawable.mx_btn_chat_setting_remove);
                holder.person_del.setVisibility(View.GONE);
                holder.person_name.setVisibility(View.GONE);
                holder.person_avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flipping the flag and calling notifyDataSetChanged rebinds every cell,
                        // which shows or hides the delete badges through the check further down.
                        isDeleteStatus = !isDeleteStatus;
                        notifyDataSetChanged();
                    }
                });
            } else {
                ImageLoader loader = ImageLoader.getInstance();
                // A null URL falls back to the bundled default head image.
                if (person.getAvatar_url() != null) {
                    loader.displayImage(person.getAvatar_url(), holder.person_avatar, MXKit.getInstance().getAvatarDisplayImageOptions());
                } else {
                    holder.person_avatar.setImageResource(R.drawable.mx_brand_default_head);
                }
                holder.person_avatar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The person id travels as a String in the message object
                                        // with what 1; for example id 42 arrives as "42".
                                        Message example = handler.obtainMessage(1, String.valueOf(person.getPerson_id()));
                                        handler.sendMessage(example);
                                    }
                                });
                holder.person_name.setVisibility(View.VISIBLE);
                holder.person_name.setText(person.getPerson_name());
                if (person.isAdmin()) {
                    holder.admin_flag.setVisibility(View.VISIBLE);
                }
                // Example: with delete mode on and current user id 7, the cell for id 7 keeps its
                // badge hidden while the cell for id 8 shows one.
                if (isDeleteStatus && id != currentUserId) {
                    holder.person_del.setVisibility(View.VISIBLE);
                    holder.person_del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Message message = handler.obtainMessage(2, String.valueOf(person.getPerson_id()));
                            handler.sendMessage(message);
                        }
                    });
                } else {
                    holder.person_del.setVisibility(View.GONE);
                }
            }
        } catch (OutOfMemoryError e) {
            // After an out-of-memory error a garbage collection is requested and the method goes
            // on to return the view as far as it was bound.
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return item;
    }

    private class ViewHolder {
        ImageView person_avatar;
        TextView  person_del;
        TextView  person_name;
        LinearLayout admin_flag;
    }
}
