// Stand-in server: the Wi-Fi debug tool's side of H5 app debugging (the developer's desktop tool, which can't be
// had), a WebSocket endpoint on 127.0.0.1 (Java-WebSocket). It keeps the messages the app sends (heartbeats
// {"command":4}, sync replies, console logs) and sends the app commands ({"command":9,"url":...} opens a page).
package server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WebDebugSocket extends WebSocketServer {

    private final List<String> received = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private WebSocket app;

    private WebDebugSocket() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** A debug endpoint listening on a free port of 127.0.0.1. */
    public static WebDebugSocket open() throws InterruptedException {
        WebDebugSocket socket = new WebDebugSocket();
        socket.start();
        if (!socket.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("debug endpoint did not start");
        }
        return socket;
    }

    public int port() {
        return getPort();
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        app = conn;
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn == app) {
            app = null;
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        received.add(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    public synchronized boolean connected() {
        return app != null && app.isOpen();
    }

    /** The messages the app sent, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Sends the connected app a command. */
    public synchronized void send(String command) {
        app.send(command);
    }
}
