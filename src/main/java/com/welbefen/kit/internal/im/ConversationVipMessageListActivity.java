/*
 * Shows the VIP messages of one conversation and returns the one the user taps to the caller as an
 * activity result. The conversation ID, message range and VIP IDs arrive as intent extras. A
 * Handler-posted task queries those messages from the local database, drops system and status-4
 * messages, and refills messageList, which the adapter displays. Tapping a row puts that message
 * in resultIntent with RESULT_OK and finishes. While the screen is visible a screenshot listener
 * runs: onPause stops it, onResume recreates it, and each captured screenshot is sent to the
 * conversation as a screenshot message.
 */
package com.welbefen.kit.internal.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.adapter.ConversationVipMessageListAdapter;
import com.welbefen.kit.internal.im.util.ScreenShotListenManager;
import com.welbefen.kit.ui.chat.internal.ChatController;

import java.util.ArrayList;
import java.util.List;

public class ConversationVipMessageListActivity extends BaseActivity {

    /**
     * Intent extra keys read by queryVipMessageList; the conversation ID and start message ID must
     * both be present (not -1), or no messages are loaded.
     */
    public static final String VIP_MESSAGE_CONVERSATION_ID_KEY           = "vip_message_conversation_id"; // 专属消息会话ID
    public static final String VIP_MESSAGE_SEARCH_START_MESSAGE_ID       = "vip_message_search_start_id";
    public static final String VIP_MESSAGE_SEARCH_END_MESSAGE_ID         = "vip_message_search_end_id";
    public static final String VIP_MESSAGE_VIP_IDS                       = "vip_message_vip_ids";             // 专属人员ID
    private ImageButton      leftBtn           = null;
    private TextView         title             = null;
    private ListView              list;
    private ConversationVipMessageListAdapter adapter;// 会话的消息列表
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place so the adapter
     * keeps the same reference, and every change must be followed by notifyDataSetChanged.
     */
    private List<ConversationMessage>         messageList       = new ArrayList<ConversationMessage>();
    private Handler                           mHandler          = null;
    private int                               conversationID;
    private UserAccount                       currentUserInfo;
    /**
     * Starts at 0 (RESULT_CANCELED) and becomes RESULT_OK only when a message is tapped; the title
     * button and the back key finish without calling setResult.
     */
    private int                               resultCode        = 0;
    private Intent                            resultIntent      = new Intent();
    public static final String                VIP_MESSAGE_SELECTED_RESULT_KEY = "selectedVipMessageResult";
    private Conversation                      conversation;
    private ChatController                    chatMessageController;
    private ScreenShotListenManager           screenShotListenManager;               // 监听是否有截屏事件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        setContentView(R.layout.mx_conversation_vip_message_list);
        title = (TextView) findViewById(R.id.title_name);
        title.setText(R.string.mx_vip_contact);
        leftBtn = (ImageButton) findViewById(R.id.title_left_button);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        mHandler = new Handler();
        list = (ListView) findViewById(R.id.list);
        adapter = new ConversationVipMessageListAdapter(this, messageList);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A position equal to the list size lies one past the last message, so it is
                // ignored instead of causing an out-of-range get.
                if (position == messageList.size()) {
                    return;
                }
                ConversationMessage conversationMessage = messageList.get(position);

