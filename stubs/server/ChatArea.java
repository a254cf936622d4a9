// Stand-in server: the chat area's endpoints (conversations and their messages), with its seed data in chat.json.
// Other areas add messages through addMessage (a drive file sent to a chat, a shared post).
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatArea implements StandInServer.Area {

    private final StandInServer server;

    /** Messages by conversation id, oldest first. */
    final Map<Integer, List<JSONObject>> messages = new HashMap<>();

    ChatArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public Object route(StandInServer.Request request) {
        return null;
    }

    @Override
    public void reset() {
        messages.clear();
    }

    /** Adds a message from a user to a conversation; the message as stored. */
    public JSONObject addMessage(int conversationId, JSONObject fromUser, String messageType, String body,
                                 JSONArray attachments) {
        JSONObject message = new JSONObject();
        message.put("conversation_id", conversationId);
        message.put("sender_id", fromUser.getIntValue("user_id"));
        message.put("message_type", messageType);
        message.put("body", body);
        message.put("attachments", attachments);
        messages.computeIfAbsent(conversationId, k -> new ArrayList<>()).add(message);
        return message;
    }

    /** The messages of a conversation, oldest first. */
    public List<JSONObject> messages(int conversationId) {
        return messages.getOrDefault(conversationId, new ArrayList<>());
    }
}
