/*
 * Binds a received video message to one chat list row. createCurrentView inflates the layout and
 * caches its child views. init runs after it on each bind and sets up the sender area, the cover
 * image and the click handlers. Secret chats show a secret avatar frame and a read countdown
 * registered with SecretChatTimerViewUpdate under the message id. Other chats look the sender up
 * in the person cache for avatar and name. The cover is loaded through ConversationCacheUtil and
 * reports completion to handleThumbnailLoadedEvent. A tap starts playback through
 * handleVideoStartEvent, and the forward area toggles a selection that is reported to the listener
 * from setOnSelectedListener.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import com.welbefen.kit.internal.core.imageloader.listener.ImageLoadingListener;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerVO;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerViewUpdate;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveVideoViewHolder;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

/**
 * Create the Video Message View in List.User send the video record to client
 * and show it in list.
 */
public final class DefaultReceiveVideoViewHolder extends ReceiveVideoViewHolder {

    /**
     * Countdown view passed to SecretChatTimerViewUpdate and to the secret-chat start and stop
     * calls.
     */
    private MXVariableTextView mx_message_read_marker_count_down;
    private FrameLayout conversationAvatarSecret;
    private ImageView conversationAvatarSecretOrigin;
    private View currentView = null;
    private LinearLayout mx_message_descript_header = null;
    private ImageView user_avatar = null;
    private TextView sender_name = null;
    private FrameLayout video_click_area = null;
    private ImageView video_cover = null;
    private ImageView video_mask = null;
    private ImageButton imgbtn_message_selected = null;
    private Boolean isselected = false;
    public BaseViewHolder.OnSelectedListener mOnselectedListener;
    private View forwardView = null;
    @Override
    public View createCurrentView(Context context) {
        // Inflated without a parent. init uses these cached views, so it must come after this
        // call.
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_video_from, null);
        mx_message_descript_header = currentView.findViewById(R.id.mx_message_descript_header);
        user_avatar = currentView.findViewById(R.id.user_avatar);
        sender_name = currentView.findViewById(R.id.sender_name);
        video_click_area = currentView.findViewById(R.id.video_click_area);
        video_cover = currentView.findViewById(R.id.video_cover);
        video_mask = currentView.findViewById(R.id.video_mask);
        imgbtn_message_selected = currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        mx_message_read_marker_count_down =currentView.findViewById(R.id.mx_message_from_read_marker_count_down_time);
        conversationAvatarSecret = currentView.findViewById(R.id.fl_conversation_secret);
        conversationAvatarSecretOrigin = currentView.findViewById(R.id.conversation_avatar_origin);
        return currentView;
    }

    @Override
    public void init(final Context context, final int position, final List<ConversationMessage> messages, Boolean cbFlag) {
        // The list must hold an entry at position. Avatar, long-press handler and name are cleared
        // first, so a row showing a secret chat or an uncached sender keeps nothing from its
        // earlier message.
        final ConversationMessage message = messages.get(position);
        user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        user_avatar.setOnLongClickListener(null);
        sender_name.setText("");

        // Registered for every message, secret or not, before the timer calls that use the same
        // view.
        SecretChatTimerViewUpdate.getInstance().initView(message.getMessage_id(), new SecretChatTimerVO(false, mx_message_read_marker_count_down));

        // The secret branch never reads the person cache, so neither avatar nor name is filled in
        // for secret chats.
        if (message.isSecretChat()) {
            user_avatar.setVisibility(View.GONE);
            conversationAvatarSecret.setVisibility(View.VISIBLE);
            conversationAvatarSecretOrigin.setBackgroundColor(context.getResources().getColor(R.color.mx_white));
            // The countdown starts only for a read message with a mark-read time above 0. An
            // unread message, or a read one with a time of 0 or less, stops it.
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
            // Looked up only for non-secret chats; a missing sender leaves the default avatar and
            // an empty name from the reset above.
            CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(context, message.getSender_id());
            checkNullSender(context, person, message.getSender_id(),message.getConversation_id());
            if (person != null) {
                displayUserAvatar(user_avatar, person.getAvatar_url(),position);
                final String senderName = person.getName();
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
        // The mask is hidden first and shown again only together with a cover, so a video without
        // a thumbnail URL shows neither cover nor mask.
        video_mask.setVisibility(View.GONE);
        if(message.getThumbnail_url() != null && !"".equals(message.getThumbnail_url())) {
            video_cover.setVisibility(View.VISIBLE);
            video_mask.setVisibility(View.VISIBLE);
            // Only the load-completed callback is overridden; when it fires it calls
            // handleThumbnailLoadedEvent.
            ConversationCacheUtil.showImageMessageView(context, message, video_cover, new ImageLoadingListener.Impl() {
                @Override
                public void onLoadCompleted(ImageView targetView, Drawable drawable) {
                    handleThumbnailLoadedEvent();
                }
            });
        } else {
            video_cover.setVisibility(View.GONE);
        }
        video_click_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception thrown while starting playback is logged under the mx_app_warning
                // tag instead of propagating out of the click handler.
                try {
                    handleVideoStartEvent(position);
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
            }
        });
        video_click_area.setOnLongClickListener(new View.OnLongClickListener() {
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
                // The listener is called without a null check, so setOnSelectedListener must run
                // before the forward area can be tapped.
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                mOnselectedListener.onSelect(isselected);
            }
        });
    }
    /**
     * Scales the bitmap's size so its longer side equals defaultMax and keeps the aspect ratio;
     * small images are scaled up as well. Example: 800x600 with defaultMax 200 gives zoom 0.25 and
     * a result of 200x150. 300x600 with defaultMax 240 gives zoom 0.4 and a result of 120x240. A
     * square image takes the width branch.
     */
    private int[] getImageSizeByDefault(Bitmap mBitmap, int defaultMax){
        int before_zoom_width=mBitmap.getWidth();
        int before_zoom_height=mBitmap.getHeight();
        float zoom=1f;
        if(before_zoom_width >= before_zoom_height){
            zoom=(float)defaultMax/before_zoom_width;
        }
        else{
            zoom=(float)defaultMax/before_zoom_height;
        }
        // Each side is truncated to whole pixels by the int cast. A 0x0 bitmap gives a zoom of
        // Infinity; 0 times Infinity is NaN, and the cast turns NaN into 0, so the result is 0x0.
        int after_zoom_width=(int) (before_zoom_width*zoom);
        int after_zoom_height=(int) (before_zoom_height*zoom);
        return new int[]{after_zoom_width, after_zoom_height};
    }

    /**
     * Stores the callback that each forward-area tap notifies with the new selection state.
     */
    public void setOnSelectedListener(BaseViewHolder.OnSelectedListener listener) {
        mOnselectedListener = listener;
    }

    /**
     * Only sets the checkbox state when isSelectedShow is true; isselected keeps its value until
     * the next init or tap.
     */
    public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
        if(isSelectedShow) {
            imgbtn_message_selected.setSelected(isSelected);
        }
    }
}