                if (conversationMessage != null) {
                    // 返回选择的专属消息
                    resultCode = RESULT_OK;
                    sendResult(conversationMessage);
                }
            }
        });

        // The load is only posted here, so it runs after onCreate returns; queryVipMessageList
        // reads the intent itself and does not depend on conversationID being assigned below.
        loadConversationList();

        conversationID = getIntent().getIntExtra(VIP_MESSAGE_CONVERSATION_ID_KEY, -1);
        // conversation is used only by the screenshot listener to decide whether to send a
        // screenshot message; if it is null, nothing is sent.
        conversation = MXUIEngine.getInstance().getChatManager().getConversationByID(this, conversationID, currentUserInfo.getCurrentIdentity().getId());
        chatMessageController = ChatController.getInstance();
        startScreenShotListen(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate already started a listener, so this only starts a new one after onPause has
        // stopped it and set the field to null.
        if (screenShotListenManager == null)
            startScreenShotListen(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is stopped only if its tag is this activity's simple class name, as set in
        // startScreenShotListen; setting the field to null lets onResume start a fresh one.
        if ((screenShotListenManager != null) && (screenShotListenManager.getTagActivtiy().equals(getClass().getSimpleName()))) {
            screenShotListenManager.stopListen();
            screenShotListenManager = null;
        }
    }

    /**
     * Stops the screenshot listener and sets it to null before finish(), so onPause later finds it
     * null and skips its own stop.
     */
    private void sendResult(ConversationMessage conversationMessageResult) {
        resultIntent.putExtra(VIP_MESSAGE_SELECTED_RESULT_KEY, conversationMessageResult);
        setResult(resultCode, resultIntent);
        if (screenShotListenManager != null) {
            screenShotListenManager.stopListen();
            screenShotListenManager = null;
        }
        finish();
    }

    /**
     * Returns null when there is no current user or identity, or when the conversation ID or start
     * message ID extra is missing (-1). endMessageID may still be -1 and vipIDs may be null; both
     * are passed to the database query unchanged.
     */
    private List<ConversationMessage> queryVipMessageList() {
        if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
            return null;
        }
        // 获取ConversationID 和 StartMessageID 和 EndMessageID 和 vipIDs
        int conversationID = getIntent().getIntExtra(VIP_MESSAGE_CONVERSATION_ID_KEY, -1);
        int startMessageID = getIntent().getIntExtra(VIP_MESSAGE_SEARCH_START_MESSAGE_ID, -1);
        int endMessageID = getIntent().getIntExtra(VIP_MESSAGE_SEARCH_END_MESSAGE_ID, -1);
        String vipIDs = getIntent().getStringExtra(VIP_MESSAGE_VIP_IDS);
        if (conversationID == -1 || startMessageID == -1) {
            return null;
        }
        return DBStoreHelper.getInstance(this).queryVipMessageList(conversationID, currentUserInfo.getCurrentIdentity().getId(), startMessageID, endMessageID, vipIDs);
    }

    /**
     * The Runnable runs on the looper of the Handler created in onCreate, the main thread, so the
     * database query, the list change and the adapter notification all happen there.
     */
    private void loadConversationList() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ConversationMessage> vipMessages = queryVipMessageList();
                // A null or empty result empties the list, so the screen shows no messages rather
                // than ones left from an earlier load.
                if (vipMessages == null || vipMessages.isEmpty()) {
                    messageList.clear();
                    adapter.notifyDataSetChanged();
                } else {
                    messageList.clear();
                    for (ConversationMessage cm : vipMessages) {
                        // Only user messages are kept: any message typed system_message, flagged
                        // as system, or with status 4 is dropped. For example, if three results
                        // include one system message, two rows are shown.
                        if (!"system_message".equals(cm.getMessage_type()) && !cm.isSystem() && cm.getStatus() != 4) {
                            messageList.add(cm);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * 启动截屏监听
     */
    private void startScreenShotListen(final Context context) {
        // Each call replaces screenShotListenManager with a new instance tagged with this class's
        // simple name; onPause checks that tag before stopping it.
        screenShotListenManager = ScreenShotListenManager.newInstance(context);
        screenShotListenManager.setTagActivtiy(getClass().getSimpleName());
        screenShotListenManager.setListener(
                new ScreenShotListenManager.OnScreenShotListener() {
                    @Override
                    public void onShot(String imagePath) {
                        // A screenshot is reported only when the current account's client settings
                        // allow screenshots; otherwise the event is dropped.
                        if (!MXCacheManager.getInstance().getClientSettings(MXCacheManager.getInstance().getCurrentUser().getAccount_id()).isAllow_screenshot()) {
                            return;
                        }
                        // No message is sent when the conversation is missing, is a draft, or is
                        // an OCU conversation.
                        if (conversation != null && !conversation.isDraft() && !conversation.isOCUConversation()) {
                            final ConversationMessage cm = chatMessageController.createScreenShotMessage(context, conversation);
                            chatMessageController.sendScreenShotMessage(context, conversation, cm, new WBViewCallBack(context) {
                                @Override
                                public void success(Object obj) {
                                    super.success(obj);
                                    // A null result object counts as a failed send, and the local
                                    // message is marked MESSAGE_STATE_FAIL.
                                    if (obj == null) {
                                        cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                    }
                                }
                            });
                        }
                    }
                });
        screenShotListenManager.startListen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes without setting a result, so the caller receives the default cancelled
            // result; the method still returns false.
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                break;
        }
        return false;
    }

}
