/*
 * Shows a received image message, and marks it read as soon as it is bound. For a secret chat,
 * init replaces the sender avatar with a secret-chat frame and starts or stops a countdown. For
 * other chats, it shows the cached sender's avatar and name. The thumbnail loads through
 * ConversationCacheUtil and calls handleImageLoadedEvent when it completes. A tap opens the image
 * detail only if the message has a preview URL. Forward selection works as in the file row: a
 * local flag is seeded from the message and reported to mOnselectedListener.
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
import com.welbefen.kit.ui.chat.vh.receive.ReceiveImageViewHolder;
import com.welbefen.kit.ui.widget.MXVariableTextView;

import java.util.List;

public final class DefaultReceiveImageViewHolder extends ReceiveImageViewHolder {
	private View currentView = null;
	private LinearLayout mx_message_descript_header = null;
	private ImageView user_avatar = null;
	private TextView sender_name = null;
	private FrameLayout image_click_area = null;
	private ImageView image_content = null;
	private ImageButton imgbtn_message_selected = null;
	private Boolean isselected = false;
	private View forwardView=null;
	public BaseViewHolder.OnSelectedListener mOnselectedListener;
	//定向聊天标志
	private ImageView conversationAvatarSecretOrigin;
	/**
	 * Frame that stands in for the sender avatar in secret-chat rows.
	 */
	private FrameLayout conversationAvatarSecret;
	//定向聊天阅读时间戳
	private MXVariableTextView mx_message_read_marker_count_down;

	@Override
	public View createCurrentView(Context context) {
		currentView = LayoutInflater.from(context).inflate(
				R.layout.mx_conversation_message_picture_from, null);
		mx_message_descript_header = (LinearLayout) currentView
				.findViewById(R.id.mx_message_descript_header);
		user_avatar = (ImageView) currentView.findViewById(R.id.user_avatar);
		sender_name = (TextView) currentView.findViewById(R.id.sender_name);
		image_click_area = (FrameLayout) currentView
				.findViewById(R.id.image_click_area);
		image_content = (ImageView) currentView
				.findViewById(R.id.image_content);
		imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
		forwardView = currentView.findViewById(R.id.forward_click_view);

		//定向聊天阅读时间戳
		mx_message_read_marker_count_down = (MXVariableTextView) currentView
				.findViewById(R.id.mx_message_from_read_marker_count_down_time);

		//定向聊天头像
		conversationAvatarSecret = (FrameLayout) currentView.findViewById(R.id.fl_conversation_secret);
		conversationAvatarSecretOrigin = (ImageView) currentView.findViewById(R.id.conversation_avatar_origin);

		return currentView;
	}

	/**
	 * Scales the bitmap so its longer side equals defaultSize while keeping the aspect ratio; for
	 * example, 800x400 with 200 gives scale 0.25 and returns {200, 100}, with each product
	 * truncated by the int cast.
	 */
	private int[] getImageSizeByDefault(Bitmap image, int defaultSize) {
		int image_real_width = image.getWidth();
		int image_real_height = image.getHeight();
		float scale = image_real_width >= image_real_height ? defaultSize
				/ (float) image_real_width : defaultSize
				/ (float) image_real_height;
		int image_width_to_set = (int) ((float) image_real_width * scale);
		int image_height_to_set = (int) ((float) image_real_height * scale);
		return new int[] { image_width_to_set, image_height_to_set };
	}

	@Override
	public void init(final Context context, final int position,
			List<ConversationMessage> resultList, Boolean showSelected) {

		// INVISIBLE keeps the image's space until the thumbnail check below shows it or removes it
		// with GONE.
		image_content.setVisibility(View.INVISIBLE);

		final ConversationMessage message = resultList.get(position);

		// 标记已读
		markReadMessage(context, message);

		user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
		user_avatar.setOnLongClickListener(null);
		sender_name.setText("");

		//显示定向聊天标识
		SecretChatTimerViewUpdate.getInstance().initView(message.getMessage_id(), new SecretChatTimerVO(false, mx_message_read_marker_count_down));
		if(message.isSecretChat()){
			user_avatar.setVisibility(View.GONE);
			conversationAvatarSecret.setVisibility(View.VISIBLE);
			conversationAvatarSecretOrigin.setBackgroundColor(context.getResources().getColor(R.color.mx_white));

			//阅后焚毁时间显示
			if(!message.isUnread()) {
				if(message.getMarkReadTime() > 0){
					//显示阅后焚毁倒计时
					secretChatTimeStart(context, message, mx_message_read_marker_count_down);
				}else{
					secretChatTimeStop(message, mx_message_read_marker_count_down);
				}
			}else{
				secretChatTimeStop(message, mx_message_read_marker_count_down);
			}
		}else{
			user_avatar.setVisibility(View.VISIBLE);
			conversationAvatarSecret.setVisibility(View.GONE);
			/** 从缓存获取发送者信息 **/
			CachePerson person = MXPersonCacheHolder.getInstance()
					.getCachePersonByID(context, message.getSender_id());
			// The sender lookup and checkNullSender run only for ordinary chats, because secret
			// rows never show the sender.
			checkNullSender(context, person, message.getSender_id(), message.getConversation_id());
			if (person != null) {
				displayUserAvatar(user_avatar, person.getAvatar_url(), position);
				final String userName = person.getName();
				if ((userName != null) && (!"".equals(userName))) {
					user_avatar.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							return handleAtEvent(context, userName);
						}
					});
					displayUserName(sender_name, userName);
				}
			}
		}

		if ((message.getThumbnail_url() != null) && (!"".equals(message.getThumbnail_url()))) {
			image_content.setVisibility(View.VISIBLE);
			// The image view is made visible before loading starts, and the listener reports
			// completion through handleImageLoadedEvent.
			ConversationCacheUtil.showImageMessageView(context, message, image_content, new ImageLoadingListener.Impl() {
				@Override
				public void onLoadCompleted(ImageView view, Drawable imageDrawable) {
					handleImageLoadedEvent();
				}
			});
		} else {
			image_content.setVisibility(View.GONE);
		}

		// Tapping opens the preview only when a preview URL exists; otherwise the click listener is
		// cleared.
		if ((message.getOpen_preview_url() != null)
				&& (!"".equals(message.getOpen_preview_url()))) {
			image_click_area.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handleImageDetailEvent(message);
				}
			});
		} else {
			image_click_area.setOnClickListener(null);
		}
		// The long-press handler is installed whether or not a preview URL exists.
		image_click_area.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return handleLongClickEvent(v.getContext(), position, message);
			}
		});

		displayMessageDescriptHeader(mx_message_descript_header, position,
				resultList);
		setSelectedView(imgbtn_message_selected,forwardView, showSelected);
		// The local flag is re-seeded from the message on every bind, so a reused view does not
		// keep the previous row's selection.
		isselected =resultList.get(position).isForward();
		forwardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isselected=!isselected;
				imgbtn_message_selected.setSelected(isselected);
				// This throws NullPointerException if setOnSelectedListener has not been called.
				mOnselectedListener.onSelect(isselected);
			}
		});

	}

	public void setOnSelectedListener(BaseViewHolder.OnSelectedListener onSelectedListener) {
		this.mOnselectedListener = onSelectedListener;
	}

	/**
	 * The checkbox is updated only while selection is showing; null Boolean arguments throw on
	 * unboxing.
	 */
	public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
		if (isSelectedShow) {
			imgbtn_message_selected.setSelected(isSelected);
		}
	}
}
