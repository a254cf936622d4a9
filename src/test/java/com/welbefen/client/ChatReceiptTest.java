/*
 * Checks read receipts in both directions in the one-to-one chat with Li Si, using the logged-in
 * main screen, server and await helpers inherited from ChatPushHost. Opening the conversation must
 * make the server record user 101 as a reader of Li Si's newest message. A message sent from here
 * must show the unread mark until Li Si's receipt is posted through the API, and then show the
 * read mark.
 */
package com.welbefen.client;

import android.app.Activity;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.util.List;

import server.ChatArea;
import server.ChatPushArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 23: read receipts, both sides, in the one-to-one chat with lisi (the network turns receipts on). */
public class ChatReceiptTest extends ChatPushHost {

    @Test
    public void readMessagesSendReceiptsAndOwnMessagesShowWhenRead() throws Exception {
        connected();
        int conversation = lisiChat();
        ChatArea chat = server.area(ChatArea.class);
        List<JSONObject> seeded = chat.messages(conversation);
        // The newest seeded message is read from the server before the screen opens, so its id is
        // known when its receipt is awaited.
        int lisisLast = seeded.get(seeded.size() - 1).getIntValue("id");
        ChatScreens.awaitListShows(ChatScreens.chatTab(main), "Li Si");
        ChatScreens.tap(ChatScreens.conversationList(ChatScreens.chatTab(main)), "Li Si");
        Activity screen = AppHost.next(main);
        ListView messages = (ListView) screen.findViewById(R.id.conversation_message_list);
        await(() -> ChatScreens.shown(messages).contains("Yes, until six."));
        // receiving side: lisi's message shown is read, and its receipt reaches the server
        await(() -> server.area(ChatPushArea.class).readers(lisisLast).contains(101));

        // sending side: my message is unread until lisi's app sends its receipt
        AppHost.type(screen, R.id.message_edit, "Did you read this?");
        AppHost.click(screen, R.id.message_send_btn);
        // Waiting until the server's last message is this text makes sure the send has arrived
        // before the next line takes that message's id.
        await(() -> "Did you read this?".equals(last(chat.messages(conversation)).getString("body")));
        int mine = last(chat.messages(conversation)).getIntValue("id");
        await(() -> ChatScreens.shown(messages).contains(AppHost.string(R.string.mx_message_unread)));
        String answer = post(lisiToken(), "/api/v1/messages/receipt", "message_ids=" + mine);
        // The receipt call answers with a JSON array of the accepted ids as strings; for id 57 the
        // body is ["57"].
        assertEquals("[\"" + mine + "\"]", answer);
        await(() -> !ChatScreens.shown(messages).contains(AppHost.string(R.string.mx_message_unread)));
        assertTrue(ChatScreens.shown(messages).contains(AppHost.string(R.string.mx_message_read)));
    }

    /**
     * Throws on an empty list, so it is only called once the conversation has messages.
     */
    private static JSONObject last(List<JSONObject> list) {
        return list.get(list.size() - 1);
    }
}
