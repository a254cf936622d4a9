/*
 * Runs one countdown per read secret-chat message and deletes the message when the countdown ends.
 * start works out the time left from the message's mark-read time and a configured lifetime, then
 * starts a CountDownTimer stored under the message id. Each one-second tick passes the time left
 * to SecretChatTimerViewUpdate, which redraws the row's countdown label if one is registered. When
 * a timer finishes, it removes itself from the map, stops view updates, deletes the message from
 * cache and database, and broadcasts refreshes. getMillisUntilFinishedByMsgId reads the last
 * ticked value for a message.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.manager.AudioMediaManager;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.ui.chat.internal.MessageReadMarker;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 倒计时
 */
public class SecretChatTimerQueue {
    /**
     * Lazily created singleton, built under a class lock with double-checked null tests.
     */
    private static SecretChatTimerQueue instance;
    /**
     * Message id to running timer; holds at most one timer per id, and each entry is removed in
     * onFinish.
     */
    private Map<Integer, SecretChatTimer> timerMap;

    private SecretChatTimerQueue() {
        timerMap = new HashMap<Integer, SecretChatTimer>();
    }

    public static SecretChatTimerQueue getInstance() {
        if (instance == null) {
            synchronized (SecretChatTimerQueue.class) {
                if (instance == null) {
                    instance = new SecretChatTimerQueue();
                }
            }
        }
        return instance;

    }

    /**
     * Example: a configured lifetime of 10000 ms plus a 3.5 s voice gives 13500 ms; read 2000 ms
     * ago, this starts an 11500 ms timer ticking every 1000 ms. Unread messages and ids that
     * already have a timer are ignored.
     */
    public void start(Context context, ConversationMessage msg) {
        if (msg.isUnread())
            return;
        long markReadTime = msg.getMarkReadTime();

        long currentTimeDifferent = System.currentTimeMillis() - markReadTime;

        long maxMillisInFuture = ResourceUtil.getConfInt(context, "mx_secret_chat_default_msg_destory_time", 0);

        if (ConversationMessage.Mode.RECEIVE_VOICE.equals(msg.getMessageMode()) || ConversationMessage.Mode.SENDER_VOICE.equals(msg.getMessageMode())) {
            // Duration is in seconds, so it is scaled to milliseconds, and the cast drops any
            // fraction.
            maxMillisInFuture += (long) (msg.getDuration() * 1000);
        }

        // Past the lifetime no timer starts; exactly equal still starts a zero-length timer.
        if (currentTimeDifferent > maxMillisInFuture) {
            return;
        }

        if (timerMap.get(msg.getMessage_id()) == null) {
            SecretChatTimer timer = new SecretChatTimer(context, msg, maxMillisInFuture - currentTimeDifferent, 1000);
            timer.start();
            timerMap.put(msg.getMessage_id(), timer);
        }
    }

    class SecretChatTimer extends CountDownTimer {
        ConversationMessage message;
        Context context;
        /**
         * Last remaining time seen; it holds the full length until the first tick and 0 after
         * finishing.
         */
        long currentMillis;
        public SecretChatTimer(Context context, ConversationMessage message, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.message = message;
            this.context = context;
            this.currentMillis = millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            MXLog.e("Tag", "-------倒计时时间---onTick-----" + millisUntilFinished + "--------" + message.getMessage_id());
            this.currentMillis = millisUntilFinished;
            SecretChatTimerViewUpdate.getInstance().updateTime(context, message.getMessage_id(), millisUntilFinished);
        }

        @Override
        public void onFinish() {
            currentMillis = 0;
            // Removed first, so the timer counts as gone even if the steps below return early, and
            // start may then create a new one.
            timerMap.remove(message.getMessage_id());
            SecretChatTimerViewUpdate.getInstance().stopUpdate(message.getMessage_id(), null);
            UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
            // Without a current identity the message is not deleted.
            if (currentUser == null || currentUser.getCurrentIdentity() == null) {
                return;
            }
            // Stops whatever audio is playing, not only this message's.
            if (AudioMediaManager.getInstance().isPlaying()) {
                AudioMediaManager.getInstance().stopAudio();
            }

            int file_id = message.getFile_id();
            MessageReadMarker.getInstance().doMarkRead(context, true, String.valueOf(file_id), true);

            if (ConversationMessage.Mode.RECEIVE_VOICE.equals(message.getMessageMode())
                            || ConversationMessage.Mode.RECEIVE_IMAGE.equals(message.getMessageMode())
                            || ConversationMessage.Mode.RECEIVE_VIDEO.equals(message.getMessageMode())) {
                // A file id of -1 means no file, so there is no local download to delete.
                if (file_id != -1){
                    FileDBService.getInstance(context).deletelocalDownloadedFile(message.getName());
                }
            }
            ConversationMessageCache.getInstance().removeConversationMessage(message);
            DBStoreHelper.getInstance(context).deleteMessage(message.getMessage_id(), currentUser.getCurrentIdentity().getId());
            // Own messages trigger a message-refresh broadcast, while others reload the
            // conversation screen; the list refresh below runs in both cases.
            if (message.getSender_id() == currentUser.getCurrentIdentity().getId()) {
                Intent intent = new Intent("com.welbefen.action.message.refresh");
                context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
            } else {
                ConversationActivity.reloadMessages(context, true);
            }
            Intent intent = new Intent("com.welbefen.action.conversationList.refresh");
            context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
        }

        public long getCurrentMillis() {
            return currentMillis;
        }
    }

    /**
     * Returns -1 when no timer is running for the id.
     */
    public long getMillisUntilFinishedByMsgId(int messageId){
        SecretChatTimer timer = timerMap.get(messageId);
        if( timer != null){
            return timer.getCurrentMillis();
        }
        return -1;
    }
}
