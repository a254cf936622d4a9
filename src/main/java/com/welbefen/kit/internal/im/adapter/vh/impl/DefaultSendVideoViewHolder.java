/*
 * Binds one outgoing video message to a chat row. createCurrentView inflates the layout and keeps
 * its child views in fields, and init fills those fields from messages.get(position) on each bind,
 * so it needs createCurrentView to have run first. init picks the normal or secret-chat avatar,
 * loads the thumbnail, and shows upload progress, a retry button or the play mask according to the
 * send state. Taps, long presses and retries go to the inherited handle* methods with the row
 * position, while forward taps flip isselected and report it through the listener given to
 * setOnSelectedListener.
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
import com.welbefen.kit.ui.chat.vh.send.SendVideoViewHolder;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

public final class DefaultSendVideoViewHolder extends SendVideoViewHolder {
  /**
   * Every view field stays null until createCurrentView runs, so init and setImgbtnView may only
   * be called after it.
   */
  private View currentView = null;
  private LinearLayout mx_message_descript_header = null;
  private ImageView user_avatar = null;
  private FrameLayout video_click_area = null;
  private ImageView video_cover = null;
  private ProgressBar uploading_pb = null;
  private ImageView video_mask = null;
  private ImageView message_state = null;
  private TextView uploading_progress = null;
  private ImageButton imgbtn_message_selected = null;
  /**
   * Forward selection flag, reseeded from message.isForward() on each bind and flipped by
   * forwardView taps; a tap updates only this field, the checkbox and the listener, not the
   * message.
   */
  private Boolean isselected = false;
  private View forwardView = null;

  private MXVariableTextView mx_message_read_marker;
  private MXVariableTextView mx_message_read_marker_count_down;
  private FrameLayout conversationAvatarSecret;
  private ImageView conversationAvatarSecretOrigin;
  /**
   * Must be set through setOnSelectedListener before forwardView is tapped, because the click
   * handler calls onSelect on it with no null check.
   */
  public BaseViewHolder.OnSelectedListener mOnselectedListener;

  @Override
  public View createCurrentView(Context context) {
    currentView = LayoutInflater.from(context).inflate(
        R.layout.mx_conversation_message_video_to, null);
    mx_message_descript_header = (LinearLayout) currentView
        .findViewById(R.id.mx_message_descript_header);
    user_avatar = (ImageView) currentView.findViewById(R.id.user_avatar);
    video_click_area = (FrameLayout) currentView.findViewById(R.id.video_click_area);
    video_cover = (ImageView) currentView.findViewById(R.id.video_cover);
    uploading_pb = (ProgressBar) currentView.findViewById(R.id.uploading_pb);
    video_mask = (ImageView) currentView.findViewById(R.id.video_mask);
    message_state = (ImageView) currentView.findViewById(R.id.message_state);
    uploading_progress = (TextView) currentView.findViewById(R.id.upload_progress);
    imgbtn_message_selected = (ImageButton) currentView
        .findViewById(R.id.message_forward_selected);
    forwardView = currentView.findViewById(R.id.forward_click_view);

    mx_message_read_marker = (MXVariableTextView) currentView
        .findViewById(R.id.mx_message_read_marker);

    mx_message_read_marker_count_down = (MXVariableTextView) currentView
        .findViewById(R.id.mx_message_to_read_marker_count_down_time);

    conversationAvatarSecret = (FrameLayout) currentView.findViewById(R.id.fl_conversation_secret);

    conversationAvatarSecretOrigin = (ImageView) currentView.findViewById(R.id.conversation_avatar_origin);

    return currentView;
  }

  /**
   * Scales so the longer side equals maxLength while keeping the aspect ratio, and a square uses
   * the width branch. For example, 1280x720 with maxLength 320 gives scale 0.25 and 320x180, and
   * 720x1280 gives 180x320. The int casts truncate, so 1000x333 at 300 gives 300x99, since 333*0.3
   * is 99.9.
   */
  private int[] getImageSizeByDefault(Bitmap bitmap, int maxLength) {
    float scale;

    int originalWidth = bitmap.getWidth();
    int originalHeight = bitmap.getHeight();
    if (originalWidth >= originalHeight) {
      scale = maxLength / (float) originalWidth;
    } else {
      scale = maxLength / (float) originalHeight;
    }

    int finalWidth = (int) (originalWidth * scale);
    int finalHeight = (int) (originalHeight * scale);

    return new int[] { finalWidth, finalHeight };
  }

  @Override
  public void init(final Context context, final int position,
      final List<ConversationMessage> messages, final Boolean isforward) {
    final ConversationMessage message = messages.get(position);
    // Reset to the default icon on every bind, so a reused row does not keep the previous
    // message's picture.
    user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);

    // Init secret timer VO
    SecretChatTimerViewUpdate.getInstance().initView(message.getMessage_id(), new SecretChatTimerVO(false, mx_message_read_marker_count_down));

    // Secret-chat rows hide the normal avatar and show the secret frame. The countdown starts only
    // when the message is read and its mark-read time is above zero; an unread message, or a time
    // of zero or less, stops it instead.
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
      displayUserAvatar(user_avatar, mAvatarUrl, position);
    }

    // A null or empty thumbnail URL hides the cover. Otherwise the image loads through
    // ConversationCacheUtil, and handleThumbnailLoadedEvent runs only when the listener reports a
    // completed load.
    if ((message.getThumbnail_url() != null) && (!"".equals(message.getThumbnail_url()))) {
      video_cover.setVisibility(View.VISIBLE);
      ConversationCacheUtil.showImageMessageView(context, message, video_cover,
          new ImageLoadingListener.Impl() {
            @Override
            public void onLoadCompleted(ImageView view, Drawable result) {
              handleThumbnailLoadedEvent();
            }
          });
    } else {
      video_cover.setVisibility(View.GONE);
    }

    video_click_area.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Any exception from starting the video is logged here rather than escaping the click
        // handler on the UI thread, where it would crash the app.
        try {
          handleVideoStartEvent(position);
        } catch (Exception e) {
          MXLog.e("mx_app_warning", e);
        }
      }
    });

    // display message send state
    switch (message.getMessageSendState()) {
      case ConversationMessage.MESSAGE_STATE_NORMAL: {
        uploading_pb.setVisibility(View.GONE);
        video_mask.setVisibility(View.VISIBLE);
        message_state.setVisibility(View.GONE);
        uploading_progress.setVisibility(View.GONE);
        break;
      }

      // While sending, the live progress comes from the sender's uploading map, keyed by message
      // id; a wrapper at 42 shows "42%". With no entry in that map, the row is drawn like a failed
      // one with a retry button, although the message's stored state is still sending.
      case ConversationMessage.MESSAGE_STATE_SENDING: {
        uploading_pb.setVisibility(View.VISIBLE);
        video_mask.setVisibility(View.GONE);
        message_state.setVisibility(View.GONE);

        UploadFileWrapper uploadingFileWrapper = ConversationMessageSender.getInstance()
            .getUploadingFileMap().get(message.getMessage_id());
        if (uploadingFileWrapper != null) {
          uploading_progress.setVisibility(View.VISIBLE);
          uploading_progress.setText(uploadingFileWrapper.getProgress() + "%");
          message_state.setVisibility(View.GONE);
        } else {
          uploading_pb.setVisibility(View.GONE);
          uploading_progress.setVisibility(View.GONE);
          video_mask.setVisibility(View.VISIBLE);
          message_state.setVisibility(View.VISIBLE);
          // Retry first marks the message as sending and saves it through DBStoreHelper, then
          // calls handleResendEvent, so the stored state is already sending when the resend
          // starts.
          message_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
              DBStoreHelper.getInstance(context).updateLocalMessage(message);
              handleResendEvent(position);
            }
          });
        }
        break;
      }
      case ConversationMessage.MESSAGE_STATE_FAIL: {
        uploading_pb.setVisibility(View.GONE);
        uploading_progress.setVisibility(View.GONE);
        video_mask.setVisibility(View.VISIBLE);
        message_state.setVisibility(View.VISIBLE);
        // Same retry order as in the sending case: persist the sending state, then resend.
        message_state.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
            DBStoreHelper.getInstance(context).updateLocalMessage(message);
            handleResendEvent(position);
          }
        });
        break;
      }
    }

    // The result of handleLongClickEvent goes back to Android, so true consumes the long press and
    // false leaves it unconsumed.
    video_click_area.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return handleLongClickEvent(v.getContext(), position, message);
      }
    });

    displayMessageDescriptHeader(mx_message_descript_header, position, messages);
    setSelectedView(imgbtn_message_selected, forwardView, isforward);
    isselected = messages.get(position).isForward();
    forwardView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        isselected = !isselected;
        mOnselectedListener.onSelect(isselected);
        imgbtn_message_selected.setSelected(isselected);
      }
    });

    // Hidden first, so a row that needs no marker never shows one left over from an earlier bind.
    // An unread marker takes the current theme color, and Color.parseColor throws
    // IllegalArgumentException if that string is not a valid color; a read marker uses the fixed
    // read color resource.
    mx_message_read_marker.setVisibility(View.GONE);
    if (needShowUnreadMarker(message)) {
      if (message.isUnread()) {
        MXCacheManager.getInstance().getCurrentUser();
        String currentThemeColor = MXThemeSkinPreferenceUtil.getCurrentThemeColor(context);
        mx_message_read_marker.setText(R.string.mx_message_unread);
        mx_message_read_marker.setTextColor(Color.parseColor(currentThemeColor));
        mx_message_read_marker.setVisibility(View.VISIBLE);
      } else {
        mx_message_read_marker.setText(R.string.mx_message_read);
        mx_message_read_marker.setTextColor(context.getResources().getColor(R.color.mx_message_marker_read_text_color));
        mx_message_read_marker.setVisibility(View.VISIBLE);
      }
    }
  }

  public void setOnSelectedListener(BaseViewHolder.OnSelectedListener onselectedListener) {
    mOnselectedListener = onselectedListener;
  }

  /**
   * Changes the checkbox only when isSelectedShow is true. Both arguments are boxed, so a null
   * argument throws when it is unboxed.
   */
  public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {

    if (isSelectedShow) {
      imgbtn_message_selected.setSelected(isSelected);
    }
  }

}
