/*
 * Posts a text message as Li Si through the API and waits for push to put it on the chat list row.
 * It then revokes the message with a DELETE and checks that the row shows the recall notice
 * instead of the text, while the server keeps the message with the revoked_message type.
 */
package com.welbefen.client;

import android.app.Activity;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import server.ChatArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 36: a message revoked by its sender changes the list row on this device through push. */
public class ChatRevokePushTest extends ChatPushHost {

    @Test
    public void aPushedRevokeChangesTheListRow() throws Exception {
        connected();
        int conversation = lisiChat();
        // The API reply carries the new message's id, which the DELETE path and the final lookup
        // both use.
        JSONObject sent = JSONObject.parseObject(post(lisiToken(), "/api/v1/conversations/" + conversation + "/messages",
                "message_type=text_message&body=Pushed+then+revoked"));
        ListView list = ChatScreens.conversationList(ChatScreens.chatTab(main));
        await(() -> ChatScreens.shown(list).contains("Pushed then revoked"));
        request("DELETE", lisiToken(), "/api/v1/conversations/" + conversation + "/messages/" + sent.getIntValue("id"), null);
        await(() -> ChatScreens.shown(list).contains("recalled a message"));
        assertFalse(ChatScreens.shown(list).contains("Pushed then revoked"));
        assertEquals("revoked_message", server.area(ChatArea.class).messages(conversation).stream()
                .filter(m -> m.getIntValue("id") == sent.getIntValue("id")).findFirst().get().getString("message_type"));
    }
}
