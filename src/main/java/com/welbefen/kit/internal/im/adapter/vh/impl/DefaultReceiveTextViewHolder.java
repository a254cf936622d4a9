/*
 * Binds a received text message to one chat list row. createCurrentView inflates the layout and
 * caches its child views. init runs after it on each bind: it marks the message read, fills avatar
 * and name from the person cache, renders the body text and wires the long-press, double-tap and
 * forward-selection handlers. In secret chats a secret frame replaces the normal avatar, and a
 * read countdown view is registered under the message id with SecretChatTimerViewUpdate and then
 * started or stopped depending on the message's read state. Forward selection is kept in
 * isselected and reported to the listener set by setOnSelectedListener.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.im.adapter.OnDoubleClickListener;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerVO;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerViewUpdate;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveTextViewHolder;
import com.welbefen.kit.ui.widget.MXVariableTextView;

import java.util.List;

/**
 * Create the Text Message View in List.User send the text to client and show it
 * in list.
 */
public final class DefaultReceiveTextViewHolder extends ReceiveTextViewHolder {

    private MXVariableTextView mx_message_read_marker_count_down;
    private FrameLayout conversationAvatarSecret;
    private ImageView conversationAvatarSecretOrigin;
    private View currentView = null;
    private SpannableTextView richText = null;
    private ImageView user_avatar = null;
    private TextView sender_name = null;
    private Boolean isselected = false;
    private ImageButton imgbtn_message_selected = null;
    private View forwardView = null;
    public BaseViewHolder.OnSelectedListener mOnselectedListener;
    private LinearLayout mx_message_descript_header = null;
    private LinearLayout message_text_container;
    private long[] mHits = new long[3];
    @Override
    public View createCurrentView(Context context) {
        // Inflated without a parent. Each field below is looked up here once, so init must not run
        // before this method.
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_item_from, null);
        richText = currentView.findViewById(R.id.message_text);
        user_avatar = currentView.findViewById(R.id.user_avatar);
        sender_name = currentView.findViewById(R.id.sender_name);
        imgbtn_message_selected = currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        mx_message_descript_header = currentView.findViewById(R.id.mx_message_descript_header);
        message_text_container = currentView.findViewById(R.id.message_text_container);
        mx_message_read_marker_count_down =currentView.findViewById(R.id.mx_message_from_read_marker_count_down_time);
        conversationAvatarSecret = currentView.findViewById(R.id.fl_conversation_secret);
        conversationAvatarSecretOrigin = currentView.findViewById(R.id.conversation_avatar_origin);
        return currentView;
    }

    @Override
    public void init(final Context context, final int position, final List<ConversationMessage> messages, Boolean cbFlag) {
        final ConversationMessage message = messages.get(position);
        // A text message is marked read as soon as its row is bound; the share-link row does this
        // only when its card is tapped.
        markReadMessage(context, message);
        user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        user_avatar.setOnLongClickListener(null);
        sender_name.setText("");
        CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(context, message.getSender_id());

        // Registers this row's countdown view under the message id before the start or stop calls
        // below, which use the same view.
        SecretChatTimerViewUpdate.getInstance().initView(message.getMessage_id(), new SecretChatTimerVO(false, mx_message_read_marker_count_down));
        checkNullSender(context, person, message.getSender_id(),message.getConversation_id());
        if(person != null) {
            // The secret-chat layout and the timer are set only when the sender is found in the
            // cache.
            if (message.isSecretChat()) {
                user_avatar.setVisibility(View.GONE);
                conversationAvatarSecret.setVisibility(View.VISIBLE);
                conversationAvatarSecretOrigin.setBackgroundColor(context.getResources().getColor(R.color.mx_white));
                // The countdown starts only for a message that is read and has a mark-read time
                // above 0. An unread message, or a read one with a time of 0 or less, stops it.
                if (!message.isUnread()) {
                    if(message.getMarkReadTime()>0){
                        secretChatTimeStart(context, message, mx_message_read_marker_count_down);
                    }else {
                        secretChatTimeStop(message, mx_message_read_marker_count_down);
                    }
                } else {
                    secretChatTimeStop(message, mx_message_read_marker_count_down);
                }
            } else {
                user_avatar.setVisibility(View.VISIBLE);
                conversationAvatarSecret.setVisibility(View.GONE);
                displayUserAvatar(user_avatar, person.getAvatar_url(), position);
            }
            final String senderName = person.getName();
            if(senderName != null && !"".equals(senderName)) {
                user_avatar.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        Log.d("ConversationActivity", "avatar onLongClick() called");
                        return handleAtEvent(context, senderName);
                    }
                });
                // In a secret chat the name is never shown, but the avatar long-press to
                // handleAtEvent is still attached.
                if(!message.isSecretChat()) {
                    displayUserName(sender_name, senderName);
                }
            }
        }
        String text = message.getBody_text();
        // A notice message gets a mention prefix: "@", the localized mx_target_all string and a
        // space, then the HTML-converted body. Other text is set raw when StringUtils.checkLink
        // accepts it and goes through textToHtml otherwise.
        if("notice_message".equals(message.getMessage_type())){
            richText.setText("@" + context.getResources().getString(R.string.mx_target_all) + " " + StringUtils.textToHtml(text));
        } else {
            if(StringUtils.checkLink(text)) {
                richText.setText(text);
            } else {
                richText.setText(StringUtils.textToHtml(text));
            }
        }
        // Replaced on every bind so the handler always uses the current position and message.
        richText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position, message);
            }
        });
        displayMessageDescriptHeader(mx_message_descript_header, position, messages);
        setSelectedView(imgbtn_message_selected, forwardView, cbFlag);
        // Read after setSelectedView, so a tap starts from this message's stored forward flag.
        isselected = messages.get(position).isForward();
        forwardView.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View v) {
                // Requires setOnSelectedListener to have been called, because the listener is used
                // without a null check.
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                mOnselectedListener.onSelect(isselected);
            }
        });

        // The container and the text view each get their own OnDoubleClickListener for the same
        // message, so a touch on either one reaches a handler.
        message_text_container.setOnTouchListener(new OnDoubleClickListener(context, message));

        richText.setOnTouchListener(new OnDoubleClickListener(context, message));
    }

    public void setOnSelectedListener(BaseViewHolder.OnSelectedListener listener) {
        mOnselectedListener = listener;
    }
    /**
     * Changes only the checkbox, and only when isSelectedShow is true; isselected keeps its value
     * until the next init or tap.
     */
    public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
        if(isSelectedShow) {
            imgbtn_message_selected.setSelected(isSelected);
        }
    }
}
