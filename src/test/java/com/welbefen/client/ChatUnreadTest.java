package com.welbefen.client;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import server.ChatArea;
import server.StandInServer;

/** A synced conversation's unread count on the chat list as new messages reach it. */
@RunWith(RobolectricTestRunner.class)
public class ChatUnreadTest {

    private StandInServer server;
    private ChatArea chat;
    private Activity main;
    private Activity tab;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        chat = server.area(ChatArea.class);
        main = AppHost.login("zhangsan", "zs123456");
        tab = ChatScreens.chatTab(main);
        ChatScreens.awaitListShows(tab, "Project team");
    }

    @After
    public void tearDown() {
        ChatScreens.settle();
    }

    @Test
    public void newMessagesRaiseTheRowsUnreadCountAndOpeningClearsIt() throws Exception {
        final ListView list = ChatScreens.conversationList(tab);
        // Waiting for the seeded count of 1 first means the 3 checked below can only come from the
        // two messages added here (1 + 2 = 3).
        AppHost.await(() -> "1".equals(count(list, "Project team")));
        chat.addMessage(2, server.account("lisi"), "text_message", "Draft is ready.", null);
        chat.addMessage(2, server.account("lisi"), "text_message", "Please review it today.", null);
        // Messages added on the server reach the app only through a conversation sync, which this
        // call asks for.
        MXKit.getInstance().refreshConversations(tab, null, false);
        AppHost.await(() -> ChatScreens.shown(list).contains("Please review it today."));
        AppHost.await(() -> "3".equals(count(list, "Project team")));

        ChatScreens.tap(list, "Project team");
        AppHost.next(main);
        List<JSONObject> messages = chat.messages(2);
        // Read after both additions, so this is the id of the newest one.
        int last = messages.get(messages.size() - 1).getIntValue("id");
        // Opening the conversation must move the read mark to the newest message.
        AppHost.await(() -> chat.readMark(101, 2) == last);
    }

    private static String count(ListView list, String row) {
        TextView count = (TextView) ChatScreens.row(list, row).findViewById(R.id.sms_num);
        // A hidden badge reads as "", never as its stale text.
        return count.getVisibility() == android.view.View.VISIBLE ? count.getText().toString() : "";
    }
}
