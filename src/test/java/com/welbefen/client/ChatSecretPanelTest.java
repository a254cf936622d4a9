package com.welbefen.client;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.im.ConversationSecretActivity;

import org.junit.Test;

import server.ChatArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 34: the secret chat entry of a one-to-one chat's panel opens the secret chat with that chat's person. */
public class ChatSecretPanelTest extends ChatPushHost {

    @Test
    public void thePanelsSecretEntryOpensTheSecretChatWithThisPerson() throws Exception {
        Activity tab = ChatScreens.chatTab(main);
        ChatScreens.awaitListShows(tab, "Li Si");
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        Activity conversation = AppHost.next(main);
        // The panel entry is found by its title string, not by its position.
        ChatScreens.panelEntry(conversation, AppHost.string(R.string.mx_chat_secret_chat_title));
        Activity secret = AppHost.next(conversation);
        assertTrue(secret instanceof ConversationSecretActivity);

        // The newest conversation made by 101 is the one this panel entry just created.
        JSONObject made = server.area(ChatArea.class).newestMadeBy(101);
        assertTrue(made.getBooleanValue("secret"));
        // 102 is Li Si, the other person of the chat that was opened.
        assertTrue(((java.util.List<?>) made.get("members")).contains(102));
        // The screen receives the conversation as a serializable extra; its id must match the one
        // the server made.
        Conversation opened = (Conversation) secret.getIntent().getSerializableExtra("conversation_object");
        assertEquals(made.getIntValue("id"), opened.getConversation_id());
        assertTrue(secret.findViewById(R.id.conversation_secret).isShown());
    }
}
