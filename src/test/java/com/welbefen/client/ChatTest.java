package com.welbefen.client;

import android.app.Activity;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.im.ConversationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.ChatArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The chat tab: the conversation list as the login sync fills it, opening a conversation, sending. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private StandInServer server;
    private ChatArea chat;
    private Activity main;
    private Activity tab;

    @Before
    public void setUp() throws Exception {
        System.setProperty("chat.debug", "true");
        server = AppHost.server();
        chat = server.area(ChatArea.class);
        main = AppHost.login("zhangsan", "zs123456");
        tab = ChatScreens.chatTab(main);
        final ListView list = ChatScreens.conversationList(tab);
        AppHost.await(() -> ChatScreens.shown(list).contains("Company News"));
    }

    @Test
    public void loginSyncFillsTheListWithNamesLastMessagesAndUnreadCounts() {
        String shown = ChatScreens.shown(ChatScreens.conversationList(tab));
        assertTrue(shown, shown.contains("Li Si\nCome by for the contract."));
        assertTrue(shown, shown.contains("Project team\nThanks, glad to be here."));
        assertTrue(shown, shown.contains("The new canteen opens on Friday."));
        AppHost.await(() -> ChatScreens.texts(ChatScreens.row(ChatScreens.conversationList(tab), "Li Si")).contains("2"));
    }

    @Test
    public void refreshBringsAMessageSentMeanwhile() {
        chat.addMessage(1, server.account("lisi"), "text_message", "The contract is signed.", null);
        MXKit.getInstance().refreshConversations(tab, null, false);
        final ListView list = ChatScreens.conversationList(tab);
        AppHost.await(() -> ChatScreens.shown(list).contains("The contract is signed."));
    }

    @Test
    public void openingAConversationShowsItsMessagesAndMarksThemRead() throws Exception {
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        final Activity conversation = AppHost.next(main);
        assertTrue(conversation instanceof ConversationActivity);
        String shown = ChatScreens.shown((ListView) conversation.findViewById(R.id.conversation_message_list));
        assertTrue(shown, shown.contains("Hello Li Si, are you in the office today?"));
        assertTrue(shown, shown.contains("Come by for the contract."));
        List<JSONObject> messages = chat.messages(1);
        int last = messages.get(messages.size() - 1).getIntValue("id");
        AppHost.await(() -> chat.readMark(101, 1) == last);
    }

    @Test
    public void sentTextReachesTheServerAndShows() throws Exception {
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        final Activity conversation = AppHost.next(main);
        AppHost.type(conversation, R.id.message_edit, "See you at three.");
        AppHost.click(conversation, R.id.message_send_btn);
        AppHost.await(() -> "See you at three.".equals(last(chat.messages(1)).getString("body")));
        assertEquals(101, last(chat.messages(1)).getIntValue("sender_id"));
        assertTrue(ChatScreens.shown((ListView) conversation.findViewById(R.id.conversation_message_list))
                .contains("See you at three."));
    }

    private static JSONObject last(List<JSONObject> messages) {
        return messages.get(messages.size() - 1);
    }
}
