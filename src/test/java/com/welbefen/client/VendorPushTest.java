/*
 * Checks vendor push registration by overriding ROM system properties before the lazily created
 * application starts. Sending the app home puts it in the background, after which the server
 * account gains a push_registry record whose android_type tells the vendors apart; going back to
 * the app removes that record. The third test fakes the vendor's notification-tap broadcast and
 * follows the app through the loading screen to the chat of the pushed message.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXUIEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemProperties;

import server.ChatArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Vendor push on a MIUI device: the app registers with MiPush and hands the server its reg id while in the background. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VendorPushTest {

    private StandInServer server;

    @Test
    public void onMiuiTheBackgroundRegistersTheMiPushIdAndTheForegroundDropsIt() throws Exception {
        // Set first, while the application is not yet loaded, so its startup reads the property.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V125");
        server = AppHost.server();
        Activity main = AppHost.login("zhangsan", "zs123456");
        AppHost.home();
        // Registration happens only in the background, so the record appears after home and is
        // polled for.
        AppHost.await(() -> server.account("zhangsan").getJSONObject("push_registry") != null);
        assertEquals("1", server.account("zhangsan").getJSONObject("push_registry").getString("android_type"));
        // The app id is read back exactly as the server stored it.
        assertEquals("2882303761500000001", server.account("zhangsan").getJSONObject("push_registry").getString("push_app_id"));
        // Returning to the foreground drops the registration from the server.
        AppHost.back(main);
        AppHost.await(() -> server.account("zhangsan").getJSONObject("push_registry") == null);
    }

    @Test
    public void onEmuiTheBackgroundRegistersTheHmsToken() throws Exception {
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_9.1.0");
        server = AppHost.server();
        Activity main = AppHost.login("zhangsan", "zs123456");
        AppHost.home();
        AppHost.await(() -> server.account("zhangsan").getJSONObject("push_registry") != null);
        // On this ROM the record's android_type is 2, where the MIUI test expects 1.
        assertEquals("2", server.account("zhangsan").getJSONObject("push_registry").getString("android_type"));
        AppHost.back(main);
        AppHost.await(() -> server.account("zhangsan").getJSONObject("push_registry") == null);
    }

    @Test
    public void onEmuiATappedNotificationOpensItsChatThroughTheLoadingScreen() throws Exception {
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_9.1.0");
        server = AppHost.server();
        Activity main = AppHost.login("zhangsan", "zs123456");
        // The newest message of chat 1 is the last one in the server's list.
        JSONObject newest = server.area(ChatArea.class).messages(1).get(server.area(ChatArea.class).messages(1).size() - 1);
        String mId = newest.getString("id");
        // The message must be stored locally before the tap, so the chat can find it by its id.
        AppHost.await(() -> MXUIEngine.getInstance().getChatManager().getConversationMessageById(main, mId, 101) != null);
        AppHost.home();
        // HMS hands the app the tap on its notification, with the payload the server pushed
        main.sendBroadcast(new Intent("com.huawei.intent.action.PUSH").setPackage(main.getPackageName())
                .putExtra("pushMsg", "[{\"mId\":\"" + mId + "\"}]"));
        // The tap leads through LoadingActivity first, and the chat follows two screens later.
        Activity loading = AppHost.next(main);
        assertTrue(loading instanceof LoadingActivity);
        Activity chat = AppHost.next(AppHost.next(loading));
        ListView messages = (ListView) chat.findViewById(R.id.conversation_message_list);
        // Rows bind asynchronously, so the test polls until the newest body is shown.
        AppHost.await(() -> ChatScreens.shown(messages).contains(newest.getString("body")));
        OfficeSettle.idle(); // the chat's read mark answered before the next test's app starts
    }
}
