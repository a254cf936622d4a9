/*
 * Routes taps on a circle message's action views to their handlers, choosing the action by the
 * tapped view's id. Reply, topic and error-report taps open activities for a result, share and
 * more-options taps hand the message to the MessageChangeListener, and collection posts to
 * CollectionService. Like and dislike toggle the current user's mark through WBMessageService,
 * then patch the cached MessagePO in place and notify the listener so the item can redraw. Any
 * other id forwards the values set by setId and setParameter to the user circle event listener, so
 * those setters need to run before such a click.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.CollectionService;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.circle.CircleManager;
import com.welbefen.kit.ui.circle.MXCircleActivity;

import java.util.HashMap;
import java.util.List;

public class CircleMessageEventListener implements View.OnClickListener {

	/**
	 * Shared by the like and dislike branches. It is set before a request starts and cleared on
	 * success, on failure or on a missing attribute, so a second tap of either kind is ignored
	 * while one request is pending.
	 */
	private boolean isRunningRequest = false;

	private MessagePO message;

	private Context mContext;

	private boolean isConversationTopic;

	private MessageChangeListener changeListener;

	/**
	 * Read only by the fallback branch of onClick, which passes it, together with id and the
	 * thread id, to the registered user circle event listener.
	 */
	private String parameter;

	private String id;

	public CircleMessageEventListener(Context mContext, boolean isConversationTopic, MessagePO message, MessageChangeListener changeListener) {
		this.mContext = mContext;
		this.isConversationTopic = isConversationTopic;
		this.message = message;
		this.changeListener = changeListener;
	}

	public void setChangeListener(MessageChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void onClick(View v) {

		// Ids are compared with string resource ids as well as R.id.more_container, so the action
		// views are expected to carry those values as their ids.
		int eventid = v.getId();

		if (eventid == R.string.circle_quick_comment_id_reply) {

			Intent replyintent = new Intent(mContext, MessageReplyActivity.class);

			replyintent.putExtra("replied_to_id", String.valueOf(message.getMessageItemPO().getId()));

			replyintent.putExtra("send_group_key", message.getGroupPO());

			replyintent.putExtra("isConversationTopic", isConversationTopic);

			// When a custom activity is registered on the CircleManager, it receives the reply
			// result instead; otherwise mContext must be an Activity or the cast fails.
			Activity ac = MXUIEngine.getInstance().getCircleManager().getCustomActivity();

			if (ac == null) {

				((Activity) mContext).startActivityForResult(replyintent, Constant.MESSAGE_REPLY_UPDATE);
			} else {

				ac.startActivityForResult(replyintent, Constant.MESSAGE_REPLY_UPDATE);

			}

		} else if (eventid == R.string.circle_quick_comment_id_like) {

			if (isRunningRequest) {
				return;
			}

			isRunningRequest = true;

			final int messageId = message.getMessageItemPO().getId();

			final MessageAttributePO messageAttributePo = message.getMessageItemPO().getLiked_by();

			if (messageAttributePo == null) {
				isRunningRequest = false;
				return;
			}

			final List<String> ids = messageAttributePo.getIds();

			int currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();

			// Whether the current user's id, as a string, is in the liked list decides the
			// direction: the request asks for the opposite state, so a second tap undoes the
			// first.
			final boolean isliked = ids.contains(String.valueOf(currentUserID));

			WBMessageService wbMessageService = new WBMessageService();

			final int userId = currentUserID;

			wbMessageService.likeMessage(messageId, !isliked, new WBViewCallBack(mContext) {

				@Override
				public void success(Object message) {

					// 喜欢
					HashMap<String, String> likeParams = new HashMap<String, String>();

					MXKit.getInstance().callBackClickNumberEvent(mContext, "mx_circles_like", likeParams);

					isRunningRequest = false;

					super.success(message);

					// Mirrors the server change locally without reloading. For example, a count of
					// 3 with the user listed drops the id and becomes 2, while a count of 3
					// without the user puts the id first and becomes 4.
					int count = messageAttributePo.getCount();

					if (isliked) {
						ids.remove(String.valueOf(userId));

						messageAttributePo.setCount(--count);

					} else {

						ids.add(0, String.valueOf(userId));

						messageAttributePo.setCount(++count);

					}

					// The callback parameter shadows the field, so the outer message is named
					// explicitly; it is the same object whose attribute was just changed.
					changeListener.messageDataChange(CircleMessageEventListener.this.message);

				}

				@Override
				public void failure(MXError error) {
					isRunningRequest = false;
					super.failure(error);

				}
			});

		} else if (eventid == R.string.circle_quick_comment_id_share) {

			// 分享

			HashMap<String, String> shareMomentsParams = new HashMap<String, String>();

			MXKit.getInstance().callBackClickNumberEvent(mContext, "mx_circles_share", shareMomentsParams);

			changeListener.messageShare(message);

		} else if (eventid == R.id.more_container) {

			changeListener.messageMoreOption(message);

		} else if (eventid == R.string.circle_quick_comment_id_collection) {

			int messageID = message.getMessageItemPO().getId();

			int threadID = message.getThreadVO().getId();

			String title = "";

			// The collection title comes from the part of the message that carries its text: the
			// plain body for text and for any unlisted type, and otherwise the title of the
			// attached task, activity, poll or announcement.
			switch (message.getType()) {
			case MESSAGE_TYPE_TEXT:

				title = message.getMessageItemPO().getBody().getPlain();

				break;
			case MESSAGE_TYPE_TASK:

				title = message.getMessageItemPO().getTaskVO().getTitle();

				break;
			case MESSAGE_TYPE_ACTIVITY:

				title = message.getMessageItemPO().getActivityVO().getTitle();

				break;
			case MESSAGE_TYPE_POLL:

				title = message.getMessageItemPO().getVoteVO().getTitle();

				break;
			case MESSAGE_TYPE_ANNOUCEMENT:

				title = message.getMessageItemPO().getAnnouceVO().getTitle();

				break;

			default:

				title = message.getMessageItemPO().getBody().getPlain();

				break;
			}

			String url = "#groups/" + message.getGroupPO().getId() + "/threads/show?thread_id=" + threadID;

			String appUrl = "native://showThread?" + threadID;

			// 收藏
			new CollectionService().addCollectionForCircle(messageID, title, url, appUrl, new WBViewCallBack(mContext, true,mContext.getResources().getString(R.string.mx_warning_dialog_title),
					mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

				// The callback is given the warning title and in-progress strings. Only success is
				// overridden, recording the favourite click and showing a confirmation toast.
				@Override
				public void success(Object response) {

					HashMap<String, String> collectionParams = new HashMap<String, String>();

					MXKit.getInstance().callBackClickNumberEvent(mContext, "mx_circles_favorite", collectionParams);

					WBSysUtils.toast(mContext, R.string.mx_work_circle_message_fav, Toast.LENGTH_SHORT);
				}
			});

		} else if (eventid == R.string.circle_quick_comment_id_topic) {
			// Opens the topic editor in add-topic mode with the whole message. Unlike reply, it
			// always launches from mContext and reports under Constant.MESSAGE_IF_UPDATE.
			Intent topicChangeIntent = new Intent(mContext, MessageTopicChangeActivity.class);

			topicChangeIntent.putExtra("current_page_type", MessageTopicChangeActivity.PAGE_TYPE_ADD_TOPIC);

			topicChangeIntent.putExtra("message_key", message);

			((Activity) mContext).startActivityForResult(topicChangeIntent, Constant.MESSAGE_IF_UPDATE);
		} else if (eventid == R.string.circle_quick_comment_id_error) {

			Intent tpoicErrorIntent = new Intent(mContext, MessageErrorPostActivity.class);

			tpoicErrorIntent.putExtra("message_key", message);

			((Activity) mContext).startActivityForResult(tpoicErrorIntent, MXCircleActivity.REQUEST_POST_ERROR);

		} else if (eventid == R.string.circle_quick_comment_id_egg) {
			if (isRunningRequest) {
				return;
			}

			isRunningRequest = true;

			final int messageId = message.getMessageItemPO().getId();

			// Same toggle as the like branch, but on the dis_liked_by attribute through
			// disLikeMessage; it also shares the in-flight flag with likes.
			final MessageAttributePO messageAttributePo = message.getMessageItemPO().getDis_liked_by();

			if (messageAttributePo == null) {
				isRunningRequest = false;
				return;
			}

			final List<String> ids = messageAttributePo.getIds();

			int currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();

			final boolean isliked = ids.contains(String.valueOf(currentUserID));

			WBMessageService wbMessageService = new WBMessageService();

			final int userId = currentUserID;

			wbMessageService.disLikeMessage(messageId, !isliked, new WBViewCallBack(mContext) {

				@Override
				public void success(Object message) {

					HashMap<String, String> dislikeParams = new HashMap<String, String>();

					MXKit.getInstance().callBackClickNumberEvent(mContext, "mx_circles_dislike", dislikeParams);

					isRunningRequest = false;

					super.success(message);

					int count = messageAttributePo.getCount();

					if (isliked) {
						ids.remove(String.valueOf(userId));

						messageAttributePo.setCount(--count);

					} else {

						ids.add(0, String.valueOf(userId));

						messageAttributePo.setCount(++count);

					}

					changeListener.messageDataChange(CircleMessageEventListener.this.message);
				}

				@Override
				public void failure(MXError error) {
					isRunningRequest = false;
					super.failure(error);

				}
			});
		} else {

			String parameter = getParameter();

			String id = getId();

			// Nothing happens when no listener is registered on the CircleManager.
			CircleManager.OnUserCircleEventListenner listenner = MXUIEngine.getInstance().getCircleManager().getUserCircleEventListenner();

			if (listenner != null) {

				listenner.onUserEvent(id, parameter, String.valueOf(message.getMessageItemPO().getThread_id()));

			}
		}
	}
}
