/*
 * Shows one system notification row in a chat list. createCurrentView inflates the layout and
 * keeps its child views in fields, so it must run before either init, which fills those views from
 * the first article of the message at the given position. The article's action value controls the
 * action area: "init" shows a button, while "approved" or "rejected" show result text and turn off
 * both click handlers. Pressing the button sends an apply request. When it succeeds, "approved" is
 * stored for the message in the database and event 101 goes to viewEventHandler.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.WBNotificationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.ui.chat.vh.NotificationMessageViewHolder;

import java.util.List;

import org.joda.time.DateTime;

public final class DefaultNotificationMessageViewHolder extends
		NotificationMessageViewHolder {
	/**
	 * Root of the inflated row; init clears its background on every bind.
	 */
	private View currentView = null;
	private RelativeLayout notification_content = null;
	private ImageView notification_avatar = null;
	private TextView notification_title = null;
	private TextView notification_message = null;
	private TextView notification_time = null;
	private LinearLayout notification_news_mark = null;
	private RelativeLayout notification_action_layout;
	private TextView notification_action_result;
	private TextView notification_action_btn;

	@Override
	public View createCurrentView(Context context) {
		// A null parent means the root's layout_ attributes are not applied until the list adds
		// the view.
		currentView = LayoutInflater.from(context).inflate(
				R.layout.mx_conversation_message_item_notification, null);
		notification_content = (RelativeLayout)currentView.findViewById(R.id.notification_content);
		notification_avatar = (ImageView)currentView.findViewById(R.id.notification_avatar);
		notification_title = (TextView)currentView.findViewById(R.id.notification_title);
		notification_message = (TextView)currentView.findViewById(R.id.notification_message);
		notification_time = (TextView)currentView.findViewById(R.id.notification_time);
		notification_news_mark = (LinearLayout)currentView.findViewById(R.id.notification_news_mark);
		notification_action_layout = (RelativeLayout) currentView.findViewById(R.id.notification_action_layout);
		notification_action_result = (TextView) currentView.findViewById(R.id.notification_action_result);
		notification_action_btn = (TextView) currentView.findViewById(R.id.notification_action_btn);
		return currentView;
	}

	@Override
	public void init(Context context, int newMessageId, final int position,
			final List<ConversationMessage> resultList) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		final ConversationMessage conversationMessage = resultList.get(position);
		// Only the first article is shown; an empty article list throws IndexOutOfBoundsException
		// here.
		final ConversationMessageArticle notification = conversationMessage.getArticleList().get(0);
		// With a non-empty description, the title gets a full-width colon and the description is
		// rendered as HTML after smiley codes are turned into text; otherwise the title stands
		// alone.
		if ((notification.getDescription() != null)
				&& (!"".equals(notification.getDescription()))) {
			notification_title.setText(notification.getTitle() + "：");
			String message = ConversationSmileyConversionUtil.getInstace(context).replaceSmileyCodeWithText(
					notification.getDescription());
			notification_message.setText(Html.fromHtml(message));
		} else {
			notification_title.setText(notification.getTitle());
			notification_message.setText("");// 显示空字符串
		}
		if ((notification.getPic_url() == null)
				|| ("".equals(notification.getPic_url()))
				|| ((!notification.getPic_url().startsWith("http")) && !notification.getPic_url().startsWith("/"))) {
			notification_avatar.setVisibility(View.GONE);
		} else {
			notification_avatar.setVisibility(View.VISIBLE);
			if(notification.getPic_url().startsWith("/")){
				imageLoader.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost() + notification.getPic_url(),
						notification_avatar, MXKit.getInstance().getAvatarDisplayImageOptions());
			}else{
				imageLoader.displayImage(notification.getPic_url(),
						notification_avatar, MXKit.getInstance().getAvatarDisplayImageOptions());
			}
		}
		// created_at is a decimal string of epoch milliseconds; a non-numeric value throws
		// NumberFormatException before the time is shown.
		long created_at = Long.parseLong(conversationMessage.getCreated_at());
		notification_time.setText(new DateTime(created_at).toString(context
				.getString(R.string.mx_date_format_m_d_h_m)));
		currentView.setBackgroundDrawable(null);

        // The handler reads the article's action at click time, so a decided notification no
        // longer opens its detail.
        notification_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.equals(notification.getAction(), "approved")
                        && !TextUtils.equals(notification.getAction(), "rejected")) {
                    String app_url = notification.getApp_url();
                    // The flag is appended to the stored app_url on every click, so repeated
                    // clicks keep adding "&notification=true".
                    app_url = app_url + "&notification=true";
                    notification.setApp_url(app_url);
                    handleDetailEvent(notification);
                }
            }
        });
		notification_content.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return handleLongClickEvent(v.getContext(), position,
						conversationMessage);
			}
		});
		// The new-message marker appears only on the row whose message id equals newMessageId.
		if (conversationMessage.getMessage_id() == newMessageId) {
			notification_news_mark.setVisibility(View.VISIBLE);
		} else {
			notification_news_mark.setVisibility(View.GONE);
		}
		// Any other non-empty action value shows the layout but leaves the button and result
		// visibility as an earlier bind set them.
		if (TextUtils.isEmpty(notification.getAction())) {
			notification_action_layout.setVisibility(View.GONE);
		} else {
			notification_action_layout.setVisibility(View.VISIBLE);
			if (TextUtils.equals("init", notification.getAction())) {
				notification_action_btn.setVisibility(View.VISIBLE);
				notification_action_result.setVisibility(View.GONE);
			} else if (TextUtils.equals("approved", notification.getAction())) {
				notification_action_btn.setVisibility(View.GONE);
				notification_action_result.setVisibility(View.VISIBLE);
				notification_action_result.setText(R.string.mx_conversation_notification_has_agree);
			} else if (TextUtils.equals("rejected", notification.getAction())) {
				notification_action_btn.setVisibility(View.GONE);
				notification_action_result.setVisibility(View.VISIBLE);
				notification_action_result.setText(R.string.mx_conversation_notification_has_cancel);
			}
		}
		notification_action_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.equals(notification.getAction(), "approved")
						|| TextUtils.equals(notification.getAction(), "rejected")) {
					return;
				}
				// The request id is the first element of the param array that NativeOperation
				// parses from app_url, read as a string and converted to an int.
				String app_url = notification.getApp_url();
				NativeOperation operation = new NativeOperation();
				operation.construct(app_url);
				JSONArray params = operation.getParam();
				// The callback gets the context plus warning-title and in-progress strings from
				// resources for its dialog.
				new WBNotificationService().applyRequest(Integer.parseInt(params.getString(0)), conversationMessage.getMessage_id(),
						new WBViewCallBack(context, true,
								context.getResources().getString(R.string.mx_warning_dialog_title),
								context.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
							@Override
							public void success(Object result) {
								WBSysUtils.toast(mContext, mContext.getString(R.string.mx_toast_already_accept), Toast.LENGTH_SHORT);
								// The decision is saved under the current user's identity id; the
								// in-memory article keeps its old action until the list is
								// reloaded from storage.
								int identity_id = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
								DBStoreHelper.getInstance(mContext).updateConversationMessageAction(identity_id, conversationMessage.getMessage_id(),
										"approved");
								// The event is sent only when a handler has been attached to this
								// holder.
								if(DefaultNotificationMessageViewHolder.this.viewEventHandler != null)
									DefaultNotificationMessageViewHolder.this.viewEventHandler.sendEmptyMessage(101);
							}

							@Override
							public void failure(MXError error) {
								super.failure(error);
							}
						});
			}
		});
	}

	/**
	 * Delegates with newMessageId -1, so the new marker shows only if a message id equals -1.
	 */
	@Override
	public void init(Context context, int position,
			List<ConversationMessage> resultList) {
		init(context, -1, position, resultList);
	}
}
