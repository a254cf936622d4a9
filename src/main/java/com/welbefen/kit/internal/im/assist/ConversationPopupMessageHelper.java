/*
 * Decides whether an incoming message should open the full-screen web popup, and keeps the popup
 * state in preferences through MXSharePreferenceEngine between calls. Expired messages are dropped
 * first. A "last seen" flag is then derived from the stored popup state, and the new message's
 * conversation id and invalid time are stored. A message that is still valid and belongs to the
 * current network saves its first article URL and is flagged as a popup. It is also taken off its
 * conversation's unread count, either in the local database or after fetching the conversation
 * from the server. Finally, MXPopUpWebActivity is started unless a gesture password is showing,
 * the app is in the background, or a loading screen is on top. The sync entry point feeds only the
 * last message of a batch into the same path, and both methods are synchronized on the one shared
 * instance.
 */
package com.welbefen.kit.internal.im.assist;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.plugin.web.MXPopUpWebActivity;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

public class ConversationPopupMessageHelper {
	private static ConversationPopupMessageHelper uniqueInstance = null;

	public ConversationPopupMessageHelper() {

	}

	public static ConversationPopupMessageHelper getInstance() {
		synchronized (new Object()) {
			if (uniqueInstance == null) {
				synchronized (new Object()) {
					uniqueInstance = new ConversationPopupMessageHelper();
				}
			}
		}
		return uniqueInstance;
	}

