package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppCenterArea;
import server.ChatArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The one-tap call with a video app in the user's app center: the app's part ends in the broadcast the video app
 * (another app, its launcher outside this program) receives; the test reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsVideoCallTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones too, so app center work does not carry into the next
        // test.
        AppCenterHost.quiet();
    }

    @Test
    public void aOneTapVideoCallMakesTheChatAndCallsTheVideoApp() throws Exception {
        StandInServer server = AppHost.server();
        // Frees storage so that the plug-in install from the app center tab has room.
        AppCenterHost.freeStorage();
        // the user has added the video app (its plug-in package names the video:// scheme and the call server)
        server.area(AppCenterArea.class).added(101).add(16);
        Activity main = AppHost.login("zhangsan", "zs123456");
        AppCenterHost.openTab(main, "appcenter");
        // The call is placed only once the videocall app reports version code 1, that is, once its
        // install has ended.
        AppHost.await(() -> AppcenterUtils.getAPPVsrsionCode(main, "videocall") == 1);
        // as the host calls it for a person
        com.welbefen.kit.MXUIEngine.getInstance().getContactManager().startConferenceQuickly(main, 103, 101, 1);
        ChatArea chat = server.area(ChatArea.class);
        // The chat between 101 and 103 is made on the server before the video app is told.
        AppHost.await(() -> chat.conversationOf(101, 103) != null);
        Intent[] call = new Intent[1];
        // Assigning inside the lambda keeps the broadcast that ended the wait, for the checks
        // below.
        AppHost.await(() -> (call[0] = broadcast("com.welbefen.client.video.callback")) != null);
        JSONObject made = chat.conversationOf(101, 103);
        assertEquals("videocall", call[0].getStringExtra("appID"));
        assertEquals("rtc", JSONObject.parseObject(call[0].getStringExtra("video_server_address")).getString("av_sdk"));
        // The room name is the new conversation's numeric id as a string.
        assertEquals(String.valueOf(made.getIntValue("id")), call[0].getStringExtra("conversation_room_name"));
        // The callee goes as a string extra and the caller as an int extra. Each getter must match
        // the type sent.
        assertEquals("103", call[0].getStringExtra("call_in_user_id"));
        assertEquals(101, call[0].getIntExtra("call_out_user_id", 0));
        assertEquals(1, call[0].getIntExtra("video_or_voice", 0));
        // with an av_sdk the room is a 32-digit hex id
        assertTrue(call[0].getStringExtra("conversation_room_id"), call[0].getStringExtra("conversation_room_id").matches("[0-9a-f]{32}"));
    }

    /**
     * Returns the first broadcast sent with this action, or null if none has been sent yet.
     */
    private static Intent broadcast(String action) {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }
}
