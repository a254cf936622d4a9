/*
 * Binds one outgoing plugin chat message into a reusable row view and builds the list of
 * long-press menu entries to disable for such a message. createCurrentView must run first: it
 * inflates the row and caches its child views in fields that init and setImgbtnView then use. init
 * reads the message at the given position and parses its body_text as JSON with a "key" and a
 * "data" string. It asks the chat plugin registered for that key to build the content view, and
 * styles the bubble for that key. It then binds send state, header, forward-selection checkbox and
 * read marker. getDisableItems reads the same "key" to decide which menu items are disabled.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.DocShareMessage;
import com.welbefen.kit.internal.common.bean.im.RedPacketMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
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
import com.welbefen.kit.ui.chat.vh.send.SendPluginViewHolder;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.ui.widget.skin.MXThemeChatBubbleLinearLayout;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.ui.widget.skin.base.ThemeParams;
import com.welbefen.kit.utils.logutils.MXLog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * View holder for sent plugin messages; one instance is reused across rows, so every init call
 * must overwrite whatever the previous binding left on the cached views.
 */
public final class DefaultSendPluginViewHolder extends SendPluginViewHolder {

    /**
     * Frame shown in place of the normal avatar when the message belongs to a secret chat.
     */
    private FrameLayout conversationAvatarSecret;
    private ImageView conversationAvatarSecretOrigin;
    /**
     * Receives the new checked state each time the forward-selection area is tapped; it must be
     * set through setOnSelectedListener before any tap.
     */
    public BaseViewHolder.OnSelectedListener mOnselectedListener;
    private View currentView = null;
    private LinearLayout mx_message_descript_header = null;
    private ImageView user_avatar = null;
    private LinearLayout plugin_details = null;
    private MXThemeChatBubbleLinearLayout plugin_content = null;
    private ImageView message_state = null;
    private ProgressBar uploading_pb = null;
    private ImageButton imgbtn_message_selected = null;
    /**
     * Forward-selection state, read from the message in init and flipped by the forwardView click
     * listener, which shares it with imgbtn_message_selected.
     */
    private Boolean isselected = false;
    private View forwardView = null;
    private MXVariableTextView mx_message_read_marker;
    private MXVariableTextView mx_message_read_marker_count_down;

    @Override
    public View createCurrentView(Context mcontext) {

        // Inflated without a parent, so the row root gets no parent layout params until a
        // container adds it; all later findViewById lookups depend on this layout's ids.
        currentView = LayoutInflater.from(mcontext).inflate(R.layout.mx_conversation_message_plugin_to, null);
        mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
        user_avatar = (ImageView) currentView.findViewById(R.id.user_avatar);
        plugin_details = (LinearLayout) currentView.findViewById(R.id.ll_mx_conversation_message_plugin_to_details);
        plugin_content = (MXThemeChatBubbleLinearLayout) currentView.findViewById(R.id.plugin_content);
        message_state = (ImageView) currentView.findViewById(R.id.message_state);
        uploading_pb = (ProgressBar) currentView.findViewById(R.id.uploading_pb);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        mx_message_read_marker = (MXVariableTextView) currentView.findViewById(R.id.mx_message_read_marker);
        mx_message_read_marker_count_down = (MXVariableTextView) currentView.findViewById(R.id.mx_message_to_read_marker_count_down_time);
        this.conversationAvatarSecret = currentView.findViewById(R.id.fl_conversation_secret);
        this.conversationAvatarSecretOrigin = currentView.findViewById(R.id.conversation_avatar_origin);
        return currentView;

    }

