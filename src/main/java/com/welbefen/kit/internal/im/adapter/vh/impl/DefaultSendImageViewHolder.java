/*
 * Renders one outgoing image message in a chat list row. createCurrentView inflates the layout and
 * caches its child views in fields, and it must run before init, which fills those views on each
 * bind from the message at the given position. For secret-chat messages init shows the countdown
 * marker instead of the avatar. It loads the thumbnail, then sets the progress, failure icon and
 * resend action from the send state and from the uploading-file map shared through
 * ConversationMessageSender. It also wires preview, long-press and forward-selection handlers,
 * reports selection toggles to the listener given to setOnSelectedListener, and shows a read or
 * unread marker.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.core.imageloader.listener.ImageLoadingListener;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerVO;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerViewUpdate;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.internal.im.assist.ConversationMessageSender;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.ui.chat.vh.send.SendImageViewHolder;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

public final class DefaultSendImageViewHolder extends SendImageViewHolder {

    private View currentView = null;
    private LinearLayout mx_message_descript_header = null;
    private ImageView user_avatar = null;
    private FrameLayout image_click_area = null;
    private ImageView image_content = null;
    private ProgressBar uploading_pb = null;
    private ImageView message_state = null;
    private TextView uploading_progress = null;
    private ImageButton imgbtn_message_selected = null;
    /**
     * init dereferences this without a null check when the forward area is tapped, so it must be
     * set through setOnSelectedListener before any tap.
     */
    public BaseViewHolder.OnSelectedListener mOnselectedListener;
    /**
     * This is the holder's own copy of the selection. init reloads it from the message's forward
     * flag on every bind, and taps flip only this copy, not the message.
     */
    private Boolean isselected = false;
    private View forwardView = null;
    //未读状态标示
    private MXVariableTextView mx_message_read_marker;
    //阅后即焚标志
    private MXVariableTextView mx_message_read_marker_count_down = null;
    //阅后即焚头像
    private FrameLayout conversationAvatarSecret;

    //阅后即焚头像
    private ImageView conversationAvatarSecretOrigin;

    @Override
    public View createCurrentView(Context context) {

        // The layout is inflated with no parent, so the returned view is not attached to anything
        // here.
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_picture_to, null);
        mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
        user_avatar = (ImageView) currentView.findViewById(R.id.user_avatar);
        image_click_area = (FrameLayout) currentView.findViewById(R.id.image_click_area);
        image_content = (ImageView) currentView.findViewById(R.id.image_content);
        uploading_pb = (ProgressBar) currentView.findViewById(R.id.uploading_pb);
        message_state = (ImageView) currentView.findViewById(R.id.message_state);
        uploading_progress = (TextView) currentView.findViewById(R.id.upload_progress);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        mx_message_read_marker = (MXVariableTextView) currentView.findViewById(R.id.mx_message_read_marker);
        mx_message_read_marker_count_down = (MXVariableTextView) currentView.findViewById(R.id.mx_message_to_read_marker_count_down_time);
        conversationAvatarSecret = (FrameLayout) currentView.findViewById(R.id.fl_conversation_secret);
        conversationAvatarSecretOrigin = (ImageView) currentView.findViewById(R.id.conversation_avatar_origin);

        return currentView;
    }

    @Override
    public void init(final Context context, final int position, final List<ConversationMessage> list, Boolean model) {

        // position must be a valid index into list, or list.get throws.
        final ConversationMessage message = list.get(position);

        // The default avatar is set first so that a reused row does not keep another message's
        // avatar until displayUserAvatar sets the real one.
        user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        // The countdown marker is registered with SecretChatTimerViewUpdate under this message id
        // on every bind, whether or not the message is a secret chat.
        SecretChatTimerViewUpdate.getInstance().initView(message.getMessage_id(), new SecretChatTimerVO(false, mx_message_read_marker_count_down));
        if (message.isSecretChat()) {
            user_avatar.setVisibility(View.GONE);
            conversationAvatarSecret.setVisibility(View.VISIBLE);
            conversationAvatarSecretOrigin.setBackgroundColor(context.getResources().getColor(R.color.mx_white));
            // The timer starts only for a read message with a positive mark-read time. An unread
            // message, or one whose mark-read time is 0 or less, has its timer stopped.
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
            // mAvatarUrl is an inherited field and is used for every non-secret message.
            displayUserAvatar(user_avatar, mAvatarUrl, position);
        }

        // The thumbnail loads only for a non-null, non-empty URL. Otherwise the image view is
        // hidden, so a reused row shows no stale picture.
        if (message.getThumbnail_url() != null && !"".equals(message.getThumbnail_url())) {
            image_content.setVisibility(View.VISIBLE);
            ConversationCacheUtil.showImageMessageView(context, message, image_content, new ImageLoadingListener.Impl() {

                @Override
                public void onLoadCompleted(ImageView view, Drawable drawable) {
                    // Fires after the thumbnail drawable has loaded, so anything
                    // handleImageLoadedEvent does runs after the image is in the view.
                    handleImageLoadedEvent();
                }
            });
        } else {
            image_content.setVisibility(View.GONE);
        }

        MXLog.i("upload-file", "message.getMessageSendState():" + message.getMessageSendState());
        // A send state outside these three cases changes none of these views, so they keep
        // whatever an earlier bind set.
        switch (message.getMessageSendState()) {
            case ConversationMessage.MESSAGE_STATE_NORMAL:
                uploading_pb.setVisibility(View.GONE);
                image_click_area.setClickable(true);
                message_state.setVisibility(View.GONE);
                uploading_progress.setVisibility(View.GONE);
                // Once the message is sent, its entry is dropped from the shared uploading map
                // keyed by message id, so no tracked progress remains for it.
                ConversationMessageSender.getInstance().getUploadingFileMap().remove(message.getMessage_id());
                break;
            case ConversationMessage.MESSAGE_STATE_SENDING:
                uploading_pb.setVisibility(View.VISIBLE);
                image_click_area.setClickable(false);
                message_state.setVisibility(View.GONE);

                // A wrapper in the map means the upload is still tracked. Its progress, for
                // example 42, shows as "42%" only if the message also has a non-empty upload-file
                // list. Otherwise the progress text keeps its earlier visibility.
                UploadFileWrapper uploadFileWrapper = ConversationMessageSender.getInstance().getUploadingFileMap().get(message.getMessage_id());
                MXLog.i("upload-file", "uploadFileWrapper:" + uploadFileWrapper);
                if (uploadFileWrapper != null) {
                    List uploadFiles = message.getUploadFiles();
                    MXLog.i("upload-file", "uploadFiles:" + uploadFiles);
                    if (uploadFiles != null && !uploadFiles.isEmpty()) {
                        uploading_progress.setVisibility(View.VISIBLE);
                        uploading_progress.setText(uploadFileWrapper.getProgress() + "%");
                        message_state.setVisibility(View.GONE);
                    }
                } else {
                    // 上传记录已不存在时按发送失败处理，允许重发
                    uploading_progress.setVisibility(View.GONE);
                    message_state.setVisibility(View.VISIBLE);
                    uploading_pb.setVisibility(View.GONE);
                    image_click_area.setClickable(true);
                    message_state.setVisibility(View.VISIBLE);
                    // The state is set to SENDING and saved through DBStoreHelper before
                    // handleResendEvent runs, so the next bind of this row takes the SENDING
                    // branch.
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
                image_click_area.setClickable(true);
                message_state.setVisibility(View.VISIBLE);
                // Same resend sequence as the stale-upload case: mark SENDING, persist, then
                // resend by position.
                message_state.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
                        DBStoreHelper.getInstance(context).updateLocalMessage(message);
                        handleResendEvent(position);
                    }
                });
                uploading_progress.setVisibility(View.GONE);
                break;
        }

        // A tap opens the preview only when the open-preview URL is non-empty. Otherwise the
        // listener is cleared, so a reused row cannot open another message's preview.
        if (message.getOpen_preview_url() != null && !"".equals(message.getOpen_preview_url())) {
            image_click_area.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleImageDetailEvent(message);
                }
            });
        } else {
            image_click_area.setOnClickListener(null);
        }
        // The result of handleLongClickEvent is returned as the consumed flag for the long press.
        image_click_area.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position, message);
            }
        });

        // The header gets the whole list and the position, not only this message.
        displayMessageDescriptHeader(mx_message_descript_header, position, list);

        setSelectedView(imgbtn_message_selected, forwardView, model);
        // The selection is restored from the message's forward flag after setSelectedView has
        // applied the selection mode.
        isselected = list.get(position).isForward();
        forwardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the local flag, mirrors it on the button, then reports it. The message's
                // forward flag is not written here.
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                mOnselectedListener.onSelect(isselected);
            }
        });

        // The marker is hidden first and shown only when needShowUnreadMarker allows it, so a
        // reused row never keeps an old marker.
        mx_message_read_marker.setVisibility(View.GONE);
        if (needShowUnreadMarker(message)) {
            if (message.isUnread()) {
                MXCacheManager.getInstance().getCurrentUser();
                String currentThemeColor = MXThemeSkinPreferenceUtil.getCurrentThemeColor(context);
                mx_message_read_marker.setText(R.string.mx_message_unread);
                // Color.parseColor throws IllegalArgumentException if the stored theme color
                // string cannot be parsed.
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
     * Scales so the longer side equals maxSideLength and keeps the aspect ratio. Example: 400x200
     * with max 100 gives ratio 0.25 and returns {100, 50}. Casts truncate toward zero.
     */
    private int[] getImageSizeByDefault(Bitmap bitmap, int maxSideLength) {
        float ratio;
        int   width = bitmap.getWidth();
        int   height = bitmap.getHeight();
        // A square bitmap takes the width branch. For a 0x0 bitmap the ratio is infinite or NaN,
        // and because the int cast turns NaN into 0, the result is {0, 0}.
        if (width >= height) {
            ratio = maxSideLength / (float) width;
        } else {
            ratio = maxSideLength / (float) height;
        }
        // Example: 300x200 with max 100 gives ratio 1/3, so 300 scales to 100 and 200 scales to
        // 66.67, which truncates to 66, giving {100, 66}.
        int nw = (int) (width * ratio);
        int nh = (int) (height * ratio);

        return new int[]{nw, nh};
    }

    /**
     * This replaces any earlier listener. The forward-area click handler calls it directly on
     * every tap.
     */
    public void setOnSelectedListener(BaseViewHolder.OnSelectedListener listener) {
        this.mOnselectedListener = listener;
    }

    /**
     * Changes the checkbox only when isSelectedShow is true. Otherwise the current selection is left alone.
     */
    public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
        // isSelectedShow is unboxed here, so passing null throws NullPointerException. The same
        // holds for isSelected when the branch is taken.
        if (isSelectedShow) {
            imgbtn_message_selected.setSelected(isSelected);
        }
    }
}
