/*
 * A secret-chat variant of ConversationActivity. onCreate calls the parent first, then marks the
 * window secure, registers the activity on the shared stack and records whether it was opened from
 * secret chat. It reads the conversation straight from the intent and swaps the normal title
 * widgets for the secret indicator. filterSecretTimeOutMessage deletes read messages whose display
 * time has passed: it removes them from the database, marks their file ids read in one call, then
 * removes them from the caller's list.
 */
package com.welbefen.kit.internal.im;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.manager.ActivityManager;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.chat.internal.MessageReadMarker;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 密聊界面
 */
public class ConversationSecretActivity extends ConversationActivity {

    /**
     * Taken from the "mxkit_from_secret_chat" extra and false when that extra is absent; when
     * true, finishSelf just finishes instead of calling the chat-finish listener.
     */
    private boolean isFromMXSecret;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and keeps this window's content off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        ActivityManager.getActivityManager().pushActivity2Stack(this);
        isFromMXSecret = getIntent().getBooleanExtra("mxkit_from_secret_chat", false);
    }

    @Override
    protected void finishSelf() {
        super.finishSelf();
        ChatManager.OnChatFinishListener onChatFinishListener = MXUIEngine.getInstance().getChatManager()
                .getOnChatFinishListener();
        // When a listener is registered and the screen was not opened from secret chat,
        // onBackToChatRoot is called instead of finish().
        if (null != onChatFinishListener && !isFromMXSecret) {
            onChatFinishListener.onBackToChatRoot(this);
        } else {
            finish();
        }
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        personDetailButton.setVisibility(View.GONE);
        personMultiDetailButton.setVisibility(View.GONE);
        conversationTitle.setVisibility(View.GONE);
        conversationSecret.setVisibility(View.VISIBLE);
    }

    @Override
    protected void handleIntentData() {
        // Only the serialized "conversation_object" extra is read; if it is absent, mConversation
        // is null.
        mConversation = ((Conversation) this.getIntent().getSerializableExtra(
                "conversation_object"));
    }

    /**
     * 将超出阅后即焚时间的消息进行删除
     */
    @Override
    protected void filterSecretTimeOutMessage(List<ConversationMessage> messages) {
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser == null || null == currentUser.getCurrentIdentity()) {
            return;
        }

        // 判断是Web端进行删除还是Mobile端自己进行删除
        boolean del = MXUIEngine.getInstance().getChatManager().isNotDelSecretMsgByLocal();
        // When the chat manager reports that local deletion is off, the messages are left
        // unchanged.
        if (del) {
            return;
        }

        List<ConversationMessage> deleteList = new ArrayList<ConversationMessage>();
        if (messages != null && messages.size() > 0) {
            long currentTimeMillis = 0;
            long past = 0;
            for (int i = 0; i < messages.size(); i++) {
                ConversationMessage message = messages.get(i);
                long markReadTime = message.getMarkReadTime();
                currentTimeMillis = System.currentTimeMillis();
                past = currentTimeMillis - markReadTime;
                int msgDestoryTime = 0;

                // A voice message's duration is multiplied by 1000 and added to the configured
                // time, which defaults to 0; for example, a 5-unit voice message with a configured
                // 10000 gets 15000.
                if (message.getMessageMode().equals(ConversationMessage.Mode.RECEIVE_VOICE)
                        || message.getMessageMode().equals(ConversationMessage.Mode.SENDER_VOICE)) {
                    msgDestoryTime = (message.getDuration() * 1000)
                            + ResourceUtil.getConfInt(ConversationSecretActivity.this,
                            "mx_secret_chat_default_msg_destory_time", 0);
                } else {
                    msgDestoryTime = ResourceUtil.getConfInt(ConversationSecretActivity.this,
                            "mx_secret_chat_default_msg_destory_time", 0);
                }

                // Unread messages never expire here.
                if (message.isUnread()) {
                    continue;
                }

                // A markReadTime of 0 never qualifies; for example, a message read at T with a
                // destroy time of 10000 is deleted once the current time passes T+10000.
                if (past > msgDestoryTime && markReadTime != 0) {
                    deleteList.add(message);
                }
            }
        }

        if (deleteList.size() > 0) {
            // File ids are joined with commas and the trailing comma is removed, so ids 12 and 34
            // become "12,34".
            StringBuffer fileIds = new StringBuffer();
            List<Integer> list = new ArrayList<Integer>();
            for (ConversationMessage msg : deleteList) {
                list.add(msg.getFile_id());
                DBStoreHelper.getInstance(ConversationSecretActivity.this).deleteMessage(msg.getMessage_id(),
                        currentUser.getCurrentIdentity().getId());
            }
            for (Integer fid : list) {
                fileIds.append(fid + ",");
            }
            if (fileIds.length() > 0) {
                fileIds = fileIds.deleteCharAt(fileIds.length() - 1);
            }
            // All file ids go in one doMarkRead call after the database deletions; removeAll then
            // drops the same objects from the caller's list.
            MessageReadMarker.getInstance().doMarkRead(ConversationSecretActivity.this, true, fileIds.toString(), true);
            messages.removeAll(deleteList);
        }
    }
}
