// Stand-in server: the push server. A real MQTT broker (Moquette, served by Maven Central) on 127.0.0.1:8883 over TLS
// with the test key pair that the app pins (res/raw/client_2016.crt). Each account has one channel, push/<account id>,
// which only that account's client (client id = push_client_id, password = the mqtt_password of one of its logins)
// may read; the stand-in server publishes the payloads the app's PushDataReceiver parses ({"type": ..., "data": ...}).
package server;

import com.alibaba.fastjson.JSONObject;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.broker.subscriptions.Topic;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PushArea implements StandInServer.Area {

    /** The broker's address, handed to the app as mqtt_url at login. */
    public static final String URL = "ssl://127.0.0.1:8883";

    /** The key pair the broker serves; -Dstandin.tls=path points at another PKCS12 file (password changeit). */
    public static final String KEY_STORE = "src/test/resources/tls/localhost.p12";

    private final StandInServer server;
    private Server broker;
    /** The mqtt_password of each login, with the account it was issued to. */
    private final Map<String, JSONObject> passwords = Collections.synchronizedMap(new HashMap<>());
    /** The client ids subscribed to their channel on their current connection. */
    private final Set<String> subscribed = Collections.synchronizedSet(new HashSet<>());

    PushArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public Object route(StandInServer.Request r) {
        if (!r.path.equals("/api/v1/push/registry") && !r.path.equals("/api/v1/users/logout_desktop")
                && !r.path.equals("/api/v1/users/current/preference")) {
            return null;
        }
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        if (r.is("POST", "/api/v1/users/logout_desktop")) {
            JSONObject status = onlineStatus(r.user);
            if (!status.getBooleanValue("pc_online") && !status.getBooleanValue("web_online")) {
                return new StandInServer.Failure(400, "No desktop or web session is online");
            }
            status.put("pc_online", false);
            status.put("web_online", false);
            return server.ok("The desktop is logged out");
        }
        if (r.is("POST", "/api/v1/users/current/preference")) {
            if (r.params.containsKey("mute_if_desktop_login")) {
                onlineStatus(r.user).put("mute_if_desktop_login", Boolean.parseBoolean(r.params.get("mute_if_desktop_login")));
            }
            return server.ok("Saved");
        }
        if (r.method.equals("POST")) {
            if (r.params.get("device_token") == null || r.params.get("device_token").isEmpty()) {
                return new StandInServer.Failure(400, "A device token is needed");
            }
            JSONObject registry = new JSONObject();
            registry.put("device_token", r.params.get("device_token"));
            registry.put("push_app_id", r.params.get("push_app_id"));
            registry.put("android_type", r.params.get("android_type"));
            r.user.put("push_registry", registry);
            return server.ok("Registered for vendor push");
        }
        if (r.method.equals("DELETE")) {
            r.user.remove("push_registry");
            return server.ok("Vendor push off");
        }
        return null;
    }

    @Override
    public void reset() throws IOException {
        if (broker == null) {
            start();
        }
        for (ClientDescriptor client : new ArrayList<>(broker.listConnectedClients())) {
            broker.disconnectAndPurgeClientState(client.getClientID());
        }
        passwords.clear();
        subscribed.clear();
    }

    private void start() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "disabled");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("ssl_port", "8883");
        p.setProperty("jks_path", new File(System.getProperty("standin.tls", KEY_STORE)).getAbsolutePath());
        p.setProperty("key_store_type", "pkcs12");
        p.setProperty("key_store_password", "changeit");
        p.setProperty("key_manager_password", "changeit");
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "stand-in-server";
            }

            @Override
            public void onConnect(InterceptConnectMessage message) {
                subscribed.remove(message.getClientID());
            }

            @Override
            public void onDisconnect(InterceptDisconnectMessage message) {
                subscribed.remove(message.getClientID());
            }

            @Override
            public void onConnectionLost(InterceptConnectionLostMessage message) {
                subscribed.remove(message.getClientID());
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                subscribed.add(message.getClientID());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }), null, new IAuthenticator() {
            @Override
            public boolean checkValid(String clientId, String username, byte[] password) {
                JSONObject account = password == null ? null : passwords.get(new String(password, StandardCharsets.UTF_8));
                return account != null && String.valueOf(account.getIntValue("account_id")).equals(clientId);
            }
        }, new IAuthorizatorPolicy() {
            @Override
            public boolean canWrite(Topic topic, String user, String client) {
                return false;
            }

            @Override
            public boolean canRead(Topic topic, String user, String client) {
                return topic.toString().equals("push/" + client);
            }
        });
    }

    /** The push fields of an account's login answer: its client id and channel. */
    public void pushFields(JSONObject account, JSONObject userInfo) {
        userInfo.put("push_client_id", account.getIntValue("account_id"));
        userInfo.put("push_channel_id", "push/" + account.getIntValue("account_id"));
    }

    /** The push part of a login answer: the broker's address, the desktop state, and its mqtt_password let in. */
    public void loginFields(JSONObject account, JSONObject answer) {
        passwords.put(answer.getString("mqtt_password"), account);
        answer.put("mqtt_url", URL);
        answer.put("online_status", onlineStatus(account));
    }

    /** The account's desktop and web sessions, and whether the phone keeps quiet while one is on. */
    public JSONObject onlineStatus(JSONObject account) {
        JSONObject status = account.getJSONObject("online_status");
        if (status == null) {
            status = new JSONObject();
            status.put("pc_online", false);
            status.put("web_online", false);
            status.put("mute_if_desktop_login", false);
            account.put("online_status", status);
        }
        return status;
    }

    /** The account's desktop client logs in or out (the desktop app itself is not part of this program). */
    public void desktopLogin(JSONObject account, boolean online) {
        onlineStatus(account).put("pc_online", online);
        // the phone is told (client type 1: the desktop, as the app reads it)
        JSONObject signal = new JSONObject();
        signal.put("object", "online_status");
        signal.put("client_type", 1);
        signal.put("status", online ? 1 : 0);
        publish(account, "sync", signal);
    }

    /** Publishes {"type": type, "data": data, "timestamp": the server's time (s)} on the account's channel. */
    public void publish(JSONObject account, String type, Object data) {
        if (broker == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        payload.put("type", type);
        payload.put("data", data);
        payload.put("timestamp", System.currentTimeMillis() / 1000);
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName("push/" + account.getIntValue("account_id"))
                .qos(MqttQoS.AT_MOST_ONCE)
                .retained(false)
                .payload(Unpooled.copiedBuffer(payload.toJSONString().getBytes(StandardCharsets.UTF_8)))
                .build(), "stand-in-server");
    }

    /** Whether an account's client is connected and listening on its channel. */
    public boolean subscribed(JSONObject account) {
        return subscribed.contains(String.valueOf(account.getIntValue("account_id")));
    }
}
