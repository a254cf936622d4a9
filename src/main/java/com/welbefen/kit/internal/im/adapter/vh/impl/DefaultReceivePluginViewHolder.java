/*
 * Shows an incoming plugin message. init first resets the sender views and registers the
 * read-marker countdown view under the message id. It then shows either the secret-chat avatar
 * frame with the countdown started or stopped, or the cached sender's avatar and name. Next it
 * parses the body text as JSON, looks up a registered chat plugin by the "key" field and asks it
 * to build a view from the "data" field. That view is styled and wired according to its key and
 * added to plugin_content. getDisableItems uses the same key to choose which long-press menu
 * entries to disable, and applyRedBg installs the red-packet background once both images have
 * loaded.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.DocShareMessage;
import com.welbefen.kit.internal.common.bean.im.RedPacketMessage;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.CommonUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerVO;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerViewUpdate;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.chat.vh.receive.ReceivePluginViewHolder;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.utils.logutils.MXLog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public final class DefaultReceivePluginViewHolder extends
        ReceivePluginViewHolder {
    private View currentView = null;
    private LinearLayout mx_message_descript_header = null;
    private ImageView user_avatar = null;
    private TextView sender_name = null;
    private LinearLayout plugin_details = null;
    private LinearLayout plugin_content = null;
    public BaseViewHolder.OnSelectedListener mOnselectedListener;
    private ImageButton imgbtn_message_selected = null;
    private Boolean isselected = false;
    private View forwardView = null;
    /**
     * Countdown label for secret-chat read markers. Each init registers it with
     * SecretChatTimerViewUpdate under the current message id.
     */
    private MXVariableTextView mx_message_read_marker_count_down;
    /**
     * Frame shown in place of the avatar for secret-chat messages. user_avatar and this frame are
     * always set to opposite visibility.
     */
    private FrameLayout conversationAvatarSecret;
    private ImageView conversationAvatarSecretOrigin;

    @Override
    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(
                R.layout.mx_conversation_message_plugin_from, null);
        mx_message_descript_header = (LinearLayout) currentView
                .findViewById(R.id.mx_message_descript_header);
        user_avatar = (ImageView) currentView.findViewById(R.id.user_avatar);
        sender_name = (TextView) currentView.findViewById(R.id.sender_name);
        plugin_details = (LinearLayout) currentView
                .findViewById(R.id.ll_mx_conversation_message_plugin_from_details);
        plugin_content = (LinearLayout) currentView
                .findViewById(R.id.plugin_content);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);

        mx_message_read_marker_count_down = (MXVariableTextView) currentView.findViewById(R.id.mx_message_from_read_marker_count_down_time);
        conversationAvatarSecret = currentView.findViewById(R.id.fl_conversation_secret);
        conversationAvatarSecretOrigin = currentView.findViewById(R.id.conversation_avatar_origin);
        return currentView;
    }

    @TargetApi(16)
    @Override
    public void init(final Context context, final int position,
                     List<ConversationMessage> list, Boolean isforward) {
        final ConversationMessage message = list.get(position);
        JSONObject json = (JSONObject) JSONObject.toJSON(message);
        user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        user_avatar.setOnLongClickListener(null);
        sender_name.setText("");
        // Registration happens on every bind, before the secret-chat branch, so the countdown view
        // is tied to the message now shown, including for non-secret messages.
        SecretChatTimerViewUpdate.getInstance().initView(message.getMessage_id(),
                new SecretChatTimerVO(false, mx_message_read_marker_count_down));

        // The countdown starts only for a secret message that has been read and has a positive
        // markReadTime. For example, a read message with markReadTime 0 stops the timer, and so
        // does any unread message.
        if (message.isSecretChat()) {
            user_avatar.setVisibility(View.GONE);
            conversationAvatarSecret.setVisibility(View.VISIBLE);
            conversationAvatarSecretOrigin.setBackgroundColor(context.getResources().getColor(R.color.mx_white));
            if (!message.isUnread()) {
                if (message.getMarkReadTime() > 0) {
                    secretChatTimeStart(context, message, mx_message_read_marker_count_down);
                } else {
                    secretChatTimeStop(message, mx_message_read_marker_count_down);
                }
            } else {
                secretChatTimeStop(message, mx_message_read_marker_count_down);
            }
        } else {
            user_avatar.setVisibility(View.VISIBLE);
            conversationAvatarSecret.setVisibility(View.GONE);
            // The sender lookup and name binding happen only for non-secret messages. Secret
            // messages keep the cleared name and no long press.
            CachePerson cachePerson = MXPersonCacheHolder.getInstance().getCachePersonByID(context,
                    message.getSender_id());
            checkNullSender(context, cachePerson, message.getSender_id(),
                    message.getConversation_id());
            if (cachePerson != null) {
                displayUserAvatar(user_avatar, cachePerson.getAvatar_url(),
                        position);
                final String senderName = cachePerson.getName();
                if (senderName != null && !"".equals(senderName)) {
                    user_avatar.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return handleAtEvent(context, senderName);
                        }
                    });
                    displayUserName(sender_name, senderName);
                }
            }
        }

        // The holder may be reused, so the previous plugin view is dropped first. Without this,
        // plugin views would pile up in the container.
        plugin_content.removeAllViews();
        JSONObject json_message = null;
        try {
            // A body that fails to parse is logged and handled like a body that parses to null.
            json_message = JSONObject.parseObject(message.getBody_text());
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        if (json_message == null) {
            // Returning here skips the description header and forward-selection wiring at the end
            // of init, so these are not rebound for a message with no parsable body.
            return;
        }
        String key = json_message.getString("key");
        // With a missing or empty key, or no plugin registered for it, the container stays empty,
        // but the header and selection are still bound below.
        if (key != null && !"".equals(key)) {
            MXChatPlugin chatPlugin = MXUIEngine.getInstance().getChatManager()
                    .getChatPlugin(key);
            if (chatPlugin != null) {
                String pluginJsonStr = json_message.getString("data");
                // The plugin gets the raw "data" string and the message id. The view it returns is
                // added to the container only at the end, and only if it is non-null.
                View pluginView = chatPlugin.getPluginView(context,
                        pluginJsonStr, message.getMessage_id());

                // The red-packet data is read with Gson into RedPacketMessage. The container's own
                // background is cleared so that only the custom background and the mask on the
                // filter indicator show.
                if (key.equals("red_packet")) {
                    Gson gson = new Gson();
                    final RedPacketMessage redPacketMessage = gson.fromJson(pluginJsonStr,
                            RedPacketMessage.class);
                    final LinearLayout custom_bg = pluginView.findViewById(R.id.ll_custom_bg);
                    TextView tv_title = pluginView.findViewById(R.id.tv_red_title);
                    TextView tv_description = pluginView.findViewById(R.id.tv_red_description);
                    TextView tv_trademark = pluginView.findViewById(R.id.tv_red_trademark);
                    ImageView iv_icon = pluginView.findViewById(R.id.iv_red_icon);
                    View view = pluginView.findViewById(R.id.filter_indicator);

                    plugin_content.setBackgroundResource(0);
                    view.setBackgroundResource(R.drawable.mx_pic_message_mask_from);

                    // With an empty icon URL the layout's own icon is left in place.
                    if (!TextUtils.isEmpty(redPacketMessage.getRed_packet_icon_url())) {
                        ImageLoader.getInstance().displayImage(redPacketMessage.getRed_packet_icon_url(),
                                iv_icon);
                    }

                    //bg
                    if (!TextUtils.isEmpty(redPacketMessage.getRed_packet_bg_normal_url()) &&
                            !TextUtils.isEmpty(redPacketMessage.getRed_packet_bg_selected_url())) {

                        // [0] normal background, [1] selected background
                        final Drawable[] redbgDrawable = new Drawable[]{null, null};
                        // Glide loads asynchronously, so both slots are normally still null when
                        // the state list is built below; once both loads finish the background is
                        // rebuilt from the loaded images.
                        Glide.with(context).asDrawable().load(redPacketMessage.getRed_packet_bg_normal_url()).into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                redbgDrawable[0] = resource;
                                applyRedBg(custom_bg, redbgDrawable);
                            }
                        });
                        Glide.with(context).asDrawable().load(redPacketMessage.getRed_packet_bg_selected_url()).into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                redbgDrawable[1] = resource;
                                applyRedBg(custom_bg, redbgDrawable);
                            }
                        });

                        // This list is built from the array slots as they are now, which is
                        // normally before either load has finished. StateListDrawable uses the
                        // first entry that matches. Pressed shows the selected image, neither
                        // focused nor pressed shows the normal one, focused shows the selected
                        // one, and anything else not focused shows the normal one. For example,
                        // pressed and focused matches the first entry and shows slot 1.
                        StateListDrawable drawable = new StateListDrawable();
                        drawable.addState(new int[]{android.R.attr.state_pressed}, redbgDrawable[1]);
                        drawable.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_pressed}, redbgDrawable[0]);
                        drawable.addState(new int[]{android.R.attr.state_focused}, redbgDrawable[1]);
                        drawable.addState(new int[]{-android.R.attr.state_focused}, redbgDrawable[0]);
                        custom_bg.setBackgroundDrawable(drawable);
                    }

                    tv_title.setText(redPacketMessage.getRed_packet_title());
                    tv_description.setText(redPacketMessage.getRed_packet_description());
                    tv_trademark.setText(redPacketMessage.getRed_packet_trademark());

                    // A tap marks the message read and appends conversation_id=<id> to the
                    // packet's launch URL through addParamsToUrl. It then opens the URL as a
                    // plugin using the init context.
                    custom_bg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            markReadMessage(v.getContext(), message);
                            String url = redPacketMessage.getLaunch_url();
                            url = CommonUtils.addParamsToUrl(url, "conversation_id=" +
                                    message.getConversation_id(), false);
                            ChatController.getInstance().launchPluginByUrl(context, url);
                        }
                    });

                    custom_bg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return handleLongClickEvent(v.getContext(), position, message);
                        }
                    });
                } else if (key.equals("create_a_topic")) {
                    // Topic cards get the topic bubble, and a tap goes to handleTopicClickEvent
                    // with this position and message.
                    plugin_content
                            .setBackgroundResource(R.drawable.mx_topic_chatfrom_bg_app);
                    pluginView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            handleTopicClickEvent(v.getContext(), position,
                                    message);

                        }

                    });
                } else if (key.equals("contact_card")) {
                    plugin_content
                            .setBackgroundResource(R.drawable.mx_chatfrom_bg_app);
                } else if (key.equals("ocu_card")) {
                    plugin_content
                            .setBackgroundResource(R.drawable.mx_chatfrom_bg_app);
                } else if (key.equals("chat_video_status")) {
                    // Video-status cards size to their content, with no fixed width, and the
                    // container is clickable. Every other fixed-width branch below makes it
                    // non-clickable.
                    Drawable mDrawable = context.getResources().getDrawable(
                            R.drawable.mx_chatfrom_bg);
                    plugin_content.setBackground(mDrawable);
                    LinearLayout.LayoutParams details_params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    plugin_details.setLayoutParams(details_params);
                    plugin_content.setClickable(true);
                } else if (key.equals("mx_location")) {
                    plugin_content
                            .setBackgroundResource(R.drawable.mx_chatfrom_bg_app);
                } else if (key.equals("mx_doc_view")) {
                    plugin_content
                            .setBackgroundResource(R.drawable.mx_chatfrom_bg);
                    Gson gson = new Gson();
                    final DocShareMessage docShareMessage = gson.fromJson(pluginJsonStr,
                            DocShareMessage.class);

                    SpannableTextView docview_shareLink = (SpannableTextView) pluginView.findViewById(R.id.docview_share_link);
                    String copyLinkString = docShareMessage.getMessage_string();
                    // The link span starts two characters past the last double quote and runs to
                    // the end, clamped to the string length. For example, with length 20 and the
                    // last quote at index 9, the span is 11 to 20. With no quote, -1 + 2 gives a
                    // span from index 1. With a quote as the last character, the clamp gives an
                    // empty span at the end.
                    int startPoint = Math.min(copyLinkString.lastIndexOf("\"") + 2, copyLinkString.length());
                    int stopPoint = copyLinkString.length();
                    SpannableString ss = new SpannableString(docShareMessage.getMessage_string());
                    ss.setSpan(new UnderlineSpan(), startPoint, stopPoint,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(
                            context.getResources().getColor(R.color.mx_color_click_in)),
                            startPoint, stopPoint,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    docview_shareLink.setText(ss);

                    pluginView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            markReadMessage(v.getContext(), message);
                            // The doc URL is not parsed. "&type=audience" is appended to it as
                            // plain text before it opens in the web activity.
                            String url = docShareMessage.getDoc_URL() +
                                    "&type=audience";
                            MXWebActivity.loadUrl(context, url);
                        }
                    });
                } else if (key.equals("mx_finance_transfer")) {
                    // Finance-transfer cards have no bubble background, a fixed width of 260 dp
                    // converted to pixels, and a non-clickable container.
                    plugin_content
                            .setBackgroundResource(0);
                    LinearLayout.LayoutParams details_params = new LinearLayout.LayoutParams(
                            WindowUtils.dip2px(context, 260), LinearLayout.LayoutParams.WRAP_CONTENT);
                    plugin_details.setLayoutParams(details_params);
                    plugin_content.setClickable(false);
                } else {
                    // Any unlisted key gets the app bubble with the same 260 dp width and a
                    // non-clickable container as finance transfers.
                    Drawable mDrawable = context.getResources().getDrawable(
                            R.drawable.mx_chatfrom_bg_app);
                    plugin_content.setBackground(mDrawable);
                    LinearLayout.LayoutParams details_params = new LinearLayout.LayoutParams(
                            WindowUtils.dip2px(context, 260), LinearLayout.LayoutParams.WRAP_CONTENT);
                    plugin_details.setLayoutParams(details_params);
                    plugin_content.setClickable(false);
                }
                if (pluginView != null) {
                    plugin_content.addView(pluginView);
                    // This long-press handler is set on every added plugin view. For red packets,
                    // the custom background has its own handler as well.
                    pluginView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return handleLongClickEvent(view.getContext(), position,
                                    message);
                        }
                    });
                }
            }

        }
        displayMessageDescriptHeader(mx_message_descript_header, position,
                list);
        setSelectedView(imgbtn_message_selected, forwardView, isforward);
        // Same toggle as in the other holders: the stored isForward flag seeds the state, and each
        // tap flips it and reports it to the listener.
        isselected = list.get(position).isForward();
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                mOnselectedListener.onSelect(isselected);
            }
        });
    }

    /**
     * Each Glide callback calls this, and it does nothing until both slots are filled, so
     * whichever image finishes second installs the background. The state order matches the list
     * built in init: slot 1 for pressed or focused, slot 0 otherwise.
     */
    static void applyRedBg(View view, Drawable[] bg) {
        if (bg[0] == null || bg[1] == null) {
            return;
        }
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, bg[1]);
        drawable.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_pressed}, bg[0]);
        drawable.addState(new int[]{android.R.attr.state_focused}, bg[1]);
        drawable.addState(new int[]{-android.R.attr.state_focused}, bg[0]);
        view.setBackgroundDrawable(drawable);
    }

    public void setOnSelectedListener(BaseViewHolder.OnSelectedListener listener) {
        this.mOnselectedListener = listener;
    }

    /**
     * Only when the selection button is shown is it set to the given state. Otherwise isSelected
     * is ignored.
     */
    public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
        if (isSelectedShow) {
            imgbtn_message_selected.setSelected(isSelected);
        }
    }

    @Override
    protected List<String> getDisableItems(Context context, ConversationMessage message) {
        List<String> disableList = new ArrayList<>();
        JSONObject json_message = JSONObject.parseObject(message.getBody_text());
        // A body that parses to null returns null rather than an empty list, and the superclass
        // items are not added.
        if (json_message == null)
            return null;
        disableList.add(context.getResources().getString(R.string.mx_ask_copy_conversation_message));
        String key = json_message.getString("key");
        if (!TextUtils.isEmpty(key) && !key.equals("mx_location") && !key.equals("mx_doc_view")) {
            disableList.add(context.getResources().getString(R.string.mx_ask_collection_conversation_message));
            disableList.add(context.getResources().getString(R.string.mx_conversation_ask_safety_deposit_box));
        }
        if (!TextUtils.isEmpty(key) && (key.equals("red_packet") || key.equals("walking"))) {
            disableList.add(context.getResources().getString(R.string.mx_ask_forward_conversation_message));
            disableList.add(context.getResources().getString(R.string.mx_ask_cancel_conversation_message));
            disableList.add(context.getResources().getString(R.string.mx_ask_more_conversation_message));
        }
        // interact_message type re-enables collection by removing its single occurrence. This runs
        // before the superclass items are appended, so it does not affect them.
        if ("interact_message".equals(message.getMessage_type()) && disableList.contains(context.getResources().getString(R.string.mx_ask_collection_conversation_message))) {
            disableList.remove(context.getResources().getString(R.string.mx_ask_collection_conversation_message));
        }
        // The superclass entries are appended without a duplicate check, so a label that both
        // lists contain appears twice.
        disableList.addAll(super.getDisableItems(context, message));
        return disableList;
    }
}
