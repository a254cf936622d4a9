/*
 * Keeps an in-memory list of messages for each conversation and hands those same live lists back
 * to callers, so a caller's edits show up in the cache. The lists sit in one map keyed by the
 * conversation id written as text. The single shared instance's list methods are synchronized on
 * that instance. Messages that carry a local id replace an existing entry with the same local id
 * instead of being added twice. The read-status, article and revoke updates also write the changed
 * message through DBStoreHelper.
 */
package com.welbefen.kit.internal.common.cache;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.core.MXContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationMessageCache {
	private static ConversationMessageCache uniqueInstance;

	private ConversationMessageCache() {

	}

	/**
	 * Keyed by String.valueOf(conversation id). Only removeConversationMessage drops a key when
	 * its list becomes empty; other removals leave an empty list in place.
	 */
	private Map<String, List<ConversationMessage>> conversationMessages = new HashMap<String, List<ConversationMessage>>();

	/**
	 * Only swapped or handed out here; no method of this class reads or changes its contents.
	 */
	private Map<String, Integer> syncUnreadMessages = new HashMap<String, Integer>();

	public Map<String, Integer> getSyncUnreadMessages() {
		return syncUnreadMessages;
	}

	public void setSyncUnreadMessages(Map<String, Integer> syncUnreadMessages) {
		this.syncUnreadMessages = syncUnreadMessages;
	}

	private Map<String, Integer> handleCompleteSyncUnreadMessages = new HashMap<String, Integer>();

	public void setHandleCompleteSyncUnreadMessages(Map<String, Integer> handleCompleteSyncUnreadMessages) {
		this.handleCompleteSyncUnreadMessages = handleCompleteSyncUnreadMessages;
	}

	public Map<String, Integer> getHandleCompleteSyncUnreadMessages() {
		return handleCompleteSyncUnreadMessages;
	}

	/**
	 * Creates the one instance on first call and returns it after that; static synchronized locks
	 * on the class.
	 */
	public static synchronized ConversationMessageCache getInstance() {

		Object STATUS_LOCKER = new Object();

		synchronized (STATUS_LOCKER) {
			if (uniqueInstance == null) {
				synchronized (STATUS_LOCKER) {
					uniqueInstance = new ConversationMessageCache();
				}
			}
		}
		return uniqueInstance;
	}

	public synchronized void clearAllCache() {
		conversationMessages.clear();
	}

	/**
	 * If the two messages belong to different conversations, the cached list is returned
	 * untouched. When newMessage has a local id, the list is searched from the end for that local
	 * id; otherwise oldMessage is found with equals. For example, with [A(l1), B(l2)] and a new
	 * message carrying l2, index 1 is swapped and B's position is kept. If nothing matches, the
	 * list is left as it was; if the conversation is not cached, a new list holding only
	 * newMessage is stored.
	 */
	public synchronized List<ConversationMessage> replaceConversationMessage(ConversationMessage oldMessage, ConversationMessage newMessage) {
		if (oldMessage.getConversation_id() != newMessage.getConversation_id()) {
			return conversationMessages.get(String.valueOf(oldMessage.getConversation_id()));
		}
		List<ConversationMessage> messages = null;
		if (conversationMessages.containsKey(String.valueOf(oldMessage.getConversation_id()))) {
			messages = conversationMessages.get(String.valueOf(oldMessage.getConversation_id()));
			int index = -1;
			if (!TextUtils.isEmpty(newMessage.getLocal_id())) {
				for (int i = messages.size() - 1; i >= 0; i--) {
					ConversationMessage msg = messages.get(i);
					if (TextUtils.equals(msg.getLocal_id(), newMessage.getLocal_id())) {
						index = i;
						break;
					}
				}
			} else {
				if (messages.contains(oldMessage)) {
					index = messages.indexOf(oldMessage);
				}
			}
			// Remove then add at the same index, so the new message takes the old one's place in
			// the order.
			if (index >= 0 && messages.size() >= index) {
				messages.remove(index);
				messages.add(index, newMessage);
			}
		} else {
			messages = new ArrayList<ConversationMessage>();
			messages.add(newMessage);
			conversationMessages.put(String.valueOf(newMessage.getConversation_id()), messages);
		}
		return messages;
	}

	/**
	 * Returns whether the message was in the list. An emptied list's key is dropped, so
	 * getConversationMessage then returns null for that conversation.
	 */
	public synchronized boolean removeConversationMessage(ConversationMessage message) {
		if (conversationMessages.containsKey(String.valueOf(message.getConversation_id()))) {
			List<ConversationMessage> messages = conversationMessages.get(String.valueOf(message.getConversation_id()));
			boolean removeFlag = messages.remove(message);
			if (messages.isEmpty()) {
				conversationMessages.remove(String.valueOf(message.getConversation_id()));
			}
			return removeFlag;
		}
		return false;
	}

	/**
	 * Linear scan that returns the first message with that id, or null if the conversation is not
	 * cached or has no such message.
	 */
	public synchronized ConversationMessage getConversationMessageByID(int conversation_id, int message_id) {
		if (conversationMessages.containsKey(String.valueOf(conversation_id))) {
			List<ConversationMessage> messages = conversationMessages.get(String.valueOf(conversation_id));
			for (ConversationMessage message : messages) {
				if (message.getMessage_id() == message_id) {
					return message;
				}
			}
		}
		return null;
	}

	/**
	 * Adds at the end unless a cached message has the same non-empty local id; that one is
	 * replaced in place. For example, [A(l1)] plus B(l1) gives [B], while plus C(l3) gives [A, C].
	 * Returns the live list.
	 */
	public synchronized List<ConversationMessage> addConversationMessage(ConversationMessage message) {
		List<ConversationMessage> messages = null;
		if (conversationMessages.containsKey(String.valueOf(message.getConversation_id()))) {
			messages = conversationMessages.get(String.valueOf(message.getConversation_id()));
			int index = -1;
			if (!TextUtils.isEmpty(message.getLocal_id())) {
				for (int i = messages.size() - 1; i >= 0; i--) {
					ConversationMessage msg = messages.get(i);
					if (TextUtils.equals(msg.getLocal_id(), message.getLocal_id())) {
						index = i;
						break;
					}
				}
			}

			if (index == -1) {
				messages.add(message);
			} else {
				messages.remove(index);
				messages.add(index, message);
			}
		} else {
			messages = new ArrayList<ConversationMessage>();
			messages.add(message);
			conversationMessages.put(String.valueOf(message.getConversation_id()), messages);
		}
		return messages;
	}

	/**
	 * Every message goes into the conversation of the first one, with no local-id check, so
	 * duplicates are possible. Returns null for null or empty input.
	 */
	public synchronized List<ConversationMessage> addConversationMessage(List<ConversationMessage> msgs) {
		if (msgs == null || msgs.isEmpty()) {
			return null;
		}

		List<ConversationMessage> messages = null;
		String conId = String.valueOf(msgs.get(0).getConversation_id());

		if (conversationMessages.containsKey(conId)) {
			messages = conversationMessages.get(conId);
			messages.addAll(msgs);
		} else {
			messages = new ArrayList<ConversationMessage>();
			messages.addAll(msgs);
			conversationMessages.put(conId, messages);
		}
		return messages;
	}

	/**
	 * Same local-id replacement as addConversationMessage, but a message with no match goes to
	 * index 0 instead of the end.
	 */
	public synchronized List<ConversationMessage> addConversationMessageToTop(ConversationMessage message) {
		List<ConversationMessage> messages = null;
		if (conversationMessages.containsKey(String.valueOf(message.getConversation_id()))) {
			messages = conversationMessages.get(String.valueOf(message.getConversation_id()));
			int index = -1;
			if (!TextUtils.isEmpty(message.getLocal_id())) {
				for (int i = messages.size() - 1; i >= 0; i--) {
					ConversationMessage msg = messages.get(i);
					if (TextUtils.equals(msg.getLocal_id(), message.getLocal_id())) {
						index = i;
						break;
					}
				}
			}

			if (index == -1) {
				messages.add(0, message);
			} else {
				messages.remove(index);
				messages.add(index, message);
			}
		} else {
			messages = new ArrayList<ConversationMessage>();
			messages.add(message);
			conversationMessages.put(String.valueOf(message.getConversation_id()), messages);
		}
		return messages;
	}

	/**
	 * addAll at index 0 keeps the batch in its given order ahead of the existing messages. Like
	 * the list version of addConversationMessage, it uses the first message's conversation and
	 * does no local-id check.
	 */
	public synchronized List<ConversationMessage> addConversationMessageToTop(List<ConversationMessage> msgs) {
		if (msgs == null || msgs.isEmpty()) {
			return null;
		}

		List<ConversationMessage> messages = null;
		String conId = String.valueOf(msgs.get(0).getConversation_id());

		if (conversationMessages.containsKey(conId)) {
			messages = conversationMessages.get(conId);
			messages.addAll(0, msgs);
		} else {
			messages = new ArrayList<ConversationMessage>();
			messages.addAll(msgs);
			conversationMessages.put(conId, messages);
		}
		return messages;
	}

	/**
	 * The removed list is also cleared, so any caller still holding it sees it empty.
	 */
	public synchronized void clearConversationMessages(int conversation_id) {
		List<ConversationMessage> messages = conversationMessages.remove(String.valueOf(conversation_id));
		if (messages != null && !messages.isEmpty()) {
			messages.clear();
		}
	}

	/**
	 * Returns the live list, or null if the conversation is not cached.
	 */
	public synchronized List<ConversationMessage> getConversationMessage(int conversation_id) {
		return conversationMessages.get(String.valueOf(conversation_id));
	}

	/**
	 * For each id, each matching cached message is marked read with the current time. Its read
	 * time and the conversation's last message are saved for the current identity, and a refresh
	 * mark is set. With no current user or identity, the method returns at the first match, after
	 * that message was already marked read in memory.
	 */
	public synchronized void updateMessageReadStatus(Context context, int conversation_id, List<Integer> message_ids) {
		if (conversationMessages.containsKey(String.valueOf(conversation_id))) {
			List<ConversationMessage> messages = conversationMessages.get(String.valueOf(conversation_id));
			for (int message_id : message_ids) {
				for (ConversationMessage message : messages) {
					if (message.getMessage_id() == message_id) {
						message.setUnread(false);
						long current = System.currentTimeMillis();
						message.setMarkReadTime(current);
						UserAccount user = MXCacheManager.getInstance().getCurrentUser();
						if (user != null && user.getCurrentIdentity() != null) {
							DBStoreHelper.getInstance(context).updateConversationMessageReadTime(message_id, current, user.getCurrentIdentity().getId());
							DBStoreHelper.getInstance(context).updateConversationLastMessage(message, message.getConversation_id(), user.getCurrentIdentity().getId());
							MXContext.getInstance().saveConversationRefreshMark();
						} else {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Matches by message id. Each match copies the incoming article JSON, rebuilds the article
	 * list from it and saves the message.
	 */
	public synchronized void updateArticleMessageReaded(Context context, int conversation_id, List<ConversationMessage> message_ids) {
		if (conversationMessages.containsKey(String.valueOf(conversation_id))) {
			List<ConversationMessage> messages = conversationMessages.get(String.valueOf(conversation_id));
			for (ConversationMessage article_msg : message_ids) {
				for (ConversationMessage message : messages) {
					if (message.getMessage_id() == article_msg.getMessage_id()) {
						message.setArticles_json(article_msg.getArticles_json());
						message.convertArticleList();

						DBStoreHelper.getInstance(context).updateLocalMessage(message);
		
					}
				}
			}
		}

	}

	/**
	 * For a revoked message with this id, the revoke-edit string resource is removed from the body
	 * text and the result is saved.
	 */
	public synchronized void cancleRevokeMessageEdit(Context context, int conversation_id, int message_id) {
		if (conversationMessages.containsKey(String.valueOf(conversation_id))) {
			List<ConversationMessage> messages = conversationMessages.get(String.valueOf(conversation_id));
			for (ConversationMessage message : messages) {
				if (message.getMessageMode() == ConversationMessage.Mode.REVOKED && message.getMessage_id() == message_id) {
					String bodyText = message.getBody_text().replace(context.getString(R.string.mx_conversation_revoke_message_edit), "");
					message.setBody_text(bodyText);
					DBStoreHelper.getInstance(context).updateLocalMessage(message);
				}
			}
		}

	}
}
