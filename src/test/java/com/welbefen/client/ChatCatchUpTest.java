package com.welbefen.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.welbefen.kit.internal.core.push.MXMQTTClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 38: messages sent while the device was offline arrive when its network comes back. */
public class ChatCatchUpTest extends ChatPushHost {

    @Test
    public void messagesSentWhileOfflineArriveWhenTheNetworkIsBack() throws Exception {
        connected();
        Activity tab = ChatScreens.chatTab(main);
        ChatScreens.awaitListShows(tab, "Li Si");
        ListView list = ChatScreens.conversationList(tab);

        // the device loses its network, and with it the push connection
        network(false);
        // The push connection is cut directly. The test then waits until the server no longer sees
        // zhangsan subscribed, so the next two messages can only arrive by catching up.
        MXMQTTClient.getInstance().disconnectForcibly(0, 100, null);
        await(() -> !push.subscribed(server.account("zhangsan")));
        post(lisiToken(), "/api/v1/conversations/" + lisiChat() + "/messages", "message_type=text_message&body=Sent+while+you+were+away");
        post(lisiToken(), "/api/v1/conversations/" + lisiChat() + "/messages", "message_type=text_message&body=Call+me+back");
        // Neither message may show while offline.
        assertFalse(ChatScreens.shown(list).contains("Call me back"));

        // the network comes back: the push task catches up, then listens again
        network(true);
        // The second message is the last sent, so seeing it means the catch-up ran.
        await(() -> ChatScreens.shown(list).contains("Call me back"));
        await(() -> push.subscribed(server.account("zhangsan")));
    }

    /** The device's network goes down or comes back, as the system announces it. */
    private void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stands in an active Wi-Fi network (subtype 0, available) that is connected or
        // disconnected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Setting the shadow's state sends no broadcast, so the system's connectivity announcement
        // is sent here by hand.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