	public synchronized void handleReceivedMessaage(final Context context, final ConversationMessage msg, int compareValue) {
		// The invalid time is converted to the "yyyy-M-d HH:mm:ss" form and compared with now in
		// milliseconds; a negative result means the message has already expired.
		int invalidTimeDifferFromNow = SystemDateUtils.msecDiffer(SystemDateUtils.iso8601ToCustomerDate(msg.getInvalid_time(), "yyyy-M-d HH:mm:ss"),
				SystemDateUtils.getNowDateString());

		// 如果消息的invalid time小于当前的Time,本地不处理这条消息
		if (invalidTimeDifferFromNow < 0) {
			return;
		}

		// 本地预存弹窗已经弹出时，若仍存有过期时间和会话ID，
		// 则判定当前消息非最后一条消息，否则当前消息为最后一条消息
		if (MXSharePreferenceEngine.isPopupShowed(context)) {
			if (!TextUtils.isEmpty(MXSharePreferenceEngine.getPopupInvalidTime(context)) && MXSharePreferenceEngine.getPopupConversationId(context) != 0) {
				MXSharePreferenceEngine.setIsHasLastSeenMsg(context, false);
			} else {
				MXSharePreferenceEngine.setIsHasLastSeenMsg(context, true);
			}
		} else {
			// 弹窗未弹出，则肯定非最后一条消息
			MXSharePreferenceEngine.setIsHasLastSeenMsg(context, false);
		}

		// 存储消息的弹窗，包括会话ID，过期时间用于验证
		MXSharePreferenceEngine.setPopupConversationId(context, msg.getConversation_id());
		// The shown flag is cleared here and set again only once the message passes the checks
		// below.
		MXSharePreferenceEngine.setPopupShowed(context, false);
		MXSharePreferenceEngine.setPopupInvalidTime(context, msg.getInvalid_time());
		// This is read back straight after being written above, so it reflects this call's own
		// decision.
		boolean isLastSeenMsg = MXSharePreferenceEngine.hasLastSeenMsg(context);

		// 默认认定在同一个network下
		int current_network_id = MXAPI.getInstance(context).currentUser() != null ? MXAPI.getInstance(context).currentUser().getNetworkID() : 0;
		// A difference of exactly 0 passes the expiry check above but does not trigger a popup
		// here.
		if (invalidTimeDifferFromNow > 0 && !isLastSeenMsg && (compareValue == current_network_id)) {
			String popupUrl = "";
			List<ConversationMessageArticle> articles = msg.getArticleList();
			if (articles != null && articles.size() > 0) {
				// Only the first article's URL is used; a null or empty list stores and launches
				// with "".
				popupUrl = articles.get(0).getUrl();
			}

			MXSharePreferenceEngine.setPopupUrl(context, popupUrl);
			// 更新消息的弹窗flag位,用于渲染消息窗口
			msg.setIsPopUpFlag(true);

			UserAccount account = MXCacheManager.getInstance().getCurrentUser();
			int identityId;
			if (account != null) {
				identityId = account.getCurrentIdentity().getId();
			} else {
				identityId = 0;
			}
			// The lookup uses identity 0 when there is no cached account.
			Conversation conversation = DBStoreHelper.getInstance(context).queryConversationByID(msg.getConversation_id(), identityId);
			if (conversation != null) {
				int unReadNumber = conversation.getUnread_messages_count();
				// The popup message is taken off the unread count, so for example 3 becomes 2.
				unReadNumber--;
				DBStoreHelper.getInstance(context).updateConversationUnread(conversation, unReadNumber);
			} else {
				ConversationService conversationService = new ConversationService();
				// This call is asynchronous, so its update can land after this method has already
				// launched the popup. On success the count is clamped at 0 and the chat list is
				// refreshed. A null result only shows a toast.
				conversationService.getConversationInfo(msg.getConversation_id(), compareValue, new WBViewCallBack(context) {
					@Override
					public void success(Object data) {
						if (data == null) {
							WBSysUtils.toast(mContext, mContext.getString(R.string.mx_toast_conversation_get_fail), Toast.LENGTH_SHORT);
							return;
						}
						Conversation conversation = (Conversation) data;
						int unReadNumber = conversation.getUnread_messages_count();
						unReadNumber--;
						if (unReadNumber < 0) {
							unReadNumber = 0;
						}
						DBStoreHelper.getInstance(context).updateConversationUnread(conversation, unReadNumber);
						ChatController.getInstance().refreshChatList(mContext);
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
					}
				});
			}

			// This is marked before the foreground checks. When the launch is skipped, the stored
			// id, invalid time and shown flag stay set, and the next message's state check reads
			// them.
			MXSharePreferenceEngine.setPopupShowed(context, true);

			boolean isInGesturePWD = MXKit.getInstance().isStartGesturePsd();
			boolean isForeground = MXKit.getInstance().isForeground();
			String topActivity = MXKit.getInstance().getTopActivity(context);
			if (isInGesturePWD || !isForeground || topActivity.contains("LoadingActivity")) {// 手势密码窗口弹出
																								// 应用处于后台
																								// 在等待页面时
				return;
			} else {
				MXLog.log("mxpush", "[PD]  return isStartGesturePsd is {}" + "and isForeGround is {}", isInGesturePWD, isForeground);
				Intent intent = new Intent(context, MXPopUpWebActivity.class);
				intent.putExtra("MXKIT_WEB_LAUNCH_URL", popupUrl);
				intent.putExtra("MXKIT_WEB_IS_POPUP", true);

				// FLAG_ACTIVITY_NEW_TASK is needed because the activity may be started from a
				// non-Activity context.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				// 确保弹窗完成推送后存储的会话清空
				MXSharePreferenceEngine.setPopupConversationId(context, 0);
				MXSharePreferenceEngine.setPopupInvalidTime(context, "");
				MXSharePreferenceEngine.setPopupShowed(context, false);
			}
		}
	}

	/**
	 * Only the last message in the list is considered, and its own network id is used as
	 * compareValue.
	 */
	public synchronized void handleReceivedMessaagesFromSync(final Context context, List<ConversationMessage> msgList) {
		if (msgList == null || msgList.isEmpty()) {
			return;
		}

		if (msgList != null && msgList.size() > 0) {
			ConversationMessage lastMsg = msgList.get(msgList.size() - 1);

			int compareValue = lastMsg.getNetwork_id();
			handleReceivedMessaage(context, lastMsg, compareValue);
		}
	}

}
