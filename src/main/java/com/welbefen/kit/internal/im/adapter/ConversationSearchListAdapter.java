/*
 * Fills conversation search result rows, one per Conversation, in recycled views whose lookups are
 * cached in a holder. Each getView call sets every part of the row on every path, so nothing
 * carries over from a recycled row. It chooses the avatar, the update time, a title by fallback
 * order, the last-message preview with URL coloring and smiley conversion, a mute icon and a
 * send-failure icon. When a conversation has no usable name, getView derives the interlocutor's
 * user name and writes it back to the database before showing it.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;

import java.util.List;

public class ConversationSearchListAdapter extends BaseAdapter {

    private List<Conversation> conversationList = null;
    private Context mContext = null;

    /**
     * The shared loader is fetched once in the constructor and reused for every row.
     */
    private ImageLoader imageLoader = null;

    public ConversationSearchListAdapter(Context mContext, List<Conversation> list) {
        this.mContext = mContext;
        this.conversationList = list;
        imageLoader = ImageLoader.getInstance();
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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ConversationSearchListAdapter.ViewHolder viewHolder;

        Conversation conversation = conversationList.get(position);
        if (view == null) {
            viewHolder = new ConversationSearchListAdapter.ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.mx_conversation_search_result_item, null);
            viewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
            viewHolder.conversation_name = (TextView) view.findViewById(R.id.conversation_name);
            viewHolder.search_result = (TextView) view.findViewById(R.id.search_result);
            viewHolder.message_time = (TextView) view.findViewById(R.id.search_message_time);
            viewHolder.image_mute = (ImageView) view.findViewById(R.id.image_mute);
            viewHolder.message_send_fail_img = (ImageView) view.findViewById(R.id.mx_message_send_fail_img);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ConversationSearchListAdapter.ViewHolder) view.getTag();
        }

        // Stored avatar paths are relative and get the configured server host put in front; an
        // empty or null path shows the default avatar instead.
        if (conversation.getAvatar_url() != null && !"".equals(conversation.getAvatar_url())) {
            imageLoader.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost() + conversation
                    .getAvatar_url(), viewHolder.avatar,
                MXKit.getInstance().getAvatarDisplayImageOptions());
        } else {
            viewHolder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        }

        // update_at is text that must parse as a long; non-numeric text throws
        // NumberFormatException, while null or empty hides the time view.
        if (conversation.getUpdate_at() != null && !"".equals(conversation.getUpdate_at())) {
            viewHolder.message_time.setText(
                SystemDateUtils.formateTime(mContext, Long.parseLong(conversation.getUpdate_at())));
            viewHolder.message_time.setVisibility(View.VISIBLE);
        } else {
            viewHolder.message_time.setVisibility(View.GONE);
        }
        // Title order: the search hit markup first, then the conversation name, both parsed as
        // HTML, and last the interlocutor's user name as plain text.
        if (conversation.getSearchHitName() != null && !"".equals(conversation.getSearchHitName())) {
            viewHolder.conversation_name.setText(Html.fromHtml(conversation.getSearchHitName()));
        } else if (conversation.getConversation_name() != null && !"".equals(conversation.getConversation_name())) {
            viewHolder.conversation_name.setText(Html.fromHtml(conversation.getConversation_name()));
        } else {
            if (conversation.getInterlocutor_user_name() == null || "".equals(
                conversation.getInterlocutor_user_name())) {
                // The derived name is stored on the conversation and saved through DBStoreHelper,
                // so this database write happens on whatever thread calls getView, and later rows
                // and loads find the name already filled.
                conversation.convertInterlocutor_user_name(mContext);
                DBStoreHelper.getInstance(mContext).updateConversationInterlocutorUserName(conversation);
            }
            viewHolder.conversation_name.setText(conversation.getInterlocutor_user_name());

        }

        // Only a null last message hides the preview; an empty string still shows an empty visible
        // line.
        if (conversation.getLast_msg_text() != null) {
            SpannableStringBuilder builder = StringUtils
                    .handleUrlSpanColor(mContext, conversation.getLast_msg_text(), R.color.mx_dark_gray);
            viewHolder.search_result.setText(ConversationSmileyConversionUtil.getInstace(mContext)
                .getExpressionStringByBuilder(mContext, builder, viewHolder.search_result.getTextSize()));
            viewHolder.search_result.setVisibility(View.VISIBLE);
        } else {
            viewHolder.search_result.setVisibility(View.GONE);
        }
        // Conversations with notifications off show the mute icon; those with them on hide it.
        if (conversation.isNotify()) {
            viewHolder.image_mute.setVisibility(View.GONE);
        } else {
            viewHolder.image_mute.setVisibility(View.VISIBLE);
        }
        // Only a last-message state of 2 shows the failure icon; every other value hides it.
        if (conversation.getLast_msg_state() == 2) {
            viewHolder.message_send_fail_img.setVisibility(View.VISIBLE);
        } else {
            viewHolder.message_send_fail_img.setVisibility(View.GONE);
        }
        return view;
    }

    class ViewHolder {
        ImageView avatar;
        TextView conversation_name;
        TextView search_result;
        TextView message_time;
        ImageView image_mute;
        ImageView message_send_fail_img;
    }
}
