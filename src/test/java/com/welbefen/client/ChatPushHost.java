package com.welbefen.client;

import android.app.Activity;

import com.welbefen.kit.internal.core.push.MXMQTTClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.ChatArea;
import server.PushArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;

/**
 * Chat over push, logged in as zhangsan with the push connection up: what another user's actions do on this
 * device. Each job's test class extends this one (each class runs in a JVM of its own).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatPushHost {

    StandInServer server;
    PushArea push;
    Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        push = server.area(PushArea.class);
        main = AppHost.login("zhangsan", "zs123456");
    }

    @After
    public void tearDown() throws Exception {
        // The push client is one instance for the whole JVM. It is shut down so that no connection
        // outlives the test.
        MXMQTTClient client = MXMQTTClient.getInstance();
        try {
            client.disconnectForcibly(0, 100, null);
            client.close();
        } catch (Exception e) {
            // a connect still in progress ends with the process
        }
        // Background chat work ends before the next test's app starts.
        ChatScreens.settle();
    }

    /** The one-to-one chat of zhangsan and lisi. */
    int lisiChat() {
        // 101 is zhangsan and 102 is lisi.
        return server.area(ChatArea.class).conversationOf(101, 102).getIntValue("id");
    }

    String lisiToken() {
        // The token lisi's own app would hold, taken from the server's token answer.
        return server.tokenAnswer(server.account("lisi")).getString("access_token");
    }

    /** A request as another user's app makes it, with that user's token; the answer's body. */
    static String post(String token, String path, String form) throws Exception {
        return request("POST", token, path, form);
    }

    static String request(String method, String token, String path, String form) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                AppHost.string(R.string.client_conf_http_host) + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "Bearer " + token);
        // DELETE and similar calls pass no form, so they send no body.
        if (form != null) {
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setDoOutput(true);
            http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test here.
        assertEquals(200, http.getResponseCode());
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void await(BooleanSupplier condition) {
        AppHost.await(() -> {
            try {
                // Robolectric does not run started services by itself. They are run on every poll
                // so that pushed messages get handled.
                AppHost.runStartedServices();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return condition.getAsBoolean();
        });
    }

    void connected() {
        // The push connection counts as up once the server sees zhangsan subscribed.
        await(() -> push.subscribed(server.account("zhangsan")));
    }
}
