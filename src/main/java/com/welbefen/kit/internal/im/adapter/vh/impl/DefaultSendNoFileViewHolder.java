/*
 * Renders one outgoing file message as a placeholder. The file name and size views are hidden, and
 * a fixed icon and text are shown in their place. createCurrentView inflates the layout and caches
 * its child views, and it must run before init, which rebinds them on each call from the message
 * at the given position. init sets the avatar, and sets the progress, failure icon and resend
 * action from the send state and from the uploading-file map of ConversationMessageSender. It then
 * wires long-press and forward-selection handlers and shows a read or unread marker. Selection
 * toggles go to the listener set with setOnSelectedListener.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.internal.im.assist.ConversationMessageSender;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.ui.chat.vh.send.SendNoFileViewHolder;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;

import java.util.List;

public final class DefaultSendNoFileViewHolder extends SendNoFileViewHolder {

    private View currentView = null;
    private LinearLayout mx_message_descript_header = null;
    private ImageView user_avatar = null;
    private LinearLayout file_click_area = null;
    private TextView file_name = null;
    private ImageView file_thumb = null;
    private TextView file_size = null;
    private ImageView message_state = null;
    private TextView uploading_progress = null;
    private ProgressBar uploading_pb = null;
    private ImageButton imgbtn_message_selected = null;
    /**
     * The forward-area click handler calls this without a null check, so it must be set before the
     * first tap.
     */
    public BaseViewHolder.OnSelectedListener mOnselectedListener;
    /**
     * Reloaded from the message's forward flag on each bind and flipped on each tap. Only this
     * copy changes, not the message.
     */
    private Boolean isselected = false;
    private View forwardView = null;

    //未读状态标示
    private MXVariableTextView mx_message_read_marker;
    /**
     * The placeholder label, filled from a string resource with a fixed color on every bind.
     */
    private TextView no_file_name = null;

    @Override
    public View createCurrentView(Context context) {

        // The layout is inflated with no parent and returned unattached.
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_file_to, null);
        mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
        user_avatar = (ImageView) currentView.findViewById(R.id.user_avatar);
        file_click_area = (LinearLayout) currentView.findViewById(R.id.file_click_area);
        file_thumb = (ImageView) currentView.findViewById(R.id.file_thumb);
        file_name = (TextView) currentView.findViewById(R.id.file_name);
        file_size = (TextView) currentView.findViewById(R.id.file_size);
        uploading_pb = (ProgressBar) currentView.findViewById(R.id.uploading_pb);
        message_state = (ImageView) currentView.findViewById(R.id.message_state);
        uploading_progress = (TextView) currentView.findViewById(R.id.upload_progress);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        mx_message_read_marker = (MXVariableTextView) currentView.findViewById(R.id.mx_message_read_marker);
        no_file_name = (TextView) currentView.findViewById(R.id.no_file_name);

        return currentView;
    }

    @Override
    public void init(final Context context, final int position, final List<ConversationMessage> list, Boolean model) {
        // position must be a valid index into list, or list.get throws.
        final ConversationMessage message = list.get(position);

        // The default avatar is set first so a reused row does not briefly show another sender's
        // avatar. There is no secret-chat branch here, so the avatar is always displayed.
        user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        displayUserAvatar(user_avatar, mAvatarUrl, position);

        file_thumb.setImageResource(R.drawable.mx_default_icon_no_file);
        no_file_name.setText(context.getString(R.string.mx_conversation_no_file_delete));
        no_file_name.setTextColor(context.getResources().getColor(R.color.mx_conversation_no_file_text_color));

        // The name and size views are hidden on every bind, so only the placeholder icon and label
        // describe the file.
        file_size.setVisibility(View.GONE);
        file_name.setVisibility(View.GONE);

        // A send state matching none of these cases leaves the progress and state views as an
        // earlier bind set them.
        switch (message.getMessageSendState()) {
            case ConversationMessage.MESSAGE_STATE_NORMAL:
                uploading_pb.setVisibility(View.GONE);
                message_state.setVisibility(View.GONE);
                uploading_progress.setVisibility(View.GONE);
                break;
            case ConversationMessage.MESSAGE_STATE_SENDING:
                uploading_pb.setVisibility(View.VISIBLE);
                message_state.setVisibility(View.GONE);

                // Unlike the image holder, progress shows whenever a wrapper exists, with no check
                // on the message's upload files. For example, a progress of 7 shows as "7%".
                UploadFileWrapper uploadFileWrapper = ConversationMessageSender.getInstance().getUploadingFileMap().get(message.getMessage_id());
                if (uploadFileWrapper != null) {
                    uploading_progress.setVisibility(View.VISIBLE);
                    uploading_progress.setText(uploadFileWrapper.getProgress() + "%");
                    message_state.setVisibility(View.GONE);
                } else {
                    // 上传记录已不存在时按发送失败处理，允许重发
                    uploading_pb.setVisibility(View.GONE);
                    uploading_progress.setVisibility(View.GONE);
                    message_state.setVisibility(View.VISIBLE);
                    // Marks the message SENDING and persists it before handleResendEvent, so a
                    // rebind shows it as sending rather than failed.
                    message_state.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
                            DBStoreHelper.getInstance(context).updateLocalMessage(message);
                            handleResendEvent(position);
                        }
                    });
                }
                break;
            case ConversationMessage.MESSAGE_STATE_FAIL:
                uploading_pb.setVisibility(View.GONE);
                uploading_progress.setVisibility(View.GONE);
                message_state.setVisibility(View.VISIBLE);
                // Same resend sequence for an explicit failure: mark SENDING, save through
                // DBStoreHelper, then resend by position.
                message_state.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
                        DBStoreHelper.getInstance(context).updateLocalMessage(message);
                        handleResendEvent(position);
                    }
                });
                break;
        }

        // Only a long press is wired on the file area here. No tap listener is set on it in this
        // method.
        file_click_area.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position, message);
            }
        });

        // The header is computed from the full list and the position.
        displayMessageDescriptHeader(mx_message_descript_header, position, list);

        setSelectedView(imgbtn_message_selected, forwardView, model);
        // The selection is restored from the message's forward flag after setSelectedView has
        // applied the selection mode.
        isselected = list.get(position).isForward();
        forwardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the local flag, updates the button and notifies the listener. The
                // message's forward flag is left unchanged.
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                mOnselectedListener.onSelect(isselected);
            }
        });

        // Hidden by default, then shown with read or unread text only when needShowUnreadMarker
        // returns true.
        mx_message_read_marker.setVisibility(View.GONE);
        if (needShowUnreadMarker(message)) {
            if (message.isUnread()) {
                MXCacheManager.getInstance().getCurrentUser();
                String currentThemeColor = MXThemeSkinPreferenceUtil.getCurrentThemeColor(context);
                mx_message_read_marker.setText(R.string.mx_message_unread);
                // Color.parseColor throws IllegalArgumentException for a theme color string it
                // cannot parse.
                mx_message_read_marker.setTextColor(Color.parseColor(currentThemeColor));
                mx_message_read_marker.setVisibility(View.VISIBLE);
            } else {
                mx_message_read_marker.setText(R.string.mx_message_read);
                mx_message_read_marker.setTextColor(context.getResources().getColor(R.color.mx_message_marker_read_text_color));
                mx_message_read_marker.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This replaces any previous listener, and every later forward tap reports to it.
     */
    public void setOnSelectedListener(BaseViewHolder.OnSelectedListener listener) {
        this.mOnselectedListener = listener;
    }

    /**
     * Updates the checkbox only when isSelectedShow is true.
     */
    public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
        // isSelectedShow is unboxed, so null throws NullPointerException. When it is false the
        // button keeps its current selection.
        if (isSelectedShow) {
            imgbtn_message_selected.setSelected(isSelected);
        }
    }
}
