/*
 * Tests notifications for pushed chat messages. In the first test the app is sent home, another
 * account posts, and the test waits for a notification holding the text. It then replays that
 * notification's saved intent into the main screen's onNewIntent and expects the conversation to
 * open, the server's read mark to reach the message and the notification to go. In the second test
 * the desktop login is reported with mute switched on, and the message reaches the list but no
 * notification appears.
 */
package com.welbefen.client;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import server.ChatArea;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 37: a pushed message is notified by the host, and the notification opens its conversation. */
public class ChatNotifyTest extends ChatPushHost {

    @Test
    public void aPushedMessageIsNotifiedAndItsNotificationOpensTheConversation() throws Exception {
        connected();
        int conversation = lisiChat();
        // Going home puts the app in the background, where a pushed message is notified rather
        // than only shown in a screen.
        AppHost.home();
        JSONObject sent = JSONObject.parseObject(post(lisiToken(), "/api/v1/conversations/" + conversation + "/messages",
                "message_type=text_message&body=Pushed+from+Li+Si"));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> notified(notifications, "Pushed from Li Si") != null);
        Notification notification = notified(notifications, "Pushed from Li Si");
        assertEquals("Li Si", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // the user taps it: the main screen (on top, single top) gets the intent and opens the conversation
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        AppHost.back(main);
        // onNewIntent is protected, so reflection delivers the tap's intent just as the system
        // would to a single-top activity that is on top.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, tap));
        Activity chat = AppHost.next(main);
        ListView messages = (ListView) chat.findViewById(R.id.conversation_message_list);
        await(() -> ChatScreens.shown(messages).contains("Pushed from Li Si"));
        // 101 is the logged-in account. Its read mark in the conversation reaching the sent
        // message's id shows that opening the chat sent a read receipt.
        await(() -> server.area(ChatArea.class).readMark(101, conversation) == sent.getIntValue("id"));
        await(() -> notified(notifications, "Pushed from Li Si") == null);
    }

    @Test
    public void aPushedMessageIsNotNotifiedWhileTheDesktopMutesThePhone() throws Exception {
        connected();
        push.desktopLogin(server.account("zhangsan"), true);
        Activity tab = ChatScreens.chatTab(main);
        await(() -> tab.findViewById(R.id.rl_mx_tab_chat_pc_login).isShown());
        tab.findViewById(R.id.rl_mx_tab_chat_pc_login).performClick();
        Activity desktop = AppHost.next(tab);
        ((android.widget.CheckBox) desktop.findViewById(R.id.pc_login_mute)).setChecked(true);
        // Waits until the mute choice has reached the server's online status for the account.
        await(() -> push.onlineStatus(server.account("zhangsan")).getBooleanValue("mute_if_desktop_login"));
        desktop.finish();
        AppHost.home();
        post(lisiToken(), "/api/v1/conversations/" + lisiChat() + "/messages", "message_type=text_message&body=While+muted");
        ListView list = ChatScreens.conversationList(tab);
        await(() -> ChatScreens.shown(list).contains("While muted"));
        // An absent notification cannot be awaited, so the test lets a second of wall time pass,
        // with services still running, before checking that none was posted.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(null, notified((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE), "While muted"));
    }

    /**
     * Returns the first notification whose text contains the given text, or null. String.valueOf
     * turns a missing text into "null" instead of failing.
     */
    private static Notification notified(NotificationManager notifications, String text) {
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text))
                .findFirst().orElse(null);
    }
}
