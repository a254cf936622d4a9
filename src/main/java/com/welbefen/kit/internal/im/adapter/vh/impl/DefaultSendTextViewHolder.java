/*
 * Shows an outgoing text message as one row of a conversation list, including secret-chat rows
 * with a read countdown. createCurrentView inflates the layout once, keeps its child views in
 * fields and caps the text width from the screen size; init then binds one message onto those
 * views, so the order is fixed. init registers the countdown view for the message id and switches
 * between the normal avatar and the secret-chat frame, starting or stopping the countdown. It then
 * renders the body according to send state and message type and wires long-click, double-tap,
 * resend and forward-selection handlers. Last, it sets the read or unread marker.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.im.adapter.OnDoubleClickListener;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerVO;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerViewUpdate;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendTextViewHolder;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;

import java.util.List;

public final class DefaultSendTextViewHolder extends SendTextViewHolder {
    private View currentView = null;

    private LinearLayout mx_message_descript_header = null;

    /**
     * Message body view; its text is built differently for delivered, sending and failed messages.
     */
    private SpannableTextView richText = null;

    private ImageView user_avatar = null;

    private ImageView message_state = null;

    private ProgressBar uploading_pb = null;

    private Boolean isselected = false;

    public ImageButton imgbtn_message_selected = null;

    /**
     * Called with the new selection state each time the forward click area is tapped.
     */
    public BaseViewHolder.OnSelectedListener mOnselectedListener = null;

    private View forwardView = null;

    private MXVariableTextView mx_message_read_marker;

    private LinearLayout message_text_container;

    private FrameLayout conversationAvatarSecret;

    private ImageView conversationAvatarSecretOrigin;

    /**
     * Countdown text for secret chats, handed to the timer registry and to the start and stop
     * calls in init.
     */
    private MXVariableTextView mx_message_read_marker_count_down;

    @Override
    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_item_to, null);
        mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
        richText = (SpannableTextView) currentView.findViewById(R.id.message_text);
        user_avatar = (ImageView) currentView.findViewById(R.id.user_avatar);
        message_state = (ImageView) currentView.findViewById(R.id.message_state);
        uploading_pb = (ProgressBar) currentView.findViewById(R.id.uploading_pb);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        message_text_container = (LinearLayout) currentView.findViewById(R.id.message_text_container);
        mx_message_read_marker = (MXVariableTextView) currentView.findViewById(R.id.mx_message_read_marker);
        mx_message_read_marker_count_down = currentView.findViewById(R.id.mx_message_to_read_marker_count_down_time);
        conversationAvatarSecret = currentView.findViewById(R.id.fl_conversation_secret);
        conversationAvatarSecretOrigin = currentView.findViewById(R.id.conversation_avatar_origin);

        int choice_state_padding_top = message_text_container.getPaddingTop();
        int choice_state_padding_bottom = message_text_container.getPaddingBottom();
        int choice_state_padding_left = message_text_container.getPaddingLeft();
        int choice_state_padding_right = message_text_container.getPaddingRight();
        // Maximum text width is the screen width minus 160dp. On a 1080px-wide screen where 160dp
        // converts to 480px, the text can grow to 600px before wrapping.
        int screen_Width = context.getResources().getDisplayMetrics().widthPixels;
        int barDeffer = WindowUtils.dip2px(context, 160);
        int maxWidth = screen_Width - barDeffer;
        richText.setMaxWidth(maxWidth);
        message_text_container.setPadding(choice_state_padding_left, choice_state_padding_top, choice_state_padding_right, choice_state_padding_bottom);
        return currentView;
    }

    @Override
    public void init(final Context context, final int position, List<ConversationMessage> conversationMessageList, Boolean isForwardModel) {
        // A null or empty list returns at once and leaves the views as they were last bound.
        if (conversationMessageList == null || conversationMessageList.isEmpty())
            return;
        final ConversationMessage message = conversationMessageList.get(position);
        user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        // The countdown view is handed to SecretChatTimerViewUpdate under this message's id before
        // the start or stop calls below, which use the same view.
        SecretChatTimerViewUpdate.getInstance().initView(message.getMessage_id(), new SecretChatTimerVO(false, mx_message_read_marker_count_down));
        // For a secret chat the normal avatar is hidden and the secret frame is shown on white.
        // The countdown runs only for a read message whose markReadTime is above zero; an unread
        // message, or a read one with markReadTime 0, stops it.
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
            // Visibility is set back explicitly because a reused row may last have shown a
            // secret-chat message.
            user_avatar.setVisibility(View.VISIBLE);
            conversationAvatarSecret.setVisibility(View.GONE);
            displayUserAvatar(user_avatar, mAvatarUrl, position);
        }
        switch (message.getMessageSendState()) {
            case ConversationMessage.MESSAGE_STATE_NORMAL:
                String body_text = message.getBody_text();
                // A notice message is prefixed with "@", the localized all-members label and a
                // space, followed by the body after textToHtml. For a body "hi", the result is "@"
                // plus that label, a space, and "hi" as converted.
                if ("notice_message".equals(message.getMessage_type())) {
                    String target_all = context.getResources().getString(R.string.mx_target_all);
                    String notice_message = "@" + target_all + " " + StringUtils.textToHtml(body_text);
                    richText.setText(notice_message);
                } else {
                    // When checkLink accepts the body it is set unchanged; otherwise it goes
                    // through textToHtml first.
                    if (StringUtils.checkLink(body_text)) {
                        richText.setText(body_text);
                    } else {
                        richText.setText(StringUtils.textToHtml(body_text));
                    }
                }
                uploading_pb.setVisibility(View.GONE);
                message_state.setVisibility(View.GONE);
                break;
            case ConversationMessage.MESSAGE_STATE_SENDING:
                // While sending or after a failure, the body is escaped with escapeHtml rather
                // than converted as in the delivered case.
                richText.setText(StringUtils.escapeHtml(message.getBody_text()));
                uploading_pb.setVisibility(View.VISIBLE);
                message_state.setVisibility(View.GONE);
                break;
            case ConversationMessage.MESSAGE_STATE_FAIL:
                richText.setText(StringUtils.escapeHtml(message.getBody_text()));
                uploading_pb.setVisibility(View.GONE);
                message_state.setVisibility(View.VISIBLE);
                message_state.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleResendEvent(position);
                    }
                });
                break;
        }
        // Long-click on the text is handled for this position and message by the base class's
        // handleLongClickEvent.
        richText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position, message);
            }
        });
        displayMessageDescriptHeader(mx_message_descript_header, position, conversationMessageList);
        this.setSelectedView(imgbtn_message_selected, forwardView, isForwardModel);
        // Seeded from the message's forward flag; the handler below toggles only this field and
        // the button, not the message.
        isselected = conversationMessageList.get(position).isForward();
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                mOnselectedListener.onSelect(isselected);
            }
        });
        // The container and the text each get their own OnDoubleClickListener for this message, so
        // touches on either view reach one.
        message_text_container.setOnTouchListener(new OnDoubleClickListener(context, message));
        richText.setOnTouchListener(new OnDoubleClickListener(context, message));

        // The marker is hidden first and shown only when needShowUnreadMarker allows it: unread
        // uses the theme color, read uses a fixed resource color.
        mx_message_read_marker.setVisibility(View.GONE);
        if (this.needShowUnreadMarker(message)) {
            if (message.isUnread()) {
                MXCacheManager instance = MXCacheManager.getInstance();
                instance.getCurrentUser();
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


    public void setOnSelectedListener(BaseViewHolder.OnSelectedListener onSelectedListener) {
        mOnselectedListener = onSelectedListener;
    }

    /**
     * The button is updated only when isSelectedShow is true; a null Boolean argument throws
     * NullPointerException when it is unboxed.
     */
    public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
        if (isSelectedShow) {
            imgbtn_message_selected.setSelected(isSelected);
        }
    }
}
