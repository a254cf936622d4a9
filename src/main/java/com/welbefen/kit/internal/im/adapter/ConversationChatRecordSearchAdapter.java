/*
 * Lists conversation messages found by a search. Each row shows the sender's cached avatar and
 * name, the formatted send time, and the message body with the search condition highlighted and
 * emoticons rendered as images. setCondition supplies the term that the highlight step uses at
 * bind time. Binding writes the highlighted text back into each message's body, so displaying a
 * row changes the message object held in the list.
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

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;

import java.util.List;

/**
 * 功能描述： 对话列表搜索 adapter
 */
public class ConversationChatRecordSearchAdapter extends BaseAdapter {

    private Context                  mContext;

    private List<ConversationMessage> list;

    private String                   condition;

    public ConversationChatRecordSearchAdapter(Context context, List<ConversationMessage> list) {
        this.mContext = context;
        this.list = list;

    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows.
        return this.list == null ? 0 : this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_conversation_search_result_item, null);
            holder.personal_avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.personal_name = (TextView) convertView.findViewById(R.id.conversation_name);
            holder.message_content = (TextView) convertView.findViewById(R.id.search_result);
            holder.send_time = (TextView) convertView.findViewById(R.id.search_message_time);
            holder.nodata = (TextView) convertView.findViewById(R.id.nodata);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ConversationMessage message = this.list.get(position);

        // The sender is looked up only in the person cache by sender id; the result may be null.
        CachePerson user = MXPersonCacheHolder.getInstance().getCachePersonByID(mContext, message.getSender_id());

        // When the sender is not cached, the avatar and name are cleared.
        if (user != null) {
            ImageLoader.getInstance().displayImage(user.getAvatar_url(), holder.personal_avatar);
            holder.personal_name.setText(user.getName());
        } else {
            holder.personal_avatar.setImageDrawable(null);
            holder.personal_name.setText("");
        }

        // created_at is parsed with Long.parseLong before formatting, so it has to be numeric text
        // when present.
        if (message.getCreated_at() != null && !"".equals(message.getCreated_at())) {
            holder.send_time.setText(SystemDateUtils.formateTime(mContext, Long.parseLong(message.getCreated_at())));
        } else {
            holder.send_time.setVisibility(View.GONE);
        }
        if (message != null) {
            // The body HTML is reduced to plain text, and buildConditionHighlight then marks the
            // current condition in it. A non-empty result replaces the message's body text.
            String content = StringUtils.html2Text(message.getBody_text());
            if (content != null && !"".equals(content)) {
                StringBuilder src = new StringBuilder(content);

                String message_content = StringUtils.buildConditionHighlight(mContext, src, condition, 0);
                if (!TextUtils.isEmpty(message_content)) {
                    // This changes the message object itself, so the highlighted text stays in it
                    // after this row is bound.
                    message.setBody_text(message_content);
                }
            }
        }

        if (message.getBody_text() != null) {
            // The body is parsed as HTML into spans, and emoticon codes are then swapped for
            // images sized to the text view's font size.
            holder.message_content.setText(ConversationSmileyConversionUtil.getInstace(this.mContext).getExpressionStringByBuilder(mContext, (SpannableStringBuilder) Html.fromHtml(message.getBody_text()), holder.message_content.getTextSize()));
            holder.message_content.setVisibility(View.VISIBLE);
        } else {
            holder.message_content.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        ImageView personal_avatar;// 发信人头像
        TextView  personal_name;// 发信人姓名
        TextView  message_content;// 消息内容
        TextView  send_time;// 发送时间
        TextView  nodata;
    }

    /**
     * Sets the search term highlighted in rows bound afterwards; rows already on screen change
     * only when the list redraws.
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

}
