/*
 * Binds one outgoing voice message to a chat row in two steps: createCurrentView inflates the
 * layout and keeps its views in fields, then init fills them from messages.get(position) on every
 * bind. init sets the avatar or the secret-chat frame, and it draws the sending, retry or normal
 * look from the send state and the sender's uploading map. It also switches the play icon between
 * a still icon and a running animation according to the shared playVoiceEngine. Play taps start,
 * stop or switch playback through that engine, the speech-to-text area follows the message's voice
 * convert state, and the duration label is set last.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerVO;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerViewUpdate;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.internal.im.assist.ConversationMessageSender;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.ui.chat.vh.send.SendVoiceViewHolder;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;

import java.util.List;

public final class DefaultSendVoiceViewHolder extends SendVoiceViewHolder {
  private View currentView = null;
  private LinearLayout mx_message_descript_header = null;
  private ImageView user_avatar = null;
  private TextView message_voice_sending_bg = null;
  private ProgressBar uploading_pb = null;
  private LinearLayout message_voice_play_content = null;
  private TextView message_voice_play_anim_tv = null;
  private TextView message_voice_length = null;
  private ImageView message_state = null;
  private ImageButton imgbtn_message_selected = null;
  /**
   * Forward selection flag, reseeded from message.isForward() on each bind and flipped by
   * forwardView taps.
   */
  private Boolean isselected = false;
  private View forwardView = null;

  private RelativeLayout voiceConvertLayout;
  private TextView voiceConvertDoneContentTv;
  private View voiceConvertDoneHintTv;
  /**
   * Progress view inside the voice convert area; it is shown only for convert state 1.
   */
  private View voiceVonvertPb;

  private MXVariableTextView mx_message_read_marker;
  private MXVariableTextView mx_message_read_marker_count_down;
  private FrameLayout conversationAvatarSecret;
  private ImageView conversationAvatarSecretOrigin;
  /**
   * Must be set through setOnSelectedListener before forwardView is tapped, because the click
   * handler calls onSelect with no null check.
   */
  public BaseViewHolder.OnSelectedListener mOnselectedListener;

  @Override
  public View createCurrentView(Context context) {
    currentView = LayoutInflater.from(context).inflate(
        R.layout.mx_conversation_message_voice_to, null);
    mx_message_descript_header = (LinearLayout) currentView
        .findViewById(R.id.mx_message_descript_header);
    user_avatar = (ImageView) currentView.findViewById(R.id.user_avatar);
    message_voice_sending_bg = (TextView) currentView
        .findViewById(R.id.message_voice_sending_bg);
    uploading_pb = (ProgressBar) currentView.findViewById(R.id.uploading_pb);
    message_voice_play_content = (LinearLayout) currentView
        .findViewById(R.id.message_voice_play_content);
    message_voice_play_anim_tv = (TextView) currentView
        .findViewById(R.id.message_voice_play_anim_tv);
    message_voice_length = (TextView) currentView
        .findViewById(R.id.message_voice_length);
    message_state = (ImageView) currentView
        .findViewById(R.id.message_state);
    imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
    forwardView = currentView.findViewById(R.id.forward_click_view);

    mx_message_read_marker = (MXVariableTextView) currentView
        .findViewById(R.id.mx_message_read_marker);

    mx_message_read_marker_count_down = (MXVariableTextView) currentView
        .findViewById(R.id.mx_message_to_read_marker_count_down_time);

    conversationAvatarSecret = (FrameLayout) currentView.findViewById(R.id.fl_conversation_secret);
    conversationAvatarSecretOrigin = (ImageView) currentView.findViewById(R.id.conversation_avatar_origin);

    voiceConvertLayout = (RelativeLayout) currentView
        .findViewById(R.id.mx_message_voice_convert_layout);
    voiceConvertDoneContentTv = (TextView) currentView
        .findViewById(R.id.mx_message_voice_convert_word_tv);
    voiceConvertDoneHintTv = currentView
        .findViewById(R.id.mx_message_voice_convert_done_tv);
    voiceVonvertPb = currentView.findViewById(R.id.uploading_words_pb);
    return currentView;
  }

  @Override
  public void init(final Context context, final int position,
      final List<ConversationMessage> messages, final Boolean isforward) {
    final ConversationMessage message = messages.get(position);
    user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);

    // Registers a timer view under this message id on every bind, before the secret-chat branch
    // decides whether to start or stop the countdown.
    SecretChatTimerViewUpdate.getInstance().initView(message.getMessage_id(), new SecretChatTimerVO(false, mx_message_read_marker_count_down));

    // In the secret-chat branch the countdown starts only for a read message whose mark-read time
    // is above zero; any other case stops it.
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

    // display message send state
    switch (message.getMessageSendState()) {
      // The normal state shows the playable bubble and passes the message and play view to
      // setVoiceViewLength. The length label's final visibility is decided after this switch.
      case ConversationMessage.MESSAGE_STATE_NORMAL: {
        uploading_pb.setVisibility(View.GONE);
        message_voice_sending_bg.setVisibility(View.GONE);
        message_voice_play_content.setVisibility(View.VISIBLE);
        message_state.setVisibility(View.GONE);

        message_voice_length.setVisibility(View.VISIBLE);
        setVoiceViewLength(context, message, message_voice_play_anim_tv);
        break;
      }

      case ConversationMessage.MESSAGE_STATE_SENDING: {
        uploading_pb.setVisibility(View.VISIBLE);
        message_voice_sending_bg.setVisibility(View.VISIBLE);
        message_voice_play_content.setVisibility(View.GONE);

        // With a map entry, the sending look stays only when the message's first upload file is
        // the same object as the wrapper's file, because == compares references; a different
        // object gets the retry look. A null or empty file list leaves the sending look. With no
        // map entry at all, the row gets the retry look while the stored state stays sending.
        UploadFileWrapper uploadingFileWrapper = ConversationMessageSender.getInstance()
            .getUploadingFileMap().get(message.getMessage_id());
        if (uploadingFileWrapper != null) {
          List<UploadFile> uploadFiles = message.getUploadFiles();
          if (uploadFiles != null && !uploadFiles.isEmpty()) {
            UploadFile uploadFile = uploadFiles.get(0);
            if (uploadFile == uploadingFileWrapper.getUploadFile()) {
              message_state.setVisibility(View.GONE);
            } else {
              uploading_pb.setVisibility(View.GONE);
              message_voice_sending_bg.setVisibility(View.GONE);
              message_voice_play_content.setVisibility(View.VISIBLE);
              message_state.setVisibility(View.VISIBLE);

              message_voice_length.setVisibility(View.GONE);
              // Retry saves the sending state through DBStoreHelper before calling
              // handleResendEvent, so the stored state changes first.
              message_state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
                  DBStoreHelper.getInstance(context).updateLocalMessage(message);
                  handleResendEvent(position);
                }
              });
            }
          }
        } else {
          uploading_pb.setVisibility(View.GONE);
          message_voice_sending_bg.setVisibility(View.GONE);
          message_voice_play_content.setVisibility(View.VISIBLE);
          message_state.setVisibility(View.VISIBLE);

          message_voice_length.setVisibility(View.GONE);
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
        message_voice_sending_bg.setVisibility(View.GONE);
        message_voice_play_content.setVisibility(View.VISIBLE);
        message_state.setVisibility(View.VISIBLE);

        message_voice_length.setVisibility(View.GONE);
        // In the failed state, a tap only calls handleResendEvent with the row position.
        message_state.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            handleResendEvent(position);
          }
        });
        break;
      }
    }

    // handle start play voice event
    if ((playVoiceEngine.getPlayingVoiceMessageId() == message.getMessage_id())
        && playVoiceEngine.isPlaying()) {
      AnimationDrawable anim = (AnimationDrawable) context.getResources().getDrawable(
          R.drawable.mx_voice_to_icon_anim);
      // A non-zero theme style tints the icon. mutate() gives this drawable its own state, so the
      // color filter is not shared with other drawables loaded from the same resource.
      if (MXThemeSkinPreferenceUtil.getThemeStyle(context) != 0) {
        Drawable mutableDrawable = anim.mutate();
        mutableDrawable.setColorFilter(
            MXThemeSkinPreferenceUtil.getThemeColor(context),
            PorterDuff.Mode.SRC_IN);
      }
      message_voice_play_anim_tv.setCompoundDrawablesWithIntrinsicBounds(
          null, null, anim, null);
      anim.start();
    } else {
      Drawable voiceIcon = ContextCompat.getDrawable(context, R.drawable.mx_icon_my_voice4);
      message_voice_play_anim_tv.setCompoundDrawablesWithIntrinsicBounds(
          null, null, voiceIcon, null);
    }
    // The play listener is attached on every bind, playing or not, so a recycled row never keeps
    // the listener of the message that was bound there before.
    message_voice_play_anim_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Looping is turned off before every tap. Tapping the message that is playing stops it; if
        // another message is playing, that one stops and this position plays; if nothing is
        // playing, this position starts. Both starting branches record the id after playVoice,
        // which is what lets the icon check above match on the next bind.
        playVoiceEngine.setNeedLoop(false);
        if ((playVoiceEngine.getPlayingVoiceMessageId() == message.getMessage_id())
            && playVoiceEngine.isPlaying()) {
          playVoiceEngine.stopPlayVoice();
        } else if (playVoiceEngine.isPlaying()) {
          playVoiceEngine.stopPlayVoice();
          int voiceMessagePosition = position;
          playVoiceEngine.playVoice(voiceMessagePosition);
          playVoiceEngine.setPlayingVoiceMessageId(message.getMessage_id());
        } else {
          int voiceMessagePosition = position;
          playVoiceEngine.playVoice(voiceMessagePosition);
          playVoiceEngine.setPlayingVoiceMessageId(message.getMessage_id());
        }
      }
    });

    // Convert states -1 and 0, and any value not listed, hide the convert area. State 1 shows only
    // the progress view. State 2 shows the hint and the text, and null or empty words leave the
    // text view's current text unchanged.
    switch (message.getVoiceConvertState()) {
      case -1:
        voiceConvertLayout.setVisibility(View.GONE);
        break;
      case 0:
        voiceConvertLayout.setVisibility(View.GONE);
        break;
      case 1:
        voiceConvertLayout.setVisibility(View.VISIBLE);
        voiceVonvertPb.setVisibility(View.VISIBLE);
        voiceConvertDoneHintTv.setVisibility(View.GONE);
        voiceConvertDoneContentTv.setVisibility(View.GONE);
        break;
      case 2:
        voiceConvertLayout.setVisibility(View.VISIBLE);
        voiceVonvertPb.setVisibility(View.GONE);
        voiceConvertDoneHintTv.setVisibility(View.VISIBLE);
        voiceConvertDoneContentTv.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(message.getVoiceConvertWords())) {
          voiceConvertDoneContentTv.setText(message.getVoiceConvertWords());
        }
        break;
      default:
        voiceConvertLayout.setVisibility(View.GONE);
        break;
    }

    // The long-press result is returned to Android, so true consumes the event and false does not.
    message_voice_play_anim_tv.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return handleLongClickEvent(v.getContext(), position, message);
      }
    });

    // This runs after the send-state switch, so it sets the final visibility of the length label
    // whatever the switch chose. The label shows only for a duration above zero and is capped at
    // 59: 12 shows 12" and 75 shows 59".
    message_voice_length.setVisibility(View.GONE);
    if (message.getDuration() > 0) {
      message_voice_length.setText(((message.getDuration() <= 59) ? message.getDuration() : 59)
          + "\"");
      message_voice_length.setVisibility(View.VISIBLE);
    }

    displayMessageDescriptHeader(mx_message_descript_header, position, messages);
    setSelectedView(imgbtn_message_selected, forwardView, isforward);
    isselected = messages.get(position).isForward();
    forwardView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        isselected = !isselected;
        imgbtn_message_selected.setSelected(isselected);
        mOnselectedListener.onSelect(isselected);
      }
    });

    // Hidden first, so rows that need no marker never show a stale one. An unread marker uses the
    // theme color parsed by Color.parseColor, which throws on an invalid color string; a read
    // marker uses the fixed read color resource.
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

  public void setImgbtnView(Boolean isSelectedShow, Boolean isselected) {
    if (isSelectedShow) {
      imgbtn_message_selected.setSelected(this.isselected);
    }
  }
}
