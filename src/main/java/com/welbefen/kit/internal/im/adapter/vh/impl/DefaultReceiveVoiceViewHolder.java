/*
 * Binds one received voice message into a chat row. createCurrentView inflates the layout once and
 * keeps its child views in fields, and init refills them for the message at a given position each
 * time the row is reused. init resets the avatar and name and chooses a secret-chat or normal
 * sender display. It then shows whether the shared playVoiceEngine is playing this message and
 * wires the play, long-press and forward-selection handlers. The voice-to-text area, duration
 * label and header follow the message state. createCurrentView must run before init, because init
 * writes straight into the fields it fills.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerVO;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerViewUpdate;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveVoiceViewHolder;
import com.welbefen.kit.ui.widget.MXVariableTextView;

import java.util.List;

public final class DefaultReceiveVoiceViewHolder extends ReceiveVoiceViewHolder {

    private View currentView = null;
    private LinearLayout mx_message_descript_header = null;
    private ImageView user_avatar = null;
    private TextView sender_name = null;
    private TextView message_voice_play_anim_tv = null;
    private TextView message_voice_length = null;
    private ImageView message_state = null;
    private FrameLayout conversationAvatarSecret;
    private ImageView conversationAvatarSecretOrigin;
    private ImageButton imgbtn_message_selected = null;
    /**
     * Set through setOnSelectedListener; the forwardView click handler calls it directly, so it
     * has to be set before that view can be tapped.
     */
    public BaseViewHolder.OnSelectedListener mOnselectedListener;
    /**
     * Selection state of the bound message, reloaded from the message's forward flag on each init
     * and flipped by taps on forwardView.
     */
    private Boolean isselected = false;
    private View forwardView = null;
    private MXVariableTextView mx_message_read_marker_count_down;
    private RelativeLayout voiceConvertLayout;
    private TextView voiceConvertDoneContentTv;
    private View voiceConvertDoneHintTv;
    private View voiceVonvertPb;


    @Override
    public View createCurrentView(Context context) {
        // With a null parent, the root element's layout attributes are not applied at inflation
        // time.
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_voice_from, null);
        mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
        user_avatar = (ImageView) currentView.findViewById(R.id.user_avatar);
        sender_name = (TextView) currentView.findViewById(R.id.sender_name);
        message_voice_play_anim_tv = (TextView) currentView.findViewById(R.id.message_voice_play_anim_tv);
        message_voice_length = (TextView) currentView.findViewById(R.id.message_voice_length);
        message_state = (ImageView) currentView.findViewById(R.id.message_state);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        mx_message_read_marker_count_down = currentView.findViewById(R.id.mx_message_from_read_marker_count_down_time);
        conversationAvatarSecret = (FrameLayout) currentView.findViewById(R.id.fl_conversation_secret);
        conversationAvatarSecretOrigin = (ImageView) currentView.findViewById(R.id.conversation_avatar_origin);
        voiceConvertLayout = currentView.findViewById(R.id.mx_message_voice_convert_layout);
        voiceConvertDoneContentTv = currentView.findViewById(R.id.mx_message_voice_convert_word_tv);
        voiceConvertDoneHintTv = currentView.findViewById(R.id.mx_message_voice_convert_done_tv);
        voiceVonvertPb = currentView.findViewById(R.id.uploading_words_pb);
        return currentView;
    }

    @Override
    public void init(final Context context, final int position, List<ConversationMessage> conversationMessages, Boolean isForward) {
        final ConversationMessage message = conversationMessages.get(position);
        // Avatar image, avatar long-press handler and name are reset first, so a reused row shows
        // nothing from its previous message when the sender is not found below.
        user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        user_avatar.setOnLongClickListener(null);
        sender_name.setText("");
        // 当存在秘密聊天模式
        SecretChatTimerVO secretChatTimerVO = new SecretChatTimerVO(false, mx_message_read_marker_count_down);
        // The countdown view is registered under this message's id with SecretChatTimerViewUpdate
        // on every bind, whether or not the chat is secret.
        SecretChatTimerViewUpdate.getInstance().initView(message.getMessage_id(), secretChatTimerVO);

        if (message.isSecretChat()) {
            user_avatar.setVisibility(View.GONE);
            conversationAvatarSecret.setVisibility(View.VISIBLE);
            conversationAvatarSecretOrigin.setBackgroundColor(context.getResources().getColor(R.color.mx_white));

            // In secret chat the countdown starts only for a read message with a mark-read time
            // above 0; an unread message, or one with a mark-read time of 0 or less, gets
            // secretChatTimeStop instead.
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
            // The sender is looked up in the person cache. checkNullSender receives the result
            // whether or not it is null, and the avatar and name are filled in only when a person
            // is found.
            CachePerson senderPerson = MXPersonCacheHolder.getInstance().getCachePersonByID(context, message.getSender_id());
            checkNullSender(context, senderPerson, message.getSender_id(), message.getConversation_id());
            if (senderPerson != null) {
                displayUserAvatar(user_avatar, senderPerson.getAvatar_url(), position);
                final String senderName = senderPerson.getName();
                // The avatar long-press, which passes the name to handleAtEvent, and the name
                // label are set up only for a non-empty name.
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

        // 显示是否是新的语音消息.
        if (message.isNewVoiceMessage()) {
            message_state.setVisibility(View.VISIBLE);
        } else {
            message_state.setVisibility(View.GONE);
        }

        setVoiceViewLength(context, message, message_voice_play_anim_tv);

        // A row counts as playing only if the engine's current message id matches and playback is
        // active; otherwise the static icon is shown. The click handler is attached either way.
        if (playVoiceEngine.getPlayingVoiceMessageId() == message.getMessage_id() && playVoiceEngine.isPlaying()) {
            AnimationDrawable frameAnim = (AnimationDrawable) context.getResources().getDrawable(R.drawable.mx_voice_from_icon_anim);
            message_voice_play_anim_tv.setCompoundDrawablesWithIntrinsicBounds(frameAnim, null, null, null);
            frameAnim.start();
        } else {
            message_voice_play_anim_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mx_icon_others_voice4, 0, 0, 0);
        }
        message_voice_play_anim_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap marks the message read before any playback decision is made.
                markReadMessage(view.getContext(), message);

                // 当前消息为未读时，设置为循环播放
                if (message.isNewVoiceMessage()) {
                    playVoiceEngine.setNeedLoop(true);
                } else {
                    playVoiceEngine.setNeedLoop(false);
                }

                // Three cases: tapping the message that is playing stops it; tapping this one
                // while another plays stops that one and starts this position; otherwise this
                // position starts. The playing id is stored after playVoice, and it is the id the
                // bind-time check above compares against.
                if (playVoiceEngine.getPlayingVoiceMessageId() == message.getMessage_id() && playVoiceEngine.isPlaying()) {
                    playVoiceEngine.stopPlayVoice();
                } else if (playVoiceEngine.isPlaying()) {
                    playVoiceEngine.stopPlayVoice();
                    playVoiceEngine.playVoice(position);
                    playVoiceEngine.setPlayingVoiceMessageId(message.getMessage_id());
                } else {
                    playVoiceEngine.playVoice(position);
                    playVoiceEngine.setPlayingVoiceMessageId(message.getMessage_id());
                }
            }
        });

        // 语音转文字功能
        switch (message.getVoiceConvertState()) {
            // 0 and any unlisted value hide the area; 1 marks the message read and shows only the
            // progress bar; 2 shows the done hint and the converted text; -1 hides the area and
            // toasts getVoiceConvertWords.
            case 0:
                voiceConvertLayout.setVisibility(View.GONE);
                break;
            case 1:
                markReadMessage(context, message);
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
            case -1:
                voiceConvertLayout.setVisibility(View.GONE);
                WBSysUtils.toast(context, message.getVoiceConvertWords(), Toast.LENGTH_SHORT);
                break;
            default:
                voiceConvertLayout.setVisibility(View.GONE);
                break;
        }


        message_voice_play_anim_tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return handleLongClickEvent(view.getContext(), position, message);
            }
        });
        // The length label is hidden first and shown only for a positive duration, capped at 59;
        // for example, a duration of 75 shows 59" and a duration of 12 shows 12".
        message_voice_length.setVisibility(View.GONE);
        if (message.getDuration() > 0) {
            int length = message.getDuration() > 59 ? 59 : message.getDuration();
            message_voice_length.setText(length + "\"");
            message_voice_length.setVisibility(View.VISIBLE);

        }


        displayMessageDescriptHeader(mx_message_descript_header, position, conversationMessages);
        // 当需要选择时
        setSelectedView(imgbtn_message_selected, forwardView, isForward);
        // Reloading isselected from the message keeps a reused row from carrying over the previous
        // message's selection. Each tap flips it, updates the button and reports the new value to
        // mOnselectedListener.
        isselected = conversationMessages.get(position).isForward();
        forwardView.setOnClickListener(

                new View.OnClickListener() {
                    public void onClick(View v) {
                        isselected = !isselected;
                        imgbtn_message_selected.setSelected(isselected);
                        mOnselectedListener.onSelect(isselected);
                    }
                });

    }

    public void setOnSelectedListener(BaseViewHolder.OnSelectedListener mOnselectedListener) {
        this.mOnselectedListener = mOnselectedListener;
    }

    /**
     * Only updates the selected state when isSelectedShow is true; visibility itself is not changed here.
     */
    public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
        if (isSelectedShow) {
            imgbtn_message_selected.setSelected(isSelected);
        }
    }


}
