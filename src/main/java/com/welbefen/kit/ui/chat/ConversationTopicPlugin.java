/*
 * Renders a topic message from a JSON body as a card with a title, an HTML description carrying
 * smiley codes, and a thumbnail; this plugin creates no outgoing messages.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.utils.logutils.MXLog;

public class ConversationTopicPlugin extends MXChatPlugin {
    @Override
    public void createPluginMessage(Context context, MXChatPluginMessageSender sender) {
    }

    @Override
    public View getPluginView(Context context, String messageBody, int i) {
        JSONObject json;
        try {
            // A body that fails to parse is logged and yields no view.
            json = JSONObject.parseObject(messageBody);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            json = null;
        }
        if (json == null) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.mx_chat_plugin_topic, null);
        TextView titleView = (TextView) view.findViewById(R.id.topic_top_title);
        ImageView thumbView = (ImageView) view.findViewById(R.id.topic_thumb);
        TextView descView = (TextView) view.findViewById(R.id.topic_desc);
        String body = json.getString("body");
        String title = json.getString("title");
        String thumbnailUrl = json.getString("thumbnail_url");
        // An empty body or title field leaves the layout's default text untouched.
        if (!TextUtils.isEmpty(body)) {
            // The description is parsed as HTML and cast to SpannableStringBuilder as the smiley
            // converter requires; its smiley codes are then replaced with images sized by the
            // description's text size.
            descView.setText(ConversationSmileyConversionUtil.getInstace(context).getExpressionStringByBuilder(context, (SpannableStringBuilder) Html.fromHtml(body), descView.getTextSize()));
        }
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        // Without a thumbnail URL the card shows the built-in topic icon; otherwise the image
        // loads with the kit's avatar display options.
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(thumbnailUrl), thumbView, MXKit.getInstance().getAvatarDisplayImageOptions());
        } else {
            thumbView.setImageResource(R.drawable.mx_icon_chat_topic_message);
        }
        return view;
    }
}
