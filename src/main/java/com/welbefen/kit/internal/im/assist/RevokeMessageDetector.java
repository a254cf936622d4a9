/*
 * Applies revocations that were saved as a JSON array in preferences under the
 * REVOKE_SYNC_NO_HANDLE key. Each pass runs on the global single-thread pool. Entries older than
 * seven days, or whose local message is already revoked, are dropped. Every other entry whose
 * message is found rewrites that message as revoked, with a label chosen by who revoked it. It
 * then updates the database and the conversation's last message and refreshes the chat list. If
 * the message belongs to the open conversation, the cache is updated and a refresh is broadcast.
 * Entries whose network mapping or local message is not found are kept and written back for a
 * later pass.
 */
package com.welbefen.kit.internal.im.assist;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.ui.chat.internal.ChatController;

import java.util.ArrayList;
import java.util.List;

public class RevokeMessageDetector {

	private static RevokeMessageDetector instance;

	// 消息最大处理时间，如果超过，则移除之
	public final static long MAX_HANDLE_TIME = 7 * 24 * 3600 * 1000;

	private RevokeMessageDetector() {

	}

	public static RevokeMessageDetector getIntance() {
		if (instance == null) {
			instance = new RevokeMessageDetector();
		}
		return instance;
	}

	/**
	 * synchronized covers only the submission. The work itself runs later on a single-thread pool,
	 * so queued passes run one at a time in submission order.
	 */
	public synchronized void handleLocalStoreRevokeMsg(final Context context) {
		ThreadPoolManager.getGlobalSingleThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
				if (null == currentUser) {
					return;
				}
				MXSharePreferenceUtils sharePreferenceUtils = new MXSharePreferenceUtils(context);
				// Each entry carries local_store_time, message_id, conversation_id, network_id and
				// revoker_id.
				String revokeMessageStr = sharePreferenceUtils.getString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_REVOKE_SYNC_NO_HANDLE, "");
				if (TextUtils.isEmpty(revokeMessageStr)) {
					return;
				}
				JSONArray revokeMessageJsonArray = JSONArray.parseArray(revokeMessageStr);
				List<JSONObject> needToReMoveList = new ArrayList<JSONObject>();
				for (int i = 0; i < revokeMessageJsonArray.size(); i++) {
					JSONObject messageJsonObject = revokeMessageJsonArray.getJSONObject(i);
					long localStoreTime = messageJsonObject.getLong("local_store_time");

					// An entry stored eight days ago is 691,200,000 ms old, which exceeds the
					// limit, so it is dropped without any database access.
					if ((System.currentTimeMillis() - localStoreTime) > MAX_HANDLE_TIME) {
						needToReMoveList.add(messageJsonObject);
					} else {
						int revokeMessageId = messageJsonObject.getIntValue("message_id");
						int revokeConversationId = messageJsonObject.getIntValue("conversation_id");
						int revokeNetworkId = messageJsonObject.getIntValue("network_id");
						int revokeId = messageJsonObject.getIntValue("revoker_id");
						DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);
						// The entry's network id is mapped through the user's network identity map
						// to an id string. That id is used both as the identity for the message
						// query and for comparison with revoker_id. An entry with no mapping stays
						// stored.
						String sharedNetworkId = currentUser.getNetworkIdentifyMap().get(String.valueOf(revokeNetworkId));
						if (sharedNetworkId != null && !"".equals(sharedNetworkId)) {
							ConversationMessage localMessage = dbStoreHelper.queryMessageByID(String.valueOf(revokeMessageId), Integer.parseInt(sharedNetworkId));
							if (localMessage != null) {
								// A message that is already revoked only has its entry dropped, so
								// repeated passes do not rewrite it.
								if (localMessage.getMessage_type().equals("revoked_message")) {
									needToReMoveList.add(messageJsonObject);
								} else {
									localMessage.setMessage_type("revoked_message");
									boolean currentConversationMessages = true;
									int identityId = currentUser.getCurrentIdentity().getId();
									Conversation conversation = dbStoreHelper.queryConversationByID(localMessage.getConversation_id(), identityId);
									// There are three label cases. If the revoker is the mapped
									// id, a "by me" label is used. If the conversation creator
									// revoked someone else's message, the admin format is filled
									// with the creator's and the sender's names. Otherwise the
									// revoker's name is followed by the revoke label.
									if (Integer.parseInt(sharedNetworkId) == revokeId) {
										localMessage.setBody_text(context.getString(R.string.mx_conversation_message_revoke_label_by_me)
												+ context.getString(R.string.mx_conversation_message_revoke_label));
									} else if (conversation != null && conversation.getCreator_id() != localMessage.getSender_id() && conversation.getCreator_id() == revokeId) {
										localMessage.setBody_text(String.format(context.getString(R.string.mx_conversation_message_revoke_by_admin_label),
												getRevokeName(context, conversation.getCreator_id()), getRevokeName(context, localMessage.getSender_id())));
									} else {
										// getRevokeName yields "" when the person is not cached,
										// leaving just the label.
										localMessage.setBody_text(getRevokeName(context, revokeId) + context.getString(R.string.mx_conversation_message_revoke_label));
									}
									dbStoreHelper.updateMessageToRevoke(localMessage);
									ChatController.getInstance().updateConversationLastMessageByConversationID(context, localMessage.getConversation_id(), localMessage.getCurrent_user_id());
									ChatController.getInstance().refreshChatList(context);
									// This second lookup uses the entry's conversation_id with the
									// mapped id, unlike the earlier lookup, which used the
									// message's conversation id and the current identity.
									Conversation queryConversationByID = dbStoreHelper.queryConversationByID(revokeConversationId, Integer.parseInt(sharedNetworkId));
									if (queryConversationByID != null) {
										int currentConversationID = MXContext.getInstance().getCurrentConversationID();
										// The in-memory cache and the broadcast are handled only
										// for the conversation that MXContext reports as current.
										if (currentConversationID == -999 || revokeConversationId != currentConversationID) {
											currentConversationMessages = false;
										}
										if (currentConversationMessages) {
											ConversationMessage newMessage = new ConversationMessage();
											newMessage.setMessage_id(revokeMessageId);
											ConversationMessageCache.getInstance().replaceConversationMessage(localMessage, localMessage);
											Intent intent = new Intent("com.welbefen.action.message.refresh");
											// The broadcast is restricted to receivers holding the
											// app's signature permission.
											context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
										}
									}
								}
							}
						}
					}
				}
				// Removal happens after the loop, so the indices are not shifted while iterating.
				revokeMessageJsonArray.removeAll(needToReMoveList);
				String newSaveString = revokeMessageJsonArray.toJSONString();
				sharePreferenceUtils.saveString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_REVOKE_SYNC_NO_HANDLE, newSaveString);
				return;
			}
		});
	}

	/**
	 * Looks the person up in MXPersonCacheHolder and returns their name, or "" if they are not
	 * cached.
	 */
	private String getRevokeName(Context context, int revokeId) {
		String name = "";
		CachePerson cachePersonByID = MXPersonCacheHolder.getInstance().getCachePersonByID(context, revokeId);
		if (cachePersonByID != null) {
			name = cachePersonByID.getName();
		}
		return name;
	}

}
