/*
 * Applies read marks that were saved as a JSON array in preferences under the READ_SYNC_NO_HANDLE
 * key, running one pass on the global single-thread pool. Entries older than seven days are
 * dropped. Each remaining messageId is passed to markReadLocalMessage, and an entry is dropped
 * when at least one row is updated. Ids with no rows updated are collected and checked again. If
 * MXContext's current conversation id is not -999, ids in that conversation update its cache and
 * trigger one refresh broadcast. Otherwise only secret-chat messages update the cache and
 * broadcast. Collected entries are written back and retried on later passes.
 */
package com.welbefen.kit.internal.im.assist;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class SyncReadMessageDetector {

	private static SyncReadMessageDetector instance;

	// 消息最大处理时间，如果超过，则移除之
	public final static long MAX_HANDLE_TIME = 7 * 24 * 3600 * 1000;

	private SyncReadMessageDetector() {

	}

	public static SyncReadMessageDetector getIntance() {
		if (instance == null) {
			instance = new SyncReadMessageDetector();
		}
		return instance;
	}

	/**
	 * synchronized only guards handing the work to the single-thread pool; passes then run one at
	 * a time.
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
				String revokeMessageStr = sharePreferenceUtils.getString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_READ_SYNC_NO_HANDLE, "");
				if (TextUtils.isEmpty(revokeMessageStr)) {
					return;
				}
				JSONArray revokeMessageJsonArray = JSONArray.parseArray(revokeMessageStr);
				List<JSONObject> needToReMoveList = new ArrayList<JSONObject>();
				List<Integer> messageReadStatusPairs = new ArrayList<Integer>();
				for (int i = 0; i < revokeMessageJsonArray.size(); i++) {
					JSONObject messageJsonObject = revokeMessageJsonArray.getJSONObject(i);
					long localStoreTime = messageJsonObject.getLong("local_store_time");

					if ((System.currentTimeMillis() - localStoreTime) > MAX_HANDLE_TIME) {
						needToReMoveList.add(messageJsonObject);
					} else {
						// Entries here carry local_store_time and messageId.
						int messageId = messageJsonObject.getIntValue("messageId");
						// 如果能找到，则说明消息已经存储了，本地化即可,反之，放在内存中，供接下来处理
						if (DBStoreHelper.getInstance(context).markReadLocalMessage(messageId) > 0) {
							needToReMoveList.add(messageJsonObject);
						} else {
							// These ids are kept only in memory for this pass, and their entries
							// stay in the stored array.
							messageReadStatusPairs.add(messageId);
						}
					}
				}
				// 更新数据
				int currentConversationID = MXContext.getInstance().getCurrentConversationID();
				if (currentConversationID != -999) {
					// 正处于某会话中，更新该会话缓存中的已读状态

					boolean isCurrentConversationMessage = false;

					List<Integer> currentConversationMessageToRead = new ArrayList<Integer>();
					for (int i = 0; i < messageReadStatusPairs.size(); i++) {
						// Each collected id is queried with the current identity id; ids with no
						// local message are skipped.
						ConversationMessage localMessage = DBStoreHelper.getInstance(context).queryMessageByID(String.valueOf(messageReadStatusPairs.get(i)),
								currentUser.getCurrentIdentity().getId());
						if (localMessage == null) {
							continue;
						}
						if (currentConversationID == localMessage.getConversation_id()) {
							currentConversationMessageToRead.add(messageReadStatusPairs.get(i));
							isCurrentConversationMessage = true;
						}
					}

					// 如果读的消息有当前会话的消息，刷新一下viewpage
					if (isCurrentConversationMessage) {
						// One cache update and one broadcast cover all matching ids, sent after
						// the loop.
						ConversationMessageCache.getInstance().updateMessageReadStatus(context, currentConversationID, currentConversationMessageToRead);
						MXLog.i("MessageReadMarker", "[push][message]sendBroadcast");
						// 发送广播，用以刷新
						Intent intent = new Intent("com.welbefen.action.message.refresh");
						intent.putExtra("updateUnreadStatus", true);
						context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
					}

				} else {
					// 不在会话中时，仅处理密聊消息
					boolean isSecretChatMessage;
					List<Integer> unCurrentConversationMessageToRead = new ArrayList<Integer>();
					for (int i = 0; i < messageReadStatusPairs.size(); i++) {
						ConversationMessage localMessage = DBStoreHelper.getInstance(context).queryMessageByID(String.valueOf(messageReadStatusPairs.get(i)),
								currentUser.getCurrentIdentity().getId());
						if (localMessage == null) {
							continue;
						} else {
							if (localMessage != null && localMessage.isSecretChat()) {
								isSecretChatMessage = true;
								int conversation_id = localMessage.getConversation_id();

								// The list is not reset between iterations, so each cache update
								// receives every secret-chat id gathered so far, and one broadcast
								// is sent per such message.
								unCurrentConversationMessageToRead.add(messageReadStatusPairs.get(i));

								if (isSecretChatMessage && conversation_id != -999) {

									ConversationMessageCache.getInstance().updateMessageReadStatus(context, conversation_id, unCurrentConversationMessageToRead);

									// 发送广播，用以刷新
									Intent intent = new Intent("com.welbefen.action.message.refresh");
									intent.putExtra("updateUnreadStatus", true);
									context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
								}
							}
						}
					}
				}

				// Only expired entries and entries that were marked read locally are removed; the
				// rest are saved back as they were.
				revokeMessageJsonArray.removeAll(needToReMoveList);
				String newSaveString = revokeMessageJsonArray.toJSONString();
				sharePreferenceUtils.saveString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_READ_SYNC_NO_HANDLE, newSaveString);

				return;
			}
		});
	}

}
