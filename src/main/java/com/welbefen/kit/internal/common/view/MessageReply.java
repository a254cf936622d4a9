/*
 * Renders the replies to one circle message as a vertical stack of rows, each inflated from a
 * layout, and does nothing visible until init is called with the parent message, its replies and a
 * change listener. For each reply, init builds an HTML-style sender prefix and loads the same rich
 * text into a full view and a brief view, then shows one of them depending on body length. It also
 * sets up a click handler, long-press menus and an attachment grid. currentUserID is read once in
 * the constructor, while isConversationTopicMessages is set by init and read later by
 * NameOnClickListener when a name is clicked.
 */
package com.welbefen.kit.internal.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.MessageReplyActivity;
import com.welbefen.kit.internal.circle.adapter.GridAdapter;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskItemPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.ui.circle.CircleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are rebuilt from scratch on every non-empty init, and a listener that is still pending
 * keeps a reference to its own row's views.
 */
public class MessageReply extends LinearLayout {
	/**
	 * Holds the list from the most recent non-empty init call.
	 */
	private List<MessagePO> replys;
	private Context mContext;
	private int currentUserID;
	private boolean isConversationTopicMessages;
	/**
	 * Each row with attachments gets its own adapter, so this field only references the adapter
	 * built for the last such row.
	 */
	private GridAdapter attachmentAdapter = null;
	/**
	 * Bound to the main looper, so the posted visibility changes for the expand toggle run on the
	 * UI thread after init returns.
	 */
	private Handler handler;

	public MessageReply(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setClickable(false);
		this.setLongClickable(false);
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		// The current identity id is fixed here and compared against sender ids in the context
		// menus and in NameOnClickListener.
		currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
		handler = new Handler(mContext.getMainLooper());

	}

