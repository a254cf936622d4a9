package com.welbefen.kit.plugin.android.dev.debug.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welbefen.kit.plugin.android.dev.debug.wifi.socket.Constant;
import com.welbefen.kit.plugin.android.dev.debug.wifi.websocket.WFDebugWebSocketClient;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Wi-Fi debug job: the debug client's connection reaches the sync listener and the server's port message is taken. */
@RunWith(RobolectricTestRunner.class)
public class WFSyncManagerTest {

    private WebSocketServer server;

    @After
    public void tearDown() throws Exception {
        WFSyncManager.getInstance().setWfSyncListener(null);
        if (server != null) {
            server.stop(1000);
        }
    }

    @Test
    public void connectIsReportedAndPortMessageIsTaken() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.send("{\"command\":7,\"port\":4321}");
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));

        final CountDownLatch connected = new CountDownLatch(1);
        WFSyncManager.getInstance().setWfSyncListener(new WFSyncListener() {
            public void startSync(int size) { }
            public void onProgress(int progress, String msg) { }
            public void onSyncComplete(String appId) { }
            public void onSyncError() { }
            public void sendLog(String str) { }
            public void onConnect() { connected.countDown(); }
            public void onClosed() { }
            public void onConnectError() { }
        });
        WFDebugWebSocketClient client = new WFDebugWebSocketClient(URI.create("ws://127.0.0.1:" + server.getPort()));
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        long deadline = System.currentTimeMillis() + 5000;
        while (Constant.SERVER_PORT != 4321 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        client.closeBlocking();
        assertEquals(4321, Constant.SERVER_PORT);
    }
}
