/*
 * Adapts a list of conversations to chat-list rows, reusing each row through a ViewHolder. getView
 * sets the avatar, name, time, a one-line summary and the unread, mute and send-failure indicators
 * for the conversation at that position. The summary is chosen in order. A draft comes first;
 * otherwise it is a per-kind label or the message text. The at-me label is put in front when
 * someone mentioned the user and messages are unread, and the result goes through the smiley
 * converter.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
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
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;

import java.util.List;

/**
 * The chat list (and a catalog's list): per conversation its avatar, name, the last message (or
 * the draft) and time, the unread count (a dot for muted ones), the "@ me" and failed-send
 * marks; pinned conversations on a tinted row. The list given is kept and redrawn as it changes.
 */
public class ConversationListAdapter extends BaseAdapter {

    private final Context context;

    private final List<Conversation> conversations;

    private boolean catalogConversation;

    public ConversationListAdapter(Context context, List<Conversation> conversations) {
        this.context = context;
        this.conversations = conversations;
    }

    /**
     * True for the list inside a catalog; pinning belongs to the main chat list, so a catalog's
     * rows are never tinted as pinned.
     */
    public void setCatalogConversation(boolean catalogConversation) {
        this.catalogConversation = catalogConversation;
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.mx_conversation_list_item, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.name = (TextView) view.findViewById(R.id.conversation_name);
            holder.lastMessage = (TextView) view.findViewById(R.id.conversation_last_message);
            holder.time = (TextView) view.findViewById(R.id.conversation_time);
            holder.unreadCount = (TextView) view.findViewById(R.id.sms_num);
            holder.unreadDot = view.findViewById(R.id.sms_unread_image);
            holder.mute = view.findViewById(R.id.image_mute);
            holder.sendFail = view.findViewById(R.id.mx_message_send_fail_img);
            // The holder is stored as the row's tag so that a recycled row skips the view lookups.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Conversation conversation = conversations.get(position);
        // Set on every bind, so a recycled row that showed a pinned conversation is reset to
        // white.
        view.setBackgroundResource(conversation.isTop() && !catalogConversation ? R.color.mx_list_bg_contact_dropdown_item : R.color.mx_white);

        String avatar = conversation.getAvatar_url();
        if (!TextUtils.isEmpty(avatar)) {
            // Paths not starting with "http" are prefixed with the configured server host. For
            // example, "/avatar/1.png" becomes host plus that path, while http and https URLs are
            // used unchanged.
            ImageLoader.getInstance().displayImage(avatar.startsWith("http") ? avatar
                            : MXKit.getInstance().getKitConfiguration().getServerHost() + avatar, holder.avatar,
                    MXKit.getInstance().getAvatarDisplayImageOptions());
        } else {
            // Without an avatar URL, group chats get the group icon and one-to-one chats get the
            // default avatar.
            holder.avatar.setImageResource(conversation.isMultiUser() ? R.drawable.mx_icon_group_chat
                    : R.drawable.mx_default_icon_avatar);
        }
        holder.name.setText(name(conversation));

        String updateAt = conversation.getUpdate_at();
        // The time shows only when update_at is a non-empty string of digits; anything else, such
        // as a formatted date, hides it.
        if (!TextUtils.isEmpty(updateAt) && TextUtils.isDigitsOnly(updateAt)) {
            holder.time.setText(SystemDateUtils.formateTime(context, Long.parseLong(updateAt)));
            holder.time.setVisibility(View.VISIBLE);
        } else {
            holder.time.setVisibility(View.GONE);
        }

        CharSequence summary;
        if (!TextUtils.isEmpty(conversation.getDraftText())) {
            summary = context.getString(R.string.mx_conversation_list_draft) + conversation.getDraftText();
        } else {
            summary = lastMessage(conversation);
        }
        // The at-me label goes in front of the draft label too, and only while unread messages
        // remain. For example, draft "hi" with an at-me and 3 unread reads at-me label, draft
        // label, then "hi".
        if (conversation.isSomeoneAtMe() && conversation.getUnread_messages_count() > 0) {
            summary = context.getString(R.string.mx_conversation_list_at_me) + summary;
        }
        // Smiley codes in the summary become images sized to the text.
        holder.lastMessage.setText(ConversationSmileyConversionUtil.getInstace(context)
                .getExpressionStringByBuilder(context, new SpannableStringBuilder(summary), holder.lastMessage.getTextSize()));

        int unread = conversation.getUnread_messages_count();
        boolean muted = !conversation.isNotify();
        holder.mute.setVisibility(muted ? View.VISIBLE : View.GONE);
        // The count and the dot never show together: unmuted conversations show the number and
        // muted ones only a dot. For example, 150 unread shows "99+" when unmuted and the dot when
        // muted.
        holder.unreadCount.setVisibility(unread > 0 && !muted ? View.VISIBLE : View.GONE);
        holder.unreadCount.setText(unread > 99 ? "99+" : String.valueOf(unread));
        holder.unreadDot.setVisibility(unread > 0 && muted ? View.VISIBLE : View.GONE);
        // Only a last message state of 2 shows the send-failure mark.
        holder.sendFail.setVisibility(conversation.getLast_msg_state() == 2 ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Prefers the conversation name. Otherwise it asks the conversation to convert the other
     * party's name when that is empty, reads it again, and returns an empty string if it is still
     * null.
     */
    private CharSequence name(Conversation conversation) {
        String name = conversation.getConversation_name();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (TextUtils.isEmpty(conversation.getInterlocutor_user_name())) {
            conversation.convertInterlocutor_user_name(context);
        }
        return conversation.getInterlocutor_user_name() == null ? "" : conversation.getInterlocutor_user_name();
    }

    /**
     * The last message in one line: its text, or its kind for files and media.
     */
    private CharSequence lastMessage(Conversation conversation) {
        // A file's title is appended with null read as empty. An article title is used only for
        // rich content and notifications, and only when non-empty. Every other case falls through
        // to the message text.
        String catalog = conversation.getLast_msg_att_catalog();
        if ("image".equals(catalog)) {
            return context.getString(R.string.mx_conversation_list_image);
        } else if ("voice_file".equals(catalog)) {
            return context.getString(R.string.mx_conversation_list_voice);
        } else if ("video".equals(catalog)) {
            return context.getString(R.string.mx_conversation_list_video);
        } else if ("file".equals(catalog)) {
            return context.getString(R.string.mx_conversation_list_file)
                    + (conversation.getLast_msg_att_title() == null ? "" : conversation.getLast_msg_att_title());
        } else if ("plugin_message".equals(catalog) || "interact_message".equals(catalog)) {
            return context.getString(R.string.mx_conversation_list_plugin);
        } else if (!TextUtils.isEmpty(conversation.getLast_msg_article_title())
                && ("rich_content_message".equals(catalog) || "notification".equals(catalog))) {
            return conversation.getLast_msg_article_title();
        }
        String text = conversation.getLast_msg_text();
        // Html.fromHtml turns markup into plain text so tags do not show; null or empty text gives
        // an empty summary.
        return TextUtils.isEmpty(text) ? "" : Html.fromHtml(text).toString();
    }

    /**
     * Holds a row's views so each recycled row is bound without looking them up again.
     */
    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView lastMessage;
        TextView time;
        TextView unreadCount;
        View unreadDot;
        View mute;
        View sendFail;
    }
}
