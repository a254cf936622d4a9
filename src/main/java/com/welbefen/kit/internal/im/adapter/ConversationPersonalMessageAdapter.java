/*
 * Fills the rows of a list of personal messages from PersonalMessageData items, reusing the
 * conversation search result row layout. getView copies avatar, name and send time straight from
 * the item and builds a one-line content preview chosen by message type. Images, voice, file kinds
 * and video get fixed labels; text is parsed as HTML and run through the smiley conversion; shared
 * links show a label plus the link name; app messages show the "content" field of their JSON body.
 * Plugin and interact messages show the display name of the chat plugin found through the chat
 * manager by the body's "key" field, with a topic title added for topic plugins.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.PersonalMessageData;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

public class ConversationPersonalMessageAdapter extends BaseAdapter {

    /**
     * Held by reference, so the adapter reflects later changes to the caller's list; it must not
     * be null.
     */
    private List<PersonalMessageData> mPersonalMessageDataList = null;
    private Context mComtext = null;

    public ConversationPersonalMessageAdapter(Context mComtext, List<PersonalMessageData> mPersonalMessageDataList) {
        this.mComtext = mComtext;
        this.mPersonalMessageDataList = mPersonalMessageDataList;
    }

    @Override public int getCount() {
        return mPersonalMessageDataList.size();
    }

    @Override public Object getItem(int i) {
        return mPersonalMessageDataList.get(i);
    }

    @Override public long getItemId(int i) {
        return i;
    }

    @Override public View getView(int i, View view, ViewGroup viewGroup) {
        ConversationPersonalMessageAdapter.ViewHolder holder;
        if (view == null) {
            holder = new ConversationPersonalMessageAdapter.ViewHolder();
            view = LayoutInflater.from(mComtext).inflate(R.layout.mx_conversation_search_result_item, null);
            holder.personal_avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.personal_name = (TextView) view.findViewById(R.id.conversation_name);
            holder.message_content = (TextView) view.findViewById(R.id.search_result);
            holder.send_time = (TextView) view.findViewById(R.id.search_message_time);
            holder.nodata = (TextView) view.findViewById(R.id.nodata);
            view.setTag(holder);
        } else {
            holder = (ConversationPersonalMessageAdapter.ViewHolder) view.getTag();
        }
        // The type is compared with equals, so an item whose type is null throws
        // NullPointerException here.
        String message_type = "";
        message_type = mPersonalMessageDataList.get(i).getMessageType();
        // Clearing first matters because rows are recycled: without it, a type that matches no
        // branch would keep the previous row's preview.
        holder.message_content.setText("");
        // An image message with no body text shows the picture label; an image with body text
        // matches no branch, so it shows no text.
        if (message_type.equals("image") && mPersonalMessageDataList.get(i).getBodyText() == null) {
            holder.message_content.setText(mComtext.getString(R.string.mx_label_msg_type_pic));
        } else if (message_type.equals("text_message") && mPersonalMessageDataList.get(i).getBodyText() != null) {
            // The parsed HTML is cast to SpannableStringBuilder and handed, with the view's
            // current text size, to the smiley conversion, which returns the text that is shown.
            holder.message_content.setText(
                ConversationSmileyConversionUtil.getInstace(mComtext).getExpressionStringByBuilder(mComtext,
                    (SpannableStringBuilder) Html.fromHtml(mPersonalMessageDataList.get(i).getBodyText()),
                    holder.message_content.getTextSize()));
        } else if (message_type.equals("voice_file")) {
            holder.message_content.setText(mComtext.getString(R.string.mx_label_msg_type_voice));
        } else if (message_type.equals("unknown") || message_type.equals("txt") || message_type.equals("doc")
            || message_type.equals("xls") || message_type.equals("ppt") || message_type.equals("folder") || message_type
            .equals("zip")) {
            // All seven file-like types (unknown, txt, doc, xls, ppt, folder, zip) share one file
            // label.
            holder.message_content.setText(mComtext.getString(R.string.mx_label_msg_type_file));
        } else if (message_type.equals("video")) {
            holder.message_content.setText(mComtext.getString(R.string.mx_label_msg_type_video));
        } else if (message_type.equals("share_link")) {
            // The share label and the link name are joined with no separator between them.
            holder.message_content.setText(
                mComtext.getResources().getString(R.string.mx_label_msg_type_share) + mPersonalMessageDataList.get(i)
                    .getLinkName());
        } else if (message_type.equals("app_message")) {
            // Bad JSON is logged, and a null result leaves the content empty.
            JSONObject dataJSON = null;
            try {
                dataJSON = JSONObject.parseObject(mPersonalMessageDataList.get(i).getBodyText());
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
            if (dataJSON != null) {
                // The shown text is only the JSON "content" field; a body without that field shows
                // nothing.
                String content = dataJSON.getString("content");
                holder.message_content.setText(content);
            }
        } else if (message_type.equals("plugin_message") || message_type.equals("interact_message")) {
            // This generic label is set before parsing and stays when the body is not JSON, has no
            // "key", or no plugin is registered for that key.
            holder.message_content.setText(mComtext.getString(R.string.mx_label_msg_type_custom_msg));
            JSONObject json = null;
            try {
                json = JSON.parseObject(mPersonalMessageDataList.get(i).getBodyText());
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
            if (json != null) {
                String chatPluginKey = json.getString("key");
                if (chatPluginKey != null && !"".equals(chatPluginKey)) {
                    MXChatPlugin chatPlugin = MXUIEngine.getInstance().getChatManager().getChatPlugin(chatPluginKey);
                    if (chatPlugin != null) {
                        String name = chatPlugin.getName();
                        // A plugin with an empty name falls back to its string resource, where an
                        // id of 0 means it has none.
                        if (name == null || "".equals(name)) {
                            if (chatPlugin.getNameResStringID() != 0) {
                                name = mComtext.getString(chatPlugin.getNameResStringID());
                                // A resource name equal to this fixed string is swapped for the
                                // map collection title.
                                if (name.equals("发送位置")) {
                                    name = mComtext.getResources().getString(R.string.mx_map_collection_title);
                                }
                            }
                        }
                        holder.message_content.setText("" + name);
                        // For the topic plugin, "data" holds a second JSON string; its "title"
                        // follows the topic label and a space, and an empty title leaves the label
                        // alone.
                        if (chatPlugin.getKey().equals("create_a_topic")) {
                            String data = json.getString("data");
                            if (!TextUtils.isEmpty(data)) {
                                JSONObject dataJson = JSONObject.parseObject(data);
                                if (dataJson != null) {
                                    String title = dataJson.getString("title");
                                    if (!TextUtils.isEmpty(title)) {
                                        holder.message_content.setText(
                                            mComtext.getResources().getString(R.string.mx_chat_item_topic) + " "
                                                + title);
                                    } else {
                                        holder.message_content.setText(
                                            mComtext.getResources().getString(R.string.mx_chat_item_topic));
                                    }
                                }
                            }
                        }

                    }
                }
            }
        } else if (message_type.equals("notice_message")) {
            // Notice bodies are shown as plain text, without HTML parsing or smiley conversion.
            holder.message_content.setText(mPersonalMessageDataList.get(i).getBodyText());
        }

        // The avatar URL is passed to the image loader as stored, with the kit's shared avatar
        // display options.
        ImageLoader.getInstance()
            .displayImage(mPersonalMessageDataList.get(i).getPersonalAvatarUrl(), holder.personal_avatar,
                MXKit.getInstance().getAvatarDisplayImageOptions());

        holder.personal_name.setText(mPersonalMessageDataList.get(i).getName());
        holder.send_time.setText(mPersonalMessageDataList.get(i).getSendTime());

        return view;
    }

    class ViewHolder {
        ImageView personal_avatar;
        TextView personal_name;
        TextView message_content;
        TextView send_time;
        TextView nodata;
    }

}
