/*
 * Wraps one MessageItemPO with the context needed to show it: its thread, replies, shared message,
 * group, notification and draft or news-mark flags. Two wrappers are equal when their items have
 * the same thread id and message id. Ordering is delegated to the threads' compareTo, so sorting
 * follows WBThreadPO's orderBy rules.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.circle.MessageType;
import com.welbefen.kit.internal.common.bean.AbstractPO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.WBNotificationPO;

import java.util.ArrayList;

public class MessagePO extends AbstractPO implements Comparable<MessagePO> {

	private static final long serialVersionUID = -917910532551135828L;

	private MessageItemPO messageItemPO;

	/**
	 * Starts as an empty list so replies can be added without a null check; setReplyList can still
	 * replace it, even with null.
	 */
	private ArrayList<MessagePO> replyList = new ArrayList<>();

	private WBThreadPO threadVO;

	private MessageItemPO sharedMessagePO;

	private boolean deleted;

	private GroupPO groupPO;

	private MessageType type;

	private boolean isDraftItem;

	private boolean isNewsMarkItem;

	private WBNotificationPO notification;

	public boolean isDraftItem() {
		return isDraftItem;
	}

	public void setDraftItem(boolean isDraftItem) {
		this.isDraftItem = isDraftItem;
	}

	public boolean isNewsMarkItem() {
		return isNewsMarkItem;
	}

	public void setNewsMarkItem(boolean isNewsMarkItem) {
		this.isNewsMarkItem = isNewsMarkItem;
	}

	public GroupPO getGroupPO() {
		return groupPO;
	}

	public void setGroupPO(GroupPO groupPO) {
		this.groupPO = groupPO;
	}

	public MessageItemPO getMessageItemPO() {
		return messageItemPO;
	}

	public void setMessageItemPO(MessageItemPO messageItemPO) {
		this.messageItemPO = messageItemPO;
	}

	public ArrayList<MessagePO> getReplyList() {
		return replyList;
	}

	public void setReplyList(ArrayList<MessagePO> replyList) {
		this.replyList = replyList;
	}

	public WBThreadPO getThreadVO() {
		return threadVO;
	}

	public void setThreadVO(WBThreadPO threadVO) {
		this.threadVO = threadVO;
	}

	public MessageItemPO getSharedMessagePO() {
		return sharedMessagePO;
	}

	public void setSharedMessagePO(MessageItemPO sharedMessagePO) {
		this.sharedMessagePO = sharedMessagePO;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public WBNotificationPO getNotification() {
		return notification;
	}

	public void setNotification(WBNotificationPO notification) {
		this.notification = notification;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof MessagePO) {
			return messageItemPO.getThread_id() == ((MessagePO) object).getMessageItemPO().getThread_id()
					&& messageItemPO.getId() == ((MessagePO) object).getMessageItemPO().getId() ? true : false;
		}
		return false;
	}

	@Override
	public int compareTo(MessagePO another) {
		return this.threadVO.compareTo(another.threadVO);
	}

}
