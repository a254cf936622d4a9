package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.AppCenterArea;
import server.ChatArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A received call status card (plug-in chat_video_status) tapped calls back through the video app the user has
 * installed: the app's part ends in the broadcast the video app (the host's) receives; the test reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatVideoStatusTest {

    @After
    public void tearDown() throws Exception {
        ChatScreens.settle();
        AppCenterHost.quiet();
    }

    @Test
    public void tappedCallStatusCardCallsBackThroughTheVideoApp() throws Exception {
        StandInServer server = AppHost.server();
        AppCenterHost.freeStorage();
        server.area(AppCenterArea.class).added(101).add(16);
        Activity main = AppHost.login("zhangsan", "zs123456");
        AppCenterHost.openTab(main, "appcenter");
        // Polls until the app center reports version code 1 for "videocall", the same id the
        // message data names below, so the tap later has that app to route to.
        AppHost.await(() -> AppcenterUtils.getAPPVsrsionCode(main, "videocall") == 1);
        JSONObject data = new JSONObject();
        data.put("chat_video_creator_id", "102");
        data.put("chat_video_code", 200);
        data.put("chat_video_type", 1);
        data.put("chat_video_app_id", "videocall");
        JSONObject body = new JSONObject();
        body.put("key", "chat_video_status");
        // The data travels as a JSON string inside the body, not as a nested object; the second
        // test puts non-JSON text in this same field.
        body.put("data", data.toJSONString());
        // Conversation 1 from account "lisi"; the broadcast is later expected to carry "1" as
        // conversation_room_name.
        server.area(ChatArea.class).addMessage(1, server.account("lisi"), "plugin_message", body.toJSONString(), null);

        Activity tab = AppCenterHost.openTab(main, "chat");
        ChatScreens.awaitListShows(tab, AppHost.string(R.string.mx_conversation_list_plugin));
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        Activity conversation = AppHost.next(main);
        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        String refused = AppHost.string(R.string.chat_video_status_refused);
        // The row only exists once the refused-status text has been rendered, so the lookup on the
        // next line cannot run earlier.
        AppHost.await(() -> ChatScreens.row(messages, refused) != null);
        View card = ChatScreens.row(messages, refused).findViewById(R.id.tv_mx_video_status_name);
        // The click listener may sit on an ancestor of the name view, so this climbs parents until
        // the first one that has a listener.
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        card.performClick();
        // Runs the work the click posted to the main looper, so the broadcast is recorded before
        // it is read.
        ShadowLooper.idleMainLooper();
        Intent call = broadcast("com.welbefen.client.video.callback");
        // Each expected extra comes from the seeded data: appID from chat_video_app_id, "102" from
        // chat_video_creator_id, 1 from chat_video_type, and 101 is the id passed to added()
        // above.
        assertEquals("videocall", call.getStringExtra("appID"));
        assertEquals("1", call.getStringExtra("conversation_room_name"));
        assertEquals("102", call.getStringExtra("call_in_user_id"));
        // getIntExtra defaults to 0, so a missing extra fails these checks rather than passing by
        // accident.
        assertEquals(101, call.getIntExtra("call_out_user_id", 0));
        assertEquals(1, call.getIntExtra("video_or_voice", 0));
    }

    @Test
    public void aCallStatusWithUnreadableDataKeepsTheMessagesBeforeIt() throws Exception {
        StandInServer server = AppHost.server();
        JSONObject body = new JSONObject();
        body.put("key", "chat_video_status");
        body.put("data", "call ended");
        ChatArea chat = server.area(ChatArea.class);
        chat.addMessage(1, server.account("lisi"), "text_message", "Call me when you are free", null);
        chat.addMessage(1, server.account("lisi"), "plugin_message", body.toJSONString(), null);

        Activity main = AppHost.login("zhangsan", "zs123456");
        Activity tab = ChatScreens.chatTab(main);
        ChatScreens.awaitListShows(tab, AppHost.string(R.string.mx_conversation_list_plugin));
        ChatScreens.tap(ChatScreens.conversationList(tab), "Li Si");
        ListView messages = (ListView) AppHost.next(main).findViewById(R.id.conversation_message_list);
        // Passes only if the text message sent before the unreadable status still appears.
        AppHost.await(() -> ChatScreens.shown(messages).contains("Call me when you are free"));
    }

    /**
     * Returns the first recorded broadcast whose action matches, in the order the shadow
     * application recorded them.
     */
    private static Intent broadcast(String action) {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return sent;
            }
        }
        // Fails the test with the action name when nothing matching was broadcast.
        throw new AssertionError("no broadcast " + action);
    }
}
