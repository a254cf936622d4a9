package com.welbefen.client;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.welbefen.kit.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.ChatArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Further jobs of the chat screen: requests approved from their notification, cards, topics, the apps panel. */
@RunWith(RobolectricTestRunner.class)
public class ChatPanelTest {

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
        ChatScreens.awaitListShows(tab, "Company News");
    }

    @After
    public void tearDown() {
        ChatScreens.settle();
    }

    @Test
    public void requestShownAsANotificationIsApprovedInTheChat() throws Exception {
        int request = chat.addRequest(1, server.account("lisi"), "Leave request", "Friday off, please")
                .getIntValue("request_id");
        ChatScreens.awaitListShows(tab, "Leave request");
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        Activity conversation = AppHost.next(main);
        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        AppHost.await(() -> ChatScreens.row(messages, "Leave request") != null);
        View row = ChatScreens.row(messages, "Leave request");
        assertEquals(View.VISIBLE, row.findViewById(R.id.notification_action_btn).getVisibility());
        row.findViewById(R.id.notification_action_layout).performClick();
        ShadowLooper.idleMainLooper();
        AppHost.await(() -> "approved".equals(chat.request(request).getString("state")));
        assertEquals(101, chat.request(request).getIntValue("decided_by"));
        AppHost.await(() -> ChatScreens.texts(ChatScreens.row(messages, "Leave request"))
                .contains(AppHost.string(R.string.mx_conversation_notification_has_agree)));
    }
}
