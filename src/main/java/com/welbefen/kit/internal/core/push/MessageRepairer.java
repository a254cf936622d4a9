/*
 * Detects gaps in the sequence numbers of incoming conversation messages and triggers a
 * conversation refresh to recover them. onNewMessage queues doRepaire on the global thread pool.
 * doRepaire compares the message's seq with lastSeq, records each skipped seq absent from the
 * local database as missing, advances lastSeq and removes the current seq from the missing list.
 * When gaps were found and no refresh is running, pullMissingMessage calls refreshConversations,
 * and asyncRepairerInprogress blocks further refreshes until its callback fires.
 * onNewMessageRecovered lets messages obtained elsewhere advance lastSeq.
 */
package com.welbefen.kit.internal.core.push;

import android.content.Context;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 针对会话消息的重试器
 */
public class MessageRepairer {

    /**
     * Highest sequence number seen; -1 means not yet loaded, and doRepaire then reads the stored
     * value from preferences for the current account.
     */
    private int lastSeq = -1;

    /**
     * True while a refresh started by pullMissingMessage awaits its callback.
     */
    private boolean asyncRepairerInprogress = false;

    public static MessageRepairer getInstance() {
        return MessageRepairerProvider.instance;
    }

    private static class MessageRepairerProvider {
        private static MessageRepairer instance = new MessageRepairer();
    }

    /**
     * Synchronized so that pool tasks for messages arriving together update lastSeq and the
     * missing list one at a time; it does nothing when no user or identity is current.
     */
    private synchronized void doRepaire(Context context, final ConversationMessage conversationMessage) {
        MXLog.log("mxpush", "[doRepaire]");
        final UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount != null && userAccount.getCurrentIdentity() != null) {
            final DBStoreHelper storeHelper = DBStoreHelper.getInstance(context);
            int seq = conversationMessage.getSeq();
            if (lastSeq < 0) {
                MXPreferenceEngine engine = MXPreferenceEngine.getInstance(context);
                lastSeq = engine.getConversationLastMessageSeq(userAccount.getAccount_id());
            }
            MXLog.log("mxpush", "[doRepaire] seq is {} and lastSeq is {}", seq, lastSeq);

            List<Integer> middleNumberList = new ArrayList<Integer>();

            // Gaps are looked for only when lastSeq is known; e.g. lastSeq 5 and seq 9 check 6, 7
            // and 8, and those not found in the database for the current identity are stored as
            // missing.
            if (seq - lastSeq > 1 && lastSeq > -1) {
                List<Integer> allMiddleNumberList = getMiddleNumber(lastSeq, seq);
                for (int integer : allMiddleNumberList) {
                    ConversationMessage message = DBStoreHelper.getInstance(context).queryMessageBySeq(integer, userAccount.getCurrentIdentity().getId());
                    if (message == null) {
                        middleNumberList.add(integer);
                    }
                }

                if (!middleNumberList.isEmpty()) {
                    MXLog.log("mxpush", "[MessageRepairer][onNewMessage]middleNumberList is {}", middleNumberList);
                    storeHelper.insertMissingMessageSeqs(userAccount.getAccount_id(), middleNumberList);
                }
            }

            // lastSeq never moves backwards, so a late, older message leaves it unchanged.
            if (seq > lastSeq) {
                lastSeq = seq;
            }

            // The arriving seq is cleared from the missing list in case it was recorded as missing
            // earlier.
            storeHelper.removeMissingMessageSeq(userAccount.getAccount_id(), seq);
            if (!asyncRepairerInprogress && !middleNumberList.isEmpty()) {
                pullMissingMessage(context, conversationMessage);
            }
        }

    }

    public void onNewMessage(final Context context, final ConversationMessage conversationMessage) {
        // 在全局线程池中处理收到的消息
        ThreadPoolManager.getGlobalThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                doRepaire(context, conversationMessage);
            }
        });
    }

    /**
     * 返回两个数之间（不含两端）的所有整数
     */
    private static List<Integer> getMiddleNumber(int numberStart, int numberEnd) {
        List<Integer> strs = new ArrayList<Integer>();
        // E.g. 5 and 9 give difference 4, so the loop adds 6, 7 and 8; adjacent, equal or reversed
        // inputs give an empty list.
        int difference = numberEnd - numberStart;
        if (difference <= 1) {
            return strs;
        } else {
            for (int i = 0; i < difference - 1; i++) {
                strs.add(numberStart + 1 + i);
            }
        }
        return strs;
    }

    /**
     * 外部消息插入
     * 
     * @param context
     * @param conversationMessageList
     */
    public synchronized void onNewMessageRecovered(Context context, List<ConversationMessage> conversationMessageList) {
        ConversationMessage maxSeqMessage = null;
        for (ConversationMessage message : conversationMessageList) {
            // Keeps the first message with the highest seq; an empty list leaves lastSeq
            // unchanged, and a null list throws.
            if (maxSeqMessage != null && message.getSeq() <= maxSeqMessage.getSeq())
                continue;
            maxSeqMessage = message;
        }

        if (maxSeqMessage == null)
            return;

        if (maxSeqMessage.getSeq() > lastSeq) {
            lastSeq = maxSeqMessage.getSeq();
        }
    }

    /**
     * 刷新会话以拉取缺失的消息
     */
    public void pullMissingMessage(final Context context, final ConversationMessage conversationMessage) {
        MXLog.log("mxpush", "[MessageRepairer][pullMissingMessage]");
        // Set before the request and cleared in both success and failure callbacks, so a later gap
        // can start a new refresh.
        asyncRepairerInprogress = true;
        final long timeStart = System.currentTimeMillis();
        MXKit.getInstance().refreshConversations(context, new WBViewCallBack(context) {
            @Override
            public void success(Object result) {
                asyncRepairerInprogress = false;
                super.success(result);
                long timeDif = System.currentTimeMillis() - timeStart;
                MXLog.log("mxpush", "[MessageRepairer][pullMissingMessage] refresh conversations succeed and from last seen finished");
                MXLog.log("mxmessage", "[MessageRepairer][pullMissingMessage] android.os.Debug.stopMethodTracing  timeDifis {} ", timeDif);
            }

            @Override
            public void failure(MXError error) {
                asyncRepairerInprogress = false;
                super.failure(error);
                MXLog.log("mxpush", "[MessageRepairer][pullMissingMessage] error is {} ", error);
                MXLog.log("mxpush", "[MessageRepairer][syncConversationMessage fail and  setFromLastSeenFinished true");
                MXLog.log("mxpush", "[MessageRepairer][pullMissingMessage] refresh conversations failed and from last seen finished");
                MXLog.log("mxmessage", "[MessageRepairer][failure] android.os.Debug.stopMethodTracing  timeDifis {} ", System.currentTimeMillis() - timeStart);
            }
        }, false);
    }
}