    /**
     * TargetApi is needed because View.setBackground(Drawable) only exists from API 16.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void init(final Context context, final int position, final List<ConversationMessage> conversationMessages, Boolean showcheck) {
        // position must be a valid index into conversationMessages, or get throws
        // IndexOutOfBoundsException.
        final ConversationMessage cm = conversationMessages.get(position);
        JSONObject bodyJson = (JSONObject) JSONObject.toJSON(cm);
        user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        // Resets the bubble to the default app bubble on every bind; the key branches below
        // replace it where a plugin needs another look.
        plugin_content.setBackground(ContextCompat.getDrawable(context, R.drawable.mx_chatto_bg_app));
        // Registers this row's countdown view for the message id before any early return, so each
        // bound message has a timer entry pointing at the current view.
        SecretChatTimerViewUpdate.getInstance().initView(cm.getMessage_id(), new SecretChatTimerVO(false, mx_message_read_marker_count_down));

        // Secret chats hide the real avatar; the countdown runs only when the message is no longer
        // unread and has a positive mark-read time, otherwise it is stopped.
        if (cm.isSecretChat()) {
            user_avatar.setVisibility(View.GONE);
            conversationAvatarSecret.setVisibility(View.VISIBLE);
            conversationAvatarSecretOrigin.setBackgroundColor(context.getResources().getColor(R.color.mx_white));
            if (cm.isUnread()) {
                secretChatTimeStop(cm, mx_message_read_marker_count_down);
            } else {
                if (cm.getMarkReadTime() > 0) {
                    // 开始计时
                    secretChatTimeStart(context, cm, mx_message_read_marker_count_down);
                } else {
                    secretChatTimeStop(cm, mx_message_read_marker_count_down);
                }
            }
        } else {
            user_avatar.setVisibility(View.VISIBLE);
            conversationAvatarSecret.setVisibility(View.GONE);
            // Normal chats show the avatar loaded from the inherited mAvatarUrl.
            displayUserAvatar(user_avatar, mAvatarUrl, position);
        }

        // Clears plugin views from a previous binding, since the holder is reused and would
        // otherwise stack old content in the bubble.
        plugin_content.removeAllViews();

        JSONObject tempBodyJson;
        // A malformed body is logged and treated like a missing one; in both cases init returns
        // before send state, header, selection and read marker are bound.
        try {
            tempBodyJson = JSONObject.parseObject(cm.getBody_text());
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            tempBodyJson = null;
        }
        if (tempBodyJson == null) {
            return;
        }
        String object_key = tempBodyJson.getString("key");
        // A null or empty key skips plugin rendering but still binds everything after the plugin
        // block; object_key can then be null when passed to needShowUnreadMarker.
        if (object_key != null && !("").equals(object_key)) {
            final String interactMessageBody = tempBodyJson.getString("data");
            // With no plugin registered for the key, the bubble stays empty with the default
            // background set above.
            MXChatPlugin mxChatPlugin = MXUIEngine.getInstance().getChatManager().getChatPlugin(object_key);

            if (mxChatPlugin != null) {
                // The plugin builds its view from the raw "data" string and the message id.
                View pluginView = mxChatPlugin.getPluginView(context, interactMessageBody, cm.getMessage_id());
                // Red packets draw their own card, so the bubble background is removed and theming
                // is turned off before the card is styled from the parsed data.
                if (object_key.equals("red_packet")) {
                    final RedPacketMessage redPacket = new Gson().fromJson(interactMessageBody, RedPacketMessage.class);

                    final LinearLayout ll_custom_bg = pluginView.findViewById(R.id.ll_custom_bg);
                    TextView tv_red_title = pluginView.findViewById(R.id.tv_red_title);
                    TextView tv_red_description = pluginView.findViewById(R.id.tv_red_description);
                    TextView tv_red_trademark = pluginView.findViewById(R.id.tv_red_trademark);
                    ImageView iv_red_icon = pluginView.findViewById(R.id.iv_red_icon);
                    View filterIndicatorView = pluginView.findViewById(R.id.filter_indicator);

                    plugin_content.setBackgroundResource(0);
                    plugin_content.setIsSupportTheme(false);
                    filterIndicatorView.setBackgroundResource(R.drawable.mx_pic_message_mask_to);

                    if (!TextUtils.isEmpty(redPacket.getRed_packet_icon_url())) {
                        ImageLoader.getInstance().displayImage(redPacket.getRed_packet_icon_url(), iv_red_icon);
                    }


                    // Custom backgrounds are used only when both the normal and the selected image
                    // URLs are present.
                    if (!TextUtils.isEmpty(redPacket.getRed_packet_bg_normal_url()) && !TextUtils.isEmpty(redPacket.getRed_packet_bg_selected_url())) {

                        // index 0: normal background, index 1: selected background
                        final Drawable[] redbgDrawable = {null, null};
                        // Each Glide callback stores its image in the shared two-slot array and
                        // re-applies the background, so the card updates whichever image arrives
                        // first and again when the second arrives.
                        Glide.with(context).asDrawable().load(redPacket.getRed_packet_bg_normal_url()).into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                redbgDrawable[0] = resource;
                                DefaultReceivePluginViewHolder.applyRedBg(ll_custom_bg, redbgDrawable);
                            }
                        });

                        Glide.with(context).asDrawable().load(redPacket.getRed_packet_bg_selected_url()).into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

                                redbgDrawable[1] = resource;
                                DefaultReceivePluginViewHolder.applyRedBg(ll_custom_bg, redbgDrawable);
                            }
                        });

                        // Entries are matched in order and the first match wins: pressed uses the
                        // selected image (slot 1); an idle state (neither focused nor pressed)
                        // uses the normal image (slot 0); focused falls through to slot 1,
                        // anything else to slot 0. The drawable captures the array slots as they
                        // are at this moment.
                        StateListDrawable drawable = new StateListDrawable();
                        drawable.addState(new int[]{android.R.attr.state_pressed}, redbgDrawable[1]);
                        drawable.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_pressed}, redbgDrawable[0]);
                        drawable.addState(new int[]{android.R.attr.state_focused}, redbgDrawable[1]);
                        drawable.addState(new int[]{-android.R.attr.state_focused}, redbgDrawable[0]);

                        ll_custom_bg.setBackgroundDrawable(drawable);
                    }

                    tv_red_title.setText(redPacket.getRed_packet_title());
                    tv_red_description.setText(redPacket.getRed_packet_description());
                    tv_red_trademark.setText(redPacket.getRed_packet_trademark());

                    // Tapping the card appends the conversation id to the packet's launch URL, for
                    // example "conversation_id=42", and opens it through ChatController.
                    ll_custom_bg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = CommonUtils.addParamsToUrl(redPacket.getLaunch_url(), "conversation_id=" + cm.getConversation_id(), false);
                            ChatController.getInstance().launchPluginByUrl(context, url);
                        }
                    });

                    // The card has its own click listener and so handles touches itself; it gets
                    // the same long-press handler as the plugin view added below.
                    ll_custom_bg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return handleLongClickEvent(v.getContext(), position, cm);
                        }
                    });

                } else if (object_key.equals("create_a_topic")) {
                    // Topic messages use the topic bubble and route taps to handleTopicClickEvent
                    // with the row's position and message.
                    plugin_content.setBackgroundResource(R.drawable.mx_topic_chatto_bg);
                    pluginView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleTopicClickEvent(v.getContext(), position, cm);
                        }
                    });
                } else if (object_key.equals("contact_card")) {
                    // Contact cards, ocu cards and locations all keep the plain app bubble with
                    // theming disabled.
                    plugin_content.setBackgroundResource(R.drawable.mx_chatto_bg_app);
                    plugin_content.setIsSupportTheme(false);
                } else if (object_key.equals("ocu_card")) {
                    plugin_content.setBackgroundResource(R.drawable.mx_chatto_bg_app);
                    plugin_content.setIsSupportTheme(false);
                } else if (object_key.equals("chat_video_status")) {
                    // Video-status messages use the themed bubble, apply the current theme right
                    // away and right-align a wrap-content details container.
                    plugin_content.setBackgroundResource(R.drawable.mx_chatto_bg);
                    plugin_content.setIsSupportTheme(true);
                    plugin_content.refreshTheme(ThemeParams.getInstance(context));

                    LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    contentParams.gravity = Gravity.RIGHT;
                    // Only this branch, the transfer branch and the fallback branch replace
                    // plugin_details' layout params; the other branches keep whatever params the
                    // view already has.
                    plugin_details.setLayoutParams(contentParams);

                    plugin_content.setClickable(true);

                } else if (object_key.equals("mx_location")) {
                    plugin_content.setBackgroundResource(R.drawable.mx_chatto_bg_app);
                    plugin_content.setIsSupportTheme(false);
                } else if (object_key.equals("mx_doc_view")) {
                    plugin_content.setBackgroundResource(R.drawable.mx_chatto_bg);
                    plugin_content.setClickable(true);
                    plugin_content.setIsSupportTheme(false);
                    // Doc shares underline and colour the text after the last double quote,
                    // skipping one character after it.
                    final DocShareMessage docShareMessage = new Gson().fromJson(interactMessageBody, DocShareMessage.class);
                    SpannableTextView docview_share_link = pluginView.findViewById(R.id.docview_share_link);

                    String tempStr = docShareMessage.getMessage_string();
                    // Example: for `Shared "Plan" open` (length 18) the last quote is at index 12,
                    // so the span covers 14 to 18, the word "open". With no quote the span starts
                    // at index 1; a quote as the last character gives an empty span, because min
                    // clamps it to the length.
                    int startTempPosition = Math.min(tempStr.lastIndexOf("\"") + 2, tempStr.length());
                    int endTempPosition = tempStr.length();
                    SpannableString spannedString = new SpannableString(docShareMessage.getMessage_string());
                    spannedString.setSpan(new UnderlineSpan(), startTempPosition, endTempPosition, SpannedString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannedString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.mx_color_click_in)), startTempPosition, endTempPosition,
                            SpannedString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    docview_share_link.setText(spannedString);
                    pluginView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Appends "&type=speaker" to the shared URL as-is and opens it in the
                            // in-app web view.
                            String doc_URL = docShareMessage.getDoc_URL() + "&type=speaker";
                            MXWebActivity.loadUrl(context, doc_URL);
                        }
                    });
                } else if (object_key.equals("mx_finance_transfer")) {
                    // Transfers get no bubble background, a fixed 260 dp width and a non-clickable
                    // bubble.
                    plugin_content.setBackgroundResource(0);

                    LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(WindowUtils.dip2px(context, 260), ViewGroup.LayoutParams.WRAP_CONTENT);
                    plugin_details.setLayoutParams(contentParams);

                    plugin_content.setClickable(false);
                    plugin_content.setIsSupportTheme(false);
                } else {
                    // Any other key falls back to the app bubble at a fixed 260 dp width, with
                    // clicks and theming off.
                    Drawable drawable = context.getResources().getDrawable(R.drawable.mx_chatto_bg_app);
                    plugin_content.setBackgroundDrawable(drawable);

                    LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(WindowUtils.dip2px(context, 260), ViewGroup.LayoutParams.WRAP_CONTENT);
                    plugin_details.setLayoutParams(contentParams);

                    plugin_content.setClickable(false);
                    plugin_content.setIsSupportTheme(false);
                }
                if (pluginView != null) {
                    // Every plugin view shares one long-press handler that gets this row's
                    // position and message.
                    plugin_content.addView(pluginView);
                    pluginView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return handleLongClickEvent(v.getContext(), position, cm);
                        }
                    });
                }

            }
        }

        // Normal hides both indicators, sending shows only the progress bar, and failed shows only
        // the state icon; any other state leaves both views as the previous binding left them.
        switch (cm.getMessageSendState()) {
            case ConversationMessage.MESSAGE_STATE_NORMAL:
                uploading_pb.setVisibility(View.GONE);
                message_state.setVisibility(View.GONE);
                break;
            case ConversationMessage.MESSAGE_STATE_SENDING:
                // sending: show progress
                uploading_pb.setVisibility(View.VISIBLE);
                message_state.setVisibility(View.GONE);
                break;
            case ConversationMessage.MESSAGE_STATE_FAIL:
                // failed: show the resend marker
                uploading_pb.setVisibility(View.GONE);
                message_state.setVisibility(View.VISIBLE);
                // Tapping the failed-state icon asks the base holder to resend the message at this
                // position.
                message_state.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleResendEvent(position);
                    }
                });
                break;
            default:
                break;
        }

        displayMessageDescriptHeader(mx_message_descript_header, position, conversationMessages);
        // showcheck controls whether the selection checkbox and its tap area are shown; selection
        // is then seeded from the message's forward flag.
        setSelectedView(imgbtn_message_selected, forwardView, showcheck);
        isselected = conversationMessages.get(position).isForward();
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the shared flag, mirrors it on the checkbox and reports the new
                // value to the listener.
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                mOnselectedListener.onSelect(isselected);
            }
        });

        // The read marker starts hidden and is shown only for messages that need a marker or
        // belong to a secret chat.
        mx_message_read_marker.setVisibility(View.GONE);
        if (needShowUnreadMarker(cm, object_key) || cm.isSecretChat()) {
            if (cm.isUnread()) {
                MXCacheManager.getInstance().getCurrentUser();
                // Unread text uses the current theme colour; Color.parseColor throws
                // IllegalArgumentException if that string is not a colour it recognises.
                String color = MXThemeSkinPreferenceUtil.getCurrentThemeColor(context);
                mx_message_read_marker.setText(R.string.mx_message_unread);
                mx_message_read_marker.setTextColor(Color.parseColor(color));
                mx_message_read_marker.setVisibility(View.VISIBLE);
            } else {
                mx_message_read_marker.setText(R.string.mx_message_read);
                mx_message_read_marker.setTextColor(context.getResources().getColor(R.color.mx_message_marker_read_text_color));
                mx_message_read_marker.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Must be called before the user taps the forward area, because the tap handler calls this
     * listener without a null check.
     */
    public void setOnSelectedListener(BaseViewHolder.OnSelectedListener mOnselectedListener) {
        this.mOnselectedListener = mOnselectedListener;
    }

