/*
 * Fills the shared simple contact row for each conversation in a replaceable list. The avatar
 * comes from the conversation's URL, or from a group or person icon when there is none. The title
 * is the conversation name, or the interlocutor names when no name is set. Group chats with member
 * ids also show a member count. The row's letter heading and check mark are always hidden because
 * this list has neither.
 */
package com.welbefen.kit.internal.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

import java.util.List;

/**
 * A list of conversations to pick or open (group chats, and the recent chats offered for
 * sharing): avatar and name, a group with its member count.
 */
public class GroupContactAdapter extends BaseAdapter {

    protected final Context context;

    /**
     * setConversationList swaps this reference without copying the list; the adapter keeps
     * whatever list it was last given.
     */
    private List<Conversation> conversationList;

    public GroupContactAdapter(Context context, List<Conversation> conversationList) {
        this.context = context;
        this.conversationList = conversationList;
    }

    public void setConversationList(List<Conversation> conversationList) {
        this.conversationList = conversationList;
    }

    @Override
    public int getCount() {
        return conversationList.size();
    }

    @Override
    public Object getItem(int position) {
        return conversationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are recycled, so every field below is set on every call to avoid values left over
        // from another conversation.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.mx_contact_simple_item, null);
        }
        Conversation conversation = conversationList.get(position);
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        TextView name = (TextView) view.findViewById(R.id.contact_name);
        TextView detail = (TextView) view.findViewById(R.id.contact_detail);
        view.findViewById(R.id.contact_letter).setVisibility(View.GONE);
        view.findViewById(R.id.selectIcon).setVisibility(View.GONE);

        String avatarUrl = conversation.getAvatar_url();
        if (!TextUtils.isEmpty(avatarUrl)) {
            // A URL starting with "http" (https included) is used as it is; any other URL is
            // treated as a path and put after the server host.
            ImageLoader.getInstance().displayImage(avatarUrl.startsWith("http") ? avatarUrl
                            : MXKit.getInstance().getKitConfiguration().getServerHost() + avatarUrl, avatar,
                    MXKit.getInstance().getAvatarDisplayImageOptions());
        } else {
            // Without a URL, a group chat gets the group icon and a one-to-one chat gets the
            // default person avatar.
            avatar.setImageResource(conversation.isMultiUser() ? R.drawable.mx_icon_group_chat
                    : R.drawable.mx_default_icon_avatar);
        }
        String title = conversation.getConversation_name();
        if (TextUtils.isEmpty(title)) {
            // The conversation is asked to work out the interlocutor name only when that name is
            // empty, and only for conversations without a name of their own.
            if (TextUtils.isEmpty(conversation.getInterlocutor_user_name())) {
                conversation.convertInterlocutor_user_name(context);
            }
            title = conversation.getInterlocutor_user_name();
        }
        name.setText(title);
        String members = conversation.getInterlocutor_user_ids();
        // The count is the number of comma-separated ids: "3,5,9" shows 3. It appears only for
        // group chats that have ids.
        if (conversation.isMultiUser() && !TextUtils.isEmpty(members)) {
            detail.setVisibility(View.VISIBLE);
            detail.setText(String.format(context.getString(R.string.mx_conversation_multi_title_detail),
                    members.split(",").length));
        } else {
            detail.setVisibility(View.GONE);
        }
        return view;
    }
}