	public void init(final MessagePO message,boolean isConversationTopicMessages,final List<MessagePO> replys, final MessageChangeListener changeListener) {
		// Returns before removeAllViews, so rows from an earlier call stay attached and are only
		// hidden along with this view.
		if (replys == null || replys.size() == 0) {
			setVisibility(View.GONE);
			return;
		}
		this.isConversationTopicMessages = isConversationTopicMessages;
		setVisibility(View.VISIBLE);
		removeAllViews();
		this.replys = replys;
		for (int i = 0; i < this.replys.size(); i++) {
			final MessagePO reply = this.replys.get(i);
			String senderName = "";
			if (reply == null) {
				continue;
			}
			// senderName stays empty when the person is not in the cache, and the prefix link text
			// is then empty.
			CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(mContext, reply.getMessageItemPO().getSender_id());
			if (person != null) {
				senderName = person.getName();
			}
			View replyItem = LayoutInflater.from(mContext).inflate(R.layout.mx_message_reply_item, null);
			View replyItemDivide = replyItem.findViewById(R.id.reply_item_divide);
			// Only the row at the last index hides its divider.
			if (i == this.replys.size() - 1) {
				replyItemDivide.setVisibility(View.GONE);
			} else {
				replyItemDivide.setVisibility(View.VISIBLE);
			}

			final SpannableTextView nameTxtMsg = (SpannableTextView) replyItem.findViewById(R.id.name);
			final SpannableTextView brief_name_content = (SpannableTextView) replyItem.findViewById(R.id.short_name);

			// The menu always offers copy as item 0 and adds delete as item 1 only for the current
			// user's own reply. Building the menu also calls deleteOwnerReply, so the reply whose
			// menu opened most recently is the one CircleManager's delete callback will report.
			nameTxtMsg.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(android.view.ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					/* 添加MENU */
					menu.add(0, 0, 0, mContext.getResources().getString(R.string.mx_menu_copy));
					if (reply.getMessageItemPO().getSender_id() == currentUserID) {
						menu.add(0, 1, 1, mContext.getResources().getString(R.string.mx_menu_delete));
					}
					deleteOwnerReply(message,reply,changeListener);
				}

			});
			brief_name_content.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(android.view.ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					/* 添加MENU */
					menu.add(0, 0, 0, mContext.getResources().getString(R.string.mx_menu_copy));
					if (reply.getMessageItemPO().getSender_id() == currentUserID) {
						menu.add(0, 1, 1, mContext.getResources().getString(R.string.mx_menu_delete));
					}
					deleteOwnerReply(message,reply,changeListener);
				}

			});
			// The toggle starts hidden with the expand label, and only the long-body branch below
			// makes it visible.
			final TextView fulltextReply = (TextView) replyItem.findViewById(R.id.fulltext_reply);
			fulltextReply.setText(mContext.getResources().getString(R.string.mx_text_content_expanding));
			fulltextReply.setVisibility(View.GONE);
			StringBuilder senderBuilder = new StringBuilder();
			// The prefix depends on the reply target. A check_item target produces a sender link
			// with a colon, then the task-reply label and the check item number. A user target
			// produces a sender link, the reply label, and a link to the target person with a
			// colon. A null or other type leaves the prefix empty. A reply with no target produces
			// a plain sender link with a colon. For example, sender 42 named Ann replying to user
			// 7 named Bob gives <a href="#users/42">Ann</a> + reply label + <a
			// href="#users/7">Bob：</a>.
			if (reply.getMessageItemPO().getReplied_to_objects() != null && !reply.getMessageItemPO().getReplied_to_objects().isEmpty()) {
				String repliedToType = reply.getMessageItemPO().getRepliedToType();
				if (repliedToType == null) {

				} else if (repliedToType.equals("check_item")) {
					senderBuilder.append("<a href=\"#users/" + reply.getMessageItemPO().getSender_id() + "\">");
					senderBuilder.append(senderName);
					senderBuilder.append("：</a>");
					int checkItemID = reply.getMessageItemPO().getRepliedToId();
					// The number is looked up among the parent message's task check items. If no
					// id matches, only the sender link is added.
					List<WBTaskItemPO> checkItems = message.getMessageItemPO().getTaskVO().getCheck_items();
					for (WBTaskItemPO item : checkItems) {
						if (item.getId() == checkItemID) {
							senderBuilder.append(mContext.getString(R.string.mx_lable_circle_task_reply));
							senderBuilder.append(item.getNumber());
							break;
						}
					}
				} else if (repliedToType.equals("user")) {

					senderBuilder.append("<a href=\"#users/" + reply.getMessageItemPO().getSender_id() + "\">");
					senderBuilder.append(senderName);
					senderBuilder.append("</a>");
					int replyToId = reply.getMessageItemPO().getRepliedToId();
					CachePerson replyToPerson = MXPersonCacheHolder.getInstance().getCachePersonByID(mContext, replyToId);
					// If the replied-to person is not cached, the label and the target link are
					// both left out.
					if (replyToPerson != null) {
						senderBuilder.append(mContext.getString(R.string.mx_reply));
						senderBuilder.append("<a href=\"#users/" + replyToId + "\">");
						senderBuilder.append(replyToPerson.getName());
						senderBuilder.append("：</a>");
					}
				}
			} else {
				senderBuilder.append("<a href=\"#users/" + reply.getMessageItemPO().getSender_id() + "\">");
				senderBuilder.append(senderName);
				senderBuilder.append("：</a>");
			}
			String senderStr = senderBuilder.toString();
			// The rich body is padded with eight trailing spaces before the prefix is joined to
			// it.
			String bodyWithMark = reply.getMessageItemPO().getBody().getRich() + "        ";
			// Both views get the same rich and plain text, and visibility alone decides which one
			// the user sees.
			nameTxtMsg.setRichText(senderStr + bodyWithMark);
			nameTxtMsg.setPlainText(reply.getMessageItemPO().getBody().getPlain());
			brief_name_content.setRichText(senderStr + bodyWithMark);
			brief_name_content.setPlainText(reply.getMessageItemPO().getBody().getPlain());
			// The threshold uses the trimmed plain body. A 151-character body shows the brief view
			// with an expand toggle, while a 150-character body shows the full view and keeps the
			// toggle hidden.
			if (reply.getMessageItemPO().getBody().getPlain().trim().length() > 150) {
				nameTxtMsg.setVisibility(View.GONE);
				brief_name_content.setVisibility(View.VISIBLE);

				handler.post(new Runnable() {

					@Override
					public void run() {
						fulltextReply.setText(mContext.getResources().getString(R.string.mx_text_content_expanding));
						fulltextReply.setVisibility(View.VISIBLE);
					}
				});
				fulltextReply.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag holds the toggle state: 1 means expanded, and null or 0 means
						// collapsed. Collapsing also calls onScrollTo with the parent message so
						// the listener can reposition the list.
						if (fulltextReply.getTag() != null && (int) fulltextReply.getTag() == 1) {
							nameTxtMsg.setVisibility(View.GONE);
							brief_name_content.setVisibility(View.VISIBLE);
							fulltextReply.setTag(0);
							fulltextReply.setText(mContext.getResources().getString(R.string.mx_text_content_expanding));
							changeListener.onScrollTo(message);
						} else {
							nameTxtMsg.setVisibility(View.VISIBLE);
							brief_name_content.setVisibility(View.GONE);
							fulltextReply.setTag(1);
							fulltextReply.setText(mContext.getResources().getString(R.string.mx_text_content_collapsing));
						}
					}
				});
			} else {
				nameTxtMsg.setVisibility(View.VISIBLE);
				brief_name_content.setVisibility(View.GONE);

				handler.post(new Runnable() {

					@Override
					public void run() {
						fulltextReply.setVisibility(View.GONE);
					}
				});

			}
			// Clicking either text view opens a reply to this reply, using its id, its sender and
			// the parent message's group. The two views get separate listener instances built from
			// the same values.
			int id = reply.getMessageItemPO().getId();
			int replyToUserId = reply.getMessageItemPO().getSender_id();
			String replyToUserName = senderName;
			GroupPO groupPO = message.getGroupPO();
			OnClickListener listener = new NameOnClickListener(id, replyToUserId, replyToUserName, groupPO);
			nameTxtMsg.setOnClickListener(listener);
			brief_name_content.setOnClickListener(new NameOnClickListener(id, replyToUserId, replyToUserName, groupPO));

			GridView accatchments = (GridView) replyItem.findViewById(R.id.attachement_file);

			ArrayList<WBNormalMessageAttachmentPO> messageAttachments = reply.getMessageItemPO().getAttachments();
			if (messageAttachments == null || messageAttachments.isEmpty()) {
				accatchments.setVisibility(View.GONE);
			} else {
				accatchments.setVisibility(View.VISIBLE);
				// The adapter is bound to the parent message, this reply and the sender name, so
				// actions inside the grid can report back through changeListener.
				attachmentAdapter = new GridAdapter(mContext);
				attachmentAdapter.setChangeListener(changeListener);
				attachmentAdapter.setMessage(message);
				attachmentAdapter.setReply(reply);
				attachmentAdapter.setmStrReplyName(senderName);
				attachmentAdapter.updateAttachments(messageAttachments);
				accatchments.setAdapter(attachmentAdapter);
			}
			// Appended to follow reply order; a null reply skipped above adds no row.
			this.addView(replyItem);
		}

	}

	/**
	 * Clicking your own reply opens your own profile. Clicking anyone else's opens
	 * MessageReplyActivity with request code 2, passing the ids as strings.
	 */
	class NameOnClickListener implements android.view.View.OnClickListener {
		private int mId;
		private int mSendId;
		private String mReplyToName;
		private GroupPO groupPO;

		public NameOnClickListener(int id, int sendId, String replyToName, GroupPO groupPO) {
			mId = id;
			mSendId = sendId;
			mReplyToName = replyToName;
			this.groupPO = groupPO;
		}

		@Override
		public void onClick(View v) {

			if (mSendId == currentUserID) {
				WBSysUtils.viewPersonInfo(mContext, currentUserID);
			} else {
				Intent intent = new Intent(mContext, MessageReplyActivity.class);
				intent.putExtra("replied_to_id", String.valueOf(mId));
				intent.putExtra("send_group_key", groupPO);
				intent.putExtra("reply_to_name", mReplyToName);
				intent.putExtra("reply_to_user", String.valueOf(mSendId));
				// This reads the outer field when the click happens, so it reflects the latest
				// init call rather than the one that created this listener.
				intent.putExtra("isConversationTopic", isConversationTopicMessages);
				// A custom activity from CircleManager is preferred; otherwise the view's context
				// is cast to Activity, which must therefore be one.
				Activity activity = MXUIEngine.getInstance().getCircleManager().getCustomActivity();
				if (activity != null) {
					activity.startActivityForResult(intent, 2);
				} else {
					((Activity) mContext).startActivityForResult(intent, 2);
				}

			}

		}
	}
	/**
	 * Registers a single delete listener on CircleManager, replacing any earlier one. On delete it
	 * forwards the captured message and reply to messageReplyRemoved and leaves removing the row
	 * to the listener.
	 */
	private void deleteOwnerReply(final MessagePO message,
			final MessagePO reply,final MessageChangeListener changeListener) {
		MXUIEngine.getInstance().getCircleManager().setReplyMessageDeleteListener(new CircleManager.ReplyMessageDeleteListener() {
            @Override
            public void onDelete() {
           changeListener.messageReplyRemoved(message,reply);
            }
        });
	}
}
