/*
 * Builds a ShareLink description of a circle message and opens the screen that sends it, either to
 * a chat or to a new circle post. The dialog callbacks shareToChat and shareToCircle each return
 * early on a null message or on a type with no share layout; otherwise they pass the link in the
 * "MXKIT_WEB_SHARE_GRAPH" extra. The two builders differ only in their title and description. The
 * chat card uses a fixed type label as its title and the content as its description, while the
 * circle card uses the content itself as its title.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Intent;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.view.dialog.ShareBottomDialog;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;

public class CircleShareSender implements ShareBottomDialog.ShareDataListener {

	private MessagePO shareMessage;

	/**
	 * Must be an Activity because the circle share starts its screen for a result.
	 */
	private Activity mContext;

	public CircleShareSender(Activity context, MessagePO shareMessage) {
		mContext = context;
		this.shareMessage = shareMessage;
	}

	@Override
	public void shareToChat() {
		if (shareMessage == null) {
			return;
		}
		ShareLink link = generateChatShareGraph(shareMessage);
		if (link == null) {
			return;
		}
		Intent intent = new Intent(mContext, ConversationSelecterActivity.class);
		intent.putExtra("MXKIT_WEB_SHARE_GRAPH", link);
		// Tags the shared payload type for the conversation picker alongside the link.
		intent.putExtra("app2app_data_type", 4);
		mContext.startActivity(intent);
	}

	@Override
	public void shareToCircle() {
		if (shareMessage == null) {
			return;
		}
		ShareLink link = generateCircleShareGraph(shareMessage);
		if (link == null) {
			return;
		}
		Intent intent = new Intent(mContext, NewMessageShareGraphActivity.class);
		intent.putExtra("MXKIT_WEB_SHARE_GRAPH", link);
		// The result comes back to the hosting activity under Constant.MESSAGE_SHARE.
		mContext.startActivityForResult(intent, Constant.MESSAGE_SHARE);
	}

	/**
	 * For example, a poll titled "Lunch?" gets the poll label as its title and "Lunch?" as its
	 * description. An empty or null title becomes a single space, so the description is never
	 * empty. Text bodies first have smiley codes replaced by their text form. Types outside the
	 * five listed yield null, which both callers take as nothing to share.
	 */
	private ShareLink generateChatShareGraph(MessagePO messageItem) {
		ShareLink sl = new ShareLink();
		switch (messageItem.getType()) {
			case MESSAGE_TYPE_TEXT:
				sl.setTitle(mContext.getString(R.string.mx_share_update));
				String plainText = messageItem.getMessageItemPO().getBody().getPlain();
				if (plainText != null && !"".equals(plainText)) {
					ConversationSmileyConversionUtil parser = ConversationSmileyConversionUtil.getInstace(mContext);

					sl.setDesc(parser.replaceSmileyCodeWithText(plainText));
				} else {
					sl.setDesc(" ");
				}

				// Each thumbnail is a relative image path chosen by message type, with the app
				// version name appended as the vc query value.
				sl.setThumbnail("/images/update.png?vc=" + MXKit.getInstance().getAppVersionName());
				break;
			case MESSAGE_TYPE_ACTIVITY:
				sl.setTitle(mContext.getString(R.string.mx_share_event));
				String activityTitle = messageItem.getMessageItemPO().getActivityVO().getTitle();
				if (activityTitle != null && !"".equals(activityTitle)) {
					sl.setDesc(activityTitle);
				} else {
					sl.setDesc(" ");
				}
				sl.setThumbnail("/images/event.png?vc=" + MXKit.getInstance().getAppVersionName());
				break;
			case MESSAGE_TYPE_POLL:
				sl.setTitle(mContext.getString(R.string.mx_share_poll));
				String pollTitle = messageItem.getMessageItemPO().getVoteVO().getTitle();
				if (pollTitle != null && !"".equals(pollTitle)) {
					sl.setDesc(pollTitle);
				} else {
					sl.setDesc(" ");
				}
				sl.setThumbnail("/images/poll.png?vc=" + MXKit.getInstance().getAppVersionName());
				break;
			case MESSAGE_TYPE_TASK:
				sl.setTitle(mContext.getString(R.string.mx_share_mini_task));
				String taskTitle = messageItem.getMessageItemPO().getTaskVO().getTitle();
				if (taskTitle != null && !"".equals(taskTitle)) {
					sl.setDesc(taskTitle);
				} else {
					sl.setDesc(" ");
				}
				sl.setThumbnail("/images/mini_task.png?vc=" + MXKit.getInstance().getAppVersionName());
				break;
			case MESSAGE_TYPE_ANNOUCEMENT:
				sl.setTitle(mContext.getString(R.string.mx_share_announcement));
				String annoTitle = messageItem.getMessageItemPO().getAnnouceVO().getTitle();
				if (annoTitle != null && !"".equals(annoTitle)) {
					sl.setDesc(annoTitle);
				} else {
					sl.setDesc(" ");
				}
				sl.setThumbnail("/images/announcement.png?vc=" + MXKit.getInstance().getAppVersionName());
				break;
			default:
				return null;
		}
		sl.setAppUrl("native://showThread?" + messageItem.getMessageItemPO().getThread_id());
		sl.setUrl("#groups/" + messageItem.getGroupPO().getId() + "/threads/show?thread_id=" + messageItem.getMessageItemPO().getThread_id());
		return sl;
	}

	/**
	 * Fills only the title, never the description. It uses the message's own text or the attached
	 * item's title, with smiley codes turned to text for plain bodies, and falls back to the
	 * localized type label when that is null or empty, so the circle post always has a title.
	 */
	private ShareLink generateCircleShareGraph(MessagePO message) {

		ShareLink sl = new ShareLink();
		switch (message.getType()) {
			case MESSAGE_TYPE_TEXT:
				String plainText = message.getMessageItemPO().getBody().getPlain();
				if (plainText != null && !"".equals(plainText)) {
					ConversationSmileyConversionUtil parser = ConversationSmileyConversionUtil.getInstace(mContext);

					sl.setTitle(parser.replaceSmileyCodeWithText(plainText));
				} else {
					sl.setTitle(mContext.getString(R.string.mx_share_update));
				}

				sl.setThumbnail("/images/update.png?vc=" + MXKit.getInstance().getAppVersionName());
				break;
			case MESSAGE_TYPE_ACTIVITY:

				String activityTitle = message.getMessageItemPO().getActivityVO().getTitle();
				if (activityTitle != null && !"".equals(activityTitle)) {
					sl.setTitle(activityTitle);
				} else {
					sl.setTitle(mContext.getString(R.string.mx_share_event));
				}
				sl.setThumbnail("/images/event.png?vc=" + MXKit.getInstance().getAppVersionName());

				break;
			case MESSAGE_TYPE_POLL:
				String pollTitle = message.getMessageItemPO().getVoteVO().getTitle();
				if (pollTitle != null && !"".equals(pollTitle)) {
					sl.setTitle(pollTitle);
				} else {
					sl.setTitle(mContext.getString(R.string.mx_share_poll));
				}
				sl.setThumbnail("/images/poll.png?vc=" + MXKit.getInstance().getAppVersionName());
				break;
			case MESSAGE_TYPE_TASK:
				String taskTitle = message.getMessageItemPO().getTaskVO().getTitle();
				if (taskTitle != null && !"".equals(taskTitle)) {
					sl.setTitle(taskTitle);
				} else {
					sl.setTitle(mContext.getString(R.string.mx_share_mini_task));
				}
				sl.setThumbnail("/images/mini_task.png?vc=" + MXKit.getInstance().getAppVersionName());
				break;
			case MESSAGE_TYPE_ANNOUCEMENT:
				String annoTitle = message.getMessageItemPO().getAnnouceVO().getTitle();
				if (annoTitle != null && !"".equals(annoTitle)) {
					sl.setTitle(annoTitle);
				} else {
					sl.setTitle(mContext.getString(R.string.mx_share_announcement));
				}
				sl.setThumbnail("/images/announcement.png?vc=" + MXKit.getInstance().getAppVersionName());
				break;
			default:
				return null;
		}
		sl.setAppUrl("native://showThread?" + message.getMessageItemPO().getThread_id());
		sl.setUrl("#groups/" + message.getGroupPO().getId() + "/threads/show?thread_id=" + message.getMessageItemPO().getThread_id());
		return sl;

	}

}
