package com.welbefen.client;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.core.push.MXMQTTClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.ChatArea;
import server.PushArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Chat over push: what another user's message does on zhangsan's device. */
@RunWith(RobolectricTestRunner.class)
public class ChatPushTest {

    private StandInServer server;
    private PushArea push;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        push = server.area(PushArea.class);
        main = AppHost.login("zhangsan", "zs123456");
    }

    @After
    public void tearDown() throws Exception {
        MXMQTTClient client = MXMQTTClient.getInstance();
        try {
            client.disconnectForcibly(0, 100, null);
            client.close();
        } catch (Exception e) {
            // a connect still in progress ends with the process
        }
        ChatScreens.settle();
    }

    @Test
    public void aPushedMessageIsNotifiedAndItsNotificationOpensTheConversation() throws Exception {
        connected();
        int conversation = server.area(ChatArea.class).conversationOf(101, 102).getIntValue("id");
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
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, tap));
        Activity chat = AppHost.next(main);
        ListView messages = (ListView) chat.findViewById(R.id.conversation_message_list);
        await(() -> ChatScreens.shown(messages).contains("Pushed from Li Si"));
        await(() -> server.area(ChatArea.class).readMark(101, conversation) == sent.getIntValue("id"));
        await(() -> notified(notifications, "Pushed from Li Si") == null);
    }

    private static Notification notified(NotificationManager notifications, String text) {
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text))
                .findFirst().orElse(null);
    }

    private String lisiToken() {
        return server.tokenAnswer(server.account("lisi")).getString("access_token");
    }

    /** A request as another user's app makes it, with that user's token; the answer's body. */
    static String post(String token, String path, String form) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                AppHost.string(R.string.client_conf_http_host) + path).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Authorization", "Bearer " + token);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        http.setDoOutput(true);
        http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, http.getResponseCode());
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void await(BooleanSupplier condition) {
        AppHost.await(() -> {
            try {
                AppHost.runStartedServices();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return condition.getAsBoolean();
        });
    }

    private void connected() {
        await(() -> push.subscribed(server.account("zhangsan")));
    }
}