    /**
     * Updates the checkbox only while selection is shown; passing a null Boolean throws
     * NullPointerException on unboxing.
     */
    public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
        if (isSelectedShow) {
            imgbtn_message_selected.setSelected(isSelected);
        }

    }

    @Override
    protected List<String> getDisableItems(Context context, ConversationMessage message) {
        List<String> disableList = new ArrayList<String>();
        // Unlike init, this parse has no try/catch; a null result makes the method return null
        // instead of a list and skips the superclass items.
        JSONObject tempBodyJson = JSONObject.parseObject(message.getBody_text());
        if (tempBodyJson == null) {
            return null;
        }
        // Copy is disabled for every plugin message that parses.
        disableList.add(context.getResources().getString(R.string.mx_ask_copy_conversation_message));
        String object_key = tempBodyJson.getString("key");
        // Collection and safety box are disabled for any non-empty key except mx_location and
        // mx_doc_view.
        if (!TextUtils.isEmpty(object_key) && !object_key.equals("mx_location") && !object_key.equals("mx_doc_view")) {
            disableList.add(context.getResources().getString(R.string.mx_ask_collection_conversation_message));
            disableList.add(context.getResources().getString(R.string.mx_conversation_ask_safety_deposit_box));
        }

        // Red packets and walking messages also disable forward, cancel and more.
        if (!TextUtils.isEmpty(object_key) && (object_key.equals("red_packet") || object_key.equals("walking"))) {
            disableList.add(context.getResources().getString(R.string.mx_ask_forward_conversation_message));
            disableList.add(context.getResources().getString(R.string.mx_ask_cancel_conversation_message));
            disableList.add(context.getResources().getString(R.string.mx_ask_more_conversation_message));
        }

        // Messages of type interact_message get collection back. Example: key "contact_card" with
        // type "interact_message" first gives copy, collection and safety box, then drops
        // collection.
        if (("interact_message").equals(message.getMessage_type()) && disableList.contains(context.getResources().getString(R.string.mx_ask_collection_conversation_message))) {
            disableList.remove(context.getResources().getString(R.string.mx_ask_collection_conversation_message));
        }

        // The superclass entries are appended last, so the final list may repeat an entry.
        disableList.addAll(super.getDisableItems(context, message));
        return disableList;
    }

}
