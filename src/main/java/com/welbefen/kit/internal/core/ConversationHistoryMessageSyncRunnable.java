/*
 * Waits on a start latch, then syncs conversation history for the cached current user, counting
 * down a second latch once the sync reports success or failure, or at once when no user is cached.
 * The sequence number comes from per-account preferences, and the last message ID comes from there
 * too, falling back to the local conversation store.
 */
package com.welbefen.kit.internal.core;

import android.content.Context;

import com.welbefen.kit.ContextProvider;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.concurrent.CountDownLatch;

public class ConversationHistoryMessageSyncRunnable implements Runnable {

	private CountDownLatch startSignal;
	private CountDownLatch mqttSignal;

	public ConversationHistoryMessageSyncRunnable(CountDownLatch startSignal, CountDownLatch mqttSignal) {
		this.startSignal = startSignal;
		this.mqttSignal = mqttSignal;
	}

	@Override
	public void run() {
		try {
			// If this wait is interrupted, the catch below only prints the trace and mqttSignal is
			// not counted down.
			startSignal.await();
			MXLog.log("mxmqttprocess", "ConversationHistoryMessageSyncRunnable  start execute ");
			UserAccount user = MXCacheManager.getInstance().getCurrentUser();
			if (user != null) {
				int currentSeq = MXPreferenceEngine.getInstance(ContextProvider.getContext()).getConversationLastMessageSeq(user.getAccount_id());
				int lastMessageID = getLastMessageID(ContextProvider.getContext(), user);
				MXLog.log("mxmqttprocess", "ConversationHistoryMessageSyncRunnable  start execute sync conversation history message ");
				// Each callback path counts mqttSignal down once, so a thread waiting on it is
				// released whether the sync succeeds or fails.
				ChatController.getInstance().syncHistoryMessage(currentSeq, lastMessageID, ContextProvider.getContext(), new WBViewCallBack(ContextProvider.getContext()) {
					@Override
					public void success(Object obj) {
						super.success(obj);
						MXLog.log("mxmqttprocess", "ConversationHistoryMessageSyncRunnable  execute sync conversation history message success");
						mqttSignal.countDown();
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
						MXLog.log("mxmqttprocess", "ConversationHistoryMessageSyncRunnable  execute sync conversation history message error {}", error);
						mqttSignal.countDown();
					}
				}, true, true);
			} else {
				// With no cached user nothing is synced, and the waiter is released right away.
				mqttSignal.countDown();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the ID stored in preferences for the account; when that yields -1, it returns
	 * whatever the local conversation store reports instead.
	 */
	private int getLastMessageID(Context context, UserAccount user) {
		int lastMessageID = MXPreferenceEngine.getInstance(context).getConversationLastMessageID(user.getAccount_id());
		if (lastMessageID == -1) {
			lastMessageID = new ConversationService().getlocalLastMessageId(context, user);
		}
		return lastMessageID;
	}
}
