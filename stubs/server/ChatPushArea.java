// Stand-in server: the chat parts that travel with push — read receipts (/api/v1/messages/receipt) and secret chats.
// Conversations and messages are the chat area's (ChatArea); this area keeps who has read which message and tells
// the sender's device through push.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatPushArea implements StandInServer.Area {

    private static final String SECRET = "/api/v1/conversations/secret_chat";

    private final StandInServer server;

    /** message id -> the users who sent a receipt for it. */
    private final Map<Integer, Set<Integer>> receipts = new HashMap<>();

    ChatPushArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() throws java.io.IOException {
        receipts.clear();
        JSONObject seed = StandInServer.seed("chatpush.json");
        server.clientSettings().putAll(seed.getJSONObject("client_settings"));
        server.networkPreferences().addAll(seed.getJSONArray("network_preferences"));
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        if (!r.path.equals("/api/v1/messages/receipt") && !r.path.startsWith(SECRET)) {
            return null;
        }
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        int me = r.user.getIntValue("user_id");
        if (r.is("GET", SECRET)) {
            return secretChat(me, r.params.get("uid"));
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(SECRET + "/(\\d+)/message").matcher(r.path);
        if (m.matches() && r.method.equals("POST")) {
            return server.area(ChatArea.class).secretReply(Integer.parseInt(m.group(1)), me, r);
        }
        if (r.method.equals("POST")) {
            return receipt(me, r.params.get("message_ids"), "true".equals(r.params.get("is_secret_chat")));
        }
        if (r.method.equals("GET")) {
            return readOwnMessages(me, intParam(r, "from_message_id", 0), intParam(r, "to_message_id", Integer.MAX_VALUE));
        }
        return null;
    }

    // ---- read receipts

    /**
     * The reader has read these messages of others: kept, and each sender's device told through push; a secret
     * chat's message read by its reader is burnt on the server.
     */
    private Object receipt(int me, String ids, boolean secret) {
        if (ids == null || ids.trim().isEmpty()) {
            return new StandInServer.Failure(400, "No message ids");
        }
        ChatArea chat = server.area(ChatArea.class);
        JSONArray taken = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject message = message(Integer.parseInt(id.trim()), me);
            if (message == null || message.getIntValue("sender_id") == me) {
                continue;
            }
            int messageId = message.getIntValue("id");
            if (receipts.computeIfAbsent(messageId, k -> new HashSet<>()).add(me)) {
                JSONObject account = server.accountOfUser(message.getIntValue("sender_id"));
                if (account != null) {
                    server.area(PushArea.class).publish(account, "sync", readSignal(messageId));
                }
            }
            taken.add(String.valueOf(messageId));
            if (secret && "true".equals(message.getString("is_secret_chat"))) {
                // burnt after reading: the secret message is gone from the server once its reader has it
                chat.messages(message.getIntValue("conversation_id")).remove(message);
            }
        }
        return taken;
    }

    /** The user's own messages between the two ids that someone has sent a receipt for. */
    private Object readOwnMessages(int me, int from, int to) {
        JSONArray read = new JSONArray();
        for (Map.Entry<Integer, Set<Integer>> entry : receipts.entrySet()) {
            JSONObject message = message(entry.getKey(), me);
            if (entry.getKey() >= from && entry.getKey() <= to && message != null
                    && message.getIntValue("sender_id") == me && !entry.getValue().isEmpty()) {
                read.add(entry.getKey());
            }
        }
        return read;
    }

    /** The sync signal that the message's "unread" attribute is now false. */
    private static JSONObject readSignal(int messageId) {
        JSONObject attr = new JSONObject();
        attr.put("attribute", "unread");
        JSONArray value = new JSONArray();
        value.add(false);
        attr.put("value", value);
        JSONObject signal = new JSONObject();
        signal.put("object", "message");
        signal.put("object_id", messageId);
        JSONArray attrs = new JSONArray();
        attrs.add(attr);
        signal.put("attrs", attrs);
        return signal;
    }

    /** Whether anyone but the sender has sent a receipt for the message. */
    public boolean readByOthers(int messageId) {
        Set<Integer> readers = receipts.get(messageId);
        return readers != null && !readers.isEmpty();
    }

    /** The users who sent a receipt for the message. */
    public Set<Integer> readers(int messageId) {
        return receipts.getOrDefault(messageId, new HashSet<>());
    }

    // ---- secret chats

    /** The secret chat with another user (made on first ask), refused where the network has secret chat off. */
    private Object secretChat(int me, String uid) {
        if (!secretChatEnabled()) {
            return new StandInServer.Failure(403, "Secret chat is off in this network");
        }
        if (uid == null || !uid.matches("\\d+") || server.accountOfUser(Integer.parseInt(uid)) == null
                || Integer.parseInt(uid) == me) {
            return new StandInServer.Failure(400, "No such person to chat with");
        }
        return server.area(ChatArea.class).secretChat(me, Integer.parseInt(uid));
    }

    private boolean secretChatEnabled() {
        for (Object o : server.networkPreferences()) {
            if ("true".equals(((JSONObject) o).getString("secret_chat_enabled"))) {
                return true;
            }
        }
        return false;
    }

    // ---- remote log upload

    /**
     * Asks the account's device, through push, to upload its logs to the url (the upload area's chunked upload):
     * the "action" payload names this device by its id and the request by its time.
     */
    public void requestLogs(JSONObject account, String url) {
        JSONObject action = new JSONObject();
        action.put("action_type", "upload_logs");
        action.put("url", url);
        action.put("object_id", account.getString("device"));
        action.put("timestamp", String.valueOf(System.nanoTime()));
        server.area(PushArea.class).publish(account, "action", action);
    }

    /** The log archive the account's device uploaded (named ..._login.zip), its bytes, or null. */
    public byte[] uploadedLogs(JSONObject account) {
        UploadArea upload = server.area(UploadArea.class);
        for (JSONObject file : new ArrayList<>(upload.files.values())) {
            if (file.getIntValue("creator_id") == account.getIntValue("user_id")
                    && file.getString("name").endsWith("_" + account.getString("login_name") + ".zip")) {
                return upload.bytes(file.getIntValue("id"));
            }
        }
        return null;
    }

    // ---- helpers

    /** A message of a conversation the user is a member of, or null. */
    private JSONObject message(int messageId, int user) {
        ChatArea chat = server.area(ChatArea.class);
        for (Map.Entry<Integer, List<JSONObject>> entry : chat.messages.entrySet()) {
            JSONObject conv = chat.conversation(entry.getKey());
            if (conv == null || !((List<?>) conv.get("members")).contains(user)) {
                continue;
            }
            for (JSONObject message : new ArrayList<>(entry.getValue())) {
                if (message.getIntValue("id") == messageId) {
                    return message;
                }
            }
        }
        return null;
    }

    private static int intParam(StandInServer.Request r, String name, int otherwise) {
        String value = r.params.get(name);
        return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value);
    }
}
