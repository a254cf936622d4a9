/*
 * Remembers, in memory, which messages, revoke signals, early-revoked message pairs and read-sync
 * message ids have already been seen, so incoming events can be checked for repeats. A lazily
 * created singleton builds all four collections on the first getInstace call. Each add method
 * clears its whole collection once it holds 10000 entries, so older history is then forgotten and
 * a repeat arriving after the clear is not detected.
 */
package com.welbefen.kit.internal.im.util;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.HashMap;
import java.util.HashSet;

public class ConversationMessageHistoryUtil {

    private static ConversationMessageHistoryUtil mInstance;

    /**
     * Keys are "messageId_currentUserId", so the same message id is tracked separately per user.
     */
    private static HashSet<String> mReceivedMessages;
    private static HashSet<String> mReceivedRevokedSignals;
    private static HashMap<String,String> mEarlyRevokedMessageIdMap;    // key&value-->messageId&revokedMessageId
    private static HashSet<String> mReadSyncMessageIds;

    private ConversationMessageHistoryUtil(){ }

    /**
     * All four static collections are created together here; the instance methods rely on this
     * having run.
     */
    public static ConversationMessageHistoryUtil getInstace(){
        if(mInstance == null){
            mInstance = new ConversationMessageHistoryUtil();
            mReceivedMessages = new HashSet<>();
            mReceivedRevokedSignals = new HashSet<>();
			mEarlyRevokedMessageIdMap = new HashMap<>();
			mReadSyncMessageIds = new HashSet<>();
        }

        return mInstance;
    }

    public boolean checkMessageHistory(ConversationMessage message){
        return mReceivedMessages.contains(message.getMessage_id() + "_" + message.getCurrent_user_id());
    }

    public void addMessageHistory(ConversationMessage message){
        // Wholesale clear at 10000 keeps memory bounded at the cost of losing all earlier keys at
        // once.
        if(mReceivedMessages.size() >= 10000){
            mReceivedMessages.clear();
        }
        mReceivedMessages.add(message.getMessage_id() + "_" + message.getCurrent_user_id());
    }

    public boolean checkRevokedSignalHistory(int revokedMessageId, int currentUserId){
        return mReceivedRevokedSignals.contains(revokedMessageId + "_" + currentUserId);
    }

    public void addRevokedSignalHistory(int revokedMessageId, int currentUserId){
        if(mReceivedRevokedSignals.size() >= 10000){
            mReceivedRevokedSignals.clear();
        }
        mReceivedRevokedSignals.add(revokedMessageId + "_" + currentUserId);
    }

	/**
	 * A second call with the same messageId overwrites the stored revoked id.
	 */
	public void addEarlyRevokedMessageHistory(int messageId,String revokedMessageId) {
		if (mEarlyRevokedMessageIdMap.size() >= 10000) {
			mEarlyRevokedMessageIdMap.clear();
		}
		mEarlyRevokedMessageIdMap.put(String.valueOf(messageId),revokedMessageId);
	}
	
	public boolean checkEarlyRevokedMessageHistory(int messageId) {
		return mEarlyRevokedMessageIdMap.containsKey(String.valueOf(messageId));
	}
	
	/**
	 * Returns null when no entry was recorded for the id.
	 */
	public String getEarlyRevokedMessageHistory(int messageId) {
		return mEarlyRevokedMessageIdMap.get(String.valueOf(messageId));
	}
	
	public void addReadSyncMessageIdHistory(int messageId){
		if (mReadSyncMessageIds.size() >= 10000) {
			mReadSyncMessageIds.clear();
		}
		mReadSyncMessageIds.add(String.valueOf(messageId));
	}
	
	public boolean checkReadSyncMessageIdHistory(int messageId){
		return mReadSyncMessageIds.contains(String.valueOf(messageId));
	}
}
