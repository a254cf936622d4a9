package com.welbefen.client;

import android.app.Activity;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.im.ConversationSecretActivity;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.chat.MXSecretChatActivity;

import org.junit.Test;

import java.util.List;

import server.ChatArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 34 and 35: the secret chat list, a secret chat started with lisi, and a secret message sent. */
public class ChatSecretTest extends ChatPushHost {

    @Test
    public void aSecretChatIsStartedFromTheSecretListAndTakesASecretMessage() throws Exception {
        Activity tab = ChatScreens.chatTab(main);
        ChatScreens.awaitListShows(tab, "Li Si");
        ChatManager chats = MXUIEngine.getInstance().getChatManager();
        // the chat tab header's secret entry (no password protection set)
        tab.findViewById(R.id.title_right_secret).performClick();
        Activity secretList = AppHost.next(main);
        assertTrue(secretList instanceof MXSecretChatActivity);
        AppHost.click(secretList, R.id.title_right_new_function);
        // The picker may run from the chat manager's current activity or from the list, and a
        // parent records starts for an embedded activity.
        Activity asking = chats.getChatActivity() != null ? chats.getChatActivity() : secretList;
        Activity starter = asking.getParent() != null ? asking.getParent() : asking;
        // 102 is Li Si.
        ChatScreens.pickPeople(server, starter, asking, 102);
        Activity secret = AppHost.next(starter);
        assertTrue(secret instanceof ConversationSecretActivity);

        AppHost.type(secret, R.id.message_edit, "Only for your eyes");
        AppHost.click(secret, R.id.message_send_btn);
        ChatArea chat = server.area(ChatArea.class);
        // The newest conversation made by 101 is the secret one that was just started.
        JSONObject conversation = chat.newestMadeBy(101);
        assertTrue(conversation.getBooleanValue("secret"));
        // Sending is asynchronous, so the test waits until the server holds a message.
        await(() -> !chat.messages(conversation.getIntValue("id")).isEmpty());
        List<JSONObject> messages = chat.messages(conversation.getIntValue("id"));
        // The conversation is new, so its first message is the one just sent.
        assertEquals("Only for your eyes", messages.get(0).getString("body"));
        // The secret flag travels as the string "true".
        assertEquals("true", messages.get(0).getString("is_secret_chat"));
        ListView list = (ListView) secret.findViewById(R.id.conversation_message_list);
        assertTrue(ChatScreens.shown(list).contains("Only for your eyes"));
    }
}
