/*
 * Clears the network preferences so secret chat is off, then opens the secret list from the chat
 * header. It taps "new" and answers the contact picker with user 102. The test expects the refusal
 * toast and no secret conversation screen among the started screens. It also expects the server's
 * newest conversation made by user 101 to be absent or not secret.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.ui.chat.ChatManager;

import org.junit.Test;

import server.ChatArea;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 34/35, the rule: where the network has secret chat off, the server refuses one and no secret screen opens. */
public class ChatSecretGateTest extends ChatPushHost {

    @Test
    public void aSecretChatIsRefusedWhereTheNetworkHasItOff() throws Exception {
        server.networkPreferences().clear();
        Activity tab = ChatScreens.chatTab(main);
        ChatScreens.awaitListShows(tab, "Li Si");
        ChatManager chats = MXUIEngine.getInstance().getChatManager();
        chats.getOnSecretClickListener().onChatHeaderSecretClick();
        Activity secretList = AppHost.next(main);
        AppHost.click(secretList, R.id.title_right_new_function);
        // The picker's result goes to the chat manager's chat screen when there is one, otherwise
        // to the secret list; a screen hosted in a group was started through its parent.
        Activity asking = chats.getChatActivity() != null ? chats.getChatActivity() : secretList;
        Activity starter = asking.getParent() != null ? asking.getParent() : asking;
        ChatScreens.pickPeople(server, starter, asking, 102);
        await(() -> "Secret chat is off in this network".equals(AppHost.lastToast()));
        Intent opened;
        // Drains every screen the starter opened, and none of them may be the secret conversation
        // screen.
        while ((opened = shadowOf(starter).getNextStartedActivity()) != null) {
            assertTrue(String.valueOf(opened), !opened.getComponent().getClassName().endsWith("ConversationSecretActivity"));
        }
        ChatArea chat = server.area(ChatArea.class);
        assertTrue(chat.newestMadeBy(101) == null || !chat.newestMadeBy(101).getBooleanValue("secret"));
    }
}
